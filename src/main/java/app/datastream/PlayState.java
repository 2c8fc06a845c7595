/*
 * Serializable snapshot of playback that DataStreamPlayer2 sends to its listener. It holds the
 * state text ("START", "FRAME" or "STOP"), the current frame and its timestamp, the frame count
 * and the recorded time range, the file path, and an error code and text.
 */
package app.datastream;

import com.draronex.appcore.diagnosis.message.CDSMessage;

import java.io.Serializable;

public final class PlayState implements Serializable {
    private String state;
    private CDSMessage frameData;
    private long startTimestamp;
    private long endtTimestamp;
    private long currentTimestamp;
    private int frameCount;
    private int currentFrameIndex;
    private String filePath;
    private int errorCode;
    private String errorText;

    public int getCurrentFrameIndex() {
        return currentFrameIndex;
    }

    public long getCurrentTimestamp() {
        return currentTimestamp;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public CDSMessage getFrameData() {
        return frameData;
    }

    public String getState() {
        return state;
    }

    /**
     * DataStreamPlayer2 passes frameIndex + 1 for frames sent from handleMessage and frameIndex as
     * is elsewhere.
     */
    public void setCurrentFrameIndex(int currentFrameIndex) {
        this.currentFrameIndex = currentFrameIndex;
    }

    public void setCurrentTimestamp(long currentTimestamp) {
        this.currentTimestamp = currentTimestamp;
    }

    public void setEndtTimestamp(long endtTimestamp) {
        this.endtTimestamp = endtTimestamp;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    /**
     * A null frame is ignored and the previous frame is kept. A non-null frame also sets
     * currentTimestamp to its createTime, so a setCurrentTimestamp call made before this is
     * overwritten.
     */
    public void setFrameData(CDSMessage frameData) {
        if (frameData == null) {
            return;
        }
        this.frameData = frameData;
        this.currentTimestamp = frameData.createTime;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setState(String state) {
        this.state = state;
    }
}
