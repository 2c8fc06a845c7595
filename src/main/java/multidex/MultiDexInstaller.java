package multidex;

import android.content.Context;

import androidx.multidex.MultiDex;

import java.io.File;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Secondary dex installation of the application, done by androidx MultiDex.
 */
public final class MultiDexInstaller {
    /**
     * Apks whose secondary dex files were installed.
     */
    public static final HashSet<File> installedApks = new HashSet<>();

    /**
     * True on a VM that loads every dex file itself (version 2.1 and later, e.g. ART).
     */
    public static final boolean vmMultidexCapable = isVmMultidexCapable(System.getProperty("java.vm.version"));

    private MultiDexInstaller() {
    }

    static boolean isVmMultidexCapable(String vmVersion) {
        if (vmVersion == null) {
            return false;
        }
        Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)(\\.\\d+)?").matcher(vmVersion);
        if (!matcher.matches()) {
            return false;
        }
        int major = Integer.parseInt(matcher.group(1));
        int minor = Integer.parseInt(matcher.group(2));
        return major > 2 || (major == 2 && minor >= 1);
    }

    /**
     * Installs once per apk; MultiDex finds the apk and data dir from the context's application
     * info.
     */
    public static void doInstallation(Context context, File sourceApk, File dataDir) {
        synchronized (installedApks) {
            if (!installedApks.add(sourceApk)) {
                return;
            }
        }
        MultiDex.install(context);
    }
}
