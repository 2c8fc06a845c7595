package app.datastream;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.framework.BaseMachine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads back a CSV record of csv.CsvRecorder for preview: the header gives the item names and
 * units ("name--unit" after an empty first column), each row the time and the values of one
 * frame. All frames are loaded in file order on start and reported to the listener at once.
 */
public final class DataStreamCsvPlayer extends BaseMachine {
    public static final int PLAY_STOP_READ_FILE_FILE = 40001;
    public static final int PLAY_STOP_FILE_FORMAT_ERROR = 40003;

    public final File file;
    public final DataStreamPlayListener listener;
    public final ArrayList<CDSMessage> frames = new ArrayList<>();

    public DataStreamCsvPlayer(String path, DataStreamPlayListener listener) {
        this.file = new File(path);
        this.listener = listener;
    }

    @Override
    public void onStart() throws Exception {
        frames.clear();
        PlayState state = new PlayState();
        state.setFilePath(file.getPath());
        if (!file.exists()) {
            state.setState("STOP");
            state.setErrorCode(PLAY_STOP_READ_FILE_FILE);
            state.setErrorText("record file not found.");
            listener.onDataStreamPlayNotify(state);
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String header = reader.readLine();
            String[] columns = header == null ? new String[0] : header.split(",", -1);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] values = line.split(",", -1);
                CDSMessage frame = new CDSMessage();
                frame.index = frames.size();
                frame.createTime = Long.parseLong(values[0]);
                frame.items = new CDSMessage.CDSItem[columns.length - 1];
                for (int i = 1; i < columns.length; i++) {
                    CDSMessage.CDSItem item = new CDSMessage.CDSItem();
                    int split = columns[i].lastIndexOf("--");
                    item.index = i - 1;
                    item.name = split < 0 ? columns[i] : columns[i].substring(0, split);
                    item.unit = split < 0 ? "" : columns[i].substring(split + 2);
                    item.value = i < values.length ? values[i] : null;
                    item.createTime = frame.createTime;
                    frame.items[i - 1] = item;
                }
                frames.add(frame);
            }
        } catch (Exception e) {
            frames.clear();
            state.setState("STOP");
            state.setErrorCode(PLAY_STOP_FILE_FORMAT_ERROR);
            state.setErrorText("record file format invalid.");
            listener.onDataStreamPlayNotify(state);
            return;
        }
        state.setState("START");
        state.setFrameCount(frames.size());
        if (!frames.isEmpty()) {
            state.setStartTimestamp(frames.get(0).createTime);
            state.setEndtTimestamp(frames.get(frames.size() - 1).createTime);
            state.setFrameData(frames.get(0));
        }
        listener.onDataStreamPlayNotify(state);
    }

    @Override
    public void onStop() {
    }
}
