/*
 * Serves Cordova JavaScript calls that work on stored diagnostic reports: listing, reading,
 * saving, updating and deleting database records, renaming, generating, printing and sharing
 * report PDFs, and clearing or reading IMMO diag log records. Each public action method receives
 * the callback context and the JSON argument array and passes a lambda over a private do* helper
 * to submitInThreadPool. The helpers reach the report DAO through the shared
 * BaseApplicationPlugin.draroNexContext chain. They answer either on the callback (success or
 * retResult) or through retGlobalResult under a named event key. PDF files and remark images are
 * kept under the directory returned by DiagnosisPaths.getDiagnosisDir, and the static methods at
 * the end of the class give outside callers a direct route to the helpers.
 */
package com.peldatix.executor;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.peldatix.JavascriptEvent;
import com.peldatix.MainActivity;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.appcore.backup.diagnosis.immo.IMMODiagLog;
import com.draronex.appcore.backup.diagnosis.immo.IMMODiagLogBackupsHelper;
import com.draronex.appcore.backup.diagnosis.report.DiagReportBackups;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.report.ReportDao;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.report.ReportRemark;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.dcloud.service.UtilsSvc;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.TimestampFormatter;
import app.context.DraroNexContext;
import app.media.ImageCompressor;
import app.media.JsonHelper;
import app.archive.ArchiveUtils;
import app.archive.FileUtils;
import app.storage.ConfigPaths;
import camera.util.DiagnosisPaths;
import diag.log.DiagLog;
import sequential.BackupPaths;
import pdf.PdfPaths;
import lock.LockedRef;
import store.ReportHandler;
import store.ReportStore;
import androidx.activity.b_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

import json.JsonUtil;

/**
 * Holds no per-call state of its own; every helper reads its inputs from the argument array and
 * shared application objects, so actions can run concurrently as far as those shared objects
 * allow.
 */
public class DiagnosticReportExecutor extends ActionExecutor {

    // queryReportPdfFile
    public static boolean isPdfFile(File file) {
        // Used as a FileFilter method reference in doQueryReportPdfFile to keep only PDF files
        // when listing the diagnosis directory.
        return doIsPdfFile(file);
    }
    private static boolean doIsPdfFile(File file) {
        // The extension check lower-cases the name with the default locale, so both "Report.PDF"
        // and "report.pdf" pass, while directories named "x.pdf" are rejected by isFile.
        return file.isFile() && file.getName().toLowerCase().endsWith(".pdf");
    }

    public static boolean matchesPdfFileName(String[] allowedFileNames, DiagnosticReportModel report) {
        return doMatchesPdfFileName(allowedFileNames, report);
    }

    private static boolean doMatchesPdfFileName(String[] allowedFileNames, DiagnosticReportModel report) {
        // This is an exact, case-sensitive match against the names on disk, so a report whose
        // stored reportPDFName is null or differs only in case is dropped from the query result.
        return Arrays.asList(allowedFileNames).contains(report.reportPDFName);
    }

    public static String[] createStringArray(int length) {
        // Serves as the array generator for Stream.toArray when collecting file names.
        return doCreateStringArray(length);
    }

    private static String[] doCreateStringArray(int length) {
        return new String[length];
    }

    public static void addReportPdfInfo(final String diagnosisDir, final ArrayList<Map<String, Object>> reportList,
                                        final DiagnosticReportModel report) {
        doAddReportPdfInfo(diagnosisDir, reportList, report);
    }

    private static void doAddReportPdfInfo(final String diagnosisDir,
                                            final ArrayList<Map<String, Object>> reportList,
                                            final DiagnosticReportModel report) {
        // Builds the PDF path inside the diagnosis directory from the report's stored file name;
        // the same path is read again below for its modification time.
        String reportPDFPath = b_2.t(diagnosisDir).append(File.separator)
                            .append(report.reportPDFName).toString();
        Map<String, Object> reportMap = new HashMap<>();
        // Missing vehicle fields are sent as empty strings so the JavaScript side never receives
        // null for them; reportPDFName needs no such guard because only reports whose name matched
        // a file on disk reach this method.
        reportMap.put("vehicleVin", TextUtils.isEmpty(report.vehicleVin) ? "" : report.vehicleVin);
        reportMap.put("vehicleModel", TextUtils.isEmpty(report.vehicleModel) ? "" : report.vehicleModel);
        reportMap.put("vehicleName", TextUtils.isEmpty(report.vehicleName) ? "" : report.vehicleName);
        reportMap.put("vehicleNumber", TextUtils.isEmpty(report.vehicleNumber) ? "" : report.vehicleNumber);
        reportMap.put("reportPDFName", report.reportPDFName);
        reportMap.put("reportPDFPath", reportPDFPath);
        // ensureFormatter is called before format on the shared TimestampFormatter instance, and
        // the timestamp is the PDF file's last-modified time rather than any time stored in the
        // database record.
        TimestampFormatter timestampFormatter = TimestampFormatter.getInstance();
        timestampFormatter.ensureFormatter();
        reportMap.put("dateTime", timestampFormatter.format(new File(reportPDFPath).lastModified()));

        reportList.add(reportMap);
    }

    public static DiagnosticReportModel[] createReportModelArray(int length) {
        // Serves as the array generator for the report-model stream in doQueryReportPdfFile.
        return doCreateReportModelArray(length);
    }

    private static DiagnosticReportModel[] doCreateReportModelArray(int length) {
        return new DiagnosticReportModel[length];
    }

