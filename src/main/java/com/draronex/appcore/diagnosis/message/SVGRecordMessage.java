/*
 * Reports an SVG data recording: the CSV save path, recorded and maximum duration, frame count,
 * and a state code named by the STATE_RECORD_* constants.
 */
package com.draronex.appcore.diagnosis.message;

public class SVGRecordMessage extends CommonMessage {
    public String csvSavePath;
    public int state;
    public int recordedDuration;
    public int maxRecordDuration;
    public int recordedFrameCount;

    public static final int STATE_RECORD_START = 1;
    public static final int STATE_RECORDING = 2;
    public static final int STATE_RECORD_STOP = 3;
    public static final int STATE_RECORD_AUTO_STOP = 4;
}
