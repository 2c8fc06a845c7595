/*
 * Each accepted name is added to the caller's list as a combined directory and name path, so the
 * list fills up as a side effect of filtering. Names not ending in .json are rejected and not
 * recorded.
 */
package com.draronex.appcore.backup.diagnosis.event;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;

import sequential.BackupPaths;

/**
 * 过滤器：接受以.json结尾的文件，并把其完整路径收集到列表中
 */
public final class JsonFileFilter implements FilenameFilter {
  public final LinkedList files;

  public JsonFileFilter(LinkedList files) {
    super();
    this.files = files;
  }

  @Override
  public final boolean accept(File dir, String name) {
    boolean result = name.endsWith(".json");
    if (result) {
      this.files.add(BackupPaths.combinePath(dir.getPath(), name));
    }
    return result;
  }
}
