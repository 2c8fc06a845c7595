/*
 * Routes action names from a Cordova bridge to executor objects that do the work. The constructor
 * only builds a table from each Action constant to an executor class, filled group by group by the
 * init methods. execute turns the action string into an Action, looks up its class, builds one
 * instance of that class by reflection the first time it is needed, caches it, and hands the call
 * on. releaseResources empties the table, lets every cached executor release its own resources,
 * and then empties the cache. Because both maps are emptied rather than set to null, execute
 * returns false for every action after a release, unless the init methods are called again.
 */
package com.peldatix.executor;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;

/**
 * Each executor class appears at most once in the cache, so all Actions mapped to the same class
 * share one instance for the life of this object.
 */
public class ActionExecutorCenter {
    /**
     * Short class name used as the log tag on every Log call in this class.
     */
    private static final String TAG = ActionExecutorCenter.class.getSimpleName();
    /**
     * Passed unchanged to the CordovaInterface constructor of every executor built in execute. If
     * the constructor received null, each executor is built with null.
     */
    private CordovaInterface cordova = null;
    /**
     * Lazily filled cache keyed by executor class, holding at most one instance per class. It
     * stays empty until the first execute call that needs a given class.
     */
    private Map<Class, ActionExecutor> executors = null;
    /**
     * Maps each Action to the executor class that handles it. An Action with no entry here makes
     * execute return false. A second put for the same Action would replace the earlier class.
     */
    private Map<Action, Class> executorMappings = null;

    /**
     * No executor is instantiated here; only the two maps and the action-to-class table are
     * prepared, so construction stays cheap whatever the executors do.
     */
    public ActionExecutorCenter(CordovaInterface cordova){
        this.cordova = cordova;

        // Despite its name, this call creates no executor instances; it only allocates the maps
        // and registers every Action-to-class pair.
        createExecutors();
    }

    /**
     * Every init method goes through this helper. It silently skips the registration while the
     * mapping table is null, so no NullPointerException reaches the init methods.
     */
    private void buildActionExecutorMappings(Action action,Class executor){
        if(this.executorMappings == null){
            return;
        }

        // HashMap.put replaces any previous value, so if one Action were registered by two init
        // methods, the class from the later call in createExecutors would win.
        this.executorMappings.put(action,executor);
    }

    /**
     * Allocates fresh maps, dropping any earlier contents, and then runs the group init methods in
     * a fixed order. The order only matters if two groups register the same Action.
     */
    private void createExecutors(){
        // Starts empty on purpose: instances are built on demand in execute, so executors that are
        // never used are never constructed.
        this.executors = new HashMap<>();
        this.executorMappings = new HashMap<>();

        //通用POST请求
        initCommonPostExecutorMappings();
        //常用功能相关命令执行器
        initCommonFunctionExecutorMappings();
        //WIFI管理执行器
        initWiFiManagerExecutorMappings();
        //多媒体管理执行器
        initMediaManagerExecutorMappings();
        //固件管理执行器
        initFirmwareManagerExecutorMappings();
        //反馈相关执行器
        initFeedbackManagerExecutorMappings();
        //全局配置信息
        initProfileCenterExecutorMappings();
        //系统设置执行器
        initSettingCenterExecutorMappings();
        //用户体系管理
        initUserCenterExecutorMappings();
        //用户中心模块
        initUserManagerExecutorMappings();
        //资讯模块
        initInfomationExecutorMappings();
        //诊断功能执行器
        initDiagnosticFunctionExecutorMappings();
        //诊断首页管理执行器
        initDiagnosticPackageExecutorMappings();
        //诊断报告管理执行器
        initDiagnosticReportExecutorMappings();
        //数据流功能
        initDateStreamExecutorMappings();
        //本地ECU Data
        initEcuDataManagerExecutorMappings();
        //智能车联功能相关
        initADASManagerExecutorMappings();
        //VIN相关功能执行器
        initVINScanExecutorMappings();
        //应用升级
        initUpgrade4AppExecutorMappings();
        //诊断包升级
        initUpgrade4DiagnosisExecutorMappings();
        //文件管理
        initFileManagerExecutorMappings();
        //OEM业务模块
        initOEMBusinessExecutorMappings();
        //EV业务模块
        initEVBusinessExecutorMappings();
        //E2智能诊断仪相关功能
        initBluetoothExecutorMappings();
        //权限开启
        initPermissionExecutorMappings();

    }

