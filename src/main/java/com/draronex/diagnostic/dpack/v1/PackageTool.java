package com.draronex.diagnostic.dpack.v1;

/*
 * STAND-IN, NOT THE REAL LICENCE TOOL. The per-package licence (license.dat, bound to the device
 * serial number) was made and checked by the native engine, which this project does not rebuild.
 * No licence key is made here and no licence is accepted: GenerateLicense and ValidateLicense
 * both answer false, so an install whose package needs a licence (a version folder with native
 * libraries) stops where the installer stops it ("generate license file failed.").
 */
public final class PackageTool {

    private PackageTool() {
    }

    /**
     * Writes the licence of the package version folder dir for the device serialNo. The stand-in
     * makes none and answers false.
     */
    public static boolean GenerateLicense(String dir, String serialNo) {
        return false;
    }

    /**
     * Checks the licence in the package version folder dir against the device serialNo. The
     * stand-in accepts none and answers false.
     */
    public static boolean ValidateLicense(String dir, String serialNo) {
        return false;
    }
}
