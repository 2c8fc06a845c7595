/*
 * Dummy service client with one fixed client name that turns two operations into comma-joined
 * parameter strings for invokeService: stopping the package held in packageInfo and sending a
 * named control command. Both return false without calling the service when their required input
 * is missing.
 */
package app.dummy;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceInterface;

public final class DavmDummyServiceClient extends DummyServiceClient {

    public static final String DEFAULT_NAME = "DAVMDummyServiceClient";

    public DiagnosticPackageInfo packageInfo;



    public DavmDummyServiceClient(Context context,
                                  IDummyServiceClientNotify clientNotify,
                                  IDummyServiceInterface serviceInterface) {
        super(context, clientNotify, serviceInterface, DEFAULT_NAME);
    }

    /**
     * 停止当前包的执行。
     * @return true表示停止成功，false表示停止失败。
     */
    public final boolean stopPackage(boolean isScreenDisplay) {
        // packageInfo must be set by the caller first; null means there is nothing to stop.
        if(packageInfo == null) {
            return false;
        }

        // Example: application id "A" with isScreenDisplay true gives "A,1".
        StringBuilder parameter = new StringBuilder();
        parameter.append(packageInfo.getApplicationId());
        parameter.append(",");
        parameter.append(isScreenDisplay ? 1 : 0);

        return invokeService("draronex.davm.stop", parameter.toString(), "");
    }

    public final boolean sendCommand(final String command,
                                     final String commandParams) {
        if(TextUtils.isEmpty(command)) {
            return false;
        }

        // Example: "reset" with null or empty params gives "reset,", and the trailing comma stays.
        StringBuilder params = new StringBuilder();
        params.append(command).append(",");
        params.append(TextUtils.isEmpty(commandParams) ? "" : commandParams);

        return invokeService("draronex.davm.ctrl", params.toString(), "");
    }

}
