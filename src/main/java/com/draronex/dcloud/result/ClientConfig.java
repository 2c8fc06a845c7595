/*
 * Client configuration from the cloud: per-language diagnostic-package operations, function flag
 * strings and the supported culture list. Each array binds from the capitalized key named in its
 * @JSONField.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

public class ClientConfig {
    @JSONField(name = "RenneMexOpers")
    public DiagPkgConfig[] diagPkgConfigs;   // 各语言的诊断包展示状态
    @JSONField(name = "DiagFlags")
    public String[] diagFunctions;           // 各FUNC配置项
    @JSONField(name = "Cultures")
    public SuptCulture[] suptCultures;       // 支持的语种列表

    /**
     * Groups operations under one culture code; the lowercase key "name" gives the culture and
     * "value" gives the operation array.
     */
    public static class DiagPkgConfig {
        @JSONField(name = "value")
        public DiagPkgOper[] diagPkgOpers;
        @JSONField(name = "name")
        public String supportCulture;         // 语种代码

        public static class DiagPkgOper {
            @JSONField(name = "OperType")
            public String operType;           // 操作类型  hide: 隐藏， delete: 删除
            @JSONField(name = "RenneMexId")
            public String pkgId;              // 诊断包ID
        }
    }

    /**
     * Pairs the app's language ID (key "AppLanguageID") with a culture code (key
     * "UgdsvcLanguageID").
     */
    public static class SuptCulture {          // 支持的语种列表
        @JSONField(name = "AppLanguageID")
        public String id;                      // app的languageID
        @JSONField(name = "UgdsvcLanguageID")
        public String code;                    // 语种代码
    }
}
