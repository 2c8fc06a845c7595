/*
 * Declares the app's image-loading module by inheriting AppImageModule unchanged.
 */
package com.peldatix;

import imageloader.AppImageModule;

public class DraroNexAppGlideModule extends AppImageModule {
}
