/*
 * Loads the native library from the folder that holds the package's entry assembly, returning 0 on
 * success and 1 on failure. After a failed load it calls the optional failure hook and ignores
 * anything the hook throws.
 */
package app.vm;

import android.text.TextUtils;

import java.io.File;

public final class DynamicLibraryLoader<MessageType extends core.BaseMessage> extends core.LoaderBase<MessageType> {

    public NativeEventListener failureHook;
    public com.ralmezo.platform.MyExportEnvironment environment;

    public DynamicLibraryLoader(core.DiagSession session, com.ralmezo.platform.MyExportEnvironment environment) {
        super(session);
        this.environment = environment;
    }

    @Override
    public final int load() {
        String path = environment.getPackageInfo().getEntryAssembly();
        // A null or empty entry path fails at once, without calling the hook.
        if (TextUtils.isEmpty(path)) {
            return 1;
        }
        // getParent drops the file name, so /a/b/app.dll gives the working directory /a/b/ with
        // the trailing slash added.
        String workingDirectory = new File(path).getParent() + "/";
        if (com.ralmezo.platform.MyExport.loadDynamic(workingDirectory)) {
            return 0;
        }
        NativeEventListener failureHook = this.failureHook;
        if(failureHook != null) {
            try {
                failureHook.onNativeFailed();
            } catch (Exception ignored) {
            }
        }
        return 1;
    }
}