    /**
     * The Cordova interface is passed to ActionExecutor, which provides submitInThreadPool,
     * retResult, retGlobalResult, getActivity and getPlugin used below.
     */
    public DiagnosticReportExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    /**
     * The argument array is ignored; the helper answers 1 on the callback once the records are
     * marked deleted.
     */
    public void clearOperationRecords(CallbackContext context, JSONArray array) {
        submitInThreadPool(() -> doClearOperationRecords(context));
    }

    /**
     * Deletes every row of the diag_report table in one statement without touching PDF files or
     * remark directories.
     */
    @Deprecated
    public void deleteAllDiagnoseReports(CallbackContext context, JSONArray array) {
        submitInThreadPool(() -> doDeleteAllDiagnoseReports(context));
    }

    /**
     * The first argument must be a JSON array of file names relative to the diagnosis directory;
     * an empty array means delete the whole directory.
     */
    public void deleteReportPdfFile(CallbackContext context, JSONArray array) {
        submitInThreadPool(() -> doDeleteReportPdfFile(array, context));
    }

    /**
     * Actions like this one pass the callback context to submitInThreadPool along with the lambda,
     * while their helpers publish results through retGlobalResult or the plugin instead of calling
     * the callback directly.
     */
    public void generateReportPDF(CallbackContext context, JSONArray array) {
        submitInThreadPool(context, () -> doGenerateReportPDF(array));
    }

    public void getDiagReportDetail(CallbackContext context, JSONArray array) {
        submitInThreadPool(context, () -> doGetDiagReportDetail(array));
    }

    public void getDiagReports(CallbackContext context, JSONArray array) {
        submitInThreadPool(context, () -> doGetDiagReports(array));
    }

    public void getOperationRecords(CallbackContext context, JSONArray array) {
        submitInThreadPool(context, () -> doGetOperationRecords());
    }

    public void modifyReportPDFName(CallbackContext context, JSONArray array) {
        submitInThreadPool(() -> doModifyReportPDFName(context, array));
    }

    public void printReportPDF(CallbackContext context, JSONArray array) {
        submitInThreadPool(() -> doPrintReportPDF(context, array));
    }

    public void queryReportPdfFile(CallbackContext context, JSONArray array) {
        submitInThreadPool(() -> doQueryReportPdfFile(context));
    }

    public void removeDiagReport(CallbackContext context, JSONArray array) {
        submitInThreadPool(() -> doRemoveDiagReport(array, context));
    }

    public void removeDiagReportV2(CallbackContext context, JSONArray array) {
        submitInThreadPool(() -> doRemoveDiagReportV2(context, array));
    }

    public void saveDiagReportV2(CallbackContext context, JSONArray array) {
        submitInThreadPool(() -> doSaveDiagReportV2(context, array));
    }

    public void shareReportPDF(CallbackContext context, JSONArray array) {
        submitInThreadPool(() -> doShareReportPDF(context, array));
    }

    public void updateDiagReportEx(CallbackContext context, JSONArray array) {
        submitInThreadPool(context, () -> doUpdateDiagReportEx(array));
    }

    /**
     * Soft-deletes the records by setting deleteFlag to 1 instead of removing them, so
     * doGetOperationRecords filters them out afterwards while they stay in the cached JSON.
     */
    private void doClearOperationRecords(CallbackContext context) {
        List<IMMODiagLog> records = IMMODiagLogBackupsHelper.loadImmoDiagLogs();
        // A null or empty list skips the write entirely but the caller still receives 1.
        if (!ArrayUtil.isNullOrEmpty(records)) {
            // Marks every record that is not deleted yet.
            boolean changed = false;
            for (IMMODiagLog log : records) {
                if (log.isDeleted()) {
                    continue;
                }
                // Already deleted records are skipped so that a second call with nothing left to
                // mark does not rewrite the cache.
                log.deleteFlag = 1;
                changed = true;
            }
            if (changed) {
                // The name filter of the first record controls which properties fastjson writes
                // for the whole list; the list is non-empty here, so get(0) is valid.
                IMMODiagLogBackupsHelper.recordCache.putAsString("ImmokeyRecords",
                        JSON.toJSONString(records, records.get(0).getNameFilter()));
            }
        }
        // The reply is always 1, whether or not anything changed.
        retResult(context, 1);
    }

    /**
     * Returns only records whose isDeleted is false, so records marked by doClearOperationRecords
     * are hidden without being removed from storage.
     */
    private void doGetOperationRecords() {
        List<IMMODiagLog> records = IMMODiagLogBackupsHelper.loadImmoDiagLogs();
        ArrayList<IMMODiagLog> activeRecords = new ArrayList<>();
        for (IMMODiagLog log : records) {
            if (log.isDeleted()) {
                continue;
            }
            activeRecords.add(log);
        }
        // The filtered list is published under the RECENT_DIAG_IMMOKEY_RECORDS event key rather
        // than on a callback.
        retGlobalResult("RECENT_DIAG_IMMOKEY_RECORDS", activeRecords);
    }