    /**
     * The init methods are public and write into the existing table. Calling one again after
     * releaseResources, which clears rather than nulls the table, registers its Actions again, and
     * execute then builds new executor instances.
     */
    public void initADASManagerExecutorMappings(){
        buildActionExecutorMappings(Action.getAdasActivationStatus,         ADASManagerExecutor.class);
        buildActionExecutorMappings(Action.activateAdas,       ADASManagerExecutor.class);
    }

    /**
     * Six Bluetooth actions share one BluetoothExecutor instance. That instance receives the
     * original action string, so it tells scan, stop, connect and unbind apart by name.
     */
    public void initBluetoothExecutorMappings(){
        buildActionExecutorMappings(Action.scanBluetooths,                      BluetoothExecutor.class);
        buildActionExecutorMappings(Action.getBondedDevices,                      BluetoothExecutor.class);
        buildActionExecutorMappings(Action.stopScanBluetooths,                  BluetoothExecutor.class);
        buildActionExecutorMappings(Action.connectBluetoothDevice,              BluetoothExecutor.class);
        buildActionExecutorMappings(Action.memberUnbindDevice,              BluetoothExecutor.class);
        buildActionExecutorMappings(Action.startDetectImmediately,              BluetoothExecutor.class);
    }

    /**
     * Seventeen actions route to a single CommonFunctionExecutor. Since one cached instance serves
     * them all, any state that executor keeps is shared between these actions.
     */
    public void initCommonFunctionExecutorMappings(){
        buildActionExecutorMappings(Action.initJavascriptContext,               CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.addMenuPath,                         CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.getTryoutTimes,                      CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.showSystemUpgrade,                   CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.printPdf,                            CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.sendEmail,                           CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.getMaintainDoc,                      CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.getResDownloadInfo,                  CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.launchMainActivity,                  CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.finishApp,                           CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.quitApp,                             CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.download,                            CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.startUrlDownload,                    CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.enterMainPage,                    CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.openApp,                    CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.getAppCache,                    CommonFunctionExecutor.class);
        buildActionExecutorMappings(Action.clearAppCache,                    CommonFunctionExecutor.class);
    }

    /**
     * commonPost is the only Action routed to CommonPostExecutor, so that class is instantiated
     * only the first time commonPost is executed.
     */
    public void initCommonPostExecutorMappings(){
        buildActionExecutorMappings(Action.commonPost,                          CommonPostExecutor.class);
    }

    /**
     * All sixteen data-stream actions share one DataStreamExecutor instance. This lets start,
     * pause, resume and stop calls made across separate execute calls reach the same object.
     */
    public void initDateStreamExecutorMappings(){
        buildActionExecutorMappings(Action.startDataStreamPlay,                 DataStreamExecutor.class);
        buildActionExecutorMappings(Action.stopDataStreamPlay,                  DataStreamExecutor.class);
        buildActionExecutorMappings(Action.pauseDataStreamPlay,                 DataStreamExecutor.class);
        buildActionExecutorMappings(Action.resumeDataStreamPlay,                DataStreamExecutor.class);
        buildActionExecutorMappings(Action.startDataStreamRecord,               DataStreamExecutor.class);
        buildActionExecutorMappings(Action.stopDataStreamRecord,                DataStreamExecutor.class);
        buildActionExecutorMappings(Action.startDataStreamExport,               DataStreamExecutor.class);
        buildActionExecutorMappings(Action.stopDataStreamExport,                DataStreamExecutor.class);
        buildActionExecutorMappings(Action.getCSVDataList,                      DataStreamExecutor.class);
        buildActionExecutorMappings(Action.deleteCsvFilePaths,                  DataStreamExecutor.class);
        buildActionExecutorMappings(Action.enterCsvPage,            DataStreamExecutor.class);
        buildActionExecutorMappings(Action.startDataStreamRecordCsv,            DataStreamExecutor.class);
        buildActionExecutorMappings(Action.stopDataStreamRecordCsv,             DataStreamExecutor.class);
        buildActionExecutorMappings(Action.previewDataStreamRecordCsv,          DataStreamExecutor.class);
        buildActionExecutorMappings(Action.startDataStream,                     DataStreamExecutor.class);
        buildActionExecutorMappings(Action.stopDataStream,                      DataStreamExecutor.class);

    }

