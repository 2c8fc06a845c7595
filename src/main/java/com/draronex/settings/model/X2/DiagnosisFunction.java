package com.draronex.settings.model.X2;

/**
 * Diagnosis features that can be enabled, such as topology view, ADAS, immobiliser tools and
 * programming.
 */
public enum DiagnosisFunction {
    /** App拓扑图 */
    APP_TOPO,
    /** 高级辅助驾驶 */
    FUNC_ADAS,
    IMMO_EPROOM,
    IMMO_KC100,
    IMMO_KC501,
    PRODUCT_TP,
    /** OffLine Programming */
    FUNC_OFFLINE_PROGRAMMING,
    /** Online Programming */
    FUNC_ONLINE_PROGRAMMING,
    /** FBI记录 */
    IMMO_FBI_RECORD,
    /** 预扫描诊断报告 */
    FUNC_PRESCAN_REPORT
}