    /**
     * Expects a ReportDetailRecord as a JSON string in argument 0 and writes its VIN, remarks and
     * compressed detail back to the row identified by master.reportId.
     */
    private void doUpdateDiagReportEx(JSONArray args) {
        boolean result = false;

        String jsonString = "";
        // A missing or null first argument leaves jsonString empty, and a JSONException is only
        // printed, so parsing falls through with the empty string.
        if (args != null && !args.isNull(0) && args.length() > 0) {
            try {
                jsonString = args.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only a non-null parse result leads to a database write; otherwise result stays false and
        // that is what gets published.
        ReportDetailRecord reportRecord = JSON.parseObject(jsonString, ReportDetailRecord.class);
        if (reportRecord != null) {
            ReportDao reportDao = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService;
            // Only the content info of the report is updated.
            byte[] content = ArchiveUtils.compressForGzip(JSON.toJSONString(reportRecord.detail));
            ContentValues values = new ContentValues();
            values.put("veh_vin", reportRecord.master.vehicleVin);
            values.put("remarks", reportRecord.master.remarks);
            values.put("content", content);
            // The row is selected by reportId passed as the single where argument, and the boolean
            // from updateReport becomes the published result.
            result = reportDao.database.updateReport(values,
                    new String[]{String.valueOf(reportRecord.master.reportId)});
        }

        // The outcome is published under DIAGNOSTIC_REPORT_UPDATE_RESULT as a Boolean, with false
        // for both parse failure and an unsuccessful update.
        retGlobalResult("DIAGNOSTIC_REPORT_UPDATE_RESULT", Boolean.valueOf(result));
    }

    /**
     * Reads one report by its integer database id from argument 0, falling back to id 0 when the
     * argument is missing or not an integer.
     */
    private void doGetDiagReportDetail(JSONArray args) {
        int reportId = 0;
        if (args != null && !args.isNull(0) && args.length() > 0) {
            try {
                reportId = args.getInt(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ReportDao reportDao = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService;
        // The row model is turned into a ReportDetailRecord by ReportDao.toDetailRecord, which is
        // the master plus detail form that the JavaScript side receives.
        DiagnosticReportModel report = reportDao.database.findReport(reportId);
        ReportDetailRecord reportDetailRecord = ReportDao.toDetailRecord(report);
        retGlobalResult("DIAGNOSTIC_REPORT_DETAIL", reportDetailRecord);
    }

    /**
     * A null DAO yields retNoResult instead of a FAILURE reply, so the caller can tell an
     * unavailable service from a failed delete.
     */
    private void doDeleteAllDiagnoseReports(CallbackContext context) {
        final ReportDao reportDao = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService;
        boolean result = false;
        if (reportDao != null) {
            try {
                // Any exception from the SQL call is swallowed and reported as FAILURE through the
                // default false result.
                result = reportDao.database.execSql("DELETE FROM diag_report;", null);
            } catch (Exception ignored) {
            }
            retResult(context, result ? "SUCCESS" : "FAILURE");
        } else {
            retNoResult(context);
        }
    }

    /**
     * Arguments are a search key, a page number and a page size, read by position through
     * JsonHelper; what the helper returns for missing entries is up to JsonHelper.
     */
    private void doGetDiagReports(JSONArray args) {
        JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
        String key = jsonHelper.getStringAt(args, 0);
        int curPage = jsonHelper.getIntAt(args, 1);
        int maxPerPage = jsonHelper.getIntAt(args, 2);

        final ReportDao reportDao = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService;
        // The page of results is published whole under DIAGNOSTIC_REPORT_SET instead of being
        // answered on the callback.
        SearchResult searchResult = reportDao.search(key, curPage, maxPerPage);
        // Send model data(type is SearchResult) to cordova.
        retGlobalResult("DIAGNOSTIC_REPORT_SET", searchResult);
    }

    /**
     * Removes one report by database id and answers "1" or "0" as a string.
     */
    private void doRemoveDiagReport(JSONArray args, CallbackContext context) {
        int id = 0;
        if (args != null && !args.isNull(0) && args.length() > 0) {
            try {
                id = args.getInt(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String result = "0";
        final ReportDao reportDao = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService;
        DiagnosticReportModel model = reportDao.database.findReport(id);
        // A report that cannot be found counts as removed and answers "1", so repeating the call
        // for the same id keeps succeeding.
        boolean success = model == null || reportDao.deleteReport(model);
        result = success ? "1" : "0";
        retResult(context, result);
    }

    /**
     * Result codes sent back to JavaScript by the save, rename and share helpers.
     */
    static private final int REPORT_PATH_INVALID = 10100;
    static private final int REPORT_PARSE_FAILED = 10101;
    static private final int ARGUMENT_INVALID = 10102;
    static private final int REPORT_CATEGORY_INVALID = 10103;

    /**
     * Result codes of doPrintReportPDF, where 0 means the print request was started.
     */
    static private final int NO_EXCEPTION = 0;
    static private final int REPORT_FILE_PATH_INVALID = 1001;
    static private final int REPORT_FILE_NOT_EXIST = 1002;

    /**
     * Default result of doShareReportPDF; it is returned unchanged when the app is not authorized
     * or the user is not logged in.
     */
    static private final int PDF_LOGIC_NOT_REACH = 20001;

    /**
     * Renames a report's PDF, updating the database first and the file on disk second; the reply
     * is 1 or 0 for the database update, or REPORT_PATH_INVALID for bad arguments.
     */
    private static void doModifyReportPDFName(CallbackContext context, JSONArray args) {
        boolean result = false;
        // With a null context nothing runs at all, because there would be no way to reply.
        if (context != null) {

            int dbId = 0;
            String newReportPdfName = "";
            if (args != null && !args.isNull(0) && args.length() > 0) {
                try {
                    dbId = args.getInt(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (args != null && !args.isNull(1) && 1 < args.length()) {
                try {
                    newReportPdfName = args.getString(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Id 0 or an empty name are both treated as invalid input, for example ["5", ""]
            // answers 10100 without touching the database.
            if (dbId == 0 || TextUtils.isEmpty(newReportPdfName)) {
                result = false;
                context.success(REPORT_PATH_INVALID);
            } else {

                ReportDao reportDao = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService;
                DiagnosticReportModel report = reportDao.database.findReport(dbId);
                ReportDetailRecord reportDetail = ReportDao.toDetailRecord(report);
                String oldReportPdfName = reportDetail.master.reportPDFName;
                ContentValues values = new ContentValues();
                // The stored MD5 is cleared together with the name change, so the record has no
                // checksum until the renamed file is hashed again below.
                values.put("rep_pdf_name", newReportPdfName);
                values.put("rep_pdf_md5", "");
                result = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService.database
                        .updateReport(values, new String[]{String.valueOf(dbId)});

                // File work only happens after the database accepted the new name, and only when
                // PdfPaths.hasPdfFile reports a PDF for the record read before the update.
                if (result) {
                    if (PdfPaths.hasPdfFile(reportDetail)) {
                        final String oldPdfFilePath = PdfPaths.resolvePdfPath(oldReportPdfName);
                        final String newPdfFilePath = PdfPaths.resolvePdfPath(newReportPdfName);;
                        // Both paths are resolved by PdfPaths.resolvePdfPath, so the old and new
                        // files sit in the same PDF location and only the name changes.
                        if (FileUtils.renameFile(oldPdfFilePath, newPdfFilePath)) {
                            File newReportPdfFile = new File(newPdfFilePath);
                            if (newReportPdfFile.exists() && newReportPdfFile.isFile()) {
                                // Update Report pdf info to database immediately.
                                final String newReportPdfMd5 = FileUtils
                                        .calculateFileMD5(newReportPdfFile);
                                // The previous generation basis is stored again with the new MD5,
                                // so doGenerateReportPDF can still skip regeneration for the
                                // renamed file when its inputs are unchanged.
                                final String reportPdfBasis = reportDetail.master.reportPDFBasis;
                                ReportDao reportService = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService;

                                reportService.updatePdfInfo(dbId, newReportPdfMd5, reportPdfBasis);
                            }
                        } else {
                            // When the rename fails, the file at the old path is deleted while the
                            // database keeps the new name.
                            FileUtils.deleteFile(oldPdfFilePath);
                        }

                    }
                }
                // This reply reflects the database update only; the outcome of the rename and of
                // the MD5 update is not reported.
                context.success(result ? 1 : 0);
            }
        }
    }

    /**
     * The first argument is read with getJSONArray, so a missing or non-array first argument
     * throws and the caller receives false from the catch block.
     */
    private void doDeleteReportPdfFile(JSONArray args, CallbackContext context) {
        try{
            JSONArray names = args.getJSONArray(0);
            final String diagnosisDir = DiagnosisPaths.getDiagnosisDir(AppContext.getContext());
            Boolean isResult = Boolean.FALSE;
            if(names != null && names.length()>0){
                for (int i = 0; i<names.length(); i++) {
                    // Names are joined to the diagnosis directory and checked by isInsideDir
                    // before deletion, so only paths that resolve inside that directory are
                    // deleted.
                    final String filePath = diagnosisDir+ File.separator+names.getString(i);
                    if (isInsideDir(diagnosisDir, filePath))
                        FileUtils.deleteFile(filePath);
                }
                // With a non-empty list the reply is true even when individual deletions failed or
                // names were skipped.
                isResult = Boolean.TRUE;
            } else {
                // An empty list deletes the whole diagnosis directory and replies with that call's
                // result.
                isResult = FileUtils.deleteDirectory(diagnosisDir);
            }
            retResult(context, isResult);
        } catch (Exception e){
            e.printStackTrace();
            // Any exception, including IOException from resolving canonical paths, is answered
            // with false.
            retResult(context, Boolean.FALSE);
        }
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments and symbolic links. For
     * example, with dir "/data/diag" and name "../x.pdf", the canonical path "/data/x.pdf" does
     * not start with "/data/diag/", so false is returned.
     */
    private static boolean isInsideDir(String dir, String filePath) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String path = new File(filePath).getCanonicalPath();
        // Appending the separator keeps a sibling such as "/data/diag2/a.pdf" from matching the
        // base "/data/diag", which a plain prefix test would accept.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Lists the reports whose PDF actually exists in the diagnosis directory, combining database
     * records with a directory listing, and replies with a list of maps.
     */
    private void doQueryReportPdfFile(CallbackContext context) {
        ReportDao reportDao = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService;
        // Get all reports.
        SearchResult results = reportDao.search("", 0, Integer.MAX_VALUE);

        final String diagnosisDir = DiagnosisPaths.getDiagnosisDir(AppContext.getContext());
        // When the directory does not exist, an empty name array is used, so no report matches and
        // the reply is an empty list.
        final String[] allowedFileNames = new File(diagnosisDir).exists() ?
                Arrays.stream(new File(diagnosisDir).listFiles(DiagnosticReportExecutor::isPdfFile))
                        .map(File::getName).toArray(DiagnosticReportExecutor::createStringArray) : new String[0];
        // Report models are kept only when their PDF name appears in the directory listing;
        // distinct removes models that compare equal under DiagnosticReportModel.equals.
        DiagnosticReportModel[] reportModels = Arrays.stream((DiagnosticReportModel[]) results.getData())
                .filter(report -> DiagnosticReportExecutor.matchesPdfFileName(allowedFileNames, report))
                .distinct().toArray(DiagnosticReportExecutor::createReportModelArray);

        final ArrayList<Map<String, Object>> reportList = new ArrayList<>();
        // addReportPdfInfo appends one map per report to the shared list in stream order, which is
        // the order returned by search.
        Arrays.stream(reportModels).forEach(r -> DiagnosticReportExecutor.addReportPdfInfo(diagnosisDir, reportList, r));

        retResult(context, reportList);
    }

    /**
     * Deletes several reports named by a comma-separated id string in argument 0, and for each
     * deleted one removes its remarks directory.
     */
    private static void doRemoveDiagReportV2(CallbackContext context, JSONArray args) {
        boolean result = false;

        String reportIds = "";
        if (context != null) {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                try {
                    reportIds = args.getString(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // An empty id string skips the loop, so result stays false and the reply is 0.
            if(!TextUtils.isEmpty(reportIds)){

                ReportDao reportDao = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService;
                // Ids are handled in order and processing stops at the first failure. For "3,7,9",
                // if 7 cannot be found or deleted, report 3 stays deleted, 9 is not tried and the
                // reply is 0.
                for(String reportId : reportIds.split(",")) {
                    String reportGuid = "";

                    try {
                        // A non-numeric id such as " 7" with a space throws NumberFormatException,
                        // which is logged and leaves reportGuid empty, so it counts as a failure.
                        DiagnosticReportModel reportModel = reportDao.database.findReport(Integer.parseInt(reportId));
                        if (reportModel != null) {
                            if (reportDao.deleteReport(reportModel)) {
                                reportGuid = reportModel.reportGuid;
                            }
                        }
                    } catch (NumberFormatException numberFormatException) {
                        DiagLog.errorAlways("Remove report error for report NO.%s...", reportId);
                    }
                    // Success for an id means a non-empty reportGuid came back from a deleted row;
                    // a row that was deleted but had an empty GUID also stops the loop.
                    result = !TextUtils.isEmpty(reportGuid);
                    if (!result) {
                        break;
                    }

                    // Delete the report's remarks dir.

                    final String diagnosisDir = DiagnosisPaths.getDiagnosisDir(AppContext.getContext());
                    final String separator = File.separator;
                    // The remarks path is built the same way as in doSaveDiagReportV2, diagnosis
                    // directory then "remarks" then the report GUID, so it removes the images that
                    // save created.
                    StringBuilder pathBuilder = diagnosisDir.endsWith(separator) ? b_2.t(diagnosisDir) : b_2
                            .w(diagnosisDir, separator);
                    final String dirPath = pathBuilder.append("remarks")
                            .append(separator).append(reportGuid).toString();
                    FileUtils.deleteDirectory(dirPath);
                }
            }
            // The reply reflects only the last id processed, which is the first failing one or the
            // final id when all succeed.
            context.success(result ? 1 : 0);
        }
    }

    /**
     * Saves a new report from a ReportDetailRecord JSON string: validates it, copies remark images
     * into the report's own directory, gzips the record, inserts it, then starts a backup.
     */
    private static void doSaveDiagReportV2(CallbackContext context, JSONArray args) {

        String jsonString = "";
        if (context != null) {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                try {
                    jsonString = args.getString(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The validation result starts as REPORT_PARSE_FAILED; each branch below overwrites
            // it, and a fastjson parse exception sets it back explicitly.
            int ret = REPORT_PARSE_FAILED;
            ReportDetailRecord reportRecord = null;
            try {
                reportRecord = JSON.parseObject(jsonString, ReportDetailRecord.class);
                // Checks run in order. A missing record, master or detail gives 10102 and an empty
                // category gives 10103. A record with reportId 0 or no associatedReport is
                // accepted as sent, keeping its own GUID and category.
                if (reportRecord == null || reportRecord.master == null || reportRecord.detail == null) {
                    ret = ARGUMENT_INVALID;
                } else if (TextUtils.isEmpty(reportRecord.master.category)) {
                    ret = REPORT_CATEGORY_INVALID;
                } else if (reportRecord.master.reportId == 0 || reportRecord.associatedReport == null) {
                    ret = 0;
                } else {
                    // A record that points to an associated report is saved as a new post-scan
                    // report: it gets a fresh GUID, fixed category and state, the current time,
                    // and the device model and app versions.
                    reportRecord.master.reportGuid = UUID.randomUUID().toString();
                    reportRecord.master.category = "POSTSCAN";
                    reportRecord.master.state = "NORMAL_SCAN";
                    reportRecord.master.traceFile = "";
                    reportRecord.master.time = new Date();
                    reportRecord.master.model = DeviceInfo.getModel(BaseApplicationPlugin.draroNexContext.context);
                    reportRecord.master.uiVersion = BaseApplicationPlugin.draroNexContext.settings.state.getAppVersionName();
                    reportRecord.master.appVersion = BaseApplicationPlugin.draroNexContext.settings.state.appVersion;
                    ret = 0;
                }
            } catch (com.alibaba.fastjson.JSONException jsonException) {
                ret = REPORT_PARSE_FAILED;
            }

            // Any non-zero code is answered at once and nothing is stored.
            if (ret != 0) {
                context.success(ret);
                return;
            }

            // Remark images are copied before the record is serialized, so the stored JSON holds
            // the new paths for images that compressed successfully.
            if (reportRecord.master != null && !ArrayUtil.isNullOrEmpty(reportRecord.master.remarkList)) {
                for (int i = 0; i < reportRecord.master.remarkList.length; i++) {
                    ReportRemark remark = reportRecord.master.remarkList[i];
                    if (!ArrayUtil.isNullOrEmpty(remark.images)) {
                        for (int j = 0; j < remark.images.length; j++) {
                            String imagePath = remark.images[j];
                            if (!TextUtils.isEmpty(imagePath) && FileUtils.fileExists(imagePath)) {
                                // Names come from the remark index and image index, for example
                                // the third image of the second remark becomes "remark_1_2.jpg".
                                final String fileName = String.format(Locale.ENGLISH, "remark_%d_%d.jpg", i, j);
                                final String diagnosisDir = DiagnosisPaths.getDiagnosisDir(AppContext.getContext());
                                final String separator = File.separator;
                                final String dirWithSeparator = (diagnosisDir.endsWith(separator)
                                        ? b_2.t(diagnosisDir) : b_2.w(diagnosisDir, separator))
                                        .append("remarks").append(separator)
                                        .append(reportRecord.master.reportGuid).toString();
                                // Compress images into the report's remarks directory.
                                FileUtils.createDir(dirWithSeparator);
                                final String destFilePathOfImage = b_2.o(dirWithSeparator, separator, fileName);
                                // The limit is 204800 bytes; how the compressor meets it is up to
                                // ImageCompressor.
                                final int maxSize = 200 * 1024; // 200k.
                                // If compression fails, the entry keeps the original path, and
                                // images whose path is empty or missing on disk are left
                                // untouched.
                                if (ImageCompressor.compressImage(imagePath, destFilePathOfImage, maxSize)) {
                                    remark.images[j] = destFilePathOfImage;
                                }
                            }
                        }
                    }
                }
            }

            // Compress(GZip) JSON data.
            final DiagnosticReportModel master = reportRecord.master;
            // The content column receives the gzipped JSON of the entire record, master and detail
            // included, after the image paths were rewritten.
            master.content = ArchiveUtils.compressForGzip(JSON.toJSONString(reportRecord));
            // Append reports to database.

            String reportReportGuid = null;
            // The insert and the cache reset happen while holding the lock on storeRef, so no
            // other code synchronizing on the same object sees the new row alongside the old
            // caches.
            final LockedRef storeRef = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService.storeRef;
            synchronized (storeRef) {
                final ReportStore reportStore = (ReportStore) storeRef.value;
                final ReportHandler handler = reportStore.handler;
                try {
                    if (handler != null && ((ReportDao) handler).insertReport(master)) {
                        reportReportGuid = master.reportGuid;
                        try {
                            // Both caches are dropped only after a successful insert, so the next
                            // read rebuilds them from the database.
                            reportStore.reportCache = null;
                            reportStore.detailCache = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The caller is answered before the backup below runs, with 0 on success or
            // REPORT_PATH_INVALID when the insert failed or no GUID was set.
            context.success(TextUtils.isEmpty(reportReportGuid) ? REPORT_PATH_INVALID : 0);
            if (TextUtils.isEmpty(reportReportGuid)) {
                DiagLog.errorAlways("BKP DIAG report fail. (Report is empty after save)");
            } else {
                final ReportDetailRecord finalReportRecord = reportRecord;
                final DraroNexContext draroNexContext = BaseApplicationPlugin.draroNexContext;
                // improveDiagLogBackups is called only when the whole context chain down to
                // packageInfo is non-null, while the report backup below runs either way.
                if (draroNexContext != null && draroNexContext.diagnosisRunner != null
                        && draroNexContext.diagnosisRunner.diagnosisState != null
                        && draroNexContext.diagnosisRunner.diagnosisState.packageInfo != null) {
                    finalReportRecord.improveDiagLogBackups();
                }

                // The backup is started only after a successful insert, with the saved record
                // wrapped in DiagReportBackups.
                BackupPaths.backup(new DiagReportBackups(finalReportRecord), true);
            }
        }
    }

    /**
     * Emails a report's PDF through the cloud utility service. Arguments are database id,
     * recipient email and title, and the reply is a single integer code.
     */
    private static void doShareReportPDF(CallbackContext context, JSONArray args) {
        int ret = PDF_LOGIC_NOT_REACH;
        int dbId;
        String sharedTitle;
        String sharedEmail;

        if (context != null) {
            // When the user is not logged in, a login is requested and the call answers
            // PDF_LOGIC_NOT_REACH without sending anything, so the caller must retry after login.
            if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
                if (!BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
                    BaseApplicationPlugin.draroNexContext.loginManager.requestLogin();
                } else {
                    final JsonHelper helper = JsonHelper.Holder.INSTANCE;

                    dbId = helper.getIntAt(args, 0);
                    sharedEmail = helper.getStringAt(args, 1);
                    sharedTitle = helper.getStringAt(args, 2);

                    ReportDao reportDao = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService;

                    // From here on, a missing record, an empty recipient or a record without a PDF
                    // answers REPORT_PATH_INVALID.
                    ret = REPORT_PATH_INVALID;
                    DiagnosticReportModel report = reportDao.database.findReport(dbId);
                    final ReportDetailRecord detailRecord = ReportDao.toDetailRecord(report);
                    // All three conditions must hold, and the PDF check uses the same
                    // PdfPaths.hasPdfFile test as the rename and generate paths.
                    if (detailRecord != null && detailRecord.master != null
                            && !TextUtils.isEmpty(sharedEmail) && PdfPaths.hasPdfFile(detailRecord)) {
                        HashMap formData = new HashMap<>();
                        final Context context1 = AppContext.getContext();
                        formData.put("sessionId",                  BaseApplicationPlugin.draroNexContext.loginManager.getSessionID());
                        formData.put("sno",                      DeviceInfo.getSerialNo(context1));
                        formData.put("hwid",                     DeviceInfo.getHwidParameter());
                        formData.put("lang",                     BaseApplicationPlugin.draroNexContext.getUserProfile().getCulture());

                        formData.put("deviceModel",              DeviceInfo.getModel(context1));

                        formData.put("customName",               detailRecord.master.customName);
                        formData.put("customEmail",              detailRecord.master.customEmail);
                        formData.put("plateNumber",              detailRecord.master.vehicleNumber);
                        formData.put("brand",                    detailRecord.detail.getVehicleModel());
                        formData.put("model",                    detailRecord.detail.getVehicleName());
                        formData.put("year",                     detailRecord.detail.getVehicleYear());
                        // The unit index from the detail selects the label, so unit 0 with mileage
                        // 1200 gives "1200 Km", while units 1 and 2 both give "Mile".
                        final String[] distanceUnit = { "Km", "Mile", "Mile" };
                        formData.put("mileage", detailRecord.detail.getMileage() + " " + distanceUnit[detailRecord.detail.getUnit()]);
                        formData.put("vin",                      detailRecord.master.vehicleVin);
                        formData.put("reportTitle", sharedTitle);
                        formData.put("reportType",               detailRecord.master.category);
                        formData.put("email",                    sharedEmail);
                        HashMap<String, String> files = new HashMap<>();
                        final String reportPDFPath = PdfPaths.resolvePdfPath(detailRecord.master.reportPDFName);
                        // The PDF is sent as the "attachment" file, with its path resolved from
                        // the stored name.
                        files.put("attachment", reportPDFPath);

                        CloudServices cloudServices = CloudServices.getInstance();
                        // The service is created lazily on the shared CloudServices instance, and
                        // its local-service switch is copied from CloudServices.testMode only at
                        // creation.
                        if (cloudServices.utilsSvc == null) {
                            cloudServices.utilsSvc = new UtilsSvc();
                            cloudServices.utilsSvc.useLocalService = CloudServices.testMode;
                        }

                        // The service's return code becomes the reply unchanged.
                        ret = cloudServices.utilsSvc.sendDiagReport(formData, files);
                    }
                }
            }
            // Sent for every path, including the not-authorized and not-logged-in cases.
            context.success(ret);
        }
    }

    /**
     * Takes a full file path in argument 0, not a database id, and hands a file Uri of it to
     * AppUtils.printReportPDF.
     */
    private void doPrintReportPDF(CallbackContext context, JSONArray args) {
        File pdfFile = null;
        String pdfFilePath = "";
        MainActivity activity = getActivity();
        Uri pdfFileUri = null;

        // Stays 0 when the print request was handed over, regardless of what printing later does.
        int ret = NO_EXCEPTION;
        if (args != null && !args.isNull(0) && 0 < args.length()) {
            try {
                pdfFilePath = args.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(pdfFilePath)) {
            ret = REPORT_FILE_PATH_INVALID;
            DiagLog.errorAlways("Report pdf file path is is null...");
        }
        else {
            pdfFile = new File(pdfFilePath);

            // Only existence is checked; the path is not confirmed to be a regular file or a PDF
            // before printing.
            if (pdfFile.exists()) {
                pdfFileUri = Uri.fromFile(pdfFile);
                AppUtils.printReportPDF(activity, pdfFileUri);
            }
            else {
                ret = REPORT_FILE_NOT_EXIST;
                DiagLog.errorAlways("Report pdf file not found...%s", pdfFilePath);
            }
        }
        context.success(ret);
    }

    /**
     * Starts PDF generation for a report unless an existing PDF was built from the same company
     * details. Arguments are id, page layout, optional image-print flag, then logo and five
     * company fields.
     */
    private void doGenerateReportPDF(JSONArray args) {
        int dbId;
        int pageWay;
        boolean prt;

        final String companyLogo = "CompanyLogo";
        final String companyName = "CompanyName";
        final String companyEmail = "CompanyEmail";
        final String companyPhone = "CompanyPhone";
        final String companyWebsite = "CompanyWebsite";
        final String companyAddress = "CompanyAddress";
        final String pdfParamVersion = "Version";
        final int pdfParamVersionNumber = 1; // Current version is 1.

        final BaseApplicationPlugin plugin = getPlugin();

        final JsonHelper helper = JsonHelper.Holder.INSTANCE;
        dbId = helper.getIntAt(args, 0);
        pageWay = helper.getIntAt(args, 1);
        prt = true;
        // The image-print flag is read only when at least three arguments are present, and
        // defaults to true otherwise.
        if (args.length() >= 3) {
            prt = helper.getBooleanAt2(args);
        }

        ReportDao reportDao = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService;
        DiagnosticReportModel report = reportDao.database.findReport(dbId);
        final ReportDetailRecord detailRecord = ReportDao.toDetailRecord(report);

        String generationBasis = "";

        // Calculate generationBasis from args.
        String companyLogoPath = ConfigPaths.getCompanyLogoPath(AppContext.getContext());
        // JS args data index: 3,4,5,6,7,8 are used to calc md5.
        HashMap<String, Object> companyInfo = new HashMap<String, Object>();
        // Argument 3 carries either the configured logo path or some other value; in the first
        // case the basis uses the logo file's MD5, so replacing the logo image changes the basis.
        String companyLogoPathOrMD5 = helper.getStringAt(args, 3);
        // When the argument equals the configured path but that file is missing, no logo entry is
        // added to the map at all.
        if (TextUtils.equals(companyLogoPathOrMD5, companyLogoPath)) {
            if (FileUtils.fileExists(companyLogoPathOrMD5)) {
                final File logoFile = new File(companyLogoPathOrMD5);
                companyLogoPathOrMD5 = FileUtils.calculateFileMD5(logoFile);
                companyInfo.put(companyLogo, companyLogoPathOrMD5);
            }
        } else {
            companyInfo.put(companyLogo, companyLogoPathOrMD5);
        }
        companyInfo.put(companyName, helper.getStringAt(args, 4));
        companyInfo.put(companyEmail, helper.getStringAt(args, 5));
        companyInfo.put(companyPhone, helper.getStringAt(args, 6));
        companyInfo.put(companyWebsite, helper.getStringAt(args, 7));
        companyInfo.put(companyAddress, helper.getStringAt(args, 8));
        // The fixed version entry is part of the hashed map, so raising pdfParamVersionNumber
        // changes every basis and forces all PDFs to be regenerated.
        companyInfo.put(pdfParamVersion, pdfParamVersionNumber);
        // The basis is the MD5 of the map's JSON, so it changes whenever any company field, the
        // logo entry or the version changes.
        generationBasis = FileUtils.getMD5FromString(JsonUtil.toJSONString(companyInfo));
        companyInfo.clear();

        // Skip creating the pdf file if it was generated from the same basis.
        boolean skipCreatePdf = false;
        // Skipping requires a stored PDF name and an equal stored basis; the file's existence is
        // checked separately below.
        if (!TextUtils.isEmpty(detailRecord.master.reportPDFName)) {
            if (TextUtils.equals(detailRecord.master.reportPDFBasis, generationBasis)) {
                skipCreatePdf = true;
            }
        }
        final String reportPDFPath = PdfPaths.resolvePdfPath(detailRecord.master.reportPDFName);

        // A matching basis alone is not enough; the PDF must also exist, otherwise a new file is
        // generated at the same path.
        if (skipCreatePdf && PdfPaths.hasPdfFile(detailRecord)) {
            JavascriptEvent.GenerateReportPDFResult result = new JavascriptEvent.GenerateReportPDFResult();
            result.state = true;
            result.pdfPath = reportPDFPath;
            result.reportId = dbId;
            if (plugin != null) {
                plugin.retGlobalResult("GENERATE_REPORT_PDF_RESULT", result);
            }
        } else {
            // The bundle carries the new basis and output path, so the generator can write the PDF
            // and record the basis that later calls compare against.
            Bundle extras = new Bundle();
            extras.putString("generationBasis", generationBasis);
            extras.putString("outputPath", reportPDFPath);
            extras.putBoolean("imagePrint", prt);
            extras.putInt("pageNum", pageWay);
            extras.putInt("reportId", dbId);
            if (plugin != null) {
                plugin.requestGenerateReportPDF(extras);
            }
        }
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void invokeGetOperationRecords(DiagnosticReportExecutor executor) { executor.doGetOperationRecords(); }
    /**
     * The public names of these static methods differ from the helpers they call, for example this
     * one runs doUpdateDiagReportEx, so callers must go by the helper each one invokes.
     */
    public static void saveReport(DiagnosticReportExecutor executor, JSONArray args) { executor.doUpdateDiagReportEx(args); }
    public static void deleteReport(DiagnosticReportExecutor executor, JSONArray args) { executor.doGetDiagReportDetail(args); }
    public static void renameReport(DiagnosticReportExecutor executor, JSONArray args) { executor.doGetDiagReports(args); }
    public static void exportReport(DiagnosticReportExecutor executor, JSONArray args) { executor.doGenerateReportPDF(args); }
    /**
     * The static forms of the static helpers take only the callback and arguments, since those
     * helpers use no executor state.
     */
    public static void readReportFile(CallbackContext context, JSONArray args) { doShareReportPDF(context, args); }
    public static void writeReportFile(CallbackContext context, JSONArray args) { doSaveDiagReportV2(context, args); }
    public static void removeReportFile(CallbackContext context, JSONArray args) { doRemoveDiagReportV2(context, args); }
    public static void listReportFiles(CallbackContext context, JSONArray args) { doModifyReportPDFName(context, args); }
    /**
     * The remaining methods take an executor instance because their helpers call instance methods
     * such as retResult or getActivity.
     */
    public static void queryReports(DiagnosticReportExecutor executor, CallbackContext context) { executor.doQueryReportPdfFile(context); }
    public static void countReports(DiagnosticReportExecutor executor, CallbackContext context) { executor.doClearOperationRecords(context); }
    public static void clearReports(DiagnosticReportExecutor executor, CallbackContext context) { executor.doDeleteAllDiagnoseReports(context); }
    public static void loadReport(DiagnosticReportExecutor executor, JSONArray args, CallbackContext context) { executor.doRemoveDiagReport(args, context); }
    public static void createReport(DiagnosticReportExecutor executor, JSONArray args, CallbackContext context) { executor.doDeleteReportPdfFile(args, context); }
    public static void openReport(DiagnosticReportExecutor executor, CallbackContext context, JSONArray args) { executor.doPrintReportPDF(context, args); }
}
