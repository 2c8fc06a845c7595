/*
 * Reads a Base64 metadata value for a key from one of three reader sets chosen by variant;
 * keySuffix is shared mutable state that FCAAutoAuthSvc passes as that variant.
 */
package com.draronex.dcloud.oem.fca;

import com.draronex.diagnostic.framework.MetaDataReader;

import java.util.Objects;

@Deprecated
public final class FcaMetaHelper {
    public static String keySuffix = "";

    public static String getMetaBase64(String key, String variant) {
        // A null variant throws at once, and any value other than the two checked names falls back
        // to set a.
        Objects.requireNonNull(variant);
        if (variant.equals("TEMP_VDIAG")) {
            return MetaDataReader.getBase64String(key, "b");
        }
        return variant.equals("TEMP_GEARWRENCH") ? MetaDataReader.getBase64String(key, "c") : MetaDataReader.getBase64String(key, "a");
    }
}
