package imageloader;

import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module base; Glide's defaults apply.
 */
public abstract class AppImageModule extends AppGlideModule {
}
