package com.draronex.settings.model.X2;

/**
 * UIProfile matches these names against Function.code and home page component ids, so renaming a
 * constant breaks that lookup.
 */
public enum ExtendedFunction {
    /**
     * Product Manual
     */
    HM_PRODUCT_MANUAL,
    /**
     * OBD PREVIEW
     */
    HM_OBD_PREVIEW,
    /**
     * Endoscope
     */
    HM_ENDOSCOPE
}
