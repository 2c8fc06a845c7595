/*
 * Runs one diagnostic session end to end. It connects a vehicle communication interface, checks
 * that a diagnostic package and its files are present, starts the package through the shared
 * DiagnosisContext and its V1ProcessorDispatcher, and later tears the session down again. Results
 * and refusals reach the UI as a DiagnosticMessage with code 14 whose JSON body is an EndMessage,
 * delivered to diagnosisState.listener. A typical run is runPackage or runDavmPackage, which
 * record the arguments and ask the package manager for the package, then prepareAndRun, which
 * connects when needed and calls startPackage; resetEngine or stopDataCollection end the run. The
 * runner also registers as a device and USB callback, so channel closes and USB attach or detach
 * events update the same session state.
 */
package app.context;

import android.content.Context;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.BaseProcessor;
import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.appcore.diagnosis.DiagnosticListener;
import com.draronex.appcore.diagnosis.EndProcess;
import com.draronex.appcore.diagnosis.ProcessorMarker;
import com.draronex.appcore.diagnosis.V1ProcessorDispatcher;
import com.draronex.appcore.diagnosis.VinMessageHandler;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.appcore.diagnosis.message.ExternalStopReason;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.appcore.diagnosis.message.VinDetailVehicleInformation;
import com.draronex.appcore.localpack.RemotePackageState;
import com.draronex.appcore.report.ReportDao;
import com.draronex.appcore.vsearch.VehicleModel;
import com.draronex.dcloud.result.VciVersionInfo;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.ProFileFixer;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.fwcom.vci.AbstractVCIChannel;
import com.draronex.diagnostic.fwcom.vci.IVCIChannel;
import com.draronex.diagnostic.fwcom.vci.VCIDetector;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.AppSettings;
import com.draronex.settings.ProfileManager;
import com.draronex.settings.model.VCIConfig;
import com.ralmezo.platform.ConnectState;
import com.ralmezo.platform.MyExport;

import io.netty.util.ReferenceCounted;
import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.listener.RunnerListener;
import app.packagecache.LocalPackageCache;
import app.vci.LegacyVciDetector;
import app.vci.MyExportVciDevice;
import app.vci.UsbDeviceManager;
import app.vci.UsbVciConnection;
import app.vci.VciConnection;
import app.voltage.VoltageMonitor;
import diag.log.DiagLog;
import diagnostic.parser.DiagnosticPackageParserV1;
import dorteza.VdbDatabaseHolder;

/**
 * Plays three callback roles: firmware progress and channel events from MyExportVciDevice, USB
 * attach and detach from UsbDeviceProvider, and the ProcessorMarker role that lets the
 * DiagnosisContext point back at this runner as its data store and dispatcher.
 */
