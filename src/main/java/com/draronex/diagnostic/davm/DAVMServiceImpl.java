/*
 * Dispatches named client calls that run, message, control and stop a single diagnostic package
 * session. doInvoke parses each JSON or comma-separated argument. Before a new package is parsed
 * and launched, the run path stops any package already loaded. The fields vm and packageInfo are
 * the shared state, and send, ctrl and stop act only when both are set. A three-thread executor
 * group is handed to every session and shut down in dispose. When the owning client unregisters,
 * its session is stopped.
 */
package com.draronex.diagnostic.davm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.DefaultClientResourceFactory;
import com.draronex.diagnostic.framework.DiagnosticSettings;
import com.draronex.diagnostic.framework.InterfaceClientRecord;
import com.draronex.diagnostic.framework.ServiceClientResourceFactory;
import com.draronex.diagnostic.framework.ServiceImplBase;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import device.DeviceChannel;
import core.DiagMessage;
import core.DiagSession;
import diagsession.DiagSessionV2;

import app.vm.VmSession;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

public class DAVMServiceImpl extends ServiceImplBase {
    // 运行诊断包
    public static final String SERVICE_API_RUN = "draronex.davm.run";
    // 向已经运行的诊断包发送消息
    public static final String SERVICE_API_SEND = "draronex.davm.send";
    // 停止已经运行的诊断包
    public static final String SERVICE_API_STOP = "draronex.davm.stop";
    /**
     * Forwards a name and value control pair to the running session; doInvoke shows the argument
     * format.
     */
    public static final String SERVICE_API_CTRL = "draronex.davm.ctrl";

    private static final String TAG = "DAVMServiceImpl";
    /**
     * Current session; each run call replaces it, and a non-immediate stop clears it.
     */
    private DiagSession<DiagMessage> vm;
    /**
     * Package loaded by the last run call; doInvoke sets it before run, and send, ctrl and stop
     * all require it.
     */
    private DiagnosticPackageInfo packageInfo;
    private EventExecutorGroup executors;
    private Context context;

    public DAVMServiceImpl(Context context, DiagnosticSettings diagnosticSettings, DefaultClientResourceFactory clientResourceFactory, ServiceClientResourceFactory serviceClientResourceFactory) {
        super(diagnosticSettings, clientResourceFactory, serviceClientResourceFactory);
        this.context = context;
        // Three executor threads shared by every session this instance creates, released in
        // dispose.
        this.executors = new DefaultEventExecutorGroup(3);
    }