    /**
     * Plain and suffixed variants such as diagnosticSelect and diagnosticSelectEx map to the same
     * class. The executor gets the exact action string and must tell them apart itself.
     */
    public void initDiagnosticFunctionExecutorMappings(){
        buildActionExecutorMappings(Action.getVoltage,                          DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.getDiagPath,                         DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.diagnosticBack,                      DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.diagnosticBackEx,                    DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.forceStop,                           DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.diagnosticSelect,                    DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.diagnosticSelectEx,                 DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.diagnosticInput,                     DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.diagnosticInputEx,                  DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.diagnosticSelectList,                DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.diagnosticSelectListEx,             DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.runDiagnosticPackage,                DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.runDiagnosticPackageEx,                DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.runDiagnosticPackageTP,              DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.runDiagnosticLinkPackageEX,           DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.openUrl,                             DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.runDiagnosticLinkPackageE2,          DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.endDiagnosis,          DiagnosticFunctionExecutor.class);
        buildActionExecutorMappings(Action.runDiagnosticPackageExGateway, DiagnosticFunctionExecutor.class);
    }
    /**
     * Only two actions route here. The DiagnosticPackageExecutor is built the first time either
     * getLocalPackages or uninstallPackage is executed.
     */
    public void initDiagnosticPackageExecutorMappings(){
        buildActionExecutorMappings(Action.getLocalPackages,                    DiagnosticPackageExecutor.class);
        buildActionExecutorMappings(Action.uninstallPackage,                    DiagnosticPackageExecutor.class);

    }

    /**
     * Report and PDF actions all share one DiagnosticReportExecutor, so a report generated by one
     * call and shared or printed by a later call goes through the same instance.
     */
    public void initDiagnosticReportExecutorMappings(){
        buildActionExecutorMappings(Action.getDiagReports,                      DiagnosticReportExecutor.class);
        buildActionExecutorMappings(Action.getDiagReportDetail,                 DiagnosticReportExecutor.class);
        buildActionExecutorMappings(Action.removeDiagReport,                 DiagnosticReportExecutor.class);
        buildActionExecutorMappings(Action.updateDiagReportEx,                 DiagnosticReportExecutor.class);
        buildActionExecutorMappings(Action.getOperationRecords,                 DiagnosticReportExecutor.class);

        buildActionExecutorMappings(Action.clearOperationRecords,                DiagnosticReportExecutor.class);
        buildActionExecutorMappings(Action.saveDiagReportV2,                     DiagnosticReportExecutor.class);

        buildActionExecutorMappings(Action.removeDiagReportV2,                   DiagnosticReportExecutor.class);

        buildActionExecutorMappings(Action.modifyReportPDFName,                 DiagnosticReportExecutor.class);
        buildActionExecutorMappings(Action.generateReportPDF,                   DiagnosticReportExecutor.class);
        buildActionExecutorMappings(Action.shareReportPDF,                      DiagnosticReportExecutor.class);
        buildActionExecutorMappings(Action.printReportPDF,                      DiagnosticReportExecutor.class);
        buildActionExecutorMappings(Action.queryReportPdfFile,                  DiagnosticReportExecutor.class);
        buildActionExecutorMappings(Action.deleteReportPdfFile,                 DiagnosticReportExecutor.class);
        buildActionExecutorMappings(Action.deleteAllDiagnoseReports,            DiagnosticReportExecutor.class);
    }

