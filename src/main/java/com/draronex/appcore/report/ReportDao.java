/*
 * Persists diagnostic reports as rows of the diag_report table through DiagnosticReportDao, and
 * shares one DiagnosticReportRecorder among the session, event and store helpers built in the
 * constructor. setTraceFile spreads the current trace path to all of them and to fileStore.value,
 * which insertReport later reads to attach that path to the model being saved. toDetailRecord
 * turns a loaded row with gzip JSON content into a ReportDetailRecord. search lists rows other
 * than VIN scans and can fill each row's TPMS run parameter from its stored content.
 */
package com.draronex.appcore.report;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.settings.model.X2.UITemplateID;

import app.archive.ArchiveUtils;
import app.archive.FileUtils;
import backup.DiagnosticReportDao;
import app.report.DiagnosticReportRecorder;
import lock.LockedRef;
import report.ReportEvent;
import reporting.ReportSession;
import reportstore.ReportStore;
import service.ServiceHolder;
import store.ReportHandler;
import traceevent.NotifyEvent;

public final class ReportDao implements ReportStore, ReportHandler {
  public DiagnosisContext diagnosis;
  
  /**
   * Its value holds the trace path last given to setTraceFile, and insertReport compares a model's
   * trace file against it.
   */
  public NotifyEvent fileStore;
  
  public DiagnosticReportDao database;
  
  /**
   * The recorder of fileStore, reached under the names its users give it: the session's report,
   * its vehicle data, the store that builds models and the store that saves them.
   */
  public DiagnosticReportRecorder diagnosticReport;
  
  public ReportSession session;
  
  public ReportEvent reportEvent;
  
  public ServiceHolder holder;
  
  /**
   * Wraps store.ReportStore, built around this dao, which is a different type from the ReportStore
   * interface this class implements.
   */
  public LockedRef storeRef;
  
  public ReportDao(DiagnosisContext diagnosis) {
    this.diagnosis = diagnosis;
    this.fileStore = new NotifyEvent(new DiagnosticReportRecorder(this));
    this.database = new DiagnosticReportDao(this.diagnosis.context);
    // The recorder created above is read back out of fileStore so every helper works on that same
    // instance; this must come before session and reportEvent are built, since both receive it.
    this.diagnosticReport = this.fileStore.recorder;
    this.session = new ReportSession(this.diagnosticReport);
    this.reportEvent = new ReportEvent(this.diagnosticReport);
    this.holder = new ServiceHolder(this);
    this.storeRef = new LockedRef(new store.ReportStore(this));
  }
  
  @Override
  public final DiagnosticReportModel createModel(ReportTempData tempData) {
    return this.diagnosticReport.buildModel(tempData);
  }
  
  /**
   * The trace file of the session, given to the recorder and to every holder that names it.
   */
  public final void setTraceFile(String traceFile) {
    // Only the recorder's field is written under its lock; the other three copies are plain
    // assignments.
    synchronized (this.diagnosticReport) {
      this.diagnosticReport.traceFile = traceFile;
    }
    this.fileStore.value = traceFile;
    this.session.sessionKey = traceFile;
    this.reportEvent.traceName = traceFile;
  }
  
  public static final ReportDetailRecord toDetailRecord(DiagnosticReportModel master) {
    // A null model gives null rather than an empty record.
    if (master == null)
      return null; 
    ReportTempData reportTempData = null;
    byte[] content = master.content;
    if (content != null && content.length > 0) {
      String str = ArchiveUtils.decompressForGzip(content);
      // Newer content stores a whole record; older content only the detail.
      ReportDetailRecord reportDetailRecord = JSON.parseObject(str, ReportDetailRecord.class);
      // Whole-record case: the caller's model replaces the stored master but takes over its remark
      // list, and the compressed bytes are dropped from the model.
      if (reportDetailRecord.master != null && reportDetailRecord.detail != null) {
        master.remarkList = reportDetailRecord.master.remarkList;
        reportDetailRecord.master = master;
        master.content = null;
        return reportDetailRecord;
      } 
      // Otherwise the same JSON is read again as bare detail content.
      reportTempData = JSON.parseObject(str, ReportTempData.class);
    }  
    // With null or empty content, the record holds this model and a null detail.
    master.content = null;
    ReportDetailRecord reportDetailRecord1 = new ReportDetailRecord();
    reportDetailRecord1.master = master;
    reportDetailRecord1.detail = reportTempData;
    return reportDetailRecord1;
  }
  
  public final boolean deleteReport(DiagnosticReportModel model) {
    // The trace file is deleted before the row, and the result reflects only the SQL delete.
    if (!TextUtils.isEmpty(model.traceFile))
      FileUtils.deleteFile(model.traceFile); 
    DiagnosticReportDao diagnosticReportDao = this.database;
    int reportId = model.reportId;
    return diagnosticReportDao.execSql("DELETE FROM diag_report WHERE rep_id=" + reportId + ";", null);
  }
  