    /**
     * Chooses the session type from the schema and the application id. It binds the calling client
     * as receiver if the session has none and returns what start reports; any exception is printed
     * and yields false.
     */
    private boolean run(InterfaceClientRecord clientRecord, DiagnosticPackageInfo packageInfo) {
        if (packageInfo == null)
            return false;

        try {
            // A SchemaV2 package always gets a DiagSessionV2 with last argument 0, created without
            // the running-session check below.
            if (packageInfo.getSchema().equals("SchemaV2")) {
                vm = new DiagSessionV2(context, clientRecord.clientId, packageInfo, executors, 0);
            } else {
                // A still-running earlier session is forced to stop through stop, matched by its
                // own application id.
                if (vm != null && vm.isRunning()) {
                    Log.d(TAG, "previous vm is running,force stop it now.");
                    stop(vm.packageInfo.getApplicationId(), false);
                }
                // Two specific application ids get DiagSessionV2 with last arguments 2 and 1;
                // every other non-V2 package runs in a VmSession.
                if (packageInfo.getApplicationId().equals("LXH_VINSCAN")) {
                    vm = new DiagSessionV2(context, clientRecord.clientId, packageInfo, executors, 2);
                } else if (packageInfo.getApplicationId().equals("LXH_SELFTEST")) {
                    vm = new DiagSessionV2(context, clientRecord.clientId, packageInfo, executors, 1);
                } else {
                    vm = new VmSession(context, clientRecord.clientId, packageInfo, executors);
                }
            }
            // 设置接收者
            if (vm.record == null) {
                // Set only when the new session has no record, so a receiver the session already
                // holds is kept.
                vm.record = clientRecord;
            }
            Log.i(TAG, "launching diagnostic package from thread[" + Thread.currentThread().getId() + "]");
            return vm.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a pooled DiagMessage from the parameter and writes it to the session's device
     * channel. It fails when no session or package is loaded, when the parameter is null, or when
     * the writer is null.
     */
    private boolean send(InterfaceClientRecord clientRecord, DAVMParameter parameter) {
        if (parameter == null || vm == null || packageInfo == null)
            return false;

        // 调用此方法时，应该已经成功的运行一个诊断包
        byte[] content = parameter.getMessageContent();
        DiagMessage message = DiagMessage.obtain();
        message.content = content;
        message.code = (byte) parameter.getMessageCode();
        // Length is 0 for null content; the short cast wraps for content longer than 32767 bytes.
        message.length = (content == null ? 0 : (short) content.length);
        message.type = (byte) parameter.getMessageType();

        // The parameter is recycled once its values are copied, so it must not be read after this.
        parameter.recycle();

        DeviceChannel writer = vm.writer;
        if (writer == null) {
            Log.d(TAG, "vm writer is null.");
            return false;
        }
        writer.write(message);
        return true;
    }

    /**
     * Acts when the loaded package's application id is null or equals applicationId. Immediate
     * mode closes the session with stopping raised during the close and keeps vm and packageInfo;
     * otherwise stop is called and both fields are cleared. Returns false when nothing matched or
     * an exception was thrown.
     */
    private boolean stop(String applicationId, boolean immediate) {
        try {
            if (vm != null && packageInfo != null &&
                    ((packageInfo.getApplicationId() == null && applicationId == null) ||
                            packageInfo.getApplicationId() == null ||
                            packageInfo.getApplicationId().equals(applicationId))) {

                if (immediate) {
                    vm.stopping = true;
                    vm.close(true);
                    vm.stopping = false;
                } else {
                    vm.stop();
                    vm = null;
                    packageInfo = null;
                }
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Passes the pair on only when name is non-empty and a package is loaded, and returns the
     * session's answer.
     */
    private boolean ctrl(String name, String value){
        if (!TextUtils.isEmpty(name) && vm != null && packageInfo != null){
            return vm.control(name, value);
        }
        return false;
    }

    @Override
    public boolean doInvoke(InterfaceClientRecord clientRecord, String methodName, String param1, String param2) {
        switch (methodName) {
            case SERVICE_API_RUN:
                // A loaded package must be stopped first; if that stop fails, the run is refused
                // and the old package stays loaded.
                if (packageInfo != null) {
                    if (!stop(packageInfo.getApplicationId(), false))
                        return false;
                }
                // The parsed package replaces the field before run, so a failed parse leaves no
                // package loaded.
                packageInfo = DiagnosticPackageInfo.parseJSON(param1);
                if (packageInfo == null)
                    return false;
                return run(clientRecord, packageInfo);
            case SERVICE_API_SEND:
                return send(clientRecord, DAVMParameter.parseFromJson(param1));
            case SERVICE_API_CTRL:
                // Argument is "name,value", and any further parts are ignored; with no comma the
                // value is empty, so "speed" gives ctrl("speed", "").
                String[] parameters = param1.split(",");
                if (parameters == null || parameters.length == 0){
                    return false;
                }
                String param = parameters.length > 1 ? parameters[1] : "";
                return ctrl(parameters[0], param);
            case SERVICE_API_STOP:
                // Argument must split into exactly "applicationId,flag"; flag "1" means immediate,
                // so "X,1" closes the session without clearing state.
                String[] strings = param1.split(",");
                if (strings == null || strings.length != 2) {
                    return false;
                }
                return stop(strings[0], strings[1].equals("1"));
        }
        return false;
    }

    @Override
    public void onRegistered(InterfaceClientRecord clientRecord) {
        super.onRegistered(clientRecord);
        // Links the client record back to this implementation.
        clientRecord.service = this;
    }

    @Override
    public void onUnregister(InterfaceClientRecord clientRecord) {
        // Only the session started for this client is stopped, so another client's session keeps
        // running.
        if (packageInfo != null && vm != null && vm.clientId == clientRecord.clientId) {
            stop(packageInfo.getApplicationId(), false);
        }
    }

    /**
     * Closes the loaded session immediately, then shuts the executor group down unless shutdown
     * has already begun.
     */
    public void dispose() {
        if (packageInfo != null) {
            stop(packageInfo.getApplicationId(), true);
        }
        if (!executors.isShutdown() && !executors.isShuttingDown() && !executors.isTerminated()) {
            executors.shutdownGracefully();
        }
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

}
