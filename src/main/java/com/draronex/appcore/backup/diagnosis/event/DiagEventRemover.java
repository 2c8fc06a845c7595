/*
 * Deletes the backup row for a diagnostic event file from the shared backup database. The row is
 * located by the MD5 of the full event path, the same key DiagEventBackups uses. If the context,
 * manager, handler or database is missing, the method logs a failure and returns false.
 */
package com.draronex.appcore.backup.diagnosis.event;

import android.text.TextUtils;

import app.context.DraroNexContext;

import backup.BackupService;

import app.archive.FileUtils;

import diag.log.DiagLog;

public final class DiagEventRemover {

  /**
   * 删除备份事件对象的库表记录。
   */
  public static boolean removeEvent(String eventPath) {
    // 日志标签
    String msgTag = "BKP diag event";
    String logPath;

    if (TextUtils.isEmpty(eventPath)) {
      DiagLog.errorAlways("%s remove fail. (Parameter is empty)", msgTag);
      return false;
    } else {
      // 日志中只显示提取后的路径
      logPath = extractEventPath(eventPath);
    }

    DraroNexContext service = DraroNexContext.instance;
    if (service != null) {
      BackupService manager = service.userDataManager;
      if (manager != null) {
        // 备份实体唯一标识为eventPath的MD5
        String guid = FileUtils.getMD5FromString(eventPath);
        if (manager.handler != null) {
          // 准备数据库
          manager.handler.prepareDatabase();
          // 删除指定对象
          if (manager.handler.database != null) {
            // Only a result of -1 from deleteBackup counts as failure.
            if (manager.handler.database.deleteBackup(guid) != -1) {
              DiagLog.infoAlways("%s remove success => %s", msgTag, logPath);
              return true;
            }
          }
        }
      }
    }
    DiagLog.errorAlways("%s remove fail => %s", msgTag, logPath);
    return false;
  }

  /**
   * 如果路径中包含".Events"（且不在开头），返回从".Events"开始的部分，否则原样返回
   */
  public static String extractEventPath(String eventPath) {
    // For example, /data/x/.Events/a.json becomes .Events/a.json. A path that already starts with
    // .Events is returned whole, because its index is 0.
    if (!TextUtils.isEmpty(eventPath) && eventPath.indexOf(".Events") > 0) {
      return eventPath.substring(eventPath.indexOf(".Events"));
    } else {
      return eventPath;
    }
  }
}
