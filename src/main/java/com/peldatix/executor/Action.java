/*
 * Lists action names as plain constants with no fields, constructors or methods, so each constant
 * carries only its name and its ordinal. Some constants share exact spellings with executor
 * methods, such as activateAdas and getAdasActivationStatus in ADASManagerExecutor. Those are the
 * methods that ActionExecutor.execute finds by name through reflection.
 */
package com.peldatix.executor;

/**
 * Ordinals follow declaration order, so inserting a constant in the middle shifts the ordinal of
 * every later constant; anything that stores ordinals must be updated with such a change.
 */
public enum Action {
    /**
     * 公共Post方法
     */
    commonPost,

    getApplicationProfile, setApplicationProfile, getComponentConfig, openSystemSettings,

    getBrightness, setBrightness, getVolume, setVolume,

    getDeviceModel, changeDeviceModel,

    screenOrientation, initJavascriptContext,

    addMenuPath, getTryoutTimes, showSystemUpgrade,

    printPdf, sendEmail, getMaintainDoc, getResDownloadInfo,

    launchMainActivity, finishApp, quitApp, download,
    startUrlDownload, enterMainPage, openApp, getAppCache,
    clearAppCache,

    openWifiSystem, closeWifiSystem,
    setWifiState, connectWifi,

    openMediaSystem, closeMediaSystem,
    capturePhoto, openAlbum, scanBarcode,
    openFlashlight, cropImage,

    queryCarouselsImage,

    queryFaultLight, getShowDetailById,

    queryMake, queryModel, queryYear, queryNhtsaSafetyRatings,
    queryNhtsaSafetyRatingsDetail, queryNhtsaRecalls,
    queryNhtsaRecallsDetail, queryNhtsaManufacturerCommunications,
    queryNhtsaManufacturerCommunicationsDetail,

    setMessage,
    getMessage, getPagedMessage, markMessage,
    readPushMessage, clearMessage, getNoReadMessageCount,

    feedback, selectFeedBackImg, commitFeedBackInfo,

    getVoltage,
    getDiagPath, diagnosticBack, diagnosticBackEx, forceStop,
    diagnosticSelect, diagnosticSelectEx,
    diagnosticInput, diagnosticInputEx, diagnosticSelectList,
    diagnosticSelectListEx, runDiagnosticPackage,
    runDiagnosticPackageEx, runDiagnosticPackageTP,
    runDiagnosticLinkPackageEX,
    openUrl, endDiagnosis,

    getLocalPackages,
    uninstallPackage, getDiagReports, getDiagReportDetail,
    removeDiagReport, updateDiagReportEx, deleteAllDiagnoseReports,
    getOperationRecords, clearOperationRecords,

    saveDiagReportV2, removeDiagReportV2, modifyReportPDFName,
    generateReportPDF, shareReportPDF, printReportPDF,
    queryReportPdfFile, deleteReportPdfFile,

    checkActivated, login, sendSMSCode, userLogin, userLogout,
    restPassword, codeChecking, bindNewAccount, editUserInfo,
    activateSubscriptionService, refreshSubscriptionService,
    getAgreementPolicy, acceptAgreementPolicy,
    getThirdPartyAccounts, removeThirdPartyAccount,

    getCaptchaInfo, assertCheckCode, getEnableCaptcha,
    sendCheckCodeV1, memberRegister, memberLogin,
    memberResetPassword, memberModifyNickName,
    queryUserBindDevice, memberSendCheckCode,
    memberModifyAvatarUrl, deleteSelfAccount, memberLogout,
    preActivateCard, activateCard, memberQueryDeviceSubs,
    memberQueryDeviceSubDetail, createIdToken,

    startDataStreamPlay, stopDataStreamPlay, pauseDataStreamPlay,
    resumeDataStreamPlay,

    startDataStreamRecord, stopDataStreamRecord,
    startDataStreamRecordCsv, previewDataStreamRecordCsv, stopDataStreamRecordCsv,
    startDataStream, stopDataStream, startDataStreamExport,
    stopDataStreamExport, getCSVDataList, deleteCsvFilePaths, enterCsvPage,

    listEcuDataFile, scoreEcuDataFile, downloadEcuDataFile,
    /**
     * UpdataEcuDataLocalFile keeps its leading capital and its spelling. Enum.valueOf and name()
     * match exactly, so any string sent for this action must match it character for character.
     */
    getEcuDataLocalBackups, UpdataEcuDataLocalFile, delEcuDataLocalBackups,
    enterEcuFileListView, exitEcuFileListView,
    
    /**
     * These two names equal ADASManagerExecutor's public methods. getDeclaredMethod matches
     * case-sensitively, so renaming only one side makes execute throw NoSuchMethodException, which
     * it catches and reports through callbackContext.error.
     */
    getAdasActivationStatus, activateAdas,

    installEmbededVinDatabase, startScanVin, stopScanVin, findVehicleByVin,
    uploadVin, getSystems, getRecordsBySubSytem, getRecordsByProtocolCodes,
    getSubsystemCount,enterUpgradeListView,exitUpgradeListView,

    checkDiagnosticPackage, flowMonitoring, downloadAndInstallAllPackages,
    downloadAndInstallPackage, downloadCancel, GetSelectedPackageVersionUpdateInfo,
    checkUpdateVersionInfo, checkAppVersionFromGooglePlay,

    getUserMaintainStorages, addStorageNode, removeStorageNode,
    copyStorageNode, listStorageNodes,

    getPerformanceTestList, deletePerformanceTest, appendBPICUrl,

    /**
     * RepairList, RepairChildTable and RepairDownload start with a capital letter, unlike most
     * neighbours. Lookups by name must use that exact casing.
     */
    activateThird, isActivateThird,getExpertLoginType, loginDownload,RepairList,RepairChildTable,
    RepairDownload, shareFileToWechat, checkFCAAutoAuthAccount,

    /**
     * link, DataCollection, DataStop and dataReturn mix lower and upper first letters. Each must
     * be requested exactly as declared.
     */
    runDiagnosticLinkPackageE2, runDiagnosticPackageExGateway,link,DataCollection, DataStop,
    dataReturn,getVoltageE2,

    /**
     * ErrorCode is an ordinary action constant here. It is unrelated to the ErrorCode field of
     * OperatingResult used by the executors.
     */
    getBatteryChipMenu, ErrorCode,getEVCategoryConfig,

    startSelfTest, stopSelfTest, getVCIInfo, setEsp32Rate, getFirmwareInfo,
    upgradeVciFirmware, upgradeEspFirmware, scanBluetooths,connectBluetoothDevice,memberUnbindDevice,
    getBondedDevices,startDetectImmediately,stopScanBluetooths,
    /**
     * The semicolon closes the constant list, and the enum body declares nothing after it.
     */
    requestPermissions, startPermissionActivity;


}
