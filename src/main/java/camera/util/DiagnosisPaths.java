package camera.util;

import android.content.ContentValues;
import android.content.Context;
import android.icu.text.Transliterator;
import android.text.TextUtils;

import androidx.core.util.Preconditions;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.backup.BackupsEntry;
import com.draronex.appcore.backup.diagnosis.log.DiagLogBackups;
import com.draronex.diagnostic.framework.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import app.archive.ArchiveUtils;
import app.archive.FileUtils;
import app.context.DraroNexContext;
import app.storage.DiagnosisDirs;
import app.storage.PdfDirs;
import backup.BackupService;
import backup.DiagnosticReportDao;
import diag.log.DiagLog;
import prefs.PreferenceStore;

/**
 * The Diagnosis folders, the VCI version records ("X2Version" preferences) and the helpers the
 * package parser and report backup use.
 */
public final class DiagnosisPaths {

    public static void checkArgument(boolean expression) {
        Preconditions.checkArgument(expression);
    }

    /**
     * The "X2Version" store, where VciConnection and saveVciVersion keep VciType, VciModel,
     * VciVersion and VciBootVersion; LastReportFlag and the ESP versions sit beside them.
     */
    public static PreferenceStore getInstance() {
        return PreferenceStore.getInstance("X2Version");
    }

    /**
     * VciType as two upper-case hex digits (type 10 gives "0A"), as VciConnection stores it.
     */
    public static void saveVciVersion(int vciType, int vciVersion, int bootVersion) {
        PreferenceStore store = getInstance();
        store.putString("VciType", String.format(Locale.ENGLISH, "%02x", vciType).toUpperCase(Locale.ENGLISH));
        store.putInt("VciVersion", vciVersion);
        store.putInt("VciBootVersion", bootVersion);
    }

    /**
     * High byte and low byte of a 16-bit firmware version: 0x0105 gives "1.05".
     */
    public static String formatVersion(int version) {
        return String.format(Locale.ENGLISH, "%d.%02d", (version >> 8) & 0xff, version & 0xff);
    }

    /**
     * The report executor's folder of report PDFs (listed, deleted, with remarks beside them): the
     * Pdf folder that generateReportPDF writes to.
     */
    public static String getDiagnosisDir(Context context) {
        return PdfDirs.getPdfDir(context);
    }

    public static String getReportPdfDir(Context context) {
        return PdfDirs.getPdfDir(context);
    }

    /**
     * The Diagnosis folder that holds Pdf, on the same storage PdfDirs chooses.
     */
    public static String getRootDir(Context context) {
        return new File(PdfDirs.getPdfDir(context)).getParent();
    }

    public static String getRootPath() {
        return getRootDir(AppContext.getContext());
    }

    /**
     * Pinyin of the Chinese characters in text, one syllable per character, joined by separator;
     * other runs of text are kept as they are. "福特" with "" gives "fute".
     */
    public static String extractPart(String text, String separator) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        Transliterator toLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
        ArrayList<String> parts = new ArrayList<>();
        StringBuilder other = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            String ch = new String(Character.toChars(codePoint));
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
                if (other.toString().trim().length() > 0) {
                    parts.add(other.toString().trim());
                }
                other.setLength(0);
                parts.add(toLatin.transliterate(ch).trim());
            } else {
                other.append(ch);
            }
            i += Character.charCount(codePoint);
        }
        if (other.toString().trim().length() > 0) {
            parts.add(other.toString().trim());
        }
        return TextUtils.join(separator == null ? "" : separator, parts);
    }

    /**
     * Adds the vehicle to the diagnosis log backup of traceFile (its Guid is the MD5 of the path)
     * and stores it again. False when the backup store or the row is missing.
     */
    public static boolean improveDiagLogBackup(String traceFile, String vin, String name, String year, String model) {
        if (TextUtils.isEmpty(traceFile)) {
            DiagLog.error("BKP DIAG log improve fail. (Trace file is empty)");
            return false;
        }
        BackupService service = DraroNexContext.instance == null ? null : DraroNexContext.instance.userDataManager;
        if (service == null || service.handler == null) {
            DiagLog.error("BKP DIAG log improve fail. (Backup service is not ready)");
            return false;
        }
        service.handler.prepareDatabase();
        DiagnosticReportDao dao = service.handler.database;
        String guid = FileUtils.getMD5FromString(traceFile);
        BackupsEntry entry = dao == null ? null : dao.findBackup(guid);
        if (entry == null || entry.BusinessData == null) {
            DiagLog.error("BKP DIAG log improve fail. (No backup for %s)", traceFile);
            return false;
        }
        DiagLogBackups backups = JSON.parseObject(ArchiveUtils.decompressForGzip(entry.BusinessData), DiagLogBackups.class);
        if (backups == null) {
            return false;
        }
        backups.vehicleVin = vin;
        backups.vehicleName = name;
        backups.vehicleYear = year;
        backups.vehicleModel = model;
        if (backups.parameter != null) {
            backups.parameter.VehicleVIN = vin;
            backups.parameter.VehicleInfo = TextUtils.join(" ", new String[]{name, year, model}).trim();
        }
        ContentValues values = new ContentValues();
        values.put("BusinessData", ArchiveUtils.compressForGzip(backups.toString()));
        try {
            return dao.getDatabase().update("backup_data", values, "Guid = ?", new String[]{guid}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
