/*
 * Handles client API calls on diagnostic packages and reports results back as notifications.
 * doInvoke routes each API name to a handler; queries read the shared PackageInstaller's cache,
 * while install and uninstall are queued on the installer together with a JSON user state naming
 * the caller. The installer later calls back onPackageInstallCompleted or
 * onPackageUninstallCompleted, which parse that state to find the client again. Package tree
 * requests wait in a queue until the cache reports loaded, and onLoadComplete then hands them to a
 * two-thread executor. Install results for clients that are not yet registered are held back and
 * sent once a client registers.
 */
package com.draronex.diagnostic.dpack;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.dpack.cache.BasePackageCache;
import com.draronex.diagnostic.dpack.cache.LoadListener;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DefaultClientResourceFactory;
import com.draronex.diagnostic.framework.DiagnosticSettings;
import com.draronex.diagnostic.framework.InterfaceClientRecord;
import com.draronex.diagnostic.framework.ServiceClientResourceFactory;
import com.draronex.diagnostic.framework.ServiceImplBase;
import com.draronex.diagnostic.framework.SimplePackageInfo;
import com.draronex.diagnostic.framework.StorePackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;

import app.packageinstall.PackageInstaller;
import app.storage.DiagnosisDirs;
import diag.log.DiagConfig;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiagnosticPackageServiceImpl extends ServiceImplBase
        implements IDiagnosticPackageInstallerListener, LoadListener {

    public DiagnosticPackageServiceImpl(Context context, String culture, DiagnosticSettings clientRegistry,
                                        DefaultClientResourceFactory messageHandler, ServiceClientResourceFactory requestDispatcher) {
        super(clientRegistry, messageHandler, requestDispatcher);
        this.concurrentQueue = new ConcurrentLinkedQueue<>();
        this.context = context;
        this.culture = culture;
        // Double-checked locking keeps one PackageInstaller per process. The impl that creates it
        // is also passed in as the installer's listener; later impls add themselves to the same
        // installer's listener list below.
        if (PackageInstaller.instance == null) {
            synchronized (PackageInstaller.class) {
                if (PackageInstaller.instance == null) {
                    PackageInstaller.instance = new PackageInstaller(context, culture, this);
                }
            }
        }

        this.packageInstaller = PackageInstaller.instance;
        // The listener list is guarded by the installer's monitor, and the contains check stops a
        // rebuilt impl from being registered twice.
        synchronized (this.packageInstaller) {
            if (!this.packageInstaller.listeners.contains(this)) {
                this.packageInstaller.listeners.add(this);
            }
        }
        // Each tree request gets its own runner. This field holds the most recent one.
        packageTreeRunner = new PackageTreeRunner(this.packageInstaller);
        // Two worker threads run the PackageTreeRunner jobs, so building a menu tree never blocks
        // the invoking thread.
        executors = new DefaultEventExecutorGroup(2);
    }

    private PackageInstaller packageInstaller = null;

    private static final String TAG = "DiagPackServiceImpl";
    public static final String SERVICE_API_GET_PACKAGE = "draronex.dpack.getpackage";
    public static final String SERVICE_API_GET_PACKAGE_TREE = "draronex.dpack.getpackagetree";
    public static final String SERVICE_API_INSTALL = "draronex.dpack.install";
    public static final String SERVICE_API_UNINSTALL = "draronex.dpack.uninstall";
    public static final String SERVICE_API_SET_CULTURE = "draronex.dpack.setculture";
    public static final String SERVICE_API_RUN = "draronex.dpack.run";
    public static final String SERVICE_API_STOP = "draronex.dpack.stop";
    /**
     * 当安装包正在加载时，会加上他一次加载完成的通知，回调事件不包含任何参数对象，仅代表离线包加载完成了。
     */
    public static final String SERVICE_API_LOADING_FINISH = "draronex.dpack.loading.finish";

    // 当前的语种。
    private String culture;
    // 服务上下文。
    private Context context;

    /**
     * Tree requests that arrive before the package cache has loaded; onLoadComplete drains it.
     */
    private ConcurrentLinkedQueue<PackageTreeRunner> concurrentQueue = null;

    // 找不到客户端时暂存的通知，客户端注册后再发送。
    private ArrayDeque<DiagnosticPackageServiceNotification> delayNotifications = new ArrayDeque<>();

    /**
     * Shared by every tree request made through this impl.
     */
    private EventExecutorGroup executors;

    /**
     * With a simulation file configured, the notification is sent straight through the client's
     * notifier; otherwise it is posted to the client's resource.
     */
    private void enqueue(InterfaceClientRecord client, DiagnosticPackageServiceNotification parameter) {
        if (DiagConfig.getInstance().hasSimulationFile) {
            client.notifier.sendNotification(client, parameter);
        } else {
            client.resource.post(parameter);
        }
    }

    /**
     * 获取诊断包样式树形图。
     * 目前此接口为内部用接口。
     */
    private boolean getPackageTree(InterfaceClientRecord client, String serviceName, String invokeId) {
        // While the latest runner is still building, a new request is not scheduled but still
        // reports success.
        if (packageTreeRunner.running.get()) {
            return true;
        }
        PackageTreeRunner runner = new PackageTreeRunner(this.packageInstaller);
        runner.client = client;
        runner.culture = this.culture;
        runner.invokeId = invokeId;
        runner.serviceName = serviceName;
        packageTreeRunner = runner;
        // Loaded cache: run at once. Otherwise park the runner for onLoadComplete.
        if (this.packageInstaller.cache.loaded.get()) {
            executors.submit(runner);
        } else {
            concurrentQueue.add(runner);
            // Loading may finish between the first check and the add, after onLoadComplete has
            // already drained the queue. The second check catches that case, and because only one
            // remove of the runner can succeed, the runner is submitted exactly once, either here
            // or by the drain.
            if (this.packageInstaller.cache.loaded.get() && concurrentQueue.remove(runner)) {
                executors.submit(runner);
            }
        }

        return true;
    }

    private PackageTreeRunner packageTreeRunner;

    /**
     * One tree request: builds the package menu for its culture and sends it to the requesting
     * client with the original service name and invoke id.
     */
    public final class PackageTreeRunner implements Runnable {
        public PackageTreeRunner(PackageInstaller installer) {
            this.installer = installer;
        }

        public InterfaceClientRecord client;

        public String serviceName;
        public String culture;
        public String invokeId;

        public AtomicBoolean running = new AtomicBoolean(false);
        public PackageInstaller installer;

        @Override
        public final void run() {
            // compareAndSet lets only one thread run a given runner at a time; a second concurrent
            // run returns without doing anything.
            if (!this.running.compareAndSet(false, true)) {
                return;
            }

            try {
                DiagnosticPackageMenuNode tree = installer.cache.buildMenu(this.culture);

                DiagnosticPackageServiceNotification parameter = DiagnosticPackageServiceNotification.newInstance();

                parameter.setEventArguments(null);
                parameter.setPackageInfo(null);
                parameter.setTree(tree);

                parameter.setCanceled(false);
                parameter.setClientId(this.client.clientId);
                parameter.setErrorCode(0);
                parameter.setErrorText(null);
                parameter.setHasError(false);
                parameter.setServiceName(this.serviceName);
                parameter.setInvokeId(this.invokeId);
                enqueue(this.client, parameter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Exceptions are caught above, so the flag is reset even when building the tree fails,
            // and getPackageTree can schedule again.
            this.running.set(false);
        }
    }

    @Override
    public void onRegistered(InterfaceClientRecord client) {
        super.onRegistered(client);
        // Storing this impl in the record links the client back to its service; notifications held
        // back for absent clients are then flushed to it.
        client.userData = this;

        this.postDelayNotifications(client);
    }

    @Override
    public void onUnregister(InterfaceClientRecord client) {

    }

    @Override
    public boolean isLoadPackageComplete() {
        return packageInstaller.cache.loaded.get();
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onLoadComplete() {
        // Called when the cache finishes loading. The inherited client field, when set, gets a
        // SERVICE_API_LOADING_FINISH notification with no tree or package, and then every waiting
        // tree runner is submitted.
        Log.d(TAG, "Diagnostic Package loading finish!!!!!!");

        if (client!=null){
            DiagnosticPackageServiceNotification parameter = DiagnosticPackageServiceNotification.newInstance();
            parameter.setEventArguments(null);
            parameter.setTree(null);

            parameter.setCanceled(false);
            parameter.setClientId(client.clientId);
            parameter.setErrorCode(0);
            parameter.setErrorText(null);
            parameter.setHasError(false);
            parameter.setServiceName(DiagnosticPackageServiceImpl.SERVICE_API_LOADING_FINISH);

            enqueue(client, parameter);
        }

        // poll returns null once the queue is empty, which ends the loop.
        while (true) {
            PackageTreeRunner runner = concurrentQueue.poll();

            if (runner != null) {
                executors.submit(runner);
            } else {
                break;
            }
        }
    }

    /**
     * Sends the held-back notifications in arrival order; a null client leaves them queued.
     */
    private void postDelayNotifications(InterfaceClientRecord client){
        if (client == null) {
            return;
        }

        while (!this.delayNotifications.isEmpty()){
            DiagnosticPackageServiceNotification parameter =this.delayNotifications.poll();

            enqueue(client, parameter);
        }
    }

    @Override
    public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments parameter) {
        // The user state is the JSON that install built from InstallerUserState; without it the
        // caller cannot be identified, so the result is dropped.
        InstallerUserState state = InstallerUserState.fromString(parameter.getUserState());
        if (state == null) {
            Log.e(TAG, "error->onPackageInstallCompleted: userState is null.");
            return;
        }

        DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();

        notification.setEventArguments(parameter);
        notification.setPackageInfo(null);
        notification.setTree(null);
        notification.setCanceled(false);
        notification.setClientId(state.getClientId());
        notification.setErrorCode(parameter.getErrorCode());
        notification.setErrorText(parameter.getErrorText());
        // Only positive error codes count as errors; zero and negative codes report hasError
        // false.
        notification.setHasError(parameter.getErrorCode() > 0);
        notification.setServiceName(state.getServiceName());
        notification.setInvokeId(state.getInvokeId());

        // The client id stored in the user state finds the client record again.
        InterfaceClientRecord clientInfo = (InterfaceClientRecord) this.getClientContainer().getCachedObject(state.getClientId());
        if (clientInfo != null)
        {
            // Older held-back results are flushed before this one, so the client sees them in
            // order.
            this.postDelayNotifications(clientInfo);
            enqueue(clientInfo, notification);
        } else {
            // No registered record: the inherited client, if present, is told directly, and the
            // notification is still kept so it is sent again to the next client that registers.
            if (this.client != null) {
                this.client.notifier.sendNotification(this.client, notification);
            }

            delayNotifications.add(notification);

            Log.e(TAG, "error->onPackageInstallCompleted: clientInfo is null. post delay to ui!!");
        }
    }

    @Override
    public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments parameter) {
        try {
            InstallerUserState state = InstallerUserState.fromString(parameter.getUserState());
            // The user state is cleared before the arguments are attached to the notification.
            parameter.setUserState(null);
            DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();

            notification.setEventArguments(parameter);
            notification.setPackageInfo(null);
            notification.setTree(null);
            notification.setCanceled(false);
            notification.setClientId(state.getClientId());
            notification.setErrorCode(parameter.getErrorCode());
            notification.setErrorText(parameter.getErrorText());
            notification.setHasError(parameter.getErrorCode() > 0);
            notification.setServiceName(state.getServiceName());
            notification.setInvokeId(state.getInvokeId());

            InterfaceClientRecord clientInfo = (InterfaceClientRecord) this.getClientContainer().getCachedObject(state.getClientId());
            // Uninstall results are never held back; with no record or no resource they are only
            // logged.
            if (clientInfo == null || clientInfo.resource == null) {
                Log.d(TAG, "error->onPackageUninstallCompleted: clientInfo is null!!");
                return;
            }
            enqueue(clientInfo, notification);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 响应的服务函数处理
     *
     * @param client   客户信息节点。
     * @param api      此次调用的接口名称。
     * @param parameter   参数。
     * @param invokeId 此次调用标识。客户端根据此参数，可以分析出是那个函数在进行回调处理。相当于异步的函数索引。
     */
    @Override
    public boolean doInvoke(InterfaceClientRecord client, String api, String parameter, String invokeId) {
        switch (api) {
            case SERVICE_API_GET_PACKAGE:
                return getPackageInfo(client, api, parameter, invokeId);

            case SERVICE_API_INSTALL: {
                String[] array = parameter.split(",");
                // The parameter must hold at least three comma-separated fields: zipped path,
                // stored path and a force flag, with an optional fourth Base64 remote package. For
                // example "a.zip,/pkg/a,1" gives zippedPath "a.zip", storedPath "/pkg/a", isForce
                // true and no remote package; any flag other than "1" means false.
                return install(client, api, array[0], array[1], array[2].equals("1"), invokeId,
                        array.length > 3 ? array[3] : null);
            }

            case SERVICE_API_UNINSTALL: {
                return uninstall(client, api, parameter, invokeId);
            }

            case SERVICE_API_SET_CULTURE:
                return this.setCulture(parameter);

            case SERVICE_API_GET_PACKAGE_TREE:
                return this.getPackageTree(client, api, invokeId);

            case SERVICE_API_RUN: {
                // Expects "appId,launchTime", with the time in yyyy-MM-dd HH:mm:ss form.
                String[] array = parameter.split(",");
                return run(array[0], array[1]);
            }

            case SERVICE_API_STOP:
                return stop(parameter);

            default:
                return false;
        }
    }

    /**
     * Marks a cached package as running, stores its last launch time and adds one to its launch
     * count, then writes it back with mergeInfo. An unknown appId or a time that does not parse
     * gives false.
     */
    private boolean run(String appId, String launchTime) {
        try {
            DiagnosticPackageInfo package0 = this.packageInstaller.cache.findPackage(appId);

            if (package0 == null) {
                return false;
            }

            package0.setLastLaunchTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(launchTime));
            package0.setLaunchedTimes(package0.getLaunchedTimes() + 1);

            package0.setRunning(true);

            this.packageInstaller.cache.mergeInfo(package0, false);

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Clears the running flag on a cached package and writes it back; an unknown appId gives
     * false.
     */
    private boolean stop(String appId) {
        try {
            DiagnosticPackageInfo package0 = this.packageInstaller.cache.findPackage(appId);

            if (package0 == null) {
                return false;
            }

            package0.setRunning(false);
            this.packageInstaller.cache.mergeInfo(package0, false);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 卸载诊断软件包。
     *
     * @param client   客户端节点。
     * @param api      卸载诊断包的回调服务名称。
     * @param appId    应用软件包编码。
     * @param invokeId 回调时需要传入的参数对象。
     * @return true:成功; false:否则。
     */
    public boolean uninstall(InterfaceClientRecord client, String api, String appId, String invokeId) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }

        try {
            // The caller's service name, client id and invoke id travel through the installer as
            // JSON and come back in onPackageUninstallCompleted.
            String userState = InstallerUserState.build(api, client.clientId, invokeId, null).toString();

            if (!TextUtils.isEmpty(appId)) {
                PackageInstaller.InstallRequest operation = new PackageInstaller.InstallRequest();
                operation.isInstallOperation = false;
                operation.userData = userState;
                operation.appId = appId;
                // Removal is only queued on the installer; true means it was queued, and the
                // result arrives later as a notification.
                packageInstaller.enqueue(operation);
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 安装离线包。
     *
     * @param client    客户端节点。
     * @param api       此次调用的接口名称。
     * @param zippedPath      压缩离线包的缓存地址。
     * @param storedPath      解压后的地址。
     * @param isForce   是否强制安装。
     * @param invokeId  回调时需要传入的参数对象。
     * @param partnerRemotePackage 对端的软件包信息。
     */
    public boolean install(InterfaceClientRecord client, String api, String zippedPath, String storedPath,
            boolean isForce, String invokeId, String partnerRemotePackage) {
        try {
            // Carries the caller identity, plus the decoded remote package when given, to
            // onPackageInstallCompleted.
            String userState = InstallerUserState.build(api, client.clientId, invokeId, partnerRemotePackage)
                    .toString();

            // The installer works on its own; true only means the request was accepted without
            // throwing.
            this.packageInstaller.install(zippedPath, storedPath, userState, isForce);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean setCulture(String culture) {
        try {
            // An empty culture or the current one changes nothing and still returns true.
            if (!TextUtils.isEmpty(culture) && !culture.equals(this.culture)) {
                this.culture = culture;
                this.packageInstaller.setCulture(culture);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the cached package for the given appId back as a notification; a package that is not
     * found is sent as a null package info.
     */
    private boolean getPackageInfo(InterfaceClientRecord client, String api, String parameter, String invokeId) {
        try {

            DiagnosticPackageInfo info = this.packageInstaller.cache.findPackage(parameter);
            DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();
            notification.setEventArguments(null);
            notification.setPackageInfo(info);
            notification.setTree(null);
            notification.setCanceled(false);
            notification.setClientId(client.clientId);
            notification.setErrorCode(0);
            notification.setErrorText(null);
            notification.setHasError(false);
            notification.setServiceName(api);
            notification.setInvokeId(invokeId);
            enqueue(client, notification);

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public StorePackageInfo getStorePackage(String folder) {
        return super.getStorePackage(folder);
    }

    @Override
    public StorePackageInfo getStorePackageByCulture(String appId, String culture) {
        StringBuilder builder = androidx.activity.b_2.t(DiagnosisDirs.getVcisSerialDir(AppContext.getContext()));
        String separator = File.separator;
        return StorePackageInfo.getLocalPackageInfo(
                builder.append(separator).append(CommonUtils.reverseCulture(appId))
                        .append(separator).append(culture).toString());
    }

    @Override
    public boolean hasPackageByCulture(String culture, String diagnosticPackageId) {
        // Resource packages are reported for every culture; other packages must list the culture,
        // compared ignoring case.
        BasePackageCache cache =this.packageInstaller.cache;
        if(!cache.packages.containsKey(diagnosticPackageId)|| cache.packages.get(diagnosticPackageId)==null){
            return false;
        }

        DiagnosticPackageInfo info=cache.packages.get(diagnosticPackageId);

        if(info.isResourcePackage()){
            return true;
        }

        return ArrayUtil.containsIgnoreCase(info.getCultures(),culture);
    }

    @Override
    public SimplePackageInfo filterByCulture(String culture, String vin) {
        return SimplePackageInfo.create(packageInstaller.cache.findPackageForCulture(culture, vin));
    }

    @Override
    public SimplePackageInfo filterByCultureWithSerialNo(String culture, String serialNo) {
        return SimplePackageInfo.create(this.packageInstaller.cache.findInstalledPackage(culture, serialNo));
    }

    @Override
    public SimplePackageInfo[] filterByCultures(String vin) {
        return SimplePackageInfo.create(this.packageInstaller.cache.filterByCulture(vin));
    }

    /**
     * 获取某应用软件包信息。
     *
     * @param appId 应用软件包编码。
     */
    @Override
    public SimplePackageInfo getPackageInfo(String appId) {
        return SimplePackageInfo.create(this.packageInstaller.cache.findPackage(appId));
    }

    public PackageInstaller getPackageInstaller() {
        return this.packageInstaller;
    }
}
