/*
 * Acts as the app's central controller: the constructor builds the session, update, database, VCI,
 * package-cache and backup helpers, onStart registers this object on them and starts them, and
 * onStop undoes both. Most callbacks are relayed to the single listener field, but several are
 * intercepted: package lists merge into downloadManager, package-manager replies go to
 * diagnosisRunner or localPackageCache, install results update dependency maps, and DAVM results
 * drive the running diagnosis. Shared state sits in the static instance and screenOn fields and in
 * settings.state flags. downloadManager, diagnosisRunner and packageUpdater exist only after
 * onStart, so callbacks using them need onStart first.
 */
package app.context;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.IDMMappingInfo;
import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.appcore.diagnosis.biz.ui.web.WebBrowsingController;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.appcore.ecudata.EcuDataManager;
import com.draronex.appcore.ev.EVSpecificManager;
import com.draronex.appcore.idm.IDMManager;
import com.draronex.appcore.localpack.RemotePackageState;
import com.draronex.appcore.log.AppLogsCollector;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.result.CheckAppVersionResult;
import com.draronex.dcloud.result.EcuListFileResult;
import com.draronex.dcloud.result.GetEVCategoryResult;
import com.draronex.dcloud.result.LoginResult;
import com.draronex.dcloud.result.RemotePackageInfo;
import com.draronex.dcloud.result.ResPushMessageResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.UserScoreResult;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.BaseMachine;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.v1.LinkJsonFile;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.v1.LinkJsonItem;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.vci.AbstractVCIChannel;
import com.draronex.diagnostic.fwcom.vci.VCIDetector;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.NetworkStateManager;
import com.draronex.settings.ProfileManager;
import com.draronex.settings.model.UserProfile;
import com.draronex.settings.model.X2.UIProfile;
import com.draronex.settings.model.X2.UITemplateID;

import androidx.activity.b_2;

import app.adas.AdasManager;
import backup.BackupService;
import app.update.AppUpdater;
import app.update.DiagnosticUpdater;
import app.update.SessionManager;
import app.download.DownloadServiceClient;
import app.dummy.DavmDummyServiceClient;
import app.dummy.DiagnosticSettings;
import app.dummy.DummyServiceClient;
import zaldalin.DummyServiceHelper;
import app.archive.FileUtils;
import ipc.ServiceTransport;
import diag.log.DiagLog;
import netutils.CommandMapper;
import app.packagecache.LocalPackageCache;
import app.push.PushMessageManager;
import camera.util.DiagnosisPaths;
import app.report.DiagnosticReportRecorder;
import app.report.DownloadLogReporter;
import reporting.ReportSession;
import app.service.ServiceDispatcher;
import app.service.client.ServiceClientBase;
import app.vci.LegacyVciDetector;
import app.vci.PacketFrame;
import app.vci.UsbVciConnection;
import dorteza.DorteZaHandler;
import app.vin.VehicleDbHandlerContext;
import app.vin.VinDatabaseManager;
import app.vin.VinDatabaseUpdater;
import app.listener.RunnerListener;
import wifi.WifiLockController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 扫描仪主程序，包括登录、自动更新、诊断程序动态更新、VCI扫描、诊断程序业务控制线程等。
 */
