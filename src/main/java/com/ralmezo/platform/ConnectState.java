package com.ralmezo.platform;

/**
 * Result of preparing the VCI connection in MyExport: no error, the firmware bin is missing, or
 * the VCI configuration is missing.
 */
public enum ConnectState {
    ERROR_NONE,
    ERROR_NO_BIN,
    ERROR_NO_CONFIG
}
