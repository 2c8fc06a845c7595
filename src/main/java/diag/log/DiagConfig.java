/*
 * Finds the app's Diagnosis folder, creating it when absent, and records at construction whether
 * debug.txt, test.A30X and simulation.A30X exist there. One instance is shared through the holder
 * class, so the flags reflect the files present when it was first built and are not checked again.
 */
package diag.log;

import android.os.Environment;

import app.archive.FileUtils;

import com.draronex.diagnostic.framework.AppContext;

import java.io.File;

public final class DiagConfig {
    public static final String errorFile = "errorPack.txt";
    public boolean hasDebugFile = false;
    public boolean hasSimulationFile = false;
    public boolean hasTestFile = false;

    public DiagConfig() {
        StringBuilder builder = new StringBuilder().append(getDiagnosisDir());
        String debugPath = androidx.activity.b_2.q(builder, File.separator, "debug.txt");
        String testPath = getDiagnosisDir() + File.separator + "test.A30X";
        String simulationPath = getDiagnosisDir() + File.separator + "simulation.A30X";
        this.hasDebugFile = new File(debugPath).exists();
        this.hasTestFile = new File(testPath).exists();
        this.hasSimulationFile = new File(simulationPath).exists();
    }

    public final String getDiagnosisDir() {
        // Since isBeforeAndroidM returns false, the path is always built from the app-specific
        // external files directory.
        StringBuilder sb = AdasStatusTask.isBeforeAndroidM() ? new StringBuilder(Environment.getExternalStorageDirectory().getPath()) : new StringBuilder().append(AppContext.getContext().getExternalFilesDir(null));
        String dir = androidx.activity.b_2.q(sb, File.separator, "Diagnosis");
        // The existence check runs on every call, so the constructor's three calls each repeat it.
        if (!FileUtils.fileExists(dir)) {
            FileUtils.createDir(dir);
        }
        return dir;
    }

    public static DiagConfig getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The JVM initialises this holder on the first call to getInstance, which gives lazy,
     * thread-safe creation of the single instance.
     */
    public static final class InstanceHolder {
        public static final DiagConfig instance = new DiagConfig();
    }
}
