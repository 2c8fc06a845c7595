/*
 * Tracks the download and install progress of remote diagnostic packages and reports state changes
 * to registered listeners. addPackages filters the remote list against installed versions, builds
 * a state map keyed by package code and tagged with operationId, and starts the dispatcher and the
 * record uploader on a small thread pool. processPackage, downloadAndInstall and downloadPackage
 * start full or partial downloads through the secondary service. onDownloadNotification maps
 * download callbacks back onto states and installs finished files, and handleState settles results
 * and ends the run once enough codes have finished without error. State changes pass through
 * notifyStateChanged into StateDispatcher's queue, which hands them to listeners in batches about
 * every 700 ms. reset cancels everything, draws a new operationId and drops the map, so
 * downloadAndInstall and cancelDownload do nothing until addPackages runs again.
 */
package app.context;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.archive.FileUtils;
import app.dummy.DummyServiceClient;
import app.report.DownloadLogReporter;
import app.storage.DiagnosisDirs;
import app.update.DiagnosticUpdater;
import com.alibaba.fastjson.JSON;
import com.draronex.appcore.localpack.RemotePackageState;
import com.draronex.dcloud.model.PackageUpgradeRecord;
import com.draronex.dcloud.parameter.GetSelectedPackageVersionUpdateInfoParameter;
import com.draronex.dcloud.parameter.GetSelectedPackageVersionUpdateInfoResult;
import com.draronex.dcloud.parameter.PartialUpdateParameter;
import com.draronex.dcloud.result.PartialUpdatePackageInfo;
import com.draronex.dcloud.result.RemotePackageInfo;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.BlockingItemQueue;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.NetworkUtils;
import com.draronex.diagnostic.framework.SimplePackageInfo;
import com.draronex.diagnostic.framework.StringChecks;
import com.draronex.diagnostic.framework.TextFormat;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.settings.ProfileManager;
import diag.log.DiagConfig;
import diag.log.DiagLog;
import rennemex.PackageInfo2;
import netutils.CommandMapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Implements SerialNoMatcher so StateDispatcher can hold its owner by that type; the dispatcher
 * casts the owner back to DpuManager to reach the listener list.
 */
public final class DpuManager implements SerialNoMatcher {
    private static final String TAG = "DPUManager";
    public final String userKey;
    public final DraroNexContext env;
    /**
     * Incremented by handleState on each error-free call, including repeats for the same code,
     * reset by addPackages, and used only in log output.
     */
    public final AtomicInteger processedCount;
    /**
     * Set by startWorkers, cleared by handleState when the run completes and by reset; handleState
     * treats a false value as the end of the run.
     */
    public final AtomicBoolean processing = new AtomicBoolean(false);
    public final StateDispatcher dispatcher;
    public UpgradeRecordUploader recordUploader;
    /**
     * Codes that finished with error code 0, stored with the code as both key and value; its size
     * is compared with packageStates to decide when the run is complete.
     */
    public final ConcurrentHashMap<String, String> processedCodes;
    /**
     * Holds StateListener instances, which are cast on each pass; it is iterated by
     * notifyListenersPrepared and by the dispatcher thread without any lock.
     */
    public final ArrayList listeners;
    public final ConcurrentHashMap<String, List<String>> dependentsByCode;
    public final ConcurrentHashMap<String, List<String>> dependenciesByCode;
    public final Object dispatchLock;
    /**
     * Cleared by clearState together with the dispatcher's running flag.
     */
    public final AtomicBoolean dispatchActive;
    /**
     * Tag stamped on every state that addPackages creates; onDownloadNotification acts only on
     * states whose dominator equals the current value, and reset replaces it with a random UUID.
     */
    public String operationId;
    /**
     * Gates the batch delivery in flushStates; while it stays false, states are still collected
     * and flushed but listeners receive no batches.
     */
    public final AtomicBoolean batchNotify;
    /**
     * Guards completedStates, which is written from handleState and replaced or nulled by
     * addPackages and reset.
     */
    public final Object stateLock;
    public final String downloadDir;
    /**
     * Code to state for packages that finished with error code 0; created lazily by addPackages,
     * entries removed by removeDownloadRecord, dropped entirely by reset.
     */
    public HashMap completedStates;
    public List<RemotePackageInfo> remotePackages;
    /**
     * Keyed by package code (CodeNo); null until addPackages runs and again after clearState.
     */
    public Map<String, RemotePackageState> packageStates = null;
    public boolean active;
    public ThreadPoolExecutor executor;
    public HashMap localCache;
    /**
     * 1 at start and after a cancel-all, 3 after cancelling a single code; flushStates and
     * isDownloadModeEnabled test it through CommandMapper.matches.
     */
    public int downloadMode;
    /**
     * Formats the start time written onto a state the first time one of its notifications arrives.
     */
    public SimpleDateFormat dateFormat;

    public DpuManager(DraroNexContext draroNexContext, String downloadDir) {
        this.downloadMode = 1;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.env = draroNexContext;
        this.downloadDir = downloadDir;
        this.processedCount = new AtomicInteger(0);
        this.processedCodes = new ConcurrentHashMap<>();
        this.listeners = new ArrayList();
        // Later passed to installPackage as the user key for both local and downloaded installs.
        this.userKey = DiagnosisDirs.getDraronexDir(this.env.context);
        // The dispatcher keeps a reference to this manager, so it can reach listeners, batchNotify
        // and downloadMode.
        this.dispatcher = new StateDispatcher(this);
        this.recordUploader = new UpgradeRecordUploader();
        this.dependentsByCode = new ConcurrentHashMap<>();
        this.dependenciesByCode = new ConcurrentHashMap<>();
        this.dispatchLock = new Object();
        this.dispatchActive = new AtomicBoolean(false);
        this.operationId = "";
        this.batchNotify = new AtomicBoolean(false);
        this.stateLock = new Object();
    }