public final class DraroNexContext extends BaseMachine
        implements AggregateCallbacks,
        VCIDetector.IVCIDetectorEventListener,
        RunnerListener {

    /**
     * Set by every constructor call, so it points at the most recently built controller.
     */
    public static DraroNexContext instance;
    public NetworkStateManager settings;
    public Context context;
    public SessionManager loginManager;
    public PushMessageManager pushManager;
    public AppUpdater updaterManager;
    public DummyServiceHelper dummyServiceHelper;
    public DavmDummyServiceClient dummyService;
    public DiagnosticPackageManager packageManager;
    public LocalPackageCache localPackageCache;
    public LegacyVciDetector vciDetector;
    public IDMManager idmManager;
    public WifiLockController remoteService;
    public AdasManager localPackageLoader;
    public EcuDataManager ecuDataCache;
    public DorteZaHandler diagnosisService;
    public VinDatabaseUpdater ecuDataService;
    public VinDatabaseManager vinDatabase;
    public VehicleDbHandlerContext vehicleDatabase;
    public DownloadServiceClient secondaryDummyService;
    /**
     * Stays null until onStart assigns it; volatile so that the write in onStart is visible to any
     * thread that later reads it from an install, download or package-list callback.
     */
    public volatile DpuManager downloadManager;
    public DiagnosticUpdater packageUpdater;
    public EVSpecificManager evManager;
    public BackupService userDataManager;
    public DiagnosticRunner diagnosisRunner;
    public DownloadLogReporter appNotifier;
    /**
     * Receiver of almost every relayed callback; while it is null those events are dropped and
     * only the handling done inside this class takes place.
     */
    public AggregateCallbacks listener;
    /**
     * Written by onScreenState: true only for screen state 1, false for any other value.
     */
    public static AtomicBoolean screenOn = new AtomicBoolean();

    /**
     * 初始化APP主体控制线程
     */
    public DraroNexContext(NetworkStateManager settings) {
        // Only builds helpers; nothing is started or registered as a listener until onStart. The
        // static instance is assigned before any helper receives this object.
        instance = this;
        this.settings = settings;
        context = settings.context;
        loginManager = new SessionManager(settings);//登录管理器
        pushManager = new PushMessageManager(DraroNexContext.this);
        updaterManager = new AppUpdater(settings);
        // The two database directories are Diagnosis/vindb and Diagnosis/vdb under the app files
        // directory; the trailing-slash test on the base path decides which of two helper calls
        // receives it before the directory name parts are passed along.
        String path = context.getFilesDir().getAbsoluteFile().getPath();
        String vinDbPath = b_2.r(path.endsWith("/") ? b_2.t(path)
                : b_2.w(path, "/"), "Diagnosis", "/", "vindb");
        String path2 = context.getFilesDir().getAbsoluteFile().getPath();
        String vdbPath = b_2.r(path2.endsWith("/") ? b_2.t(path2)
                : b_2.w(path2, "/"), "Diagnosis", "/", "vdb");
        // The VIN and vehicle database helpers are built on those directories here in the
        // constructor, whereas the download directory is only derived in onStart.
        vinDatabase = new VinDatabaseManager(vinDbPath);
        vehicleDatabase = new VehicleDbHandlerContext(context, vdbPath);
        ecuDataService = new VinDatabaseUpdater(DraroNexContext.this);
        diagnosisService = new DorteZaHandler(DraroNexContext.this);

        ecuDataCache = new EcuDataManager(DraroNexContext.this);//ECU 数据库管理

        localPackageLoader = new AdasManager(settings.state);
        vciDetector = new LegacyVciDetector(context, settings.state.appInfo);
        localPackageCache = new LocalPackageCache(DraroNexContext.this);
        idmManager = new IDMManager(DraroNexContext.this, DraroNexContext.this);
        remoteService = new WifiLockController(DraroNexContext.this, DraroNexContext.this);

        // For any other UI template evManager stays null, which is why onStart and onStop test it
        // before starting, stopping or removing its category listener.
        if (isEVTemplate())
            evManager = new EVSpecificManager();//电动车

        userDataManager = new BackupService(settings);
        appNotifier = new DownloadLogReporter(DraroNexContext.this);
    }

    /**
     * True only when settings and its UI profile both exist and the profile targets TEMP_EV or
     * TEMP_EV_PRO; the constructor reads it to decide whether evManager is built.
     */
    public final boolean isEVTemplate() {
        return this.settings != null &&
                this.settings.getUiProfile() != null &&
                (this.settings.getUiProfile().isTargetUITemplate(
                        UITemplateID.TEMP_EV) ||
                        this.settings.getUiProfile().isTargetUITemplate(
                                UITemplateID.TEMP_EV_PRO));
    }

    /**
     * A no-op once dummyService is null. Otherwise it stops the running package, unbinds and drops
     * the client, then releases the helper's engine; a failing release is only printed and the
     * engine reference is cleared either way, so a later initDummyService builds a fresh helper
     * and client.
     */
    public final void releaseDummyService() {
        if (dummyService != null) {
            dummyService.stopPackage(true);
            dummyService.unbind();
            dummyService = null;
            DummyServiceHelper helper = this.dummyServiceHelper;
            try {
                helper.engine.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            helper.engine = null;
        }
    }

    /**
     * Logs the device identifiers and reports a newly built UsbVciConnection to the listener, as
     * opened when the flag is true and as closed with no close info when it is false; no
     * connection object is kept here.
     */
    @Override
    public final void onUsbDeviceStateChanged(
            UsbDevice usbDevice, boolean themeDependent) {
        DiagLog.vv("%s UsbDevice Enabled: %s", "DraroNexContext", String.valueOf(themeDependent));
        DiagLog.vv("%s UsbDevice ProductId: %d", "DraroNexContext", usbDevice.getProductId());
        DiagLog.vv("%s UsbDevice VendorId: %d", "DraroNexContext", usbDevice.getVendorId());
        DiagLog.vv("%s UsbDevice Subclass: %d", "DraroNexContext", usbDevice.getDeviceSubclass());

        UsbVciConnection usb = new UsbVciConnection(context);
        if (listener != null) {
            if (themeDependent) {
                listener.onChannelOpened(usb);
            } else {
                listener.onChannelClosed(usb, null);
            }
        }
    }

    /**
     * Type 8 with a null or empty channel list is the one case that synthesises a channel: a new
     * UsbVciConnection is reported as opened. Otherwise only channels whose channelType equals the
     * given type are reported, and an exception from one channel is swallowed so the rest are
     * still handled. Example: type 3 with channels of types 3, 5 and 3 opens the first and third.
     */
    @Override
    public final void onVCIAttached(int i, List<AbstractVCIChannel> channels) {
        if (listener != null) {
            if (i == 8 && (channels == null || channels.size() == 0)) {
                UsbVciConnection localDevice = new UsbVciConnection(context);
                listener.onChannelOpened(localDevice);
            } else {
                for (AbstractVCIChannel item : channels) {
                    try {
                        if (i == item.channelType)
                            listener.onChannelOpened(item);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Closes every listed channel of the detached type, then reopens the first listed channel of
     * any other type through onChannelOpened; with a null or empty list the listener receives a
     * close with both arguments null.
     */
    @Override
    public final void onVCIDetached(int i, List<AbstractVCIChannel> channels) {
        if (listener != null) {
            if (channels != null && channels.size() > 0) {
                for (AbstractVCIChannel item : channels) {
                    try {
                        if (i == item.channelType) {
                            listener.onChannelClosed(item, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 切换到第一个仍可用的通道
                for (AbstractVCIChannel channel4 : channels) {
                    try {
                        if (i == channel4.channelType)
                            continue;
                        onChannelOpened(channel4);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                listener.onChannelClosed(null, null);
            }
        }
    }

    /**
     * Like most relays below, this forwards only when a listener is set and otherwise drops the
     * event.
     */
    @Override
    public final void onChannelOpened(AbstractVCIChannel channel) {
        if (this.listener != null)
            this.listener.onChannelOpened(channel);
    }

    @Override
    public final void onChannelChanged(
            AbstractVCIChannel oldChannel,
            AbstractVCIChannel newChannel) {
        if (listener != null) {
            this.listener.onChannelChanged(oldChannel, newChannel);
        }
    }

    @Override
    public final void onChannelClosed(
            AbstractVCIChannel channel, VCIDevice.ChannelCloseInfo closeInfo) {
        if (this.listener != null)
            this.listener.onChannelClosed(channel, closeInfo);
    }

    @Override
    public final void pushMessgeCompleted(
            OperatingResult<ResPushMessageResult> result) {
        if (this.listener != null) {
            this.listener.pushMessgeCompleted(result);
        }
    }

    @Override
    public final void checkApplicationCompleted(
            OperatingResult<CheckAppVersionResult> result, boolean checkCompleted) {
        if (this.listener != null)
            this.listener.checkApplicationCompleted(result, checkCompleted);
    }

    @Override
    public final void onIDMMappingModelCallback(IDMMappingInfo info) {
        if (this.listener != null)
            this.listener.onIDMMappingModelCallback(info);
    }

    @Override
    public final void loginCompleted(OperatingResult<LoginResult> result) {
        if (this.listener != null)
            this.listener.loginCompleted(result);
    }

    @Override
    public final void onDiagnosticMessageArrived(DiagnosticMessage message) {
        if (this.listener != null)
            this.listener.onDiagnosticMessageArrived(message);
    }

    @Override
    public final void onDiagnosticUserMessageArrived(
            int code, int messageType, byte[] buffer) {
        if (this.listener != null)
            this.listener.onDiagnosticUserMessageArrived(code, messageType, buffer);
    }

    @Override
    public final void onZooFirmwareUpgradeProgressChanged(int progress) {
        if (this.listener != null) {
            this.listener.onZooFirmwareUpgradeProgressChanged(progress);
        }
    }

    @Override
    public final void onVCIFirmwareUpgradeProgressChanged(int progress) {
        if (this.listener != null) {
            this.listener.onVCIFirmwareUpgradeProgressChanged(progress);
        }
    }

    @Override
    public final void onECUDataUpdateNotificationCompleted(StateResult<String> stateResult) {
        if (this.listener != null) {
            this.listener.onECUDataUpdateNotificationCompleted(stateResult);
        }
    }

    @Override
    public final void onECUDataScoreCompleted(StateResult<UserScoreResult> result) {
        if (this.listener != null) {
            this.listener.onECUDataScoreCompleted(result);
        }
    }

    @Override
    public final void onECUDataListFileCompleted(StateResult<EcuListFileResult> result) {
        if (this.listener != null) {
            this.listener.onECUDataListFileCompleted(result);
        }
    }

    @Override
    public final void onECUDataDownloadNotificationCompleted(StateResult<String> result) {
        if (this.listener != null) {
            this.listener.onECUDataDownloadNotificationCompleted(result);
        }
    }

    @Override
    public final void onECUDataFileDownloadStateChanged(DownloadTask downloadTask, DownloadNotification downloadNotification) {
        if (this.listener != null) {
            this.listener.onECUDataFileDownloadStateChanged(downloadTask, downloadNotification);
        }
    }

    @Override
    public final void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> result) {
        if (this.listener != null) {
            this.listener.onECUDataLocalBackupsCompleted(result);
        }
    }

    /**
     * 获取界面配置信息
     */
    public final UIProfile getUIProfile() {
        return settings.getUiProfile();
    }

    /**
     * 获取用户配置信息
     */
    public final UserProfile getUserProfile() {
        return this.settings.getUserProfile();
    }

    /**
     * The result comes from the network readiness flag in settings.state, not from any login
     * result seen by this class.
     */
    public final boolean isAuthorized() {
        return this.settings.state.isNetworkReady();
    }

    @Override
    public final void onWebBrowsingCalled(WebBrowsingController.WebBrowsingItem item) {
        if (this.listener != null) {
            this.listener.onWebBrowsingCalled(item);
        }
    }

    @Override
    public final void onEvCategoryConfigLoadCompleted(List<GetEVCategoryResult.CategoryLabels> list) {
        if (this.listener != null) {
            this.listener.onEvCategoryConfigLoadCompleted(list);
        }
    }

    /**
     * 诊断包列表检查完成，合并远程诊断包状态
     */
    @Override
    public final void checkDiagnosticCompleted(
            StateResult<List<RemotePackageInfo>> tRemotePackageInfoStateResult,
            boolean serialNoChanged) {
        // Needs downloadManager, which only exists after onStart. States are rebuilt through
        // addPackages whenever the remote list is non-empty and the manager is not processing;
        // otherwise cached states are reused when they still fit. Whichever branch runs, the
        // listener then receives the original result and flag.
        DpuManager manager = downloadManager;
        List<RemotePackageInfo> remotePackages;
        if (tRemotePackageInfoStateResult == null) {
            remotePackages = null;
        } else {
            remotePackages = tRemotePackageInfoStateResult.data;
        }
        boolean sameLanguage = true;
        boolean success = tRemotePackageInfoStateResult != null && tRemotePackageInfoStateResult.isSuccess();
        // The operation id is created once and then kept; onPMInstallCompleted only updates states
        // whose dominator equals it.
        if (TextUtils.isEmpty(manager.operationId)) {
            manager.operationId = UUID.randomUUID().toString();
        }
        // serialNoChanged forces a full refresh: cached and pending states are dropped so the merge below
        // rebuilds them.
        if (serialNoChanged) {
            manager.active = true;
            Map<String, RemotePackageState> states = manager.packageStates;
            if (states != null) {
                states.clear();
                manager.packageStates = null;
            }
            if (manager.completedStates != null) {
                manager.completedStates = null;
            }
        }
        ArrayList<RemotePackageState> stateList = new ArrayList<>();
        // Taken when the remote list is null or empty, or when the manager is already processing;
        // in this path cached states are preferred over a new merge.
        if (remotePackages == null || remotePackages.size() == 0 || manager.processing.get()) {
            Map<String, RemotePackageState> states = manager.packageStates;
            // The language check needs both a non-empty cache and a non-empty remote list, and
            // compares only the first cached state's language code with the first remote package's
            // language code.
            if (states != null && states.values() != null && manager.packageStates.values().size() != 0
                    && remotePackages != null && remotePackages.size() != 0) {
                Iterator<RemotePackageState> iterator = manager.packageStates.values().iterator();
                if (iterator.hasNext()) {
                    sameLanguage = iterator.next().getRemotePackage().LanguageCode
                            .equals(remotePackages.get(0).LanguageCode);
                }
            }
            if (sameLanguage) {
                Map<String, RemotePackageState> cachedStates = manager.packageStates;
                // Cached states are reused when languages match and either no remote list came
                // back or its size equals the cache size. Example: 5 cached states, 5 remote
                // packages and processing set hands the cached 5 to listeners; 6 remote packages
                // goes to addPackages instead. A failed request clears the cache first, so
                // listeners are notified with an empty list.
                if (cachedStates != null && (remotePackages == null || cachedStates.size() == remotePackages.size())) {
                    if (!success) {
                        Log.e("DPUManager",
                                "addDiagnosisPackages: req remotePackages error, clear remotePackageStates!!!!!!!!!!!!!!!!!!!!!");
                        manager.packageStates.clear();
                    }
                    stateList.addAll(manager.packageStates.values());
                    manager.notifyListenersPrepared(stateList);
                    stateList.clear();
                } else {
                    manager.addPackages(remotePackages, stateList);
                }
            } else {
                manager.addPackages(remotePackages, stateList);
            }
        } else {
            // Normal path: a non-empty remote list while the manager is not processing is merged
            // into new states.
            manager.addPackages(remotePackages, stateList);
        }
        if (this.listener != null)
            this.listener.checkDiagnosticCompleted(tRemotePackageInfoStateResult, serialNoChanged);
    }

    @Override
    public final void updaterBatchStateChange(
            List<RemotePackageState> list) {
        if (this.listener != null) {
            this.listener.updaterBatchStateChange(list);
        }
    }

    /**
     * Nothing is done while the listener is null. Drops packages whose local configuration entry
     * for the user's culture marks them deleted, hidden or expired, as well as null states and
     * states without a remote package; packages without an entry are kept. With no user profile or
     * an empty configuration the list is forwarded unchanged.
     */
    @Override
    public final void updaterStateListPrepared(
            List<RemotePackageState> remotePackageStates) {
        if (listener != null) {
            UserProfile userProfile = getUserProfile();
            if (userProfile != null) {
                Map<String, String> localPkgConfig =
                        ClientConfigStorage.getLocalPkgConfig(userProfile.getCulture());
                if (!ArrayUtil.isNullOrEmpty(localPkgConfig)) {
                    ArrayList<RemotePackageState> arrayList = new ArrayList<>();
                    for (RemotePackageState remotePackageState : remotePackageStates) {
                        if (remotePackageState != null
                                && remotePackageState.getRemotePackage() != null) {
                            String str =
                                    localPkgConfig.get(remotePackageState.getRemotePackage().CodeNo);
                            // Reads as: keep the package when there is no entry, or when the entry
                            // is none of delete, hide or expire.
                            if (TextUtils.isEmpty(str)
                                    || !ClientConfigStorage.isDeleteOper(str)
                                    && !ClientConfigStorage.isHideOper(str)
                                    && !ClientConfigStorage.isExpireOper(str)) {
                                arrayList.add(remotePackageState);
                            }
                        }
                    }
                    if (listener != null) {
                        listener.updaterStateListPrepared(arrayList);
                    }
                    return;
                }
            }
            if (listener != null) {
                listener.updaterStateListPrepared(remotePackageStates);
            }
        }
    }

    /**
     * 启动各项服务
     */
    @Override
    public final void onStart() {
        // Binds the two service clients and connects the package manager first, then creates
        // packageUpdater, downloadManager and diagnosisRunner, registers listeners and starts the
        // helpers; login, push and the app updater start only after all registrations, so their
        // first results reach listeners already in place.
        Log.d("DraroNexContext", "Started the DraroNexContext.");

        initDummyService();
        initSecondaryDummyService();
        if (packageManager == null) {
            packageManager = new DiagnosticPackageManager(context, DraroNexContext.this);
        }
        packageManager.connectClient();

        // The download directory is Diagnosis/Download under the app files directory and is handed
        // to the new DpuManager.
        String path = context.getFilesDir().getPath();
        String downloadPath = b_2.r(path.endsWith("/") ? b_2.t(path)
                : b_2.w(path, "/"), "Diagnosis", "/", "Download");
        packageUpdater = new DiagnosticUpdater(DraroNexContext.this);//诊断APP升级管理器
        downloadManager = new DpuManager(DraroNexContext.this, downloadPath);
        diagnosisRunner = new DiagnosticRunner(DraroNexContext.this, DraroNexContext.this);
        // Both the runner's diagnosis state and the runner itself report to this object, so runner
        // events pass through the relays here before reaching the listener.
        diagnosisRunner.diagnosisState.listener = this;
        diagnosisRunner.listener = this;

        loginManager.addLoginListener(this);//注册登录监听
        // Each registration checks contains under the list's own monitor, so running onStart again
        // does not add this object twice.
        synchronized (updaterManager.listeners) {//APP 升级监听
            if (!updaterManager.listeners.contains(this)) {
                updaterManager.listeners.add(this);
            }
        }
        synchronized (packageUpdater.listeners) {//诊断升级监听
            if (!packageUpdater.listeners.contains(this)) {
                packageUpdater.listeners.add(this);
            }
        }
        synchronized (downloadManager.listeners) {//升级时的监听
            if (!downloadManager.listeners.contains(this)) {
                downloadManager.listeners.add(this);
            }
        }
        ecuDataCache.addListener(this);//ecu 数据库更新监听

        // These managers receive login results straight from loginManager rather than through this
        // class.
        loginManager.addLoginListener(packageUpdater);
        loginManager.addLoginListener(updaterManager);
        loginManager.addLoginListener(userDataManager);//登陆信息监听
        loginManager.addLoginListener(evManager);//登陆信息监听

        ecuDataService.start();//诊断数据库
        diagnosisService.start();//诊断升级
        synchronized (vciDetector.listenerLock) {//device 处理
            if (!vciDetector.listeners.contains(this)) {
                vciDetector.listeners.add(this);
            }
        }
        vciDetector.start();
        idmManager.start();//idm 映射服务
        remoteService.start();

        if (evManager != null) {
            evManager.addCategoryListener(this);//新能源监听
            evManager.start();
        }
        userDataManager.start();//用户资料备份
        appNotifier.start();
        localPackageCache.start();//本地诊断包存储

        loginManager.start();//开始登陆
        pushManager.start();//推送消息
        updaterManager.start();

        packageUpdater.start();//开始诊断APP 更新
        // A failure to start the log collector service is printed and does not stop startup.
        try {
            context.startService(new Intent(context, AppLogsCollector.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 把语言信息设置给packageManager
        ProfileManager profileManager = settings.state.appInfo;
        // The culture is pushed only when the model profile exists and the user profile's culture
        // is non-empty; onPMReady sets a culture again once the package manager reports ready.
        if (profileManager != null
                && profileManager.getModelProfile() != null
                && !TextUtils.isEmpty(profileManager.getUserProfile().getCulture())) {
            packageManager.setCulture(settings.state.appInfo.getUserProfile().getCulture());
        }
    }

    @Override
    public final void onPMReady() {
        // Marks the package manager ready, sets its culture from the user profile or, without one,
        // from the default locale's language tag via CommonUtils.reverseCulture, and asks the
        // local cache for the package tree before telling the listener.
        this.settings.state.packageManagerReady = true;
        if (this.settings.getUserProfile() == null ||
                TextUtils.isEmpty(this.settings.getUserProfile().getCulture())) {
            this.packageManager.setCulture(
                    CommonUtils.reverseCulture(
                            Locale.getDefault().toLanguageTag()));
        } else {
            this.packageManager.setCulture(
                    this.settings.getUserProfile().getCulture());
        }

        // 获取本地诊断包
        localPackageCache.getTree();
        if (this.listener != null) {
            this.listener.onPMReady();
        }
    }

    @Override
    public final void onPMDisconnect() {
        // Clears the ready flag that onPMReady set before relaying the disconnect.
        this.settings.state.packageManagerReady = false;
        if (this.listener != null) {
            this.listener.onPMDisconnect();
        }
    }

    /**
     * Routes by invoke id: a runner request starts the package, a pre-run request checks the
     * package and chooses how to run it, a link-menu request is consumed, and a cache request is
     * posted to the cache. The runner routes return only when diagnosisRunner exists, otherwise
     * they fall through; the cache route always returns; anything else reaches the listener.
     */
    @Override
    public final void onPMGetPackageInfo(
            DiagnosticPackageInfo diagnosticPackageInfo,
            DiagnosticPackageServiceNotification diagnosticPackageServiceNotification) {
        int packageTypeCode;
        if (diagnosticPackageServiceNotification.getInvokeId().equals("DiagnosticPackageRunner")) {
            if (this.diagnosisRunner != null) {
                diagnosisRunner.startPackage(diagnosticPackageInfo);
                return;
            }
        }

        if (diagnosticPackageServiceNotification.getInvokeId().equals("RenneMexPreRun")) {
            if (diagnosisRunner != null) {
                // A missing package ends the run with code 10113, the not-found text key and no
                // application id.
                if (diagnosticPackageInfo == null) {
                    this.diagnosisRunner.sendEndMessage(
                            10113,
                            "R.text.DiagnosticPackageNotFound", null, null);
                    return;
                }

                // The numeric package kind is 4 when the package id equals the runner's app name,
                // 3 when an app name is set but differs, 2 when no app name is set and the package
                // has dependencies, and 1 otherwise. Example: empty app name and two dependencies
                // gives 2. CommandMapper.toPackageType turns this number into the case chosen
                // below.
                String appName = diagnosisRunner.diagnosisState.appName;
                if (!TextUtils.isEmpty(appName)) {
                    // 校验包名和应用名称是否一致
                    if (diagnosticPackageInfo.getApplicationId().equals(appName)) {
                        packageTypeCode = 4;
                    } else {
                        packageTypeCode = 3;
                    }
                } else {
                    // 是否存在依赖关系
                    if (diagnosticPackageInfo.getDependencies() != null
                            && diagnosticPackageInfo.getDependencies().length > 0) {
                        packageTypeCode = 2;
                    } else {
                        packageTypeCode = 1;
                    }
                }

                switch (CommandMapper.toPackageType(packageTypeCode)) {
                    // The entry assembly file must exist on disk; otherwise the run ends with the
                    // not-found key and this package's id.
                    case 0:
                        String outputPath = diagnosticPackageInfo.getEntryAssembly();

                        new ArrayList<>();
                        if (!FileUtils.fileExists(outputPath)) {
                            diagnosisRunner.sendEndMessage(
                                    10113,
                                    "R.text.DiagnosticPackageNotFound",
                                    diagnosticPackageInfo.getApplicationId(), null);
                            return;
                        }
                        this.diagnosisRunner.prepareAndRun(diagnosticPackageInfo);

                        return;
                    // The vehicle model becomes the install path joined with the version name. A
                    // package with exactly one dependency only runs when its selected culture and
                    // that dependency are non-empty and the service client has that dependency for
                    // that culture; otherwise the run ends naming the dependency.
                    case 1:
                        new ArrayList<>();
                        outputPath = new File(
                                diagnosticPackageInfo.getInstallPath(),
                                diagnosticPackageInfo.getVersionName()).getPath();
                        this.diagnosisRunner.diagnosisState.vehicleModel = outputPath;
                        if (diagnosticPackageInfo.getDependencies().length == 1) {
                            DiagnosticPackageManager runnerPackageManager = diagnosisRunner.packageManager;
                            String selectedCulture = diagnosticPackageInfo.getSelectedCulture();
                            String dependency = diagnosticPackageInfo.getDependencies()[0];
                            Objects.requireNonNull(runnerPackageManager);
                            if (TextUtils.isEmpty(selectedCulture) || TextUtils.isEmpty(dependency)
                                    || !runnerPackageManager.serviceClient.hasPackageByCulture(selectedCulture, dependency)) {
                                diagnosisRunner.sendEndMessage(
                                        10113,
                                        "R.text.DiagnosticPackageNotFound",
                                        diagnosticPackageInfo.getDependencies()[0], null);
                                return;
                            }
                        }
                        this.diagnosisRunner.prepareAndRun(diagnosticPackageInfo);
                        return;
                    // Reads link.json from the versioned install directory, looks up the entry for
                    // the runner's app name and vehicle name key, takes its menu as vehicle series
                    // when found, and then goes through preRunCheck with the app name rather than
                    // running this package directly.
                    case 2:
                        String vehicleLinkPath = new File(
                                diagnosticPackageInfo.getInstallPath(),
                                diagnosticPackageInfo.getVersionName()).getPath();
                        String linkPath = new File(vehicleLinkPath, "link.json").getPath();
                        LinkJsonFile linkJsonFile = new LinkJsonFile(linkPath);
                        DiagnosisContext diagnosisCtx = diagnosisRunner.diagnosisState;
                        LinkJsonItem linkJsonItem =
                                linkJsonFile.getItemByPackageId(diagnosisCtx.appName,
                                        diagnosisCtx.vehicleNameKey);

                        if (linkJsonItem != null) {
                            diagnosisRunner.diagnosisState.vehicleSeries = linkJsonItem.getMenu();
                        }
                        this.diagnosisRunner.preRunCheck(diagnosisRunner.diagnosisState.appName);
                        return;
                    // Same versioned vehicle model path as case 1, but the package runs without
                    // any dependency check.
                    case 3:
                        new ArrayList<>();
                        outputPath = new File(diagnosticPackageInfo.getInstallPath(),
                                diagnosticPackageInfo.getVersionName()).getPath();
                        this.diagnosisRunner.diagnosisState.vehicleModel = outputPath;
                        this.diagnosisRunner.prepareAndRun(diagnosticPackageInfo);
                        return;

                    // Any other mapped type ends the run with code 10112 and the invalid-type key.
                    default:
                        diagnosisRunner.sendEndMessage(
                                10112,
                                "R.text.InvalidPackageType",
                                diagnosticPackageInfo.getApplicationId(), null);
                        return;
                }
            }
        }

        // With a runner present this reply is consumed here and not relayed.
        if (diagnosticPackageServiceNotification.getInvokeId().equals("FindLinkMenuPack")) {
            if (this.diagnosisRunner != null) {
                return;
            }
        }

        // Cache replies are posted to the cache's handler as message 1990 only while the cache
        // runs, and are never relayed to the listener, even when the cache is stopped.
        if (diagnosticPackageServiceNotification.getInvokeId().equals("LocalPackageCache")) {
            LocalPackageCache packageCache = this.localPackageCache;
            if (packageCache.isRunning()) {
                Message message = packageCache.handler.obtainMessage(1990);
                message.obj = diagnosticPackageServiceNotification;
                packageCache.handler.sendMessage(message);
            }
            return;
        }

        if (this.listener != null) {
            this.listener.onPMGetPackageInfo(
                    diagnosticPackageInfo, diagnosticPackageServiceNotification);
        }
    }

    /**
     * Tree replies for the local cache are posted to its handler as message 1987 carrying the
     * notification; replies for other callers, or any reply while the cache is stopped, go to the
     * listener.
     */
    @Override
    public final void onPMGetPackageTree(
            DiagnosticPackageMenuNode tree,
            DiagnosticPackageServiceNotification diagnosticPackageServiceNotification) {
        LocalPackageCache packageCache = this.localPackageCache;
        boolean handled = false;
        if (diagnosticPackageServiceNotification.getInvokeId().equals("LocalPackageCache")
                && packageCache.isRunning()) {
            Message message = packageCache.handler.obtainMessage(1987);
            message.obj = diagnosticPackageServiceNotification;
            packageCache.handler.sendMessage(message);
            handled = true;
        }
        if (handled) {
            return;
        }

        if (this.listener != null) {
            listener.onPMGetPackageTree(tree, diagnosticPackageServiceNotification);
        }
    }

    /**
     * Finds the download state for the finished package, sets its error code, text and end time,
     * updates the dependency maps, passes it to handleState and queues it for the record uploader.
     * Only states whose dominator equals the current operation id are updated, and for those the
     * uninstalled flag passed on to the listener is forced to false.
     */
    @Override
    public final void onPMInstallCompleted(
            String packageCode, String packagePath, boolean installed,
            boolean uninstalled, int dependent, String json) {
        boolean pass = false;

        RemotePackageState item = null;
        // Without a package code the state is found by matching the file name of packagePath
        // against each remote package's FileName; example: a path ending in /pkgs/ABC.zip matches
        // the package whose FileName is ABC.zip. An exception during the scan leaves no match.
        if (TextUtils.isEmpty(packageCode)) {
            String filename = new File(packagePath).getName();
            if (downloadManager.packageStates == null) {
                item = null;
            } else {
                try {
                    for (RemotePackageState state : downloadManager.packageStates.values()) {
                        if (state.getRemotePackage().FileName.equals(filename)) {
                            item = state;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    item = null;
                }
            }
        } else {
            item = downloadManager.packageStates == null ?
                    null : downloadManager.packageStates.get(packageCode);
        }

        if (item != null) {
            // The code number is posted to the local cache as message 1989 under the cache's
            // monitor, only while it runs, and regardless of the operation check below.
            if (uninstalled) {
                LocalPackageCache packageCache = downloadManager.env.localPackageCache;
                String codeNo = item.getRemotePackage().CodeNo;
                synchronized (packageCache) {
                    if (packageCache.isRunning()) {
                        Message message = packageCache.handler.obtainMessage(1989);
                        message.obj = codeNo;
                        packageCache.handler.sendMessage(message);
                    }
                }
            }
            if (item.getDominator().equals(downloadManager.operationId)) {
                // The end time is stamped only once, so a repeated event keeps the first time.
                if (TextUtils.isEmpty(item.getEndTime())) {
                    item.setEndTime(downloadManager.dateFormat.format(new Date()));
                }
                String code = item.getRemotePackage().CodeNo;
                String errorText;
                if (!uninstalled) {
                    // A dependency report marks the state 4 with error 10152 and keeps the first
                    // listed dependency on the state. Under dispatchLock, dependentsByCode maps
                    // this package to the codes it needs and dependenciesByCode maps each needed
                    // code back to this package. Unless download mode is on, each dependency is
                    // downloaded and installed at once.
                    if (dependent == 1 && !TextUtils.isEmpty(json)) {
                        item.setState((byte) 4);
                        List<String> dependencies =
                                JSON.parseArray(json, String.class);

                        if (dependencies != null && dependencies.size() > 0) {
                            item.setDependencies(dependencies.get(0));
                        }

                        synchronized (downloadManager.dispatchLock) {
                            downloadManager.mergeIntoMap(
                                    downloadManager.dependentsByCode,
                                    code, dependencies);
                            for (String dependency : dependencies) {
                                ConcurrentHashMap<String, List<String>> dependenciesByCode =
                                        downloadManager.dependenciesByCode;

                                ArrayList<String> items = new ArrayList<>();
                                items.add(code);
                                downloadManager.mergeIntoMap(
                                        dependenciesByCode, dependency, items);
                            }
                        }
                        if (!downloadManager.isDownloadModeEnabled()) {
                            for (String dependency : dependencies) {
                                downloadManager.downloadAndInstall(dependency);
                            }
                        }
                        errorText = "dependencies not ready";
                        item.setErrorCode(10152);
                    } else {
                        errorText = json;
                        item.setErrorCode(10153);
                        synchronized (downloadManager.dispatchLock) {
                            if (downloadManager.dependenciesByCode.containsKey(code)) {
                                List<String> dependencies =
                                        downloadManager.dependenciesByCode.get(code);
                                if (dependencies != null && dependencies.size() > 0) {
                                    RemotePackageState state;
                                    for (String dependency : dependencies) {
                                        if (downloadManager.packageStates == null) {
                                            state = null;
                                        } else {
                                            state = downloadManager.packageStates.get(dependency);
                                        }
                                        if (state != null) {
                                            state.setErrorCode(10153);
                                            downloadManager.handleState(state);
                                        }
                                        errorText = "one or more alias packages install failed.";
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With uninstalled set the package is treated as completed with error 0: it is
                    // struck from the wait list of each package that depends on it, and a
                    // dependent whose list becomes empty, or had none, is queued. Example: A needs
                    // B and C; after B arrives A still waits for C; after C arrives A leaves
                    // dependentsByCode and, unless download mode is on, is downloaded and
                    // installed again. The package's own dependenciesByCode entry is then removed.
                    ArrayList<String> removedDependencies = new ArrayList<>();
                    synchronized (downloadManager.dispatchLock) {
                        if (downloadManager.dependenciesByCode.containsKey(code)) {
                            List<String> dependencies = downloadManager.dependenciesByCode.get(code);
                            if (dependencies != null && dependencies.size() > 0) {
                                for (String dependency : dependencies) {
                                    List<String> items = downloadManager.dependentsByCode.get(dependency);
                                    if (items != null && items.size() != 0) {
                                        items.remove(code);
                                        if (items.size() != 0) {
                                            continue;
                                        }
                                        downloadManager.dependentsByCode.remove(dependency);
                                        removedDependencies.add(dependency);
                                    } else {
                                        downloadManager.dependentsByCode.remove(dependency);
                                        removedDependencies.add(dependency);
                                    }
                                }
                            }
                            downloadManager.dependenciesByCode.remove(code);
                        }
                    }
                    if (!downloadManager.isDownloadModeEnabled() &&
                            removedDependencies.size() > 0) {
                        for (String dependency : removedDependencies) {
                            downloadManager.downloadAndInstall(dependency);
                        }
                    }
                    removedDependencies.clear();
                    item.setErrorCode(0);
                    errorText = "";
                }

                item.setErrorText(errorText);
                downloadManager.handleState(item);
                downloadManager.recordUploader.stateQueue.add(item);
                pass = true;
            }
        }

        // Once this class has handled the state, the listener never sees uninstalled as true.
        if (pass) {
            uninstalled = false;
        }

        if (this.listener != null) {
            this.listener.onPMInstallCompleted(packageCode, packagePath, installed, uninstalled, dependent, json);
        }
    }

    /**
     * A successful uninstall is posted to the local cache as message 1988 without checking that
     * the cache runs, and removed from the completed states under stateLock. If the package's
     * local configuration entry marks it deleted, hidden or expired, the listener is not told;
     * failed uninstalls are always relayed.
     */
    @Override
    public final void onPMUninstallCompleted(
            String packageId, boolean result, int errorCode, java.lang.String errorRemark) {
        if (result) {
            LocalPackageCache packageCache = this.localPackageCache;
            synchronized (packageCache) {
                Message message = packageCache.handler.obtainMessage(1988);
                message.obj = packageId;
                packageCache.handler.sendMessage(message);
            }
            DpuManager manager = downloadManager;
            synchronized (manager.stateLock) {
                try {
                    HashMap localPackages = manager.completedStates;
                    if (localPackages != null) {
                        localPackages.remove(packageId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final UserProfile userProfile = getUserProfile();
            if (userProfile != null) {
                Map<String, String> pkgConfig = ClientConfigStorage.getLocalPkgConfig(userProfile.getCulture());
                if (!ArrayUtil.isNullOrEmpty(pkgConfig)) {
                    final String str = pkgConfig.get(packageId);
                    if (ClientConfigStorage.isDeleteOper(str) || ClientConfigStorage.isHideOper(str) || ClientConfigStorage.isExpireOper(str)) {
                        return;
                    }
                }
            }
        }
        if (this.listener != null) {
            this.listener.onPMUninstallCompleted(packageId, result, errorCode, errorRemark);
        }
    }

    @Override
    public final void onPMBatchInstallCompleted(DiagnosticPackageInstallerEventArguments arguments) {
        // The local cache is reset only after a batch that reported error 0 and at least one
        // package.
        if (arguments.getErrorCode() == 0 && arguments.getTotal() > 0) {
            this.localPackageCache.reset();
        }

        if (this.listener != null) {
            this.listener.onPMBatchInstallCompleted(arguments);
        }
    }

    @Override
    public final void onPMBatchInstallPreparing(DiagnosticPackageInstallerEventArguments arguments) {
        if (this.listener != null) {
            this.listener.onPMBatchInstallPreparing(arguments);
        }
    }

    @Override
    public final void onPMBatchInstallProgress(DiagnosticPackageInstallerEventArguments arguments) {
        if (this.listener != null) {
            this.listener.onPMBatchInstallProgress(arguments);
        }
    }

    @Override
    public final void onPMGetPackageloadComplete() {
        // Once local packages are loaded the updater is asked for a check (skipped without a login
        // or while busy), and the request runs under the updater's monitor.
        DiagnosticUpdater updater = packageUpdater;
        if (updater != null) {
            synchronized (updater) {
                updater.requestUpdate(Boolean.FALSE);
            }
        }
    }

    /**
     * 停止系统服务
     */
    @Override
    public final void onStop() {
        // Unregisters this object from the helpers it joined in onStart, then stops them and
        // releases the service clients. All steps sit in one try block, so the first exception
        // skips the remaining steps and is only printed.
        Log.e("DraroNexContext", "APP Context onStop!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        DiagLog.printStackTrace();
        try {
            synchronized (vciDetector.listenerLock) {
                if (vciDetector.listeners.contains(DraroNexContext.this)) {
                    vciDetector.listeners.remove(DraroNexContext.this);
                }
            }
            vciDetector.stop();
            loginManager.removeLoginListener(this);
            synchronized (updaterManager.listeners) {
                if (updaterManager.listeners.contains(this)) {
                    updaterManager.listeners.remove(this);
                }
            }
            synchronized (packageUpdater.listeners) {
                if (packageUpdater.listeners.contains(this)) {
                    packageUpdater.listeners.remove(this);
                }
            }

            synchronized (downloadManager.listeners) {
                downloadManager.listeners.remove(this);
            }
            downloadManager.clearState();
            ecuDataCache.removeListener(this);

            loginManager.removeLoginListener(packageUpdater);
            loginManager.removeLoginListener(updaterManager);
            loginManager.removeLoginListener(userDataManager);
            loginManager.removeLoginListener(evManager);

            loginManager.stop();
            pushManager.stop();
            updaterManager.stop();
            packageUpdater.stop();

            ecuDataService.stop();
            diagnosisService.stop();
            ecuDataCache.stop();
            localPackageLoader.stop();
            localPackageCache.stop();

            releaseDummyService();
            if (this.dummyService != null) {
                this.dummyService.unbind();
                this.dummyService = null;
            }

            // The released flag is set before the client disconnects, and the manager is dropped
            // so that onStart or onScreenState builds a new one.
            if (packageManager != null) {
                packageManager.released.set(true);
                if (packageManager.serviceClient != null)
                    packageManager.serviceClient.disconnect();
                packageManager = null;
            }

            idmManager.stop();
            remoteService.stop();
            if (evManager != null) {
                evManager.removeCategoryListener(this);
                evManager.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the DAVM client changes state here, setting davmConnected; the download and RPC cases
     * merely require settings.state to be non-null. The listener is told in every case.
     */
    @Override
    public final void onServiceConnected(ServiceClientBase<?, ?> serviceClientBase) {
        switch (serviceClientBase.getName()) {
            case "DownloadServiceClient":
                Objects.requireNonNull(settings.state);
                break;

            case "RPCServiceClient":
                Objects.requireNonNull(settings.state);
                break;

            case "DAVMServiceClient":
                settings.state.davmConnected = true;
                break;
        }

        if (listener != null)
            listener.onServiceConnected(serviceClientBase);

    }

    @Override
    public final void onServiceDisconnected(ServiceClientBase<?, ?> serviceClientBase) {
        switch (serviceClientBase.getName()) {
            case "DownloadServiceClient":
                if (!isRunning())
                    Objects.requireNonNull(this.settings.state);

                break;

            case "RPCServiceClient":
                if (!isRunning())
                    Objects.requireNonNull(this.settings.state);
                break;

            // While the machine is not running a DAVM disconnect only clears davmConnected. While
            // running, the dummy service is rebuilt and rebound and the runner's DAVM client
            // reference is dropped, leaving davmConnected unchanged.
            case "DAVMServiceClient":
                Log.e("DraroNexContext", "error->service onServiceDisconnected!!!!!!!!!!!!!!!!!!!!!!!!!");
                if (!isRunning())
                    settings.state.davmConnected = false;
                else {
                    releaseDummyService();
                    initDummyService();
                    diagnosisRunner.davmClient = null;
                }
                break;
        }

        if (listener != null)
            listener.onServiceDisconnected(serviceClientBase);

    }

    /**
     * Download notifications for downloadDiagnosisPackage go to downloadManager, and other
     * download notifications go to the listener. DAVM results are consumed here whenever a runner
     * exists and reach the listener only when it does not.
     */
    @Override
    public final void onServiceResult(
            ServiceClientBase<?, ?> serviceClientBase, ServiceInvokeNotification notification) {
        String name = serviceClientBase.getName();
        final boolean isDownload = name.equals("DownloadServiceClient");
        if (isDownload) {
            DownloadNotification downloadNotification = (DownloadNotification) notification;
            if (downloadNotification.getServiceName().equals("downloadDiagnosisPackage")) {
                downloadManager.onDownloadNotification(downloadNotification);
                return;
            }
        } else {
            boolean isDAVM = name.equals("DAVMServiceClient");
            if (isDAVM && diagnosisRunner != null) {
                DAVMNotification davmNotification = (DAVMNotification) notification;
                DAVMServiceClient davmClient = (DAVMServiceClient) serviceClientBase;
                davmClient.getRunningPackage();

                // Message content arrives as a hex string and is converted to bytes; with no
                // content an empty array is used.
                byte[] bArr = new byte[0];
                if (!TextUtils.isEmpty(davmNotification.getMessageContent())) {
                    String hexStr = davmNotification.getMessageContent();
                    byte[] data = CommonUtils.hexStringToByteArray(hexStr);
                    bArr = data;
                }

                // Type 120 carries a native frame. It is handled only while the runner has a
                // package with an application id, and then only for a demo package, a frame with
                // code 14, or a runner holding a VCI device. Code 14 resets the engine and clears
                // channelClosed; any other handled frame stops the DAVM run if the channel closed
                // meanwhile, clearing that flag.
                if (davmNotification.getMessageType() == 120) {
                    PacketFrame messageFrame = PacketFrame.parse(bArr, bArr.length);
                    if (messageFrame != null) {
                        if (diagnosisRunner.diagnosisState.packageInfo != null
                                && !TextUtils.isEmpty(diagnosisRunner.diagnosisState.packageInfo.getApplicationId())) {
                            if (diagnosisRunner.diagnosisState.packageInfo.isDemoPackage()
                                    || messageFrame.getHeader().getMessageInfo().getCode() == 14
                                    || diagnosisRunner.vciDevice != null) {
                                diagnosisRunner.controller.handleNativeMessage(
                                        davmClient, messageFrame, davmNotification);

                                // 停止DAVM 服务
                                if (messageFrame.getHeader().getMessageInfo().getCode() == 14) {
                                    diagnosisRunner.resetEngine();
                                    diagnosisRunner.channelClosed.set(false);
                                } else {
                                    if (diagnosisRunner.channelClosed.get()) {
                                        diagnosisRunner.channelClosed.set(false);
                                        diagnosisRunner.stopDavmRun();
                                    }
                                }
                            }
                        } else {
                            DiagLog.dd("%s ignored native message...", "DiagnosticRunner");
                        }
                    }
                } else if (davmNotification.getMessageType() == 121) {
                    // Type 121 with message code 3 stops the DAVM client and resets the engine
                    // before the type, code and bytes are passed to the diagnosis state's
                    // listener; messages of any other type are dropped.
                    if (davmNotification.getMessageCode() == 3 || davmNotification.getMessageCode() == 3) {
                        diagnosisRunner.davmClient.stop(true);
                        diagnosisRunner.resetEngine();
                    }

                    int messageType = davmNotification.getMessageType();
                    int messageCode = davmNotification.getMessageCode();
                    if (diagnosisRunner.diagnosisState.listener != null) {
                        diagnosisRunner.diagnosisState.listener
                                .onDiagnosticUserMessageArrived(messageType, messageCode, bArr);
                    }
                }

                return;
            }
        }

        if (listener != null)
            listener.onServiceResult(serviceClientBase, notification);
    }

    /**
     * 初始化诊断服务
     */
    public final void initDummyService() {
        // Creates the helper and client only on first use or after releaseDummyService, and binds
        // whenever the client is not bound, so repeated calls from onStart, onScreenState and the
        // DAVM disconnect path reuse one client.
        if (dummyService == null) {
            dummyServiceHelper = new DummyServiceHelper(context, 0);
            dummyService = new DavmDummyServiceClient(
                    context, this, (ServiceTransport) dummyServiceHelper.transport);
        }

        if (!dummyService.bound.get())
            dummyService.serviceWrapper.bind();
    }

    /**
     * 初始化下载服务
     */
    public final void initSecondaryDummyService() {
        // The download client is built once over a ServiceDispatcher with fresh DiagnosticSettings
        // and is bound again on any call that finds it unbound.
        if (secondaryDummyService == null) {
            secondaryDummyService =
                    new DownloadServiceClient(context, this,
                            (ServiceTransport) new ServiceDispatcher(context, new DiagnosticSettings(), 0));
        }

        if (!secondaryDummyService.bound.get())
            secondaryDummyService.serviceWrapper.bind();
    }

    /**
     * Mirrors onServiceConnected for the dummy clients, where the DAVM client is named
     * DAVMDummyServiceClient.
     */
    @Override
    public final void onDummyServiceConnected(
            DummyServiceClient dummyServiceClient) {
        switch (dummyServiceClient.name) {
            case "DownloadServiceClient":
                Objects.requireNonNull(settings.state);
                break;

            case "RPCServiceClient":
                Objects.requireNonNull(settings.state);
                break;

            case "DAVMDummyServiceClient":
                settings.state.davmConnected = true;
                break;
        }
        if (this.listener != null)
            this.listener.onDummyServiceConnected(dummyServiceClient);

    }

    /**
     * Unlike the DAVM service path, a dummy DAVM disconnect while running rebuilds nothing; only
     * when not running is davmConnected cleared.
     */
    @Override
    public final void onDummyServiceDisconnected(
            DummyServiceClient dummyServiceClient) {
        switch (dummyServiceClient.name) {
            case "DownloadServiceClient":
                if (!isRunning()) {
                    Objects.requireNonNull(this.settings.state);
                }
                break;

            case "RPCServiceClient":
                if (!isRunning()) {
                    Objects.requireNonNull(this.settings.state);
                }
                break;

            case "DAVMDummyServiceClient":
                if (!isRunning()) {
                    this.settings.state.davmConnected = false;
                }
                break;
        }

        if (this.listener != null)
            this.listener.onDummyServiceDisconnected(dummyServiceClient);

    }

    /**
     * Same routing as onServiceResult, but the dummy DAVM content is already a byte array and
     * frame handling depends on the package held by the client.
     */
    @Override
    public final void onDummyServiceResult(
            DummyServiceClient dummyService, ServiceInvokeNotification notification) {
        boolean isDownload = dummyService.name.equals("DownloadServiceClient");
        if (isDownload) {
            DownloadNotification downloadNotification = (DownloadNotification) notification;
            if (downloadNotification.getServiceName().equals("downloadDiagnosisPackage")) {
                this.downloadManager.onDownloadNotification(downloadNotification);
                return;
            }
        } else {
            boolean isDAVM = dummyService.name.equals("DAVMDummyServiceClient");
            if (isDAVM && this.diagnosisRunner != null) {
                DummyDAVMNotification davmNotification = (DummyDAVMNotification) notification;
                DavmDummyServiceClient davmClient = (DavmDummyServiceClient) dummyService;
                DiagnosticPackageInfo packageInfo = davmClient.packageInfo;

                byte[] bArr = new byte[0];
                // Null content leaves an empty array, so later parsing and VIN decoding see zero
                // bytes.
                if (davmNotification.getMessageContent() != null) {
                    bArr = (byte[]) davmNotification.getMessageContent();
                }

                String vin = null;
                // Among non-120 types only 121 is processed and all others are dropped. Message
                // code 2 marks the package started, code 3 ends the run as below, and then the
                // type, code and bytes go to the diagnosis state's listener.
                if (davmNotification.getMessageType() != 120) {
                    if (davmNotification.getMessageType() == 121) {
                        if (davmNotification.getMessageCode() == 2) {
                            diagnosisRunner.diagnosisState.onPackageStarted();
                        }
                        // Code 3 carries the VIN as UTF-8 bytes. A non-empty VIN is written as
                        // both the vehicle VIN and the vehicle name of the report's temporary
                        // data, each under the session then recorder locks, and passed with the
                        // session key to the diagnosis log backup. The busy flag is cleared even
                        // when no VIN came.
                        if (davmNotification.getMessageCode() == 3) {
                            try {
                                vin = new String(bArr, StandardCharsets.UTF_8);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!TextUtils.isEmpty(vin)) {
                                // 把VIN 写入诊断报告
                                ReportSession session = diagnosisRunner.diagnosisState.reportService.session;
                                synchronized (session) {
                                    DiagnosticReportRecorder recorder = (DiagnosticReportRecorder) session.recorder;
                                    synchronized (recorder) {
                                        ReportTempData reportData = recorder.tempData;
                                        if (reportData != null) {
                                            reportData.setVehicleVin(vin);
                                        }
                                    }
                                }
                                session = diagnosisRunner.diagnosisState.reportService.session;
                                synchronized (session) {
                                    DiagnosticReportRecorder recorder = (DiagnosticReportRecorder) session.recorder;
                                    synchronized (recorder) {
                                        ReportTempData reportData = recorder.tempData;
                                        if (reportData != null) {
                                            reportData.setVehicleName(vin);
                                        }
                                    }
                                }
                                DiagnosisPaths.improveDiagLogBackup(
                                        (String) diagnosisRunner.diagnosisState.reportService.session.sessionKey,
                                        vin, "", "", "");
                            }
                            diagnosisRunner.diagnosisState.setBusy(false);
                        }
                        // The package is then stopped and the engine reset; for LXH_SELFTEST the
                        // method returns right after the reset, so the user message is not
                        // relayed.
                        if (davmNotification.getMessageCode() == 3 || davmNotification.getMessageCode() == 3) {
                            diagnosisRunner.runnerContext.dummyService.stopPackage(true);
                            if (davmNotification.getMessageCode() == 3) {
                                DiagnosticPackageInfo runningPackage = diagnosisRunner.diagnosisState.packageInfo;
                                if (runningPackage != null && runningPackage.getApplicationId().equals("LXH_SELFTEST")) {
                                    diagnosisRunner.resetEngine();
                                    return;
                                }
                            }
                            diagnosisRunner.resetEngine();
                        }
                        int messageType = davmNotification.getMessageType();
                        int messageCode = davmNotification.getMessageCode();
                        if (diagnosisRunner.diagnosisState.listener != null) {
                            diagnosisRunner.diagnosisState.listener
                                    .onDiagnosticUserMessageArrived(messageType, messageCode, bArr);
                            return;
                        }
                    }
                    return;
                }

                // Type 120 for a package other than LXH_CANDATACOLL is parsed as a frame; with an
                // active package id it is handled under the channel rules below, otherwise it is
                // logged and ignored. The notification's content is cleared afterwards.
                if (packageInfo != null && !packageInfo.getApplicationId().equals("LXH_CANDATACOLL")) {
                    PacketFrame messageFrame = PacketFrame.parse(bArr, bArr.length);
                    if (messageFrame != null) {
                        if (diagnosisRunner.diagnosisState.packageInfo != null
                                && !TextUtils.isEmpty(diagnosisRunner.diagnosisState.packageInfo.getApplicationId())) {
                            // Handled normally for an id ending in demo in any letter case, a code
                            // 14 frame, a runner with an active VCI channel, or a channel not
                            // marked closed; code 14 then resets the engine. Otherwise the channel
                            // has closed: the frame is still handled and the DAVM run is stopped.
                            if (diagnosisRunner.diagnosisState.packageInfo
                                    .getApplicationId()
                                    .toLowerCase(Locale.ENGLISH)
                                    .endsWith("demo") ||
                                    messageFrame.getHeader().getMessageInfo().getCode()
                                            == 14 ||
                                    (diagnosisRunner.vciDevice != null
                                            && diagnosisRunner.vciDevice.currentChannel != null) ||
                                    !diagnosisRunner.channelClosed.get()) {
                                diagnosisRunner.controller.handleDummyMessage(
                                        davmClient, messageFrame, davmNotification);
                                if (messageFrame.getHeader().getMessageInfo().getCode() == 14) {
                                    diagnosisRunner.resetEngine();
                                    diagnosisRunner.channelClosed.set(false);
                                } else {
                                    if (diagnosisRunner.channelClosed.get()) {
                                        diagnosisRunner.channelClosed.set(false);
                                        diagnosisRunner.stopDavmRun();
                                    }
                                }
                            } else {
                                diagnosisRunner.controller.handleDummyMessage(
                                        davmClient, messageFrame, davmNotification);
                                diagnosisRunner.stopDavmRun();
                            }
                        } else {
                            DiagLog.dd("%s ignored dummy native message...", "DiagnosticRunner");
                        }
                    }
                    davmNotification.setMessageContent(null);
                    return;
                }

                // With no package on the client, or for LXH_CANDATACOLL, the raw bytes become the
                // body of an empty frame without parsing; message code 4 additionally resets the
                // engine.
                PacketFrame messageFrame = new PacketFrame();
                messageFrame.setBody(bArr);
                this.diagnosisRunner.controller.handleDummyMessage(
                        davmClient, messageFrame, davmNotification);
                if (davmNotification.getMessageCode() != 4) {
                    return;
                }
                diagnosisRunner.resetEngine();
                return;
            }
        }

        if (this.listener != null)
            this.listener.onDummyServiceResult(dummyService, notification);

    }

    /**
     * Relays the state first, then records screenOn. Only state 0 rebinds both service clients,
     * reconnects the package manager and schedules an update check in 3000 ms; example: state 1
     * sets screenOn true and returns, state 2 sets it false and returns.
     */
    @Override
    public final void onScreenState(int screenState) {
        if (this.listener != null)
            this.listener.onScreenState(screenState);

        boolean isScreenOn = (screenState == 1);
        DraroNexContext.screenOn.set(isScreenOn);
        if (0 != screenState)
            return;

        initDummyService();
        initSecondaryDummyService();
        if (packageManager == null) {
            packageManager = new DiagnosticPackageManager(context, DraroNexContext.this);
        }

        packageManager.connectClient();
        if (this.packageUpdater != null)
            this.packageUpdater.scheduleCheck(3000L);
    }
}
