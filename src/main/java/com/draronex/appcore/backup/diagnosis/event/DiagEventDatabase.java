/*
 * Reads diagnostic events from DiagnosisEvents.db in the events directory and writes DiagEvent
 * objects out as JSON files. One shared instance opens the database lazily on first use and keeps
 * the connection in the database field, so later queries reuse it. If the file does not exist,
 * nothing is opened and queries fail. queryEventItems maps the rows for one GUID to EventItem
 * objects through readEventItem. saveEventFile writes a whole event into a given directory.
 */
package com.draronex.appcore.backup.diagnosis.event;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.diagnostic.framework.FormatUtils;

import java.util.LinkedList;
import java.util.Map;

import app.archive.FileUtils;

import sequential.BackupPaths;

import diag.log.DiagLog;

import app.storage.DiagnosisDirs;

/**
 * 诊断事件数据库：查询事件明细，并将{@link DiagEvent}保存成json文件
 */
public final class DiagEventDatabase {
  public SQLiteDatabase database;

  public static DiagEventDatabase instance;

  /**
   * 获得{@link DiagEventDatabase}单例对象
   */
  public static final DiagEventDatabase getInstance() {
    // The instance is created on the first call and reused afterwards.
    if (instance == null) instance = new DiagEventDatabase();
    return instance;
  }

  /**
   * 根据Guid值，查询数据库中对应事件对象中所包含的全部操作明细，出错时返回null
   */
  public final LinkedList<DiagEvent.EventItem> queryEventItems(String guid) {
    LinkedList<DiagEvent.EventItem> list = null;
    Cursor cursor = null;

    try {
      // 如果事件数据库不存在，查询会抛出异常并返回null
      cursor = initializeDatabase().query("events", // 表名
        null, // 字段列表
        FormatUtils.string("%s = ?", "Guid"),
        new String[]{guid},
        null, // group by
        null, // having
        FormatUtils.string("%s ASC", "Timestamp"), // order by
        null);

      // 遍历所有数据库记录，并筛选出有效记录
      while (cursor != null && cursor.moveToNext()) {
        final DiagEvent.EventItem item = readEventItem(cursor);
        if (item != null) {
          // The list is created only when the first row arrives, so a GUID with no rows returns
          // null, exactly as an error does. Callers cannot tell the two cases apart.
          if (list == null) list = new LinkedList<>();
          list.add(item);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Errors include a missing database (initializeDatabase returns null), a missing column, or
      // malformed Items JSON. The finally block still closes the cursor.
      return null;
    } finally {
      closeCursor(cursor);
    }
    return list;
  }

  /**
   * 以{@link DiagEvent}實體為基礎，保存對應的json文件，返回写入的长度
   */
  public final long saveEventFile(String dir, DiagEvent event) {
    // json文件以Guid命名：<Guid>.json
    String path = BackupPaths.combinePath(dir, FormatUtils.string("%s.json", event.Guid));
    String json = JSON.toJSONString(event);

    // On success this returns the JSON string's character count, not its byte count, and it
    // returns 0 when the write fails. For example, Guid abc in directory d writes d/abc.json.
    return FileUtils.writeFile(path, json) ? json.length() : 0;
  }

  /**
   * 如果需要，則打开诊断事件数据库，并返回该数据库（不存在时为null）
   */
  public final SQLiteDatabase initializeDatabase() {
    if (this.database == null) {
      String path = BackupPaths.combinePath(DiagnosisDirs.getEventsDir(), "DiagnosisEvents.db");
      if (FileUtils.fileExists(path)) {
        // The field stays null until the file exists. A later call made after the file appears
        // opens it and keeps it open.
        this.database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
      } else {
        DiagLog.errorAlways("DIAG event database is Empty.");
      }
    }
    return this.database;
  }

  public final DiagEvent readEvent(Cursor cursor) {
    final DiagEvent event = new DiagEvent();

    // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
    // cursor must come from a query that returns all of these columns.
    event.Guid = cursor.getString(cursor.getColumnIndexOrThrow("Guid"));
    event.LogGuid = cursor.getString(cursor.getColumnIndexOrThrow("LogGuid"));
    event.PkgID = cursor.getString(cursor.getColumnIndexOrThrow("PkgID"));
    event.PkgVersion = cursor.getString(cursor.getColumnIndexOrThrow("PkgVersion"));
    event.AppVersion = cursor.getString(cursor.getColumnIndexOrThrow("AppVersion"));
    event.AppVersionCode = cursor.getString(cursor.getColumnIndexOrThrow("AppVersionCode"));
    event.UIVersion = cursor.getString(cursor.getColumnIndexOrThrow("UIVersion"));

    event.VciType = cursor.getString(cursor.getColumnIndexOrThrow("VciType"));
    event.VciVersion = cursor.getString(cursor.getColumnIndexOrThrow("VciVersion"));
    event.PlatVersion = cursor.getString(cursor.getColumnIndexOrThrow("PlatVersion"));
    event.DeviceName = cursor.getString(cursor.getColumnIndexOrThrow("DeviceName"));
    event.DeviceSN = cursor.getString(cursor.getColumnIndexOrThrow("DeviceSN"));
    event.OSVersion = cursor.getString(cursor.getColumnIndexOrThrow("OSVersion"));
    event.Timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("Timestamp"));
    return event;
  }

  public final DiagEvent.EventItem readEventItem(Cursor cursor) {
    final DiagEvent.EventItem item = new DiagEvent.EventItem();

    // 操作类型
    item.Type = cursor.getString(cursor.getColumnIndexOrThrow("Type"));
    // 操作说明
    item.Description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
    // 操作时间
    item.Timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("Timestamp"));
    // 操作详细
    String itemJson = cursor.getString(cursor.getColumnIndexOrThrow("Items"));
    // The Items column is parsed as a JSON object. Invalid text throws, and queryEventItems turns
    // that into a null result.
    item.Data = JSON.parseObject(itemJson, new TypeReference<Map<String, Object>>() {});
    return item;
  }

  public final void closeCursor(Cursor cursor) {
    if (cursor != null) cursor.close();
  }
}
