package com.ralmezo.platform;

/**
 * Up-calls of the native diagnostic library, delivered by MyExportEnvironment to every registered
 * callback.
 */
public interface DiagnosisNativeCallback {

    void onCloseDynamicLibraryCompleted();

    void onNativeMessagePrepared();

    void onVCIFirmwareUpgradeProgressChanged(int progress);

    void onZooFirmwareUpgradeProgressChanged(int progress);
}
