/*
 * Serves either a download queue or a diagnostic-package session host, chosen by mode and driven
 * through dispatch action strings. In download mode, worker is a three-thread pool and pending
 * maps each first URL to a FutureTaskHolder; a DownloadNotifier removes entries as downloads
 * finish, while cancelDownload removes, interrupts and flags them. In session mode, worker holds
 * the running BaseSession, pending an event executor group made on first run, and packageInfo the
 * running package. Run, control, send and stop requests all pass through toggleDiagnostic to stop
 * sessions, and release tears the session state down.
 */
package app.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.quaretro.DummyServiceBase;
import app.dummy.DiagnosticSettings;
import app.dummy.DummyClientRegistry;
import app.zaldalin.BaseSession;
import app.zaldalin.CanDataCollService;
import app.zaldalin.DummyVmv1Controller;
import app.zaldalin.SelfTestService;
import app.zaldalin.VinScanService;
import core.DiagMessage;
import app.storage.StoragePaths;

import com.draronex.diagnostic.framework.IClientResource;
import com.draronex.diagnostic.framework.QueueClientResource;

import ipc.ServiceTransport;

import com.draronex.diagnostic.framework.StringChecks;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ServiceDispatcher extends DummyServiceBase implements ServiceTransport {
    // 0: download service, otherwise DAVM runner
    public final int mode;
    /**
     * A ThreadPoolExecutor in download mode and the current BaseSession in session mode; each use
     * casts it to the type its mode implies.
     */
    public Object worker;
    /**
     * The ConcurrentHashMap from URL to FutureTaskHolder in download mode and the shared
     * EventExecutorGroup in session mode.
     */
    public Object pending;
    public Context ctx;
    // Download strategy in download mode, running package otherwise
    public Object packageInfo;

    public ServiceDispatcher(Context context, DiagnosticSettings diagnosticSettings, int mode) {
        super(diagnosticSettings);
        this.mode = mode;
        // Only mode 1 skips building the pool and map, leaving worker and pending null until a run
        // request fills them. Any other value, 0 included, builds a fixed pool of three threads
        // with an unbounded queue.
        switch (mode) {
        case 1:
            ctx = context;
            break;
        default:
            worker = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            pending = new ConcurrentHashMap<>();
            ctx = context;
            break;
        }
    }

    @Override
    public final IClientResource createResource(long clientId) {
        return new QueueClientResource<>(clientId);
    }

    @Override
    public final void onActivate() {
        // The download pool is built by the constructor and the executor group by the first run
        // request, so there is nothing left to open.
    }

    /**
     * Download mode cancels every pending download; the session mode force-stops the running
     * package and shuts the executor group down.
     */
    @Override
    public final void onDeactivate() {
        if (mode == 0) {
            dispatch(null, "draronex.download.cancelall", null);
        } else {
            release();
        }
    }

    @Override
    public final void onClientRegistered(DummyClientRegistry dummyClientRegistry) {
        // Both modes attach this dispatcher to the registry so the client can reach it.
        switch (mode) {
        case 0:
            dummyClientRegistry.service = this;
            return;
        default:
            dummyClientRegistry.service = this;
            return;
        }
    }

    @Override
    public final void onClientUnregistered(DummyClientRegistry dummyClientRegistry) {
        // Only session mode reacts: if the departing client owns the running session, the package
        // is stopped gracefully, which also clears worker and packageInfo.
        switch (mode) {
        case 0:
            return;
        default:
            var current = (DiagnosticPackageInfo)packageInfo;
            if (current != null) {
                var session = (BaseSession)worker;
                if (session != null && session.clientId == dummyClientRegistry.clientId) {
                    toggleDiagnostic(current.getApplicationId(), false);
                }
            }
            return;
        }
    }

    @Override
    public final boolean dispatch(DummyClientRegistry dummyClientRegistry, String action, Object argument) {
        // Stays true unless a stop request carries a flag other than "1"; only the stop branch
        // reads it.
        boolean force = true;
        switch (mode) {
            case 0:
                int i = -1;
                // Actions are first mapped to an index; an unknown action keeps -1 and falls to
                // the default, which returns false.
                switch (action) {
                    case "draronex.download.download":
                        i = 0;
                        break;
                    case "draronex.download.cancel":
                        i = 1;
                        break;
                    case "draronex.download.cancelall":
                        i = 2;
                        break;
                }
                switch (i) {
                    case 0:
                        var downloadParameter = (DownloadParameter)argument;
                        // The class lock serialises starts and cancels, so the containsKey check
                        // and the later put see the same map state as cancelDownload.
                        synchronized (ServiceDispatcher.class) {
                            String url = downloadParameter.getUrls()[0];
                            String simpleFileName = StringChecks.getFileNameFromUrlSimple(url);
                            // Only a parameter's first URL is the key, so a second request for a
                            // still pending URL is logged and dropped, yet still returns true.
                            if (!((ConcurrentHashMap) pending).containsKey(url)) {
                                // A parameter without strategy info clears the stored strategy.
                                // One with strategy info sets it only when none is stored, so the
                                // first strategy stays in force for later downloads until a
                                // request without one resets it.
                                if (downloadParameter.getStrategyInfo() == null) {
                                    packageInfo = null;
                                } else if (((Strategy) packageInfo) == null) {
                                    packageInfo = downloadParameter.getStrategyInfo();
                                }
                                Log.d("DownLoadDummy", new StringBuilder().append("start download task for：").append(simpleFileName).toString());
                                var downloadTask = StoragePaths.getDownloadTask(url);
                                // The notifier shares the pending map and removes the URL when the
                                // download completes.
                                downloadTask.listener = new DownloadNotifier((ConcurrentHashMap<String, FutureTaskHolder>) pending, dummyClientRegistry);
                                downloadTask.parameter = downloadParameter;
                                downloadTask.setCanceled(false);
                                downloadTask.url = url;
                                downloadTask.strategy = (Strategy) packageInfo;
                                Future<?> submit = ((ThreadPoolExecutor) worker).submit(downloadTask);
                                // A task already done when submit returns is never stored;
                                // otherwise its holder goes into the map so it can be cancelled.
                                if (!submit.isDone()) {
                                    ((ConcurrentHashMap) pending).put(url, new FutureTaskHolder(submit, downloadTask));
                                    Log.d("DownLoadDummy", new StringBuilder().append("not finished：").append(simpleFileName).toString());
                                }
                            } else {
                                Log.w("DownLoadDummy", new StringBuilder().append("repeat download task for：").append(simpleFileName).append(",canceled.").toString());
                            }
                        }
                        return true;
                    case 1:
                        return cancelDownload(argument.toString());
                    case 2:
                        // cancelDownload removes each key while this loop walks the key set;
                        // ConcurrentHashMap iterators tolerate that, and the clear afterwards
                        // drops anything left.
                        Iterator it = ((ConcurrentHashMap)pending).keySet().iterator();
                        while (it.hasNext()) {
                            cancelDownload(((String)it.next()));
                        }
                        ((ConcurrentHashMap)pending).clear();
                        return true;
                    default:
                        return false;
                }
            default:
                switch (action) {
                case "draronex.davm.ctrl":
                    // Only the first two comma-separated parts are used, so "a,b,c" gives command
                    // "a" and args "b"; with no second part args stays empty.
                    String[] split = argument.toString().split(",");
                    if (split == null || split.length == 0) {
                        return false;
                    }
                    String command = split[0];
                    String commandArgs = "";
                    if (split.length > 1) {
                        commandArgs = split[1];
                    }
                    if (TextUtils.isEmpty(command)) {
                        return false;
                    }
                    // A command needs both a live session and a recorded package.
                    var session = (BaseSession)worker;
                    if (session == null || packageInfo == null) {
                        return false;
                    }
                    return session.runCommand(command, commandArgs);
                case "draronex.davm.run":
                    var current = (DiagnosticPackageInfo)packageInfo;
                    // A package already recorded is stopped gracefully first. If that stop fails,
                    // for instance because no session exists, the new run is refused and the old
                    // state stays.
                    if (current != null && !toggleDiagnostic(current.getApplicationId(), false)) {
                        return false;
                    }
                    var info2 = (DiagnosticPackageInfo)argument;
                    // The new package is recorded before any check, so a null argument leaves
                    // packageInfo null and returns false.
                    packageInfo = info2;
                    if (info2 != null) {
                        // The executor group is made lazily with two threads and rebuilt once an
                        // earlier release has begun shutting it down; every session started
                        // afterwards shares it.
                        if ((EventExecutorGroup)pending == null || ((EventExecutorGroup)pending).isShuttingDown()) {
                            pending = new DefaultEventExecutorGroup(2);
                        }
                        try {
                            // A package with schema "SchemaV2" is refused and cleared before any
                            // session is created.
                            if (info2.getSchema().equals("SchemaV2")) {
                                packageInfo = null;
                                return false;
                            }
                            else if (info2.getApplicationId().equals("LXH_VINSCAN")) {
                                worker = new VinScanService(ctx, dummyClientRegistry.clientId, info2, (EventExecutorGroup)pending);
                                var vinScan = (VinScanService)worker;
                                vinScan.entryAssembly = info2.getEntryAssembly();
                            }
                            else if (info2.getApplicationId().equals("LXH_SELFTEST")) {
                                worker = new SelfTestService(ctx, dummyClientRegistry.clientId, info2, (EventExecutorGroup)pending);
                            }
                            else if (info2.getApplicationId().equals("LXH_CANDATACOLL")) {
                                worker = new CanDataCollService(ctx, dummyClientRegistry.clientId, info2, (EventExecutorGroup)pending);
                            }
                            else {
                                worker = new DummyVmv1Controller(ctx, dummyClientRegistry.clientId, info2, (EventExecutorGroup)pending);
                            }
                            var instance = (BaseSession)worker;
                            // A registry the session already holds is kept; otherwise the
                            // requesting client's registry is attached so the session can report
                            // to it.
                            if (instance.registry == null) {
                                instance.registry = dummyClientRegistry;
                            }
                            // The run returns whatever start returns. An exception from
                            // construction or start is printed and yields false, while packageInfo
                            // keeps the new package.
                            return instance.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    return false;
                case "draronex.davm.send":
                    var info = (DAVMParameter)argument;
                    if (info == null) {
                        return false;
                    }
                    if (((BaseSession)worker) == null) {
                        return false;
                    }
                    if (packageInfo == null) {
                        return false;
                    }
                    // A pooled message is filled from the parameter, with code and type narrowed
                    // to a byte and length to a short (0 for null content). It is recycled as soon
                    // as dispatchMessage returns.
                    var messageContent = info.getMessageContent();
                    var instance2 = DiagMessage.obtain();
                    instance2.content = messageContent;
                    instance2.code = (byte)info.getMessageCode();
                    instance2.length = (short) (messageContent != null ? messageContent.length : 0);
                    instance2.type = (byte)info.getMessageType();
                    ((BaseSession)worker).dispatchMessage(instance2);
                    instance2.recycle();
                    return true;
                case "draronex.davm.stop":
                    // The argument must split into exactly two parts, "applicationId,flag": a flag
                    // of "1" force-stops, any other flag stops gracefully, and any other part
                    // count fails.
                    String[] split2 = argument.toString().split(",");
                    if (split2 == null || split2.length != 2) {
                        return false;
                    }
                    if (!split2[1].equals("1")) {
                        force = false;
                    }
                    return toggleDiagnostic(split2[0], force);
                default:
                    return false;
                }
        }
    }

    /**
     * Stops the recorded session when applicationId matches it; a recorded id of null matches any
     * request. A force stop sets forceStopRequested only around stop(true) and keeps worker and
     * packageInfo, so the session stays recorded. A graceful stop calls stop() and clears both
     * fields. Returns false when nothing is running, the ids differ, or stopping throws.
     */
    public final boolean toggleDiagnostic(String applicationId, boolean forceStop) {
        try {
            if ((BaseSession)worker == null || (DiagnosticPackageInfo)packageInfo == null) {
                return false;
            }
            if ((((DiagnosticPackageInfo)packageInfo).getApplicationId() == null && applicationId == null) || ((DiagnosticPackageInfo)packageInfo).getApplicationId() == null || ((DiagnosticPackageInfo)packageInfo).getApplicationId().equals(applicationId)) {
                if (forceStop) {
                    var instance = (BaseSession)worker;
                    instance.forceStopRequested = true;
                    instance.stop(true);
                    instance.forceStopRequested = false;
                } else {
                    ((BaseSession)worker).stop();
                    worker = null;
                    packageInfo = null;
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the URL's holder under the class lock, cancels its future with interruption, asks
     * the pool to remove the task and sets the task's canceled flag. Returns false when the URL is
     * not pending.
     */
    public final boolean cancelDownload(String url) {
        synchronized (ServiceDispatcher.class) {
            Log.d("DownLoadDummy", new StringBuilder().append("cancel download task for：").append(StringChecks.getFileNameFromUrlSimple(url)).toString());
            var remove = (FutureTaskHolder)((ConcurrentHashMap)pending).remove(url);
            if (remove == null) {
                return false;
            }
            remove.future.cancel(true);
            ((ThreadPoolExecutor)worker).remove(remove.task);
            remove.task.setCanceled(true);
            return true;
        }
    }

    /**
     * Force-stops any recorded package, then begins a graceful shutdown of the executor group
     * unless it is already shut down, shutting down or terminated. The next run request builds a
     * fresh group.
     */
    public final void release() {
        var diagnosticPackageInfo = (DiagnosticPackageInfo)packageInfo;
        if (diagnosticPackageInfo != null) {
            toggleDiagnostic(diagnosticPackageInfo.getApplicationId(), true);
        }
        var executorGroup = (EventExecutorGroup)pending;
        if (executorGroup != null && !executorGroup.isShutdown() && !((EventExecutorGroup)pending).isShuttingDown() && !((EventExecutorGroup)pending).isTerminated()) {
            ((EventExecutorGroup)pending).shutdownGracefully();
        }
    }
}
