/*
 * Two callbacks for recording events, each given the path of the recording file.
 */
package app.datastream;

public interface RecordListener {

    void onRecordListener(String recordFilePath, String recordId, int minutes);

    void onRecordToMaxFinish(String recordFilePath);
}