public final class DiagnosticRunner
        implements
            MyExportVciDevice.FirmwareUpgradeListener,
            UsbDeviceProvider.IUsbDeviceReceiver,
            ProcessorMarker {
    /**
     * Receives the channel-opened and firmware progress events this runner gets from the device;
     * while it is null those events are dropped.
     */
    public MyExportVciDevice.FirmwareUpgradeListener callback;
    public ProfileManager settings;
    /**
     * Application ids that prepareAndRun starts without connecting a VCI, matched
     * case-insensitively against the lowercased id; empty by default.
     */
    public String[] ignoredPackageIds = new String[0];
    public LegacyVciDetector firmwareUpgrader;
    /**
     * Id from the last runPackage or runDavmPackage call; sendEndMessage falls back to it when no
     * id is passed, and sendConnectError always uses it.
     */
    public String appId;
    /**
     * Set only when a channel closes with an IOException while the recorded package is
     * LXH_VINSCAN; nothing in this class resets it.
     */
    public final AtomicBoolean vinScanDisconnected = new AtomicBoolean(false);
    public DraroNexContext runnerContext;
    public DAVMServiceClient davmClient;
    public DiagnosticPackageManager packageManager;
    public MyExportVciDevice vciDevice;
    /**
     * Shared session state handed to the dispatcher, the report DAO and the package service;
     * resetEngine clears most of its fields between runs.
     */
    public DiagnosisContext diagnosisState = new DiagnosisContext();
    public V1ProcessorDispatcher controller;
    /**
     * True from an IOException channel close until the next runPackage or runDavmPackage resets
     * it.
     */
    public AtomicBoolean channelClosed;
    /**
     * When non-null it must be a DraroNexContext, because both USB callbacks cast it to that type.
     */
    public RunnerListener listener;

    public DiagnosticRunner(DraroNexContext context, MyExportVciDevice.FirmwareUpgradeListener devCallback) {
        // The dispatcher is created first and bound to diagnosisState, so every field filled in
        // below is seen by it.
        controller = new V1ProcessorDispatcher(diagnosisState);
        diagnosisState.session = context;
        diagnosisState.settings = context.settings.state.appInfo;
        diagnosisState.context = context.context;
        diagnosisState.packageProvider = context.packageManager;
        // A group of one executor, so tasks submitted through the session's group run one after
        // another.
        diagnosisState.executorGroup = new DefaultEventExecutorGroup(1);
        diagnosisState.diagnosticMessage = new DiagnosticMessage();
        diagnosisState.reportService = new ReportDao(diagnosisState);
        // dataStore and dispatcher both point back at this runner; resetEngine nulls dispatcher
        // and startPackage sets it again.
        diagnosisState.dataStore = this;
        diagnosisState.initialized = true;
        // The session's davmClient is the context's dummyService, the same object this class
        // reaches as runnerContext.dummyService.
        diagnosisState.davmClient = context.dummyService;
        diagnosisState.dispatcher = this;
        channelClosed = new AtomicBoolean(false);
        Context appContext = context.context;
        this.runnerContext = context;
        this.settings = runnerContext.settings.state.appInfo;
        this.callback = devCallback;
        packageManager = runnerContext.packageManager;
        // This field, unlike the session's davmClient, starts null; onChannelClosed uses it only
        // when it is non-null.
        davmClient = null;
        MyExportVciDevice device;
        // The device is a process-wide singleton created lazily under the class lock, so every
        // runner shares one MyExportVciDevice and its current channel.
        synchronized (MyExportVciDevice.class) {
            if (MyExportVciDevice.instance == null) {
                MyExportVciDevice.instance = new MyExportVciDevice(appContext);
            }
            device = MyExportVciDevice.instance;
        }
        this.vciDevice = device;
        // register this runner once as a device callback
        synchronized (device.callbackLock) {
            if (device.callbacks.contains(this)) {
                device.callbacks.remove(this);
            }
        }
        synchronized (vciDevice.callbackLock) {
            if (!vciDevice.callbacks.contains(this)) {
                vciDevice.callbacks.add(this);
            }
        }
        this.firmwareUpgrader = runnerContext.vciDetector;
    }

    @Override
    public final void onChannelChanged(AbstractVCIChannel previous, AbstractVCIChannel current) {
        // Channel changes are only logged; the methods below read the selection from
        // vciDevice.currentChannel when they need it.
        DiagLog.debug("%s channel changed...", "DiagnosticRunner");
    }

    @Override
    public final void onChannelOpened(AbstractVCIChannel channel) {
        DiagLog.debugAlways("%s channel opened...", "DiagnosticRunner");
        VCIDevice.VCIDeviceCallback callback = this.callback;
        if (callback != null) {
            callback.onChannelOpened(channel);
        }
    }

    @Override
    public final void onVCIFirmwareUpgradeProgressChanged(int progress) {
        if (callback != null) {
            callback.onVCIFirmwareUpgradeProgressChanged(progress);
        }
    }

    @Override
    public final void onZooFirmwareUpgradeProgressChanged(int progress) {
        if (callback != null) {
            callback.onZooFirmwareUpgradeProgressChanged(progress);
        }
    }

    /**
     * Synchronized so two connection attempts on one runner cannot interleave their pause, scan
     * and resume calls on the shared detector. It returns MyExport.connectState as left after the
     * steps below; the channel choice itself is read from vciDevice.currentChannel by callers.
     */
    public final synchronized ConnectState connectVci(DiagnosticPackageInfo packageInfo) {
        DiagLog.errorAlways("%s build vci if necessary...", "DiagnosticRunner");
        final boolean useBin = settings != null && settings.getModelProfile() != null && settings.getModelProfile().isUseDiagnosisVciBin();
        // The download path is reset on every call, so a vci.bin set for an earlier package is not
        // reused; it is set again below only when the model profile asks for it and the file
        // exists.
        MyExport.setDownloadVciPath("");
        String entryFile = packageInfo == null ? "" : packageInfo.getEntryAssembly();
        // Smart enter is on only for PD_QUICKENTER; a null packageInfo turns it off.
        boolean isSmartEnter = packageInfo != null && packageInfo.getApplicationId().equals("PD_QUICKENTER");
        MyExport.setSmartEnter(isSmartEnter);
        if (useBin && !TextUtils.isEmpty(entryFile)) {
            File file = new File(entryFile);
            // Example: entry assembly /data/pkg/A/entry gives /data/pkg/A/vci.bin.
            String binPath = file.getParent() + File.separator + "vci.bin";
            if (new File(binPath).exists()) {
                MyExport.setDownloadVciPath(binPath);
            }
        }

        VCIDetector vciDetector = runnerContext.vciDetector;
        // Detection is paused, a blocking USB scan is run and waited for, then detection is paused
        // again, so background detection cannot change the channel list while the Bluetooth
        // attempts below pick a channel.
        vciDetector.pauseDetect();
        List<AbstractVCIChannel> channels = vciDetector.getOpenChannels();
        //wait for detection to finish.
        vciDetector.detectUsb();
        vciDetector.waitForDetection();
        vciDetector.pauseDetect();

        //try to connect up to 3 times.
        for (int maxReties = 3; maxReties > 0; maxReties--) {
            Log.e("DiagnosticRunner", "Ble try connect ........." + maxReties);
            AbstractVCIChannel channel = vciDetector.detectBtOnce();
            if (channel != null) {
                channels = vciDetector.getOpenChannels();
                if (channels != null && channels.size() > 0) {
                    if (selectChannel(channels)) {
                        break;
                    }
                }
            }
            AbstractVCIChannel selected = vciDevice.currentChannel;
            if (selected != null) {
                selected.close();
            }
        }
        // With no channel after the three passes, one more immediate detection is run with a 3000
        // ms argument.
        if (vciDevice.currentChannel == null) {
            vciDetector.detectImmediately(3000L, false);
        }

        vciDetector.detectUsbM600();
        DiagLog.debugAlways("%s M600 channel is unavailable...", "DiagnosticRunner");


        // A device with an empty serial name is treated as unusable: its channel is closed and
        // deselected, and diagnosisState.vciDevice is not updated.
        if (vciDevice != null && !TextUtils.isEmpty(vciDevice.deviceName)) {
            diagnosisState.vciDevice = vciDevice;
            DiagLog.debugAlways("%s SerialNo: %s", "DiagnosticRunner", vciDevice.deviceName);
        } else {
            DiagLog.errorAlways("%s SerialNo is empty. ", "DiagnosticRunner");
            AbstractVCIChannel selected = vciDevice.currentChannel;
            if (selected != null) {
                selected.close();
                vciDevice.selectChannel(null);
            }
        }
        // prepareAndRun treats any state other than ERROR_NONE as a failed connection.
        ConnectState connectState = MyExport.connectState;
        diagnosisState.ioRequest = UsbDeviceManager.InstanceHolder.INSTANCE.activeDevice;

        // Detection resumes only when no channel is held; with a channel it stays paused until
        // resetEngine resumes it.
        if (vciDevice.currentChannel == null) {
            vciDetector.resumeDetect();
        }
        return connectState;
    }

    @Deprecated
    public final void closeType2Channel(List<AbstractVCIChannel> channels) {
        // 判断是否存在type2通道,存在，则关闭.
        AbstractVCIChannel type2Channel = null;
        // Only the first channel of type 2 is closed; any further ones stay open.
        for (AbstractVCIChannel channel : channels) {
            if (channel.channelType == 2) {
                type2Channel = channel;
                break;
            }
        }
        if (type2Channel != null) {
            type2Channel.close();
        }
    }

    /**
     * Returns false without stopping anything when no package is recorded. For the two built-in
     * ids the recorded package is also dropped; for any other id packageInfo is kept and only the
     * DAVM service is stopped, whose stopPackage(true) result is returned.
     */
    public final boolean clearSelfTestPackage() {
        DraroNexContext context = runnerContext;
        DiagnosisContext diagnosis = diagnosisState;
        DiagnosticPackageInfo packageInfo = diagnosis.packageInfo;
        if (packageInfo == null) {
            return false;
        }
        String appId = packageInfo.getApplicationId();
        if (appId.equals("LXH_SELFTEST") || appId.equals("LXH_CANDATACOLL")) {
            diagnosis.packageInfo = null;
        }
        return context.dummyService.stopPackage(true);
    }

    /**
     * Builds an EndMessage with reportId -1 and sends it as code 14. code and message become
     * errorCode and errorText, appId defaults to this.appId, and a non-empty msg replaces the
     * package name; startPackage passes a comma-joined dependency list there.
     */
    public final void sendEndMessage(int code, String message, String appId, String msg) {
        if (TextUtils.isEmpty(appId)) {
            appId = this.appId;
        }
        EndMessage endMessage = new EndMessage();
        endMessage.errorCode = code;
        endMessage.errorText = message;
        endMessage.reportId = -1;
        // Example: msg empty and appId "X" gives package name "X"; msg "A,B" gives "A,B" whatever
        // appId is; both empty give "".
        endMessage.data.packageName = TextUtils.isEmpty(msg) ? appId != null ? appId : "" : msg;
        // The show name starts as the remote package's SelName when the download manager knows
        // appId, and as appId itself otherwise.
        Map<String, RemotePackageState> packageStates = TextUtils.isEmpty(appId) ? null : runnerContext.downloadManager.packageStates;
        String name = packageStates != null && packageStates.containsKey(appId)
                ? packageStates.get(appId).getRemotePackage().SelName : appId;
        endMessage.data.showName = name;
        // The vehicle lookup runs only for a single package name without a comma, with a user
        // profile and a vehicle database present; a list such as "A,B" keeps the show name from
        // above.
        if (endMessage.data != null && !TextUtils.isEmpty(endMessage.data.packageName) && !endMessage.data.packageName.contains(",") && this.runnerContext != null && this.runnerContext.getUserProfile() != null && this.runnerContext.vehicleDatabase != null) {
            VdbDatabaseHolder database = (VdbDatabaseHolder) this.runnerContext.vehicleDatabase.handler;
            if (database != null) {
                String packageCode = endMessage.data.packageName;
                VehicleModel vehicle = null;
                // The database is started on demand and stopped again after the query in every
                // case.
                if (!database.isRunning()) {
                    database.start();
                }
                if (!TextUtils.isEmpty(packageCode)) {
                    String sql = "select * from vehicles where codeNo = ?";
                    // try-with-resources closes the cursor; any query error is printed and leaves
                    // vehicle null, so the earlier show name stays.
                    try (Cursor cursor = database.database.rawQuery(sql, new String[]{packageCode})) {
                        // Only the first row whose codeNo equals the package name is used; type
                        // and vehicle name for each language are derived from the cn, tw and en
                        // texts.
                        if (cursor.moveToFirst()) {
                            vehicle = new VehicleModel();
                            vehicle.codeNo = cursor.getString(cursor.getColumnIndex("codeNo"));
                            vehicle.categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
                            vehicle.cn = cursor.getString(cursor.getColumnIndex("cn"));
                            vehicle.tw = cursor.getString(cursor.getColumnIndex("tw"));
                            vehicle.en = cursor.getString(cursor.getColumnIndex("en"));
                            vehicle.cnType = vehicle.getVehicleDiagnosisType(vehicle.cn);
                            vehicle.twType = vehicle.getVehicleDiagnosisType(vehicle.tw);
                            vehicle.enType = vehicle.getVehicleDiagnosisType(vehicle.en);
                            vehicle.cnVehicleName = vehicle.getVehicleDiagnosisVehicle(vehicle.cn);
                            vehicle.twVehicleName = vehicle.getVehicleDiagnosisVehicle(vehicle.tw);
                            vehicle.enVehicleName = vehicle.getVehicleDiagnosisVehicle(vehicle.en);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                database.stop();
                if (vehicle != null) {
                    DiagLog.verboseAlways("%s lost package: %s", "DiagnosticRunner", vehicle.cn);
                    // The name for the user's culture replaces the earlier show name.
                    endMessage.data.showName = vehicle.getVehicleName(runnerContext.getUserProfile().getCulture());
                }
            }
        }
        // The session's DiagnosticMessage object is reused: app id, body and code are overwritten
        // before each dispatch.
        DiagnosticMessage diagnosticMessage = diagnosisState.getDiagnosticMessage();
        diagnosticMessage.setAppId(appId);
        diagnosticMessage.setBody(JSON.toJSONString(endMessage));
        diagnosticMessage.setCode(14);
        dispatchMessage(diagnosticMessage);
    }

    /**
     * Returns whether a usable channel is now current. With none current it switches to the first
     * listed channel, so channels must be non-empty. A current channel of type 1 or 8 is probed
     * with detect(); other types are checked with isAvailable(true). Example: nothing selected and
     * channels [c0, c1] switches to c0.
     */
    public final boolean selectChannel(List<AbstractVCIChannel> channels) {
        AbstractVCIChannel selected = vciDevice.currentChannel;
        boolean available = true;
        if (selected == null) {
            available = vciDevice.switchChannel(channels.get(0), true);
        } else {
            int channelType = selected.channelType;
            if (channelType == 1 || channelType == 8) {
                available = ((selected instanceof UsbVciConnection ? (UsbVciConnection) selected : (VciConnection) selected).detect());
                // When the probe succeeds and more than one channel is open, a type-2 channel is
                // closed and the current one kept.
                if (available) {
                    //判断是否存在type2通道,存在，则关闭.
                    if (channels.size() > 1) {
                        closeType2Channel(channels);
                    }
                    available = true;
                } else {
                    // When the probe fails, the first listed channel becomes current and the
                    // previous one is closed after the switch.
                    AbstractVCIChannel prevChannel = vciDevice.currentChannel;
                    available = vciDevice.switchChannel(channels.get(0), true);
                    if (prevChannel != null) {
                        prevChannel.close();
                    }
                }
            } else {
                available = selected.isAvailable(true);
            }
        }
        // select() runs on whatever channel is current after any switch, which may differ from
        // selected.
        if (available) {
            IVCIChannel channel = vciDevice.currentChannel;
            if (channel != null) {
                channel.select();
            }
        }
        return available;
    }

    /**
     * The message is dropped silently when the session has no listener.
     */
    public final void dispatchMessage(DiagnosticMessage message) {
        DiagnosticListener listener = diagnosisState.listener;
        if (listener != null) {
            listener.onDiagnosticMessageArrived(message);
        }
    }

    /**
     * Reconnects with the recorded package and starts it only when a channel is selected and open;
     * unlike prepareAndRun it does not check the connect state.
     */
    public final boolean reconnectAndStart() {
        connectVci(diagnosisState.packageInfo);
        AbstractVCIChannel channel = vciDevice.currentChannel;
        if (channel != null && channel.isOpened()) {
            return startPackage(diagnosisState.packageInfo);
        }
        return false;
    }

    /**
     * Records the request in the session, resets channelClosed and returns preRunCheck(appId); it
     * does not start the package. prepareType 1 reads one argument and prepareType 2 reads two, so
     * arguments must hold at least that many.
     */
    public final boolean runPackage(String appId, String packageName, int prepareType, String showName, int vehicleId, String[] arguments) {
        this.appId = appId;
        channelClosed.set(false);
        DiagnosisContext diagnosis = diagnosisState;
        diagnosis.vehicleModel = null;
        diagnosis.vehicleYear = null;
        diagnosis.vehicleNameKey = showName;
        diagnosis.appName = null;
        // vehicleId is stored as the session state value.
        diagnosis.sessionState = vehicleId;
        if (!TextUtils.isEmpty(packageName)) {
            diagnosis.appName = packageName;
        }
        switch (prepareType) {
            case 1:
                diagnosis.messageCode = 1;
                diagnosis.diagnosticName = arguments[0];
                return preRunCheck(appId);
            case 2:
                diagnosis.messageCode = 2;
                String input1 = arguments[0];
                String vin = arguments[1];
                // The fourth argument carries optional VIN detail text; when it is absent or
                // empty, vinInfo is null.
                String vinInfo = arguments.length > 3 ? arguments[3] : null;
                diagnosis.diagnosticName = input1;
                diagnosis.extraInfo = vin;
                diagnosis.vinInfo = TextUtils.isEmpty(vinInfo) ? null : VinDetailVehicleInformation.parseFromText(vinInfo);
                return preRunCheck(appId);
            case 0:
            default:
                // Example: arguments {"n", "", "5000", "7"} give diagnosticName "n", timeoutMillis
                // 5000 and messageCode 3, then vehicleModel "7" and messageCode 7, because the
                // fourth argument overrides the code. A non-numeric third argument leaves timeout
                // 0 and code 0.
                diagnosis.messageCode = 0;
                if (arguments != null && arguments.length > 0) {
                    diagnosis.diagnosticName = arguments[0];
                    if (arguments.length > 2 && !TextUtils.isEmpty(arguments[2])) {
                        try {
                            diagnosis.timeoutMillis = Long.valueOf(arguments[2]);
                            diagnosis.messageCode = 3;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            diagnosis.timeoutMillis = 0L;
                        }
                    }
                    if (arguments.length > 3 && !TextUtils.isEmpty(arguments[3])) {
                        diagnosis.vehicleModel = arguments[3];
                        diagnosis.messageCode = Integer.valueOf(arguments[3]);
                    }
                }
                return preRunCheck(appId);
        }
    }

    /**
     * Records a DAVM package request and returns preRunCheck(appId). appName is stored as
     * vehicleSeries, vInfoJson as vehicleInfoJson and packageId as diagnosticName; arguments must
     * be non-null.
     */
    public final boolean runDavmPackage(String appId, String packageId, String appName, String vInfoJson, String paNotUsed, String[] arguments) {
        this.appId = appId;
        channelClosed.set(false);
        DiagnosisContext diagnosis = diagnosisState;
        diagnosis.vehicleModel = null;
        diagnosis.vehicleYear = null;
        diagnosis.vehicleSeries = appName;
        diagnosis.vehicleInfoJson = vInfoJson;
        diagnosis.appName = null;
        diagnosis.messageCode = 0;
        diagnosis.diagnosticName = packageId;
        // paNotUsed, despite its name, sets timeoutMillis when non-empty; a parsable third
        // argument overrides it and sets messageCode 3.
        if (!TextUtils.isEmpty(paNotUsed)) {
            diagnosis.timeoutMillis = Long.valueOf(paNotUsed);
        }
        if (arguments.length > 0) {
            if (arguments.length > 2 && !TextUtils.isEmpty(arguments[2])) {
                try {
                    diagnosis.timeoutMillis = Long.valueOf(arguments[2]);
                    diagnosis.messageCode = 3;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // An unparsable third argument sets the timeout to 0, discarding any value
                    // taken from paNotUsed.
                    diagnosis.timeoutMillis = 0L;
                }
            }
        }
        return preRunCheck(appId);
    }

    /**
     * Returns the name of the folder two levels above the entry file, or "" when the path is empty
     * or its file name is not listed in DiagnosticPackageParserV1.scanLibraries. Example: a listed
     * file at /a/pkgs/FOO/v1/lib gives parent /a/pkgs/FOO/v1, then /a/pkgs/FOO, then "FOO".
     */
    public final String getPackageFolderName(String entryFile) {
        String parent = "";
        if (TextUtils.isEmpty(entryFile)) {
            return "";
        }
        File file = new File(entryFile);
        if (!ArrayUtil.contains(DiagnosticPackageParserV1.scanLibraries, file.getName())) {
            return "";
        }
        parent = entryFile.substring(0, entryFile.lastIndexOf("/"));
        String name = parent.substring(0, parent.lastIndexOf("/"));
        parent = name.substring(name.lastIndexOf("/") + 1);
        return parent;
    }

    /**
     * Records packageInfo in the session, then takes one of three paths. It fails with code 10115
     * unless the package is a demo or a user is logged in. It fails with code 10114 when
     * the DAVM service is not connected. Otherwise it checks the package files and starts the engine. It returns
     * true only when the engine was started.
     */
    public final boolean startPackage(DiagnosticPackageInfo packageInfo) {
        DiagnosisContext diagnosis = diagnosisState;

        diagnosis.packageInfo = packageInfo;
        // A demo package needs no logged-in user; any other package needs a user in the settings
        // profile.
        boolean allowed = (packageInfo.isDemoPackage() || (settings.getUserProfile() != null && settings.getUserProfile().getUser() != null));
        String dependencyList = null;
        String meg;
        int code;
        if (!allowed) {
            code = 10115;
            meg = "R.text.TRYOUTLIMITED";
        } else if (runnerContext.settings.state.davmConnected) {
            // null means every needed file was found; any non-null value, even "", means something
            // is missing and refuses the run.
            String missingPackageId = "";
            //check missing packages.
            String applicationId = packageInfo.getApplicationId();
            // The three built-in ids skip every file check.
            boolean builtin = !TextUtils.isEmpty(applicationId) && (applicationId.equals("LXH_VINSCAN")
                    || applicationId.equals("LXH_SELFTEST") || applicationId.equals("LXH_CANDATACOLL"));
            if (builtin) {
                missingPackageId = null;
            } else {
                // An empty install path or a missing install folder reports the package itself as
                // missing.
                if (TextUtils.isEmpty(packageInfo.getInstallPath()) || !new File(packageInfo.getInstallPath()).exists()) {
                    missingPackageId = packageInfo.getApplicationId();
                } else if (hasExternalDependencies(packageInfo)) {
                    //check entry assembly
                    String entryFile = packageInfo.getEntryAssembly();
                    if (TextUtils.isEmpty(entryFile) || !new File(entryFile).exists()) {
                        // A missing entry assembly outside the install folder reports its folder
                        // name, which is "" when the file name is not a scan library.
                        missingPackageId = getPackageFolderName(entryFile);
                    } else {
                        //check subpackages.
                        if (!TextUtils.isEmpty(entryFile)) {
                            // The entry folder must be known to the package provider for the
                            // selected culture; if findPackage returns null, missingPackageId
                            // stays "" and the run is refused below.
                            String packageFolder = getPackageFolderName(entryFile);
                            com.draronex.diagnostic.framework.SimplePackageInfo subPack = diagnosis.packageProvider.findPackage(packageInfo.getSelectedCulture(), packageFolder);
                            if (subPack != null) {
                                missingPackageId = null;
                            }
                        } else {
                            missingPackageId = null;
                        }
                    }
                } else {
                    //check entry assembly
                    String entryFile = packageInfo.getEntryAssembly();
                    if (TextUtils.isEmpty(entryFile) || !new File(entryFile).exists()) {
                        missingPackageId = packageInfo.getApplicationId();
                    } else {
                        missingPackageId = null;
                    }
                }
            }
            // With external dependencies the report always names the package itself and passes the
            // dependencies joined with commas, e.g. {"A", "B"} gives "A,B", which sendEndMessage
            // uses as package name.
            if (missingPackageId != null) {
                boolean external = hasExternalDependencies(packageInfo);
                if (external) {
                    missingPackageId = packageInfo.getApplicationId();
                    String[] dependencies = packageInfo.getDependencies();
                    StringBuilder builder = new StringBuilder();
                    if (dependencies.length > 0) {
                        builder.append(dependencies[0]);
                        for (int i = 1; i < dependencies.length; i++) {
                            builder.append(",");
                            builder.append(dependencies[i]);
                        }
                    }
                    dependencyList = builder.toString();
                }
                // Code 10117 with the master text is used only when the missing id differs from
                // the package id and there are no external dependencies; every other case uses
                // 10113.
                boolean master = !missingPackageId.equals(packageInfo.getApplicationId()) && !external;
                String msg = master ? "R.text.MasterDiagnosticPackageNotFound" : "R.text.DiagnosticPackageNotFound";
                int ne = master ? 10117 : 10113;
                sendEndMessage(ne, msg, missingPackageId, dependencyList);
                // The updater is reset only when an id was named and the network is up.
                if (!TextUtils.isEmpty(missingPackageId) && runnerContext.settings.state.networkOnline) {
                    runnerContext.packageUpdater.clearLastResult();
                }
                return false;
            }
            DiagLog.debugAlways("%s start to run >>|%s-%s|<<", "DiagnosticRunner", packageInfo.getApplicationId(), packageInfo.getVersionName());
            // Clearing the stop reason lets onChannelClosed record a fresh one for this run.
            diagnosis.stopReason = null;
            DiagLog.debugAlways("%s start process engine...", "DiagnosticRunner");
            VCIConfig config = AppSettings.getVciConfig();
            VciVersionInfo vciVersionInfo;
            // encry is true only when the VCI config holds version info for this device id and
            // that info is marked encrypted.
            boolean encry = config != null && (vciVersionInfo = config.getVciVersionInfo(vciDevice.deviceId)) != null
                    && vciVersionInfo.isEncry();
            // decrypt the zoo firmware into the app's files folder when needed
            if (!TextUtils.isEmpty(vciDevice.environment.getDiagnosisPackageAssembly())) {
                String parent = new File(vciDevice.environment.getDiagnosisPackageAssembly()).getParent();
                int productType = vciDevice.deviceId;
                // Example: device id 170 lies in 160..191 and uses /zoo_sw.bin; 148 uses /zoo.bin.
                String zooName = productType >= 160 && productType <= 191 ? "/zoo_sw.bin" : "/zoo.bin";
                File zooFile = new File(androidx.activity.b_2.m(parent, zooName));
                DeviceInfo.getModel(vciDevice.context);
                productType = vciDevice.deviceId;
                boolean encryptedModel = productType == 148 || productType == 152 || productType == 161 || productType == 163;
                // The zoo file beside the package assembly is written into the app files folder
                // when it exists and the device id is 148, 152, 161 or 163 or the version info is
                // encrypted; initZoo is pointed at that folder even when fixPro reports failure.
                if (zooFile.exists() && (encryptedModel || encry)) {
                    String filesDir = vciDevice.context.getFilesDir().getAbsolutePath();
                    String target = androidx.activity.b_2.m(filesDir, zooName);
                    if (ProFileFixer.fixPro(zooFile.getPath(), target)) {
                        Log.i("LegacyVCIDevice", ">>>>>>>>Decrypting files successfully.");
                    } else {
                        Log.e("LegacyVCIDevice", ">>>>>>>>Failed to decrypt the file...");
                    }
                    MyExport.initZoo(filesDir + "/");
                }
            }
            // The dispatcher learns the package and starts before the DAVM service is asked to run
            // it.
            controller.onPackageReady(diagnosis.packageInfo);
            controller.start2(-1);
            diagnosis.dispatcher = this;
            // ready false marks a running session; resetEngine clears the session only while it is
            // false.
            if (diagnosis.ready.get()) {
                diagnosis.ready.set(false);
            }

            if (packageInfo.getApplicationId().equals("LXH_VINSCAN")) {
                // For VIN scan the entry assembly is replaced by a trace file the session
                // prepares.
                packageInfo.setEntryAssembly(diagnosis.prepareTraceFile());
            }
            // The run request is sent only when the service has no package recorded; resetEngine
            // and stopDataCollection clear that record.
            if (runnerContext.dummyService.packageInfo == null) {
                runnerContext.dummyService.packageInfo = packageInfo;
                runnerContext.dummyService.invokeService("draronex.davm.run", packageInfo, "");
            }
            DiagnosticPackageManager manager = runnerContext.packageManager;
            String runId = packageInfo.getApplicationId();
            synchronized (manager) {
                // The package manager is told "id,yyyy-MM-dd HH:mm:ss" under its own lock, with
                // the time formatted in the default locale.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                manager.serviceClient.call("draronex.dpack.run", runId + "," + time, "");
            }

            DiagnosticMessage message = diagnosis.getDiagnosticMessage();
            message.setAppId(packageInfo.getApplicationId());
            return true;
        } else {
            DiagLog.infoAlways("%s davm service unavailable, please wait...", "DiagnosticRunner");
            code = 10114;
            meg = "R.text.DAVMServiceUnavailable";
        }
        // Both refusal paths end here with an empty id, so sendEndMessage falls back to
        // this.appId.
        sendEndMessage(code, meg, "", null);
        return false;
    }

    /**
     * True only when dependencies and an install path exist and the entry assembly is empty or
     * lies outside the install path. Example: install /x/pkgA with entry /x/pkgB/entry gives true;
     * entry /x/pkgA/entry gives false.
     */
    public final boolean hasExternalDependencies(DiagnosticPackageInfo packageInfo) {
        if (packageInfo == null) {
            return false;
        }
        if (packageInfo.getDependencies() == null || packageInfo.getDependencies().length == 0) {
            return false;
        }
        if (TextUtils.isEmpty(packageInfo.getInstallPath())) {
            return false;
        }
        if (TextUtils.isEmpty(packageInfo.getEntryAssembly())) {
            return true;
        }
        return !packageInfo.getEntryAssembly().startsWith(packageInfo.getInstallPath());
    }

    /**
     * Asks the package manager for appId with the tag RenneMexPreRun and returns its answer; on
     * false it sends an end message with code 10112 directly, without the show-name lookup of
     * sendEndMessage.
     */
    public final boolean preRunCheck(String appId) {
        boolean result = packageManager.requestPackage(appId, "RenneMexPreRun");
        if (!result) {
            EndMessage endMessage = new EndMessage();
            endMessage.errorCode = 10112;
            endMessage.errorText = "R.text.CannotGetPackageInformation";
            endMessage.reportId = -1;
            diagnosisState.getDiagnosticMessage().setAppId(appId);
            diagnosisState.getDiagnosticMessage().setBody(JSON.toJSONString(endMessage));
            diagnosisState.getDiagnosticMessage().setCode(14);
            dispatchMessage(diagnosisState.getDiagnosticMessage());
            return false;
        }
        return true;
    }

    public final void prepareAndRun(DiagnosticPackageInfo packageInfo) {

        // The entry assembly is stored on the device environment first, because startPackage reads
        // it there to find the zoo file.
        vciDevice.environment.setDiagnosisPackageAssembly(packageInfo.getEntryAssembly());
        String app = packageInfo.getApplicationId();
        app = app.toLowerCase(Locale.ENGLISH);
        // Example: id "XYZ_Demo" lowercases to "xyz_demo", ends with "demo" and skips connecting;
        // ignored and tire-pressure package ids skip it too.
        boolean noConnection = (app.endsWith("demo") || ArrayUtil.containsIgnoreCase(ignoredPackageIds, app) || ArrayUtil.containsIgnoreCase(LocalPackageCache.tpmsPackageIds, app));
        if (!noConnection) {
            ConnectState state = connectVci(packageInfo);
            // A missing channel is a failure even with ERROR_NONE; startPackage is then not
            // called.
            if (vciDevice.currentChannel == null || state != ConnectState.ERROR_NONE) {
                sendConnectError(state);
                return;
            }
        }
        startPackage(packageInfo);
    }

    public final void sendConnectError(ConnectState state) {
        // Example: ERROR_NONE with no channel gives 10111 and the connect text; any other state
        // gives 10118 and the config-not-found text.
        int code = state == ConnectState.ERROR_NONE ? 10111 : 10118;
        String msg = state == ConnectState.ERROR_NONE ? "R.text.ConnectVCI" : "R.text.VciConfigNotFound";
        sendEndMessage(code, msg, appId, null);
    }

    public final void stopDavmRun() {
        runnerContext.dummyService.stopPackage(true);
    }

    /**
     * Ends a run that may be collecting data. busy is set first; code 105 is sent and the current
     * processor cleared only for LXH_CANDATACOLL, then the built-in package is cleared and the
     * DAVM service stopped before resetEngine clears the session.
     */
    public final void stopDataCollection() {
        DiagLog.debugAlways("%s stop data collection...", "DiagnosticRunner");
        DiagnosisContext diagnosis = diagnosisState;
        diagnosis.busy = true;
        DiagnosticPackageInfo packageInfo = diagnosis.packageInfo;
        if (packageInfo != null && packageInfo.getApplicationId().equals("LXH_CANDATACOLL") && controller != null) {
            controller.sendCode(105);
            controller.currentProcessor = null;
        }
        clearSelfTestPackage();
        // diagnosisState.davmClient is the dummyService that clearSelfTestPackage already stopped
        // with true; here it is stopped with false and its packageInfo cleared, which lets
        // startPackage send a new run request.
        diagnosisState.davmClient.stopPackage(false);
        diagnosisState.davmClient.packageInfo = null;
        resetEngine();
    }

    /**
     * Tells the dispatcher the package stopped, sending 105 first for data collection and then 14,
     * and resumes detection on every call.
     */
    public final void resetEngine() {
        DiagLog.debugAlways("%s stop process engine...", "DiagnosticRunner");
        runnerContext.dummyService.packageInfo = null;
        DiagnosisContext diagnosis = diagnosisState;
        DiagnosticPackageInfo packageInfo = diagnosis.packageInfo;
        if (packageInfo != null && packageInfo.getApplicationId().equals("LXH_CANDATACOLL")) {
            controller.sendCode(105);
        }
        controller.sendCode(14);
        controller.onPackageStopped(diagnosisState.packageInfo);
        // Clearing runs only while ready is false, i.e. after startPackage; a second call leaves
        // the cleared state alone but still sends the codes.
        if (!diagnosis.ready.get()) {
            diagnosis.ready.set(true);

            diagnosis.messageCode = -1;
            ReferenceCounted buffer = diagnosis.buffer;
            if (buffer != null) {
                // All remaining references are released at once before the buffer is dropped.
                if (buffer.refCnt() > 0) {
                    buffer.release(buffer.refCnt());
                }
                diagnosis.buffer = null;
            }
            diagnosis.davmParameter = null;
            diagnosis.packageInfo = null;
            diagnosis.logger = null;
            diagnosis.cache.clear();
            diagnosis.diagnosticName = null;
            diagnosis.extraInfo = null;
            diagnosis.traceFilePath = null;
            diagnosis.traceGuid = null;
            diagnosis.dtcMessage = null;
            diagnosis.cdsMessage = null;
            diagnosis.versionMessage = null;
            diagnosis.ioRequest = null;
            diagnosis.vciDevice = null;
            diagnosis.dispatcher = null;
            diagnosis.vinInfo = null;
            diagnosis.stopReason = null;
            diagnosis.timeoutMillis = 0L;
            diagnosis.appName = null;
            diagnosis.vehicleYear = null;
            diagnosis.vehicleModel = null;
        }
        // Resuming detection here undoes the pause connectVci leaves while a channel is held.
        runnerContext.vciDetector.resumeDetect();
    }

    /**
     * Moves the session to another kind of open channel and returns whether it did. A fresh USB
     * scan runs first and detection stays paused on return; false comes back when no channel is
     * open, none is current, or option is not 0, 1 or 3.
     */
    public final boolean switchChannel(int option) {
        runnerContext.vciDetector.resumeDetect();
        runnerContext.vciDetector.detectUsb();
        runnerContext.vciDetector.pauseDetect();
        runnerContext.vciDetector.waitForDetection();
        List<AbstractVCIChannel> channels = runnerContext.vciDetector.getOpenChannels();
        if (channels == null || channels.size() == 0) {
            return false;
        }
        AbstractVCIChannel selected = vciDevice.currentChannel;
        if (selected == null) {
            return false;
        }
        AbstractVCIChannel target = null;
        switch (option) {
            // Option 0 moves to the first type-2 channel unless already on one; the previous
            // channel is left open.
            case 0:
                if (selected.channelType != 2) {
                    for (AbstractVCIChannel channel : channels) {
                        if (channel.channelType == 2) {
                            target = channel;
                            break;
                        }
                    }
                    if (target != null) {
                        vciDevice.selectChannel(target);
                        vciDevice.currentChannel.select();
                        return true;
                    }
                }
                return false;
            // Option 1 moves to the first channel of type 1 or 8 and closes the previous one; when
            // already on such a channel it breaks out and returns false.
            case 1:
                int type = selected.channelType;
                if (type != 1 && type != 8) {
                    for (AbstractVCIChannel channel : channels) {
                        int channelType = channel.channelType;
                        if (channelType == 1 || channelType == 8) {
                            target = channel;
                            break;
                        }
                    }
                    // When none is found another USB scan runs, but target stays null, so the call
                    // still returns false.
                    if (target == null) {
                        runnerContext.vciDetector.resumeDetect();
                        runnerContext.vciDetector.detectUsb();
                        runnerContext.vciDetector.pauseDetect();
                        runnerContext.vciDetector.waitForDetection();
                    }
                    if (target != null) {
                        AbstractVCIChannel current = vciDevice.currentChannel;
                        int currentType = current.channelType;
                        if (currentType != 1 && currentType != 8) {
                            vciDevice.selectChannel(target);
                            current.close();
                        }
                        IVCIChannel channel = vciDevice.currentChannel;
                        if (channel != null) {
                            channel.select();
                            return true;
                        }
                    }
                    return false;
                }
                break;
            case 3:
                // Option 3 moves to a type-32 channel through switchChannel with false, closing
                // the previous channel only when the switch succeeded.
                if (selected.channelType != 32) {
                    for (AbstractVCIChannel channel : channels) {
                        if (channel.channelType == 32) {
                            target = channel;
                            break;
                        }
                    }
                    if (target != null) {
                        AbstractVCIChannel prevChannel = vciDevice.currentChannel;
                        boolean selectResult = vciDevice.switchChannel(target, false);
                        if (selectResult) {
                            vciDevice.currentChannel.select();
                            if (prevChannel != null) {
                                prevChannel.close();
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
                return false;
            default:
                return false;
        }
        return false;
    }

    @Override
    public final void onChannelClosed(AbstractVCIChannel channel, VCIDevice.ChannelCloseInfo info) {
        // Only an IOException close is handled as a lost connection; other closes only stop a
        // package running on this runner's own davmClient.
        if (info.error != null && info.error instanceof IOException) {
            DiagLog.infoAlways("%s vci has disconnected which use socket channel.", "DiagnosticRunner");
            if (diagnosisState != null) {
                // The stop reason, code 10116, is stored on the session for the running package to
                // report.
                ExternalStopReason stopReason = new ExternalStopReason();
                stopReason.code = 10116;
                stopReason.text = "R.text.BLUETOOTH_DISCONNECTED";
                diagnosisState.stopReason = stopReason;
                DiagnosticPackageInfo packageInfo = diagnosisState.packageInfo;
                if (packageInfo != null && packageInfo.getApplicationId().equals("LXH_VINSCAN")) {
                    this.vinScanDisconnected.set(true);
                }
            }
            this.channelClosed.set(true);
            DiagLog.infoAlways("%s channel disconnected, diagnostic should exit.", "DiagnosticRunner");
            DiagnosisContext diagnosis = diagnosisState;
            if (diagnosis != null) {
                V1ProcessorDispatcher controller = this.controller;
                if (controller != null) {
                    BaseProcessor processor = controller.currentProcessor;
                    // During a VIN message handler the session is marked disconnected and input
                    // 65532 is sent; during EndProcess the method returns before stopDavmRun is
                    // called.
                    if (processor != null && (processor instanceof VinMessageHandler || processor instanceof EndProcess)) {
                        if (processor instanceof EndProcess) {
                            return;
                        }
                        diagnosis.disconnected = true;
                        sendUserInput(65532, null);
                    }
                }
            }
            stopDavmRun();
        } else if (this.davmClient != null && this.davmClient.getRunningPackage() != null) {
            // The package record is cleared right after the input, so later sendUserInput calls
            // return false.
            sendUserInputInts(65532, null);
            diagnosisState.packageInfo = null;
            DAVMServiceClient davmClient = this.davmClient;
            if (davmClient != null) {
                davmClient.stop(true);
            }
        }

    }

    /**
     * Returns false without sending when no package is recorded, so input after resetEngine is
     * dropped; otherwise the dispatcher handles it and true is returned.
     */
    public final boolean sendUserInput(int code, String[] input) {
        if (diagnosisState.packageInfo == null) {
            Log.d("DiagnosticRunner", "input->currentPackage is null");
            return false;
        }
        UserInput info = new UserInput(code, input);
        controller.handleInput(info);
        return true;
    }

    public final boolean sendUserInputWithSub(int code, int code2, String[] input) {
        if (diagnosisState.packageInfo == null) {
            Log.d("DiagnosticRunner", "input---->currentPackage is null");
            return false;
        }
        UserInput info = new UserInput(code, code2, input);
        controller.handleInput(info);
        return true;
    }

    /**
     * Example: {1, 23} becomes {"1", "23"}; null or empty becomes null.
     */
    public final boolean sendUserInputInts(int code, int[] input) {
        String[] input2 = null;
        if (input != null && input.length > 0) {
            input2 = new String[input.length];
            for (int i = 0; i < input.length; i++) {
                input2[i] = String.valueOf(input[i]);
            }
        }
        return sendUserInput(code, input2);
    }

    /**
     * Same conversion as sendUserInputInts, forwarded with a second code.
     */
    public final boolean sendUserInputWithSubInts(int code, int code2, int[] input) {
        String[] input2 = null;
        if (input != null && input.length > 0) {
            input2 = new String[input.length];
            for (int i = 0; i < input.length; i++) {
                input2[i] = String.valueOf(input[i]);
            }
        }
        return sendUserInputWithSub(code, code2, input2);
    }

    public final boolean isDeviceAvailable() {
        // Device states 4 and 5 count as unavailable, as does having no device in the session.
        boolean available = diagnosisState != null && diagnosisState.vciDevice != null && (diagnosisState.vciDevice.deviceState != 4 && diagnosisState.vciDevice.deviceState != 5);
        return available;
    }

    /**
     * Returns null when the device is unavailable; otherwise success stays false and voltage unset
     * unless readVehicleVoltage reports success.
     */
    public final VoltageMonitor.VoltageInfo readVoltageInfo() {
        if (!isDeviceAvailable()) {
            return null;
        }
        VoltageMonitor.VoltageInfo Iasyncdata = new VoltageMonitor.VoltageInfo();
        MyExport.shareReadPinVoltage();
        Pair<Boolean, Short> ret = MyExport.readVehicleVoltage();
        if (ret.first) {
            Iasyncdata.success = true;
            Iasyncdata.voltage = ret.second;
        }
        return Iasyncdata;
    }

    /**
     * ioRequest is cleared only for recognized device types. The listener is always notified and
     * must be an DraroNexContext.
     */
    @Override
    public final void onUsbDeviceDisabled(UsbDeviceProvider sender, UsbDevice device) {
        boolean ok = true;
        if (AdasProfileStore.isKc100(device)) {
            DiagLog.debugAlways("%s on usb device disabled...KC100", "DiagnosticRunner");
        } else if (AdasProfileStore.isKc501(device)) {
            DiagLog.debugAlways("%s on usb device disabled...KC501", "DiagnosticRunner");
        } else if (AdasProfileStore.isM600(device)) {
            DiagLog.debugAlways("%s on usb device disabled...M600", "DiagnosticRunner");
        } else if (AdasProfileStore.isToyota(device)) {
            DiagLog.debugAlways("%s on usb device disabled...TOYOTA", "DiagnosticRunner");
        } else {
            DiagLog.debugAlways("%s on usb device disabled...Others", "DiagnosticRunner");
            ok = false;
        }
        if (ok) {
            if (diagnosisState != null) {
                diagnosisState.ioRequest = null;
            }
        }
        if (listener != null) {
            DraroNexContext udl = (DraroNexContext) listener;
            udl.onUsbDeviceStateChanged(device, false);
        }
    }

    /**
     * For the four recognized device kinds the session's ioRequest becomes UsbDeviceManager's
     * active device; other devices leave it unchanged. The listener is told in every case and must
     * be a DraroNexContext.
     */
    @Override
    public final void onUsbDeviceEnabled(UsbDeviceProvider sender, UsbDevice device) {
        boolean assignUsb = false;
        if (AdasProfileStore.isKc100(device)) {
            DiagLog.debugAlways("%s on usb device enabled...KC100", "DiagnosticRunner");
            assignUsb = true;
        } else if (AdasProfileStore.isKc501(device)) {
            DiagLog.debugAlways("%s on usb device enabled...KC501", "DiagnosticRunner");
            assignUsb = true;
        } else if (AdasProfileStore.isM600(device)) {
            DiagLog.debugAlways("%s on usb device enabled...M600", "DiagnosticRunner");
            assignUsb = true;
        } else if (AdasProfileStore.isToyota(device)) {
            DiagLog.debugAlways("%s on usb device enabled...TOYOTA", "DiagnosticRunner");
            assignUsb = true;
        } else {
            DiagLog.debugAlways("%s on usb device enabled...Others", "DiagnosticRunner");
            assignUsb = false;
        }
        if (assignUsb) {
            if (diagnosisState != null) {
                UsbDeviceManager manager = UsbDeviceManager.InstanceHolder.INSTANCE;
                diagnosisState.ioRequest = manager.activeDevice;
            }
        }
        if (listener != null) {
            DraroNexContext udl = (DraroNexContext) listener;
            udl.onUsbDeviceStateChanged(device, true);
        }
    }

}