    /**
     * Action.valueOf is case-sensitive, so the bridge must send names such as DataCollection,
     * DataStop and ErrorCode with exactly this capitalisation; dataCollection would fail the
     * lookup and execute would return false.
     */
    public void initEVBusinessExecutorMappings(){
        buildActionExecutorMappings(Action.link,                 EVBusinessExecutor.class);
        buildActionExecutorMappings(Action.DataCollection,                 EVBusinessExecutor.class);
        buildActionExecutorMappings(Action.DataStop,                 EVBusinessExecutor.class);
        buildActionExecutorMappings(Action.dataReturn,                 EVBusinessExecutor.class);
        buildActionExecutorMappings(Action.getVoltageE2,                 EVBusinessExecutor.class);
        buildActionExecutorMappings(Action.getBatteryChipMenu,                 EVBusinessExecutor.class);
        buildActionExecutorMappings(Action.ErrorCode,                 EVBusinessExecutor.class);
        buildActionExecutorMappings(Action.getEVCategoryConfig,                 EVBusinessExecutor.class);
    }

    /**
     * Action names are matched exactly as spelled here, including UpdataEcuDataLocalFile. The
     * caller must send that spelling for the mapping to be found.
     */
    public void initEcuDataManagerExecutorMappings(){
        buildActionExecutorMappings(Action.listEcuDataFile,                     EcuDataManagerExecutor.class);
        buildActionExecutorMappings(Action.scoreEcuDataFile,                    EcuDataManagerExecutor.class);
        buildActionExecutorMappings(Action.downloadEcuDataFile,                 EcuDataManagerExecutor.class);
        buildActionExecutorMappings(Action.getEcuDataLocalBackups,              EcuDataManagerExecutor.class);
        buildActionExecutorMappings(Action.UpdataEcuDataLocalFile,              EcuDataManagerExecutor.class);
        buildActionExecutorMappings(Action.delEcuDataLocalBackups,              EcuDataManagerExecutor.class);
        buildActionExecutorMappings(Action.enterEcuFileListView,              EcuDataManagerExecutor.class);
        buildActionExecutorMappings(Action.exitEcuFileListView,              EcuDataManagerExecutor.class);

    }
    /**
     * The three feedback actions share one FeedbackManagerExecutor. Image selection and the later
     * commit of feedback info therefore reach the same instance.
     */
    public void initFeedbackManagerExecutorMappings(){
        buildActionExecutorMappings(Action.feedback,                            FeedbackManagerExecutor.class);
        buildActionExecutorMappings(Action.selectFeedBackImg,                   FeedbackManagerExecutor.class);
        buildActionExecutorMappings(Action.commitFeedBackInfo,                  FeedbackManagerExecutor.class);

    }

    /**
     * Storage-node and performance-test actions are all handled by one FileManagerExecutor
     * instance, built on the first of these actions to be executed.
     */
    public void initFileManagerExecutorMappings(){
        buildActionExecutorMappings(Action.getUserMaintainStorages,             FileManagerExecutor.class);
        buildActionExecutorMappings(Action.addStorageNode,                      FileManagerExecutor.class);
        buildActionExecutorMappings(Action.removeStorageNode,                   FileManagerExecutor.class);
        buildActionExecutorMappings(Action.copyStorageNode,                     FileManagerExecutor.class);
        buildActionExecutorMappings(Action.listStorageNodes,                    FileManagerExecutor.class);
        buildActionExecutorMappings(Action.getPerformanceTestList,              FileManagerExecutor.class);
        buildActionExecutorMappings(Action.deletePerformanceTest,              FileManagerExecutor.class);
    }

    /**
     * Self-test start and stop map to the same FirmwareManagerExecutor, so a stop request reaches
     * the instance that handled the matching start.
     */
    public void initFirmwareManagerExecutorMappings(){
        buildActionExecutorMappings(Action.startSelfTest,                   FirmwareManagerExecutor.class);
        buildActionExecutorMappings(Action.stopSelfTest,                    FirmwareManagerExecutor.class);
        buildActionExecutorMappings(Action.getVCIInfo,                      FirmwareManagerExecutor.class);
        buildActionExecutorMappings(Action.setEsp32Rate,                    FirmwareManagerExecutor.class);
        buildActionExecutorMappings(Action.getFirmwareInfo,                 FirmwareManagerExecutor.class);
        buildActionExecutorMappings(Action.upgradeVciFirmware,                 FirmwareManagerExecutor.class);
        buildActionExecutorMappings(Action.upgradeEspFirmware,                 FirmwareManagerExecutor.class);

    }

