/*
 * Model for one diagnostic event file. Header fields describe the package, app, VCI, platform and
 * device, and they are followed by a list of EventItem operations.
 */
package com.draronex.appcore.backup.diagnosis.event;

import com.draronex.dcloud.parameter.BaseParameter;

import java.util.LinkedList;
import java.util.Map;

/**
 * 診斷事件文件内容，json文件的序列化，反序列化模型
 */
public class DiagEvent extends BaseParameter {

  public String Guid;

  public String LogGuid;

  public String PkgID;

  public String PkgVersion;

  public String AppVersion;

  public String AppVersionCode;

  public String UIVersion;

  public String VciType;

  public String VciVersion;

  public String PlatVersion;

  public String DeviceName;

  public String DeviceSN;

  public String OSVersion;

  public long Timestamp;

  public LinkedList<EventItem> Items;

  /**
   * One recorded operation. Data holds its free-form details as a string-keyed map.
   */
  public static class EventItem extends BaseParameter {

    public String Type;

    public String Description;

    public long Timestamp;

    public Map<String, Object> Data;
  }
}
