/*
 * Saves a business data entry into the diag_biz_data table as an upsert keyed on the entry's
 * computed Guid. The request map is bound to a BizDataEntry and its text payload is
 * gzip-compressed. An update is tried first, and a full row is inserted only when no row matched.
 * Outcomes are logged, and the method returns an empty string whether or not the write succeeded.
 */
package com.draronex.appcore.diagnosis.biz.set;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.appcore.diagnosis.biz.CallAppServiceBiz;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;

import app.archive.ArchiveUtils;
import app.quaretro.BizDataEntry;
import app.quaretro.BizDataStore;

import java.util.Locale;
import java.util.Map;

import storage.DatabaseHelper;

import widget.StringCodec;

import diag.log.DiagLog;

/**
 * Set the business data
 */
public class SetDiagBizData
{
  public static final String onProcess(DiagnosisContext context, CallAppServiceInput<Map<String, Object>> input)
  {
    if (!CallAppServiceBiz.isInputValid(input.body.children, "business", "key", "isAccount", "data"))
    {
      DiagLog.errorAlways("%s FK.SET_DIAG_BIZ_DATA.Error: input invalid.", "CALL_APP_SERVICE");
      return null;
    }

    String json = JSON.toJSONString(input.body.children);
    BizDataEntry bizDataEntry = JSON.parseObject(json, new TypeReference<BizDataEntry>()
    {
    });
    BizDataStore bizDataStore = BizDataStore.InstanceHolder.INSTANCE;
    SQLiteDatabase db = ((DatabaseHelper) bizDataStore.store).getWritableDatabase();
    ContentValues bb = new ContentValues();
    byte[] dataBytes = StringCodec.toBytes(bizDataEntry.bizData);
    byte[] gzipbytes = ArchiveUtils.compressForGzip(dataBytes);
    bb.put("BusinessData", gzipbytes);
    bb.put("UpdateTime", System.currentTimeMillis());
    String whereClause = String.format(Locale.ENGLISH, "%s = ?", "Guid");
    String[] args = new String[] { bizDataEntry.computeKey() };
    // update returns the number of rows changed, so zero means no row with this Guid exists yet.
    // The update touches only BusinessData and UpdateTime, which leaves the type, key, account
    // flag and creation time as they were first inserted.
    if (db.update("diag_biz_data", bb, whereClause, args) > 0)
    {
      DiagLog.debugAlways("%s FK.SET_DIAG_BIZ_DATA.Success.Update", "CALL_APP_SERVICE");
    }
    else
    {
      SQLiteDatabase db2 = ((DatabaseHelper) bizDataStore.store).getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("Guid", bizDataEntry.computeKey());
      values.put("BusinessType", bizDataEntry.bizType);
      values.put("BusinessKey", bizDataEntry.bizKey);
      byte[] insertDataBytes = StringCodec.toBytes(bizDataEntry.bizData);
      byte[] insertGzipBytes = ArchiveUtils.compressForGzip(insertDataBytes);
      values.put("BusinessData", insertGzipBytes);
      values.put("AccountFlag", bizDataEntry.isAccountData ? 1 : 0);
      values.put("UpdateTime", System.currentTimeMillis());
      values.put("CreateTime", System.currentTimeMillis());
      // SQLiteDatabase.insert returns the new row ID, or -1 on failure, so a positive value means
      // the row was saved.
      if (db2.insert("diag_biz_data", null, values) > 0)
      {
        DiagLog.debugAlways("%s FK.SET_DIAG_BIZ_DATA.Success.Save", "CALL_APP_SERVICE");
      }
      else
      {
        DiagLog.errorAlways("%s FK.SET_DIAG_BIZ_DATA.Error: update or save failed.", "CALL_APP_SERVICE");
      }
    }
    // Invalid input returns null instead, and every other completed path returns "".
    return "";
  }
}