    /**
     * Vehicle-information queries and message-box actions are grouped under one
     * InfomationExecutor. Both kinds of call share its single cached instance.
     */
    public void initInfomationExecutorMappings(){
        buildActionExecutorMappings(Action.queryMake,                                                   InfomationExecutor.class);
        buildActionExecutorMappings(Action.queryModel,                                                  InfomationExecutor.class);
        buildActionExecutorMappings(Action.queryYear,                                                   InfomationExecutor.class);
        buildActionExecutorMappings(Action.queryNhtsaSafetyRatings,                                     InfomationExecutor.class);
        buildActionExecutorMappings(Action.queryNhtsaSafetyRatingsDetail,                               InfomationExecutor.class);
        buildActionExecutorMappings(Action.queryNhtsaRecalls,                                           InfomationExecutor.class);
        buildActionExecutorMappings(Action.queryNhtsaRecallsDetail,                                     InfomationExecutor.class);
        buildActionExecutorMappings(Action.queryNhtsaManufacturerCommunications,                        InfomationExecutor.class);
        buildActionExecutorMappings(Action.queryNhtsaManufacturerCommunicationsDetail,                  InfomationExecutor.class);
        buildActionExecutorMappings(Action.setMessage,         InfomationExecutor.class);
        buildActionExecutorMappings(Action.getMessage,         InfomationExecutor.class);
        buildActionExecutorMappings(Action.getPagedMessage,         InfomationExecutor.class);
        buildActionExecutorMappings(Action.markMessage,         InfomationExecutor.class);
        buildActionExecutorMappings(Action.readPushMessage,         InfomationExecutor.class);
        buildActionExecutorMappings(Action.clearMessage,         InfomationExecutor.class);
        buildActionExecutorMappings(Action.getNoReadMessageCount,         InfomationExecutor.class);
    }

    /**
     * Camera, album, barcode, flashlight and image actions share one MediaManagerExecutor
     * instance, so openMediaSystem and closeMediaSystem act on the same object.
     */
    public void initMediaManagerExecutorMappings(){
        buildActionExecutorMappings(Action.openMediaSystem,  MediaManagerExecutor.class);
        buildActionExecutorMappings(Action.closeMediaSystem, MediaManagerExecutor.class);
        buildActionExecutorMappings(Action.capturePhoto,     MediaManagerExecutor.class);
        buildActionExecutorMappings(Action.openAlbum,        MediaManagerExecutor.class);
        buildActionExecutorMappings(Action.scanBarcode,      MediaManagerExecutor.class);
        buildActionExecutorMappings(Action.openFlashlight,   MediaManagerExecutor.class);
        buildActionExecutorMappings(Action.cropImage,        MediaManagerExecutor.class);
        buildActionExecutorMappings(Action.queryCarouselsImage,        MediaManagerExecutor.class);
        buildActionExecutorMappings(Action.queryFaultLight,        MediaManagerExecutor.class);
        buildActionExecutorMappings(Action.getShowDetailById,        MediaManagerExecutor.class);
    }

    /**
     * Ten OEM-specific actions are routed to one OEMBusinessExecutor, including RepairList,
     * RepairChildTable and RepairDownload with their capitalised constant names.
     */
    public void initOEMBusinessExecutorMappings(){
        buildActionExecutorMappings(Action.appendBPICUrl,                       OEMBusinessExecutor.class);
        buildActionExecutorMappings(Action.activateThird,                       OEMBusinessExecutor.class);
        buildActionExecutorMappings(Action.isActivateThird,                     OEMBusinessExecutor.class);
        buildActionExecutorMappings(Action.getExpertLoginType,                  OEMBusinessExecutor.class);
        buildActionExecutorMappings(Action.loginDownload,                       OEMBusinessExecutor.class);

        buildActionExecutorMappings(Action.RepairList,                         OEMBusinessExecutor.class);
        buildActionExecutorMappings(Action.RepairChildTable,                       OEMBusinessExecutor.class);
        buildActionExecutorMappings(Action.RepairDownload,                         OEMBusinessExecutor.class);
        buildActionExecutorMappings(Action.shareFileToWechat,                      OEMBusinessExecutor.class);
        buildActionExecutorMappings(Action.checkFCAAutoAuthAccount,                      OEMBusinessExecutor.class);
    }