    /**
     * Replaces the remote package list and keeps only packages that are missing locally or newer
     * remotely. It then rebuilds the states, passes them to listeners through preparedStates and starts the
     * workers.
     */
    public final void addPackages(List<RemotePackageInfo> remotePackages, List<RemotePackageState> preparedStates) {
        // Created under stateLock because handleState writes into this map under the same lock and
        // reset may null it at any time.
        synchronized (this.stateLock) {
            if (this.completedStates == null) {
                this.completedStates = new HashMap();
            }
        }

        // The previous list is emptied in place before it is replaced, so any holder of the old
        // reference sees it empty.
        if (this.remotePackages != null) {
            this.remotePackages.clear();
        }

        if (remotePackages == null) {
            DiagLog.error ("request to an empty remote packages.");
            remotePackages = new ArrayList();
        }
        this.remotePackages = remotePackages;
        DiagLog.infoAlways ("The cache is empty and local filtering is used.");
        ArrayList arrayList = new ArrayList();
        String culture = this.env.getUserProfile().getCulture();
        DiagnosticPackageManager diagnosticPackageManager = this.env.packageManager;

        // A remote package is kept for download when no local package matches the culture and
        // code, when either version is empty, when the version comparison throws, or when the
        // local version is older.
        for(int i = 0; i < remotePackages.size(); ++i) {
            String codeNo = (remotePackages.get(i)).CodeNo;
            SimplePackageInfo simplePackageInfo = null;
            if (!TextUtils.isEmpty(culture) && !TextUtils.isEmpty(codeNo)) {
                simplePackageInfo = diagnosticPackageManager.serviceClient.filterByCultureWithSerialNo(culture, codeNo);
            }
            if (simplePackageInfo != null) {
                // Both versions are lowercased first, so a "V" prefix is caught by the "v" checks
                // below.
                String localVersion = TextFormat.toLowerCase(simplePackageInfo.getVersionName());
                String packageVersion = TextFormat.toLowerCase((remotePackages.get(i)).Version);
                boolean nonVersion = TextUtils.isEmpty(localVersion) || TextUtils.isEmpty(packageVersion);
                boolean isLatest = false;
                if (!nonVersion) {
                    // drop the "v" prefix when only one of the two versions carries it
                    if (localVersion.startsWith("v")) {
                        if (!packageVersion.startsWith("v")) {
                            localVersion = localVersion.substring(1);
                        }
                    } else if (packageVersion.startsWith("v")) {
                        packageVersion = packageVersion.substring(1);
                    }
                    try {
                        // Example: local "v1.2" and remote "1.3" become "1.2" and "1.3"; the
                        // comparison is negative, so the package is kept. Local "1.4" against
                        // remote "v1.4" compares equal and the package is skipped.
                        if (CommonUtils.numericVersionCompare(localVersion, packageVersion) >= 0) {
                            isLatest = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isLatest) {
                    DiagLog.infoAlways ("The cache has been built and the local filtering is used.");
                    continue;
                }
            }
            arrayList.add(remotePackages.get(i));
        }

        // Every remote package is already at or above the local version. Existing states are
        // cleared first, so preparedStates receives nothing from them. With no prior map, an empty one is
        // created and workers still start.
        if (ArrayUtil.isNullOrEmpty(arrayList)) {
            if (this.packageStates != null) {
                this.packageStates.clear();
                Log.e(DpuManager.TAG, "addDiagnosisPackages: clear remotePackageStates!!!!!!!!!!!!!!!!!!!!!");
                preparedStates.addAll(this.packageStates.values());
            }  else {
                this.packageStates = new HashMap();
                this.startWorkers();
            }

            // Listeners are told the list is prepared in both branches, even when that list is
            // empty.
            this.notifyListenersPrepared(preparedStates);
        } else {
            // Counters restart because handleState measures completion against the new state map.
            this.processedCount.set(0);
            this.processedCodes.clear();
            // The new states carry the current operationId, which later download notifications
            // must match before they are applied.
            Map localState = RemotePackageState.createAndInitFromRemotePackages(arrayList, this.operationId);
            // When an older map exists, each new state for the same code and language inherits the
            // old progress, error details, partial-update data, index and times. Progress is reset
            // to 0 when the old state was 0.
            if (!ArrayUtil.isNullOrEmpty(this.packageStates) && !ArrayUtil.isNullOrEmpty(localState)) {
                Iterator iterator = localState.entrySet().iterator();

                // The outer loop runs exactly once; the break after notifying leaves it.
                while(true) {
                    while(iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        RemotePackageState remotePackageState = (RemotePackageState)entry.getValue();
                        if (this.packageStates.containsKey((remotePackageState.getRemotePackage()).CodeNo)) {
                            RemotePackageState remotePackageState2 = this.packageStates.get((remotePackageState.getRemotePackage()).CodeNo);
                            if ((remotePackageState2.getRemotePackage()).LanguageCode.equals((remotePackageState.getRemotePackage()).LanguageCode)) {
                                remotePackageState.setState(remotePackageState2.getState());
                                remotePackageState.setProgress(remotePackageState2.getState() == 0 ? 0.0 : remotePackageState2.getProgress());
                                remotePackageState.setErrorCode(remotePackageState2.getErrorCode());
                                remotePackageState.setPartialUpdate(remotePackageState2.isPartialUpdate());
                                remotePackageState.setPartialFilePath(remotePackageState2.getPartialFilePath());
                                remotePackageState.setPartialUrl(remotePackageState2.getPartialUrl());
                                remotePackageState.setErrorText(remotePackageState2.getErrorText());
                                remotePackageState.setIndex(remotePackageState2.getIndex());
                                remotePackageState.setOriginVersion(remotePackageState2.getOriginVersion());
                                remotePackageState.setStartTime(remotePackageState2.getStartTime());
                                remotePackageState.setEndTime(remotePackageState2.getEndTime());
                            }
                        }
                    }

                    this.packageStates = localState;
                    preparedStates.addAll(this.packageStates.values());
                    this.notifyListenersPrepared(preparedStates);
                    break;
                }
            } else {
                this.packageStates = localState;
                preparedStates.addAll(this.packageStates.values());
                this.notifyListenersPrepared(preparedStates);
            }

            // Workers start only when at least one package needs downloading.
            if (this.packageStates != null && this.packageStates.size() > 0) {
                this.startWorkers();
            }
        }

    }

    /**
     * A state already at 3 is only logged. Otherwise code 0 is counted and recorded as completed,
     * listed codes move to state 3, and most of those also delete the downloaded file. The state
     * is then published, and the run ends once processedCodes reaches the size of packageStates or
     * processing is off.
     */
    public final void handleState(RemotePackageState remotePackageState) {
        if (remotePackageState.getState() == 3) {
            Log.d(TAG, "PROCESSED: " + remotePackageState.getRemotePackage().CodeNo);
        }  else {
            int errorCode = remotePackageState.getErrorCode();
            String codeNo = remotePackageState.getRemotePackage().CodeNo;
            if (errorCode == 0) {
                this.processedCount.incrementAndGet();
                // contains on a ConcurrentHashMap checks values; since each value equals its key
                // here, it acts as a key check.
                synchronized (this) {
                    if (!this.processedCodes.contains(codeNo)) {
                        this.processedCodes.put(codeNo, codeNo);
                    }
                }

                synchronized (this.stateLock) {
                    try {
                        this.completedStates.put((remotePackageState.getRemotePackage()).CodeNo, remotePackageState);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Error codes that settle the package as state 3; any other error leaves the state as
            // the caller set it before publishing.
            if (errorCode == 0 || errorCode == 10153 || errorCode == 10150 || errorCode == 30002 || errorCode == 30003 || errorCode == 30004 || errorCode == 10151) {
                remotePackageState.setState((byte)3);
                // For 10151, 30002 and 30003 the downloaded file is kept on disk.
                if (errorCode != 10151 && errorCode != 30003 && errorCode != 30002) {
                    try {
                        String s = this.getPackageFilePath(remotePackageState);
                        // A path ending in ".ZIP" has that suffix rewritten to ".zip" before
                        // deletion, for example "pkg.ZIP" becomes "pkg.zip".
                        FileUtils.deleteFile(s.endsWith(".ZIP") ? s.replaceFirst(".ZIP", ".zip") : s);
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
            }

            this.notifyStateChanged(remotePackageState);
            DiagLog.infoAlways("%s process number: %d", TAG, this.processedCount.get());
            // The empty branch keeps the run going. Example: with 3 states and 2 processed codes
            // nothing happens; the third error-free result brings the count to 3 and clearState
            // stops the dispatcher and drops the map.
            if (processing.get() &&  packageStates != null && packageStates.size()!=0 && processedCodes.size()  < packageStates.size()) {
            }else {
                DiagLog.infoAlways("%s process completed...",TAG);
                processing.set(false);
                this.clearState();
            }

        }
    }

    /**
     * Adds the updater's strategy and creates the target directory, then hands the parameter to
     * the secondary service only if it reports itself valid.
     */
    public final void startDownload(DownloadParameter downloadParameter) {
        downloadParameter.setStrategyInfo(this.env.packageUpdater.strategy);
        FileUtils.createDir(downloadParameter.getTargetDir());
        DummyServiceClient service = this.env.secondaryDummyService;
        if (downloadParameter.isValid()) {
            service.invokeService("draronex.download.download", downloadParameter, "");
        }

    }

    /**
     * Chooses between an install from the already present local version, a partial download and a
     * full download, in that order.
     */
    public final void processPackage(RemotePackageState remotePackageState) {
        // The free-space check applies only to packages in state 0; an available space of -1 skips
        // it. Below 50 MB the package stays at 0 with error 10154 and no download starts.
        if (remotePackageState.getState() == 0) {
            long doubleSize = FileUtils.queryStorageAvailableSpace(this.downloadDir);
            if (doubleSize != Long.parseLong("-1") && FileUtils.ConvertSize(doubleSize, FileUtils.SizeUnit.MB) < 50L) {
                remotePackageState.setState((byte)0);
                remotePackageState.setProgress(0.0);
                remotePackageState.setErrorCode(10154);
                this.notifyStateChanged(remotePackageState);
                return;
            }
        }

        String culture = this.env.getUserProfile().getCulture();
        // Looks up the installed package for the current culture to compare versions.
        SimplePackageInfo simpleRenneMex = this.env.packageManager.findPackage(culture,(remotePackageState.getRemotePackage()).CodeNo);
        String[] strArray = (remotePackageState.getRemotePackage()).IncVersions;
        String versionName = "";
        if (simpleRenneMex != null) {
            versionName = simpleRenneMex.getVersionName();
            String version = (remotePackageState.getRemotePackage()).Version;
            // Only an uppercase "V" is stripped on both sides. Example: local "V2.0" and remote
            // "2.0" match, so the package is marked 2 at 100% and installed from local data with
            // an empty file path.
            if (version.startsWith("V")) {
                version = version.substring(1);
            }

            String localVersion = versionName.startsWith("V") ? versionName.substring(1) : versionName;

            if (localVersion.equals(version)) {
                remotePackageState.setState((byte)2);
                remotePackageState.setProgress(100.0);
                this.notifyStateChanged(remotePackageState);
                PackageInfo2 dataForInstall = remotePackageState.toInstallUserData(remotePackageState.isPartialUpdate());
                dataForInstall.installLocal = true;
                this.env.packageManager.installPackage("", this.userKey, true, dataForInstall);
                return;
            }

            // The stripped local version is what gets matched against IncVersions and sent as
            // originVersion.
            if (!TextUtils.isEmpty(versionName) && versionName.startsWith("V")) {
                versionName = versionName.substring(1);
            }
        }

        // A partial update is tried only when the installed version appears, ignoring case, in the
        // remote package's IncVersions.
        if (simpleRenneMex != null && ArrayUtil.containsIgnoreCase(strArray, versionName)) {
            PartialUpdateParameter partialUpdateParameter = new PartialUpdateParameter();
            partialUpdateParameter.packageCode = (remotePackageState.getRemotePackage()).CodeNo;
            partialUpdateParameter.languageCode = (remotePackageState.getRemotePackage()).LanguageCode;
            partialUpdateParameter.originVersion = versionName;
            partialUpdateParameter.destVersion = (remotePackageState.getRemotePackage()).Version;
            ArrayList arrayList = new ArrayList();
            arrayList.add(partialUpdateParameter);
            // The request body is a JSON object with a "ParamList" array holding the single
            // parameter.
            HashMap payload = new HashMap();
            payload.put("ParamList", arrayList);
            String string = JSON.toJSONString(payload);
            StateResult result = CloudServices.getInstance().getUpgradeSvc().getPartialUpdatePackages(string);
            // Only the first returned package is used; an empty or failed result falls through to
            // a full download.
            if (result != null && result.isSuccess() && ((List)result.data).size() > 0) {
                remotePackageState.setState((byte)1);
                String packageName = ((PartialUpdatePackageInfo)((List)result.data).get(0)).getName();
                String packageUrl = ((PartialUpdatePackageInfo)((List)result.data).get(0)).getUrl();
                // The two branches differ on whether packageUrl already ends with "/".
                packageUrl = packageUrl.endsWith("/") ? androidx.activity.b_2.m(packageUrl, packageName) : androidx.activity.b_2.o(packageUrl, "/", packageName);
                DownloadParameter downloadParameter = new DownloadParameter();
                downloadParameter.setServiceName("downloadDiagnosisPackage");
                downloadParameter.setUrls(new String[]{packageUrl});
                downloadParameter.setTargetDir(this.downloadDir);
                downloadParameter.setShowProgress(true);
                String[] md5s = new String[]{((PartialUpdatePackageInfo)((List)result.data).get(0)).getmD5()};
                if (!ArrayUtil.isNullOrEmpty(md5s)) {
                    downloadParameter.setMd5s(md5s);
                }  else {
                    downloadParameter.setMd5s(new String[]{(remotePackageState.getRemotePackage()).MD5});
                }

                downloadParameter.setOriginVersion(((PartialUpdatePackageInfo)((List)result.data).get(0)).getOriginVersion());
                downloadParameter.setDestVersion(((PartialUpdatePackageInfo)((List)result.data).get(0)).getDestVersion());
                downloadParameter.setPartialUpdate(true);
                // The package code travels as the user state, which onDownloadNotification uses to
                // find this state again.
                downloadParameter.setUserState((remotePackageState.getRemotePackage()).CodeNo);
                this.startDownload(downloadParameter);
                return;
            }
        }

        // Reached when there is no local package, no partial path, or the partial query failed.
        this.downloadPackage(remotePackageState);
    }

    /**
     * Requires a non-empty state map and code; otherwise the call does nothing.
     */
    public final void downloadAndInstall(String packageCode) {
        if (this.packageStates != null && this.packageStates.size() != 0 && !TextUtils.isEmpty(packageCode)) {
            RemotePackageState remotePackageState = this.packageStates.get(packageCode);
            // An unknown code is reported to listeners as a synthetic state carrying only the code
            // and error 30104.
            if (remotePackageState == null) {
                RemotePackageState remotePackageState1 = new RemotePackageState();
                remotePackageState1.setErrorCode(30104);
                this.env.localPackageCache.getTree();
                RemotePackageInfo remotePackageInfo = new RemotePackageInfo();
                remotePackageInfo.CodeNo = packageCode;
                remotePackageState1.setRemotePackage(remotePackageInfo);
                this.notifyStateChanged(remotePackageState1);
                Log.d(TAG, "downloadAndInstall: Remote package does not exist->" + packageCode);
                return;
            }
            processPackage(remotePackageState);
            DiagnosticPackageMenuNode root = this.env.localPackageCache.getTree();
            DiagnosticPackageInfo dp = DiagnosticPackageMenuNode.findDiagnosticPackage(root, remotePackageState.getRemotePackage().CodeNo);

            // Dependencies come from the local package tree. One is skipped when it is absent from
            // the tree or its local version name equals the requested package's remote version;
            // otherwise its own state, if present, is processed too.
            if (dp != null && dp.getDependencies() != null) {
                for (String dependencyCode : dp.getDependencies()) {
                    DiagnosticPackageInfo dependencyDp = DiagnosticPackageMenuNode.findDiagnosticPackage(root, dependencyCode);
                    if (dependencyDp == null || dependencyDp.getVersionName().equals(remotePackageState.getRemotePackage().Version))
                        continue;

                    RemotePackageState dependencyState = packageStates.get(dependencyCode);
                    if (dependencyState != null) {
                        processPackage(dependencyState);
                    }
                }
            }

        }
    }

    /**
     * Returns false when there is no state map.
     */
    public final boolean cancelDownload(String packageCode, boolean needWait) {
        if (packageStates != null && packageStates.size() != 0) {
            // A named code sets mode 3, an empty code sets mode 1.
            this.downloadMode = !TextUtils.isEmpty(packageCode) ? 3 : 1;
            if (!TextUtils.isEmpty(packageCode)) {
                RemotePackageState state = packageStates.get(packageCode);
                // Only a state in 1 moves to 5; others keep their state but a cancel is still
                // sent.
                if (state != null && state.getState() == 1) {
                    state.setState((byte)5);
                }

                if (state != null && state.getRemotePackage() != null) {
                    // The cancel targets the same URL that downloadPackage started, FilePath
                    // followed by FileName.
                    String targetUrl = (state.getRemotePackage()).FilePath + (state.getRemotePackage()).FileName;
                    boolean cancel = this.env.secondaryDummyService.invokeService("draronex.download.cancel", targetUrl, "");
                    // Listeners hear about the state only when the cancel fails; on success the
                    // download notification is expected to carry the change.
                    if (!cancel) {
                        Log.i(TAG, androidx.activity.b_2.t("cancel download failed..").append((state.getRemotePackage()).CodeNo).toString());
                        this.notifyStateChanged(state);
                    }

                    return cancel;
                }

                return false;
            }  else {
                // With no code, every state in 1 moves to 5 and a single cancel-all is issued.
                Iterator remotePackages = packageStates.values().iterator();

                while(remotePackages.hasNext()) {
                    RemotePackageState state = (RemotePackageState) remotePackages.next();
                    if (state != null && state.getState() == 1) {
                        state.setState((byte)5);
                    }
                }

                boolean cancel = this.env.secondaryDummyService.invokeService("draronex.download.cancelall", null, packageCode);
                // needWait blocks the caller for 1.5 s after cancelling.
                if (needWait) {
                    CommonUtils.sleep(1500L);
                }

                return cancel;
            }
        } else {
            return false;
        }
    }

    /**
     * Queries the cloud for update info about one package version; without a logged-in session it
     * returns a result with code 20001 and makes no request.
     */
    public final StateResult<GetSelectedPackageVersionUpdateInfoResult> getUpdateInfo(String languageCode, String packageCode, String version) {
        String diagVersion = version.toLowerCase(Locale.ENGLISH);
        // The prefix test uses the lowercased text but the substring is taken from the original.
        // Example: "V1.5" lowercases to "v1.5", so "1.5" is sent.
        diagVersion = diagVersion.startsWith("v") ? version.substring(1) : version;
        GetSelectedPackageVersionUpdateInfoParameter parameter = new GetSelectedPackageVersionUpdateInfoParameter();
        parameter.PackageVersion = diagVersion;
        parameter.PackageCode = packageCode;
        // The device serial number and the session ID go with the request.
        parameter.ProductSN = DeviceInfo.getSerialNo(AppContext.getContext());
        if (this.env.loginManager != null && this.env.loginManager.loginResult != null && this.env.loginManager.loginResult.Result != null && !TextUtils.isEmpty(this.env.loginManager.loginResult.Result.SessionID)) {
            parameter.Ticket = this.env.loginManager.loginResult.Result.SessionID;
            parameter.LanguageCode = CommonUtils.reverseAppCulture(languageCode);
            String string = parameter.toString();
            return CloudServices.getInstance().getUpgradeSvc().getSelectedPackageVersionUpdateInfo(string);
        } else {
            StateResult result = new StateResult();
            result.code = 20001;
            return result;
        }
    }

    /**
     * Applies one download callback to the matching state. Notifications from other services and
     * those without a URL are ignored.
     */
    public final void onDownloadNotification(DownloadNotification downloadNotification) {
        if (downloadNotification != null && !TextUtils.isEmpty(downloadNotification.getUrl())) {
            if (!"downloadDiagnosisPackage".equals(downloadNotification.getServiceName())) {
                return;
            }

            // START and STATE_RECORD never change a package state; STATE_RECORD only forwards its
            // download log to the reporter.
            boolean isHandled = ArrayUtil.contains(new String[]{"START", "STATE_RECORD"}, downloadNotification.getState());
            if (isHandled) {
                if ("STATE_RECORD".equals(downloadNotification.getState())) {
                    DownloadLog downloadLog = downloadNotification.getDownloadLog();
                    switch(downloadLog.DownloadState) {
                        case DOWN_STATE_CREATE: {
                            DownloadLogReporter reporter = this.env.appNotifier;
                            DownloadLog createdLog = downloadNotification.getDownloadLog();
                            // The reporter is started first, but a missing schedule handler still
                            // drops the log silently.
                            reporter.ensureStarted();
                            Handler handler = reporter.getScheduleHandlerIfAvailable();
                            if (handler == null) {
                                break;
                            }
                            // Message 10001 carries a newly created log, and message 10002 below
                            // carries an updated or finished one.
                            Message message = handler.obtainMessage(10001);
                            message.obj = createdLog;
                            handler.sendMessageDelayed(message, 0L);
                            break;
                        }
                        case DOWN_STATE_UPDATE:
                        case DOWN_STATE_FINISH: {
                            DownloadLogReporter reporter = this.env.appNotifier;
                            DownloadLog changedLog = downloadNotification.getDownloadLog();
                            reporter.ensureStarted();
                            Handler handler = reporter.getScheduleHandlerIfAvailable();
                            if (handler == null) {
                                break;
                            }
                            Message message = handler.obtainMessage(10002);
                            message.obj = changedLog;
                            handler.sendMessageDelayed(message, 0L);
                            break;
                        }
                        default:
                            break;
                    }
                }

                return;
            }
            RemotePackageState remotePackageState2 = null;
            // Without a user state, the state is found by comparing the notification URL with
            // FilePath plus FileName of each state.
            if (TextUtils.isEmpty(downloadNotification.getUserState())) {
                String fileUrl = downloadNotification.getUrl();
                if (this.packageStates != null) {
                    try {
                        Iterator remotePackageStates0 = this.packageStates.values().iterator();

                        while(remotePackageStates0.hasNext()) {
                            RemotePackageState tempState = (RemotePackageState) remotePackageStates0.next();
                            RemotePackageInfo remotePackageInfo = tempState.getRemotePackage();
                            if ((remotePackageInfo.FilePath + remotePackageInfo.FileName).equals(fileUrl)) {
                                remotePackageState2 = tempState;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }  else {
                if (this.packageStates != null)
                    remotePackageState2 = this.packageStates.get(downloadNotification.getUserState());

            }
            if (remotePackageState2 != null) {
                // The partial flag is copied from every notification, and a partial download's URL
                // and target path are saved so getPackageFilePath can find the file later.
                remotePackageState2.setPartialUpdate(downloadNotification.isPartialUpdate());
                if (remotePackageState2.isPartialUpdate()) {
                    remotePackageState2.setPartialUrl(downloadNotification.getUrl());
                    remotePackageState2.setPartialFilePath(downloadNotification.getTargetPath());
                }

                // States stamped with an older operationId are left untouched.
                if (remotePackageState2.getDominator().equals(this.operationId)) {
                    if (TextUtils.isEmpty(remotePackageState2.getStartTime())) {
                        remotePackageState2.setStartTime(this.dateFormat.format(new Date()));
                    }

                    byte newState = -1;
                    if (downloadNotification.isCanceled() || downloadNotification.isHasError()) {
                        // A cancel records error 10150; any other failure records the
                        // notification's own error code and text.
                        remotePackageState2.setErrorCode(downloadNotification.isCanceled() ? 10150 : downloadNotification.getErrorCode());
                        remotePackageState2.setErrorText(downloadNotification.getErrorText());
                        this.handleState(remotePackageState2);
                        DiagLog.debugAlways("%s download error for %s", TAG, StringChecks.getFileNameFromUrlSimple(downloadNotification.getUrl()));
                        // States selected by ItemFilter for this notification that sit in state 4
                        // receive the same error and the failed package's state, each settled
                        // through handleState after a 100 ms pause.
                        List errorSubStates = this.packageStates.values().stream().filter(new ItemFilter(downloadNotification, 0)).collect(Collectors.toList());
                        if (ArrayUtil.isNullOrEmpty(errorSubStates)) {
                            Log.e(TAG, "no download dependents:" + downloadNotification.getUserState());
                        }   else {
                            for (RemotePackageState rps : (List<RemotePackageState>)errorSubStates) {
                                if (rps.getState() == 4) {
                                    CommonUtils.sleep(100L);
                                    rps.setErrorCode(downloadNotification.isCanceled() ? 10150 : downloadNotification.getErrorCode());
                                    rps.setErrorText(downloadNotification.getErrorText());
                                    rps.setState(remotePackageState2.getState());
                                    Log.d(TAG, "post dependent msg:" + rps.getRemotePackage().CodeNo);
                                    this.handleState(rps);
                                }
                            }
                        }

                        return;
                    }   else {
                        // PROGRESS maps to state 1, PAUSE to 5 and END to 2; any other value
                        // returns without change.
                        switch(downloadNotification.getState()) {
                            case "PROGRESS":
                                newState = 0;
                                break;
                            case "END":
                                newState = 2;
                                break;
                            case "PAUSE":
                                newState = 1;
                                break;
                            default:
                                newState = -1;
                        }
                    }

                    switch(newState) {
                        case 0:
                            remotePackageState2.setProgress(downloadNotification.getProgress());
                            remotePackageState2.setErrorCode(downloadNotification.getErrorCode());
                            remotePackageState2.setState((byte)1);
                            break;
                        case 1:
                            remotePackageState2.setProgress(downloadNotification.getProgress());
                            remotePackageState2.setState((byte)5);
                            remotePackageState2.setErrorCode(downloadNotification.getErrorCode());
                            break;
                        case 2:
                            // END is trusted only when the target file exists; otherwise the
                            // notification is dropped after 100 ms and the state stays as it was.
                            if (new File(downloadNotification.getTargetPath()).exists()) {
                                DiagLog.debug("%s download end for %s", TAG, downloadNotification.getUrl());
                                downloadNotification.setInstall(true);
                                remotePackageState2.setState((byte)2);
                                remotePackageState2.setProgress(100.0);
                                this.notifyStateChanged(remotePackageState2);
                                remotePackageState2.setState((byte)2);
                                if (remotePackageState2.getProgress() < 100.0) {
                                    remotePackageState2.setProgress(100.0);
                                }

                                // When the davm service is connected and its loaded package has
                                // this code, the install is skipped and the package is settled
                                // with error 10151, which keeps the file on disk.
                                if (this.env.settings.state.davmConnected) {
                                    DiagnosticPackageInfo temp = this.env.dummyService.packageInfo;
                                    if (temp != null && temp.getApplicationId().equals((remotePackageState2.getRemotePackage()).CodeNo)) {
                                        remotePackageState2.setErrorCode(10151);
                                        remotePackageState2.setErrorText("diagnosis program is running.");
                                        this.handleState(remotePackageState2);
                                        return;
                                    }
                                } else {
                                    DiagLog.debugAlways("%s davm service not available for check package running |%s|", TAG, remotePackageState2.getRemotePackage().CodeNo);
                                }

                                DiagLog.debugAlways("%s request to install for %s", TAG, this.getPackageFilePath(remotePackageState2));
                                String filePath = this.getPackageFilePath(remotePackageState2);
                                // Installs from the downloaded file: the partial target path for
                                // partial updates, or the download directory plus FileName.
                                this.env.packageManager.installPackage(filePath, this.userKey,false, remotePackageState2.toInstallUserData(remotePackageState2.isPartialUpdate()));
                            }  else {
                                DiagLog.debugAlways("%s download success, but not exit, %s", TAG, downloadNotification.getTargetPath());
                                CommonUtils.sleep(100L);
                                return;
                            }

                            return;
                        default:
                            return;
                    }

                    // Reached only for PROGRESS and PAUSE; END publishes its own change above.
                    this.notifyStateChanged(remotePackageState2);
                }
            }
        }
    }

    public final void reset() {
        // An empty code takes the cancel-all path and sets downloadMode to 1.
        this.cancelDownload("",false);
        // A fresh operationId makes any late notification for a state from before the reset fail
        // the dominator check.
        this.operationId = UUID.randomUUID().toString();
        this.processing.set(false);
        this.clearState();
        synchronized (this.stateLock) {
            if (this.completedStates != null) {
                this.completedStates.clear();
                this.completedStates = null;
            }
        }

        // With the davm service connected, a logged-out user triggers a login request; otherwise a
        // package update is requested while holding the updater's lock.
        if (env.settings.state.davmConnected) {
            if (!env.loginManager.isLoggedIn()) {
                env.loginManager.requestLoginIfExpired();
            } else {
                DiagnosticUpdater contextArrayUtil = this.env.packageUpdater;
                synchronized (contextArrayUtil) {
                    contextArrayUtil.requestUpdate(Boolean.FALSE);
                }
            }

        }
    }

    /**
     * Forgets the finished state of an uninstalled package, so a later list shows it again.
     */
    public final void removeDownloadRecord(String packageCode) {
        synchronized (this.stateLock) {
            if (this.completedStates != null && !TextUtils.isEmpty(packageCode)) {
                this.completedStates.remove(packageCode);
            }
        }
    }

    /**
     * Stops the dispatcher loop; it still drains its queue and forces a last flush before
     * returning. Dropping the map makes later calls that need states return early.
     */
    public final void clearState() {
        this.dispatchActive.set(false);
        this.dispatcher.running.set(false);
        if (this.packageStates != null) {
            this.packageStates.clear();
            this.packageStates = null;
        }

        if (this.remotePackages != null) {
            this.remotePackages = null;
        }
    }

    /**
     * With a simulation file, the state goes straight to collectState on a fresh list and skips
     * the queue. Otherwise it is queued only while the dispatcher runs and is not already queued,
     * so repeated changes to one state collapse into one entry.
     */
    public final void notifyStateChanged(RemotePackageState localState) {
        if (DiagConfig.getInstance().hasSimulationFile) {
            ArrayList<RemotePackageState> collection = new ArrayList<>();
            this.dispatcher.collectState(localState, collection);
        }  else {
            StateDispatcher dispatcher = this.dispatcher;
            if (dispatcher.running.get() && !dispatcher.stateQueue.queue.contains(localState)) {
                dispatcher.stateQueue.offer(localState);
            }
        }
    }

    /**
     * Example: an existing list [A, B] merged with [B, C] becomes [A, B, C]. A missing, null or
     * empty entry is replaced by the given list object itself.
     */
    public final void mergeIntoMap(ConcurrentHashMap<String, List<String>> concurrentHashMap, String codeNo, List<String> remoteCodes) {
        List remoteList;
        if (!concurrentHashMap.containsKey(codeNo) || (remoteList = concurrentHashMap.get(codeNo)) == null || remoteList.size() == 0) {
            concurrentHashMap.put(codeNo, remoteCodes);
            return;
        }

        for(int i = 0; i < remoteCodes.size(); ++i) {
            String remoteCode = remoteCodes.get(i);
            if (!remoteList.contains(remoteCode)) {
                remoteList.add(remoteCode);
            }
        }
    }

    /**
     * Example: downloadDir "/sd/dl" and FileName "p.zip" give "/sd/dl/p.zip"; a trailing "/" on
     * the directory is not doubled.
     */
    public final String getPackageFilePath(RemotePackageState remotePackageState) {
        String filePath;
        if (!remotePackageState.isPartialUpdate()) {
            filePath = this.downloadDir.endsWith("/") ? this.downloadDir + (remotePackageState.getRemotePackage()).FileName : this.downloadDir + "/" + (remotePackageState.getRemotePackage()).FileName;
        }  else {
            filePath = remotePackageState.getPartialFilePath();
        }
        return filePath;
    }

    /**
     * Tests the current downloadMode against 1 through CommandMapper.matches.
     */
    public final boolean isDownloadModeEnabled() {
        return CommandMapper.matches(this.downloadMode, 1);
    }

    /**
     * Starts a full download only from states 0, 4 or 5; the state becomes 1 before the request is
     * sent.
     */
    public final void downloadPackage(RemotePackageState remotePackageState) {
        if (remotePackageState != null) {
            if (remotePackageState.getState() == 0 || remotePackageState.getState() == 4 || remotePackageState.getState() == 5) {
                remotePackageState.setState((byte)1);
                DownloadParameter parameter = new DownloadParameter();
                parameter.setServiceName("downloadDiagnosisPackage");
                parameter.setUrls(new String[]{(remotePackageState.getRemotePackage()).FilePath + (remotePackageState.getRemotePackage()).FileName});
                parameter.setTargetDir(this.downloadDir);
                parameter.setShowProgress(true);
                parameter.setUserState((remotePackageState.getRemotePackage()).CodeNo);
                parameter.setMd5s(new String[]{(remotePackageState.getRemotePackage()).MD5});
                this.startDownload(parameter);
            }
        }
    }

    /**
     * Creates a pool of 5 threads with a queue of 100 where overflow runs on the caller. The
     * dispatcher is submitted on each call but returns at once if its loop is already active.
     */
    public final void startWorkers() {
        this.processing.set(true);
        if (this.executor == null) {
            this.executor = new ThreadPoolExecutor(5, 5, 5000L, TimeUnit.MICROSECONDS, new LinkedBlockingQueue(100), new java.util.concurrent.ThreadPoolExecutor.CallerRunsPolicy());
        }

        this.executor.submit(this.dispatcher);
        // The uploader sets started itself when it begins running, so it is submitted only until
        // that happens.
        if (!this.recordUploader.started) {
            this.executor.submit(this.recordUploader);
        }

    }

    /**
     * Expects JSON such as {"ids":"A,B"}; states whose code is A or B go back to 0 with no
     * progress. A non-empty list requires packageStates to be non-null.
     */
    public final void resetPackagesByIds(String json) {
        String ids = JSON.parseObject(json).getString("ids");
        if (!TextUtils.isEmpty(ids)) {
            String[] idsArray = ids.split(",");
            Iterator stateIterator = this.packageStates.values().iterator();

            while(stateIterator.hasNext()) {
                RemotePackageState remotePackageState = (RemotePackageState)stateIterator.next();
                String[] codes = idsArray;
                int count = idsArray.length;

                for(int index = 0; index < count; ++index) {
                    String id = codes[index];
                    if (id.equals((remotePackageState.getRemotePackage()).CodeNo)) {
                        remotePackageState.setState((byte)0);
                        remotePackageState.setProgress(0.0);
                    }
                }
            }

        }
    }

    /**
     * An exception from one listener is swallowed so the others are still called.
     */
    public final void notifyListenersPrepared(List<RemotePackageState> remotePackageState) {
        Iterator listenerIterator = this.listeners.iterator();

        while(listenerIterator.hasNext()) {
            StateListener listener = (StateListener)listenerIterator.next();

            try {
                listener.updaterStateListPrepared(remotePackageState);
            } catch (Exception ignore) {
                ;
            }
        }

    }

    /**
     * Runs on the worker pool, pulls queued states, and passes them to listeners in batches.
     */
    public final class StateDispatcher implements Runnable {
        public final SerialNoMatcher owner;
        public final AtomicBoolean running = new AtomicBoolean(false);
        /**
         * Guards the loop so only one thread drains the queue at a time.
         */
        private final AtomicBoolean looping = new AtomicBoolean(false);
        public final BlockingItemQueue<RemotePackageState> stateQueue = new BlockingItemQueue();
        /**
         * Start of the current batching window; a non-forced flush waits until 700 ms have passed
         * since it.
         */
        public long lastFlushTime;
        public final ArrayList pendingStates;

        /**
         * Only one loop runs per dispatcher; a second run re-arms the running loop and returns at
         * once. The loop keeps draining after running turns false, then forces a last flush.
         */
        public final void run() {
            if (this.stateQueue != null) {
                this.running.set(true);
            }
            // After a forced flush the loop runs again only if running was switched back on
            // meanwhile.
            while (this.stateQueue != null && this.looping.compareAndSet(false, true)) {
                ProfileManager settingsManager = this.stateQueue.getSettings();

                while(this.running.get() || !this.stateQueue.queue.isEmpty()) {
                    // A null result means nothing was pending; collectState then waits 100 ms
                    // before polling again.
                    RemotePackageState data = (RemotePackageState)settingsManager.getDiagnosticData(0);
                    this.collectState(data, this.pendingStates);
                }

                this.flushStates(true, this.pendingStates);
                this.stateQueue.clear();
                this.looping.set(false);
                if (!this.running.get()) {
                    break;
                }
            }
        }

        public StateDispatcher(SerialNoMatcher owner) {
            this.owner = owner;
            this.lastFlushTime = System.currentTimeMillis();
            this.pendingStates = new ArrayList();
        }

        /**
         * Example: states collected at 0, 300 and 650 ms are held; the next collect after 700 ms
         * sends all three at once. A forced flush sends immediately. The window restarts only when
         * a non-empty list is flushed.
         */
        public final void flushStates(boolean force, List<RemotePackageState> list) {
            if (force || System.currentTimeMillis() - this.lastFlushTime >= 700L) {
                if (list.size() != 0) {
                    Iterator stateIterator = list.iterator();

                    while(stateIterator.hasNext()) {
                        RemotePackageState remotePackageState = (RemotePackageState)stateIterator.next();
                        // A failed download-and-install is reset to state 0 with no progress
                        // before listeners see it.
                        if (remotePackageState.isDownloadAndInstallFailed()) {
                            remotePackageState.setState((byte)0);
                            remotePackageState.setProgress(0.0);
                        }else if (CommandMapper.matches(DpuManager.this.downloadMode, 2) && remotePackageState.getState() == 5) {
                            Log.i(TAG, androidx.activity.b_2.t("The push pause message came too late:").append((remotePackageState.getRemotePackage()).CodeNo).toString());
                            CommonUtils.sleep(1000L);
                            remotePackageState.setState((byte)1);
                        }
                    }

                    if (DpuManager.this.batchNotify.get()) {
                        Iterator listenerIterator = ((DpuManager)this.owner).listeners.iterator();

                        while(listenerIterator.hasNext()) {
                            StateListener listener2 = (StateListener) listenerIterator.next();

                            try {
                                listener2.updaterBatchStateChange(list);
                            } catch (Exception ignore) {
                                ;
                            }
                        }
                    }

                    // The list is cleared after listeners return, so a listener must copy it to
                    // keep the states.
                    this.lastFlushTime = System.currentTimeMillis();
                    list.clear();
                }
            }
        }

        /**
         * A state already pending is not added twice, though its latest values are still seen at
         * flush time.
         */
        public final void collectState(RemotePackageState remotePackageState, List<RemotePackageState> list) {
            try {
                if (remotePackageState != null) {
                    if (!list.contains(remotePackageState)) {
                        list.add(remotePackageState);
                    }

                    this.flushStates(false, list);
                    CommonUtils.sleep(2L);
                } else {
                    this.flushStates(false, list);
                    CommonUtils.sleep(100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * updaterStateListPrepared receives the full list once per addPackages;
     * updaterBatchStateChange receives a batch list that is cleared right after delivery.
     */
    public interface StateListener {
        void updaterStateListPrepared(List<RemotePackageState> states);

        void updaterBatchStateChange(List<RemotePackageState> states);
    }

    /**
     * Reports each state taken from its queue to the cloud as one upgrade record.
     */
    public final class UpgradeRecordUploader implements Runnable {
        /**
         * Set when run starts; startWorkers checks it before submitting again.
         */
        public boolean started;
        public LinkedBlockingQueue<RemotePackageState> stateQueue = new LinkedBlockingQueue();
        public ArrayList<PackageUpgradeRecord> records = new ArrayList();
        public String lastCulture = "";
        /**
         * Reused on each loop pass; it holds "UpgradeRecords" mapped to the single-record list.
         */
        public HashMap<String, ArrayList<PackageUpgradeRecord>> payload = new HashMap();

        public final void run() {
            this.started = true;
            DiagnosticPackageManager manager = null;

            // The loop has no exit; an interrupt is logged and the next take is attempted.
            while(true) {
                RemotePackageState data = null;

                try {
                    data = (RemotePackageState)this.stateQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (data != null) {
                    this.records.clear();
                    this.payload.clear();
                    PackageUpgradeRecord record = new PackageUpgradeRecord();
                    record.PartialUpgrade = data.isPartialUpdate() ? 1 : 0;
                    record.PackageCode = (data.getRemotePackage()).CodeNo;
                    record.LanguageCode = (data.getRemotePackage()).LanguageCode;
                    String culture = DpuManager.this.env.getUserProfile().getCulture();
                    // The package manager is looked up again whenever the culture changes.
                    if (manager == null || TextUtils.isEmpty(this.lastCulture) || !this.lastCulture.equals(culture)) {
                        manager = DpuManager.this.env.packageManager;
                        this.lastCulture = culture;
                    }

                    SimplePackageInfo pkg = manager.findPackage(culture, record.PackageCode);
                    // Without an installed package, the origin version falls back to the remote
                    // version, so origin and destination match.
                    record.OriginVersion = pkg == null ? (data.getRemotePackage()).Version : pkg.getVersionName();
                    record.DestVersion = (data.getRemotePackage()).Version;
                    record.StartTime = data.getStartTime();
                    record.EndTime = data.getEndTime();
                    this.records.add(record);
                    this.payload.put("UpgradeRecords", this.records);
                    String tmpData = JSON.toJSONString(this.payload);
                    StateResult result = CloudServices.getInstance().getUpgradeSvc().uploadUpgradeRecords(tmpData);
                    if (result == null || !result.isSuccess()) {
                        // retry a few times while the network is up
                        for(int i = 0; i < 5 && NetworkUtils.isNetworkConnected(AppContext.getContext()); ++i) {
                            result = CloudServices.getInstance().getUpgradeSvc().uploadUpgradeRecords(tmpData);
                            if (result != null && result.isSuccess() && result.data != null && (Boolean)result.data) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
