/*
 * Reports two flags: the pre-M check is fixed at false, and external data support is on when
 * preference ExternalStoreData equals 1.
 */
package diag.log;

import prefs.PreferenceStore;

public final class AdasStatusTask {

    public static boolean isBeforeAndroidM() {
        return false;
    }

    public static boolean isSuptExternalStoreData() {
        return PreferenceStore.getInstance().getInt("ExternalStoreData", 0) == 1;
    }
}