    /**
     * Two permission actions go to PermissionExecutor. Like every group, it is constructed only on
     * the first matching execute call.
     */
    public void initPermissionExecutorMappings(){
        buildActionExecutorMappings(Action.requestPermissions,   PermissionExecutor.class);
        buildActionExecutorMappings(Action.startPermissionActivity,   PermissionExecutor.class);
    }

    /**
     * Reading and writing the application profile use the same ProfileCenterExecutor instance, so
     * a set followed by a get goes through one object.
     */
    public void initProfileCenterExecutorMappings(){
        buildActionExecutorMappings(Action.getApplicationProfile,   ProfileCenterExecutor.class);
        buildActionExecutorMappings(Action.setApplicationProfile,   ProfileCenterExecutor.class);
        buildActionExecutorMappings(Action.getComponentConfig,      ProfileCenterExecutor.class);
    }

    /**
     * Get and set pairs for brightness and volume share one SettingCenterExecutor, as do the
     * device-model and orientation actions.
     */
    public void initSettingCenterExecutorMappings(){
        buildActionExecutorMappings(Action.openSystemSettings,   SettingCenterExecutor.class);
        buildActionExecutorMappings(Action.getBrightness,        SettingCenterExecutor.class);
        buildActionExecutorMappings(Action.setBrightness,        SettingCenterExecutor.class);
        buildActionExecutorMappings(Action.getVolume,            SettingCenterExecutor.class);
        buildActionExecutorMappings(Action.setVolume,            SettingCenterExecutor.class);
        buildActionExecutorMappings(Action.getDeviceModel,       SettingCenterExecutor.class);
        buildActionExecutorMappings(Action.changeDeviceModel,    SettingCenterExecutor.class);
        buildActionExecutorMappings(Action.screenOrientation,    SettingCenterExecutor.class);
    }

    /**
     * Both app version checks go to Upgrade4AppExecutor, built on whichever of the two is executed
     * first.
     */
    public void initUpgrade4AppExecutorMappings(){
        buildActionExecutorMappings(Action.checkUpdateVersionInfo,  Upgrade4AppExecutor.class);
        buildActionExecutorMappings(Action.checkAppVersionFromGooglePlay,  Upgrade4AppExecutor.class);

    }

    /**
     * Entering and exiting the upgrade list view, downloads, downloadCancel and the update-info
     * query share one Upgrade4DiagnosisExecutor, so a cancel reaches the instance that started the
     * download.
     */
    public void initUpgrade4DiagnosisExecutorMappings(){
        buildActionExecutorMappings(Action.enterUpgradeListView,                Upgrade4DiagnosisExecutor.class);
        buildActionExecutorMappings(Action.exitUpgradeListView,                 Upgrade4DiagnosisExecutor.class);
        buildActionExecutorMappings(Action.checkDiagnosticPackage,              Upgrade4DiagnosisExecutor.class);
        buildActionExecutorMappings(Action.flowMonitoring,                      Upgrade4DiagnosisExecutor.class);
        buildActionExecutorMappings(Action.downloadAndInstallAllPackages,       Upgrade4DiagnosisExecutor.class);
        buildActionExecutorMappings(Action.downloadAndInstallPackage,           Upgrade4DiagnosisExecutor.class);
        buildActionExecutorMappings(Action.downloadCancel,           Upgrade4DiagnosisExecutor.class);
        buildActionExecutorMappings(Action.GetSelectedPackageVersionUpdateInfo,           Upgrade4DiagnosisExecutor.class);
    }

