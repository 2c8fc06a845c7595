package netutils;

/**
 * Switch-map helpers: each turns a 1-based type or state code into the 0-based case index its
 * caller switches on, or compares two mode codes.
 */
public final class CommandMapper {

    private CommandMapper() {
    }

    /**
     * True when the current mode is the given one (DpuManager.downloadMode: 1 idle or cancelled,
     * 2 downloading the whole list, 3 one package).
     */
    public static boolean matches(int mode, int expected) {
        return mode == expected;
    }

    /**
     * KC501 device type (1 to 5, 6 unknown or stopped) to its I/O mode: 0 raw, 1 to 3 framed,
     * anything higher is refused.
     */
    public static int modeOf(int deviceType) {
        return deviceType - 1;
    }

    /**
     * UI package status (1 embedded in assets, 2 external zip, 3 installed, 4 online) to its case:
     * 0 copy from assets then install, 1 install, 2 nothing to do, 3 download.
     */
    public static int toOrdinal(int status) {
        return status - 1;
    }

    /**
     * Package type code (1 plain, 2 with dependencies, 3 linked from another app, 4 the app itself)
     * to its case 0 to 3.
     */
    public static int toPackageType(int typeCode) {
        return typeCode - 1;
    }

    /**
     * Wi-Fi security code to its index in WifiSecurityMap.securityTypes, which lists the codes in
     * order, so the index is the code itself.
     */
    public static int toSecurityType(int securityType) {
        return securityType;
    }
}
