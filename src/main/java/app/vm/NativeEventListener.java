package app.vm;

/**
 * Told by a dynamic library loader when the package's native library failed to load.
 */
public interface NativeEventListener {

    void onNativeFailed();
}