    /**
     * Account actions for this group go to UserCenterExecutor, which is a separate class from
     * UserManagerExecutor below; each has its own cached instance.
     */
    public void initUserCenterExecutorMappings(){
        buildActionExecutorMappings(Action.checkActivated,                  UserCenterExecutor.class);
        buildActionExecutorMappings(Action.login,                           UserCenterExecutor.class);
        buildActionExecutorMappings(Action.sendSMSCode,                     UserCenterExecutor.class);
        buildActionExecutorMappings(Action.userLogin,                       UserCenterExecutor.class);
        buildActionExecutorMappings(Action.userLogout,                      UserCenterExecutor.class);
        buildActionExecutorMappings(Action.restPassword,                    UserCenterExecutor.class);
        buildActionExecutorMappings(Action.codeChecking,                    UserCenterExecutor.class);
        buildActionExecutorMappings(Action.bindNewAccount,          UserCenterExecutor.class);
        buildActionExecutorMappings(Action.editUserInfo,          UserCenterExecutor.class);
        buildActionExecutorMappings(Action.refreshSubscriptionService,          UserCenterExecutor.class);
        buildActionExecutorMappings(Action.activateSubscriptionService,          UserCenterExecutor.class);
        buildActionExecutorMappings(Action.getAgreementPolicy,          UserCenterExecutor.class);
        buildActionExecutorMappings(Action.acceptAgreementPolicy,          UserCenterExecutor.class);
        buildActionExecutorMappings(Action.getThirdPartyAccounts,   UserCenterExecutor.class);
        buildActionExecutorMappings(Action.removeThirdPartyAccount, UserCenterExecutor.class);

    }

    /**
     * Eighteen member and captcha actions share one UserManagerExecutor instance. memberLogin is
     * among them, and its arguments are kept out of the log in execute.
     */
    public void initUserManagerExecutorMappings(){
        buildActionExecutorMappings(Action.getCaptchaInfo,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.assertCheckCode,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.getEnableCaptcha,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.sendCheckCodeV1,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.memberRegister,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.memberLogin,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.memberResetPassword,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.memberModifyNickName,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.queryUserBindDevice,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.memberSendCheckCode,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.memberModifyAvatarUrl,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.deleteSelfAccount,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.memberLogout,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.preActivateCard,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.activateCard,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.memberQueryDeviceSubs,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.memberQueryDeviceSubDetail,  UserManagerExecutor.class);
        buildActionExecutorMappings(Action.createIdToken,  UserManagerExecutor.class);




    }

    /**
     * The VIN database install, scan control and record lookups all reach one VINScanExecutor, so
     * stopScanVin acts on the instance that ran startScanVin.
     */
    public void initVINScanExecutorMappings(){

        buildActionExecutorMappings(Action.installEmbededVinDatabase,   VINScanExecutor.class);
        buildActionExecutorMappings(Action.startScanVin,                VINScanExecutor.class);
        buildActionExecutorMappings(Action.stopScanVin,                 VINScanExecutor.class);
        buildActionExecutorMappings(Action.findVehicleByVin,            VINScanExecutor.class);
        buildActionExecutorMappings(Action.uploadVin,                   VINScanExecutor.class);
        buildActionExecutorMappings(Action.getSystems,                  VINScanExecutor.class);
        buildActionExecutorMappings(Action.getRecordsBySubSytem,        VINScanExecutor.class);
        buildActionExecutorMappings(Action.getRecordsByProtocolCodes,   VINScanExecutor.class);
        buildActionExecutorMappings(Action.getSubsystemCount,           VINScanExecutor.class);

    }

    /**
     * Four Wi-Fi actions share one WiFiManagerExecutor instance, built on the first of them to be
     * executed.
     */
    public void initWiFiManagerExecutorMappings(){
        buildActionExecutorMappings(Action.openWifiSystem, WiFiManagerExecutor.class);
        buildActionExecutorMappings(Action.closeWifiSystem, WiFiManagerExecutor.class);
        buildActionExecutorMappings(Action.setWifiState, WiFiManagerExecutor.class);
        buildActionExecutorMappings(Action.connectWifi, WiFiManagerExecutor.class);
    }

