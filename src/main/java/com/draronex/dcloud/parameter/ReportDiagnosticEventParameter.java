package com.draronex.dcloud.parameter;

/**
 * One diagnostic event file, posted as the body of event/upload.
 */
public class ReportDiagnosticEventParameter extends BaseParameter {
    public int Version;
    public String Guid;
    public String EventPath;
    public String SerialNo;
    public String DeviceModel;
    public long Timestamp;
}
