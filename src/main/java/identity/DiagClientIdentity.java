package identity;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;

/**
 * The client id the cloud gives this device when an account is registered.
 */
public final class DiagClientIdentity {

    /** Read by UserCenterExecutor before its account calls; no caller sets it. */
    public static int diagClientId;

    private DiagClientIdentity() {
    }

    /**
     * Stores the client id as the device id, where the session and the bound-device checks read it.
     */
    public static boolean saveClientId(String clientId) {
        return DeviceInfo.setDeviceID(AppContext.getContext(), clientId);
    }
}