    /**
     * Returns whatever the executor returns, or false when the name is unknown, has no mapping, or
     * any step throws. Every failure is logged rather than thrown, so callers only ever see true
     * or false.
     */
    public boolean execute(String action, JSONArray params, CallbackContext callbackContext){

        try{
            // valueOf matches the exact constant name. An unknown or differently cased name such
            // as memberlogin throws IllegalArgumentException, and a null name throws
            // NullPointerException; both are caught below, so execute returns false.
            Action actionEnum = Action.valueOf(action);

            // Checked before the lookup so that a missing table is logged and reported as false
            // instead of surfacing as a NullPointerException in the catch.
            if(this.executorMappings == null){
                Log.i(TAG, String.format("Executor mapping is null.( %s )", action));
                return false;
            }

            // Returns null for an Action that exists in the enum but was never registered, and for
            // every Action once releaseResources has cleared the table.
            Class clazz = this.executorMappings.get(actionEnum);

            // An unmapped action is logged at info level and reported as false, the same result a
            // caller gets for a name that is not an Action at all.
            if(clazz == null){
                Log.i(TAG, String.format("Executor clazz is null.( %s )", action));
                return false;
            }

            // Separate guard for the cache, so that lookup and instantiation below never run
            // against a null map.
            if(this.executors == null){
                Log.i(TAG, String.format("Action executors is null.( %s )", action));
                return false;
            }

            // First use of a class builds and caches it; later actions mapped to that class reuse
            // it. For example, diagnosticSelect followed by forceStop both reach the same
            // DiagnosticFunctionExecutor.
            ActionExecutor executor = this.executors.get(clazz);
            if(executor == null){
                // Requires a public constructor taking exactly one CordovaInterface. Without one,
                // getConstructor throws NoSuchMethodException, the catch returns false, nothing is
                // cached, and the next call for that class tries again.
                Constructor constructor = clazz.getConstructor(CordovaInterface.class);
                // Reflection lets one code path build any mapped class. A class that does not
                // implement ActionExecutor fails this cast with ClassCastException, which is
                // caught and turned into false.
                executor = (ActionExecutor)constructor.newInstance(this.cordova);
                // Only a fully constructed and cast executor is cached, so a failure while
                // building it never leaves a half-built entry in the map.
                this.executors.put(clazz,executor);
            }
            // The arguments of memberLogin are replaced by "..." so the login request is not
            // written to the log; every other action logs only the number of its params. For any other action a
            // null params throws here, before the executor runs, and the catch returns false.
            Log.d(TAG, "execute: action->"+action+" args->"+(action.equals("memberLogin") ? "..." : params.length()+" params"));
            // The executor receives the original string, not the enum, because many Actions share
            // one executor and it dispatches on the name. Exceptions it throws end up in the catch
            // below.
            return executor.execute(action,params,callbackContext);
        }catch (Exception e){
            // getMessage can be null, for instance for exceptions that carry no message, in which
            // case the log line simply ends in null.
            Log.e(TAG, String.format("Action is error.( %s ) %s", action, e.getMessage()));
            return false;
        }
    }

    /**
     * Empties the action table first, so execute returns false from then on. Next, each cached
     * executor is asked to release its resources exactly once, since the cache holds one instance
     * per class.
     */
    public void releaseResources(){
        if(this.executorMappings != null){
            this.executorMappings.clear();
        }

        if(this.executors != null){
            // An explicit iterator walks the cache without changing it; the map is cleared only
            // after the loop, so no entry is removed while iterating.
            Iterator<Map.Entry<Class, ActionExecutor>> iterator = this.executors.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<Class, ActionExecutor> entry = iterator.next();
                // Entries are only ever added after an executor has been built, so the null checks
                // just guard the releaseResources call.
                if(entry != null && entry.getValue() != null){
                    // If one executor's releaseResources throws, the exception leaves this method,
                    // so the remaining executors are not visited and the clear below does not run.
                    entry.getValue().releaseResources();
                }
            }
            // Dropping the cached instances means that if mappings are registered again through
            // the public init methods, execute builds new executors instead of reusing released
            // ones.
            this.executors.clear();
        }
    }
}