  public final boolean insertReport(DiagnosticReportModel model) {
    // When a trace path is set and differs from the model's, the model adopts it, and if no file
    // exists at that path the model's trace file becomes null; an empty current path leaves the
    // model's own value untouched.
    if (!TextUtils.isEmpty((String) this.fileStore.value) && !TextUtils.equals(model.traceFile, (String) this.fileStore.value))
      if (!FileUtils.fileExists(model.traceFile = (String) this.fileStore.value))
        model.traceFile = null;  
    model.synced = true;
    DiagnosticReportDao diagnosticReportDao = this.database;
    // Deleting older rows with the same GUID once the insert succeeds makes a repeated insert
    // replace the earlier row instead of duplicating it.
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("INSERT INTO diag_report");
    stringBuilder.append(" (");
    stringBuilder.append("rep_guid,");
    stringBuilder.append("rep_name,");
    stringBuilder.append("rep_category,");
    stringBuilder.append("rep_pdf_name,");
    stringBuilder.append("rep_pdf_md5,");
    stringBuilder.append("rep_pdf_basis,");
    stringBuilder.append("create_time,");
    stringBuilder.append("synced,");
    stringBuilder.append("state,");
    stringBuilder.append("veh_name,");
    stringBuilder.append("veh_model,");
    stringBuilder.append("veh_vin,");
    stringBuilder.append("veh_number,");
    stringBuilder.append("trace_file,");
    stringBuilder.append("pack_id,");
    stringBuilder.append("pack_name,");
    stringBuilder.append("pack_ver,");
    stringBuilder.append("diag_duration,");
    stringBuilder.append("diag_path,");
    stringBuilder.append("diag_sys_id,");
    stringBuilder.append("diag_tpms_param,");
    stringBuilder.append("app_ver,");
    stringBuilder.append("ui_ver,");
    stringBuilder.append("model,");
    stringBuilder.append("cust_name,");
    stringBuilder.append("cust_email,");
    stringBuilder.append("cust_tel,");
    stringBuilder.append("content");
    stringBuilder.append(") VALUES (");
    boolean inserted = false;
    // Emits 28 placeholders, one per column listed above: "?," for i from 0 to 26 and a bare "?"
    // for i 27.
    for (int i = 0; i < 28; i++)
      stringBuilder.append(i == 27 ? "?" : "?,");
    stringBuilder.append(")");
    // The array is bound to the placeholders in order, so its length and order must follow the
    // column list.
    Object[] values = model.convert2ContentValues(28);
    try {
      inserted = diagnosticReportDao.execSql(stringBuilder.toString(), values);
    } catch (Exception e) {
      // A failed insert is logged and returns false, so the duplicate cleanup below is skipped.
      Log.e("a", "insertReport Exception: " + e.getMessage());
      e.printStackTrace();
    } 
    if (inserted)
      diagnosticReportDao.execSql("DELETE FROM diag_report WHERE rep_guid=? AND rep_id<(SELECT MAX(rep_id) FROM diag_report WHERE rep_guid=?);", new Object[] { model.reportGuid, model.reportGuid });
    return inserted;
  }
  
  public final boolean updatePdfInfo(int reportId, String pdfMd5, String pdfBasis) {
    DiagnosticReportDao diagnosticReportDao = this.database;
    ContentValues contentValues = new ContentValues();
    contentValues.put("rep_pdf_md5", pdfMd5);
    contentValues.put("rep_pdf_basis", pdfBasis);
    // The report id goes in as the single selection argument, as a string.
    return diagnosticReportDao.updateReport(contentValues, new String[] { String.valueOf(reportId) });
  }
  
  public final SearchResult search(String where, int page, int pageSize) {
    // VIN scan records are never listed.
    String condition;
    // The caller's condition is raw SQL joined with AND, so it must be a complete expression on
    // its own.
    if (!TextUtils.isEmpty(where)) {
      condition = where + " AND rep_category<>'VINSCAN'";
    } else {
      condition = "rep_category<>'VINSCAN'";
    } 
    SearchResult searchResult = this.database.searchReports(condition, page, pageSize);
    // Only under the TEMP_TP UI template: each returned row's stored content is loaded by id and
    // its TPMS run parameter copied in, one load per row; rows without content or without a TPMS
    // module keep their value.
    if (this.diagnosis != null && this.diagnosis.session != null && this.diagnosis.session.getUIProfile() != null && this.diagnosis.session.getUIProfile().isTargetUITemplate(UITemplateID.TEMP_TP) && searchResult.getData() != null)
      for (int i = 0; i < ((DiagnosticReportModel[]) searchResult.getData()).length; i++) {
        int reportId = ((DiagnosticReportModel[]) searchResult.getData())[i].reportId;
        ReportTempData reportTempData = this.database.loadReportContent(reportId);
        if (reportTempData != null && reportTempData.getTpmsModule() != null)
          ((DiagnosticReportModel[]) searchResult.getData())[i].tpmsRunParam = reportTempData.getTpmsModule().runParam; 
      }  
    return searchResult;
  }
}
