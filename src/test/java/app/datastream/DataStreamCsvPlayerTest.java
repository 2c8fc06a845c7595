package app.datastream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.framework.AppContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.archive.FileUtils;
import csv.CsvRecorder;

/**
 * Live-data pages recorded to CSV by CsvRecorder (started the way DataStreamExecutor starts it)
 * and read back by the CSV preview player.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStreamCsvPlayerTest {
    private final List<PlayState> states = new ArrayList<>();

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    private static CDSMessage page(long time, String rpm, String temp) {
        CDSMessage page = new CDSMessage();
        page.createTime = time;
        page.items = new CDSMessage.CDSItem[]{item("0C", "Engine speed", "rpm", rpm), item("05", "Coolant, temp", "degC", temp)};
        return page;
    }

    private static CDSMessage.CDSItem item(String hexid, String name, String unit, String value) {
        CDSMessage.CDSItem item = new CDSMessage.CDSItem();
        item.hexid = hexid;
        item.name = name;
        item.unit = unit;
        item.value = value;
        return item;
    }

    @Test
    public void recordingIsWrittenToCsvAndPlayedBackInOrder() throws Exception {
        CsvRecorder recorder = new CsvRecorder(0, "trip", null);
        assertTrue(FileUtils.createFile(recorder.filePath));
        recorder.fileWriter = new FileWriter(recorder.filePath);
        recorder.writer = new BufferedWriter(recorder.fileWriter);
        recorder.needHeader.set(true);
        recorder.rowCount.set(0);
        recorder.recording.set(true);
        recorder.ready.set(true);
        recorder.stopped.set(false);
        recorder.t = new Thread(recorder);
        recorder.t.start();

        recorder.messageQueue.offer(page(1000L, "800", "20"));
        recorder.messageQueue.offer(page(2000L, "1500", "45"));
        recorder.messageQueue.offer(page(3000L, "2200", "80"));
        long deadline = System.currentTimeMillis() + 5000;
        while (recorder.messageIndex < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        recorder.stopped.set(true);
        recorder.t.join(2000);
        FileUtils.closeCloseableObjectSecurity(recorder.writer);
        assertEquals(4, Files.readAllLines(new File(recorder.filePath).toPath()).size());

        DataStreamCsvPlayer player = new DataStreamCsvPlayer(recorder.filePath, states::add);
        assertTrue(player.start());

        assertEquals(1, states.size());
        assertEquals("START", states.get(0).getState());
        assertEquals(3, states.get(0).getFrameCount());
        assertEquals(3, player.frames.size());
        String[] rpm = {"800", "1500", "2200"};
        String[] temp = {"20", "45", "80"};
        for (int i = 0; i < 3; i++) {
            CDSMessage frame = player.frames.get(i);
            assertEquals(1000L * (i + 1), frame.createTime);
            assertEquals("Engine speed", frame.items[0].name);
            assertEquals("rpm", frame.items[0].unit);
            assertEquals(rpm[i], frame.items[0].value);
            // the recorder keeps a name with a comma in one column by writing a full-width comma
            assertEquals("Coolant， temp", frame.items[1].name);
            assertEquals(temp[i], frame.items[1].value);
        }
        assertNotNull(states.get(0).getFrameData());
    }

    @Test
    public void missingRecordStopsWithReadError() {
        DataStreamCsvPlayer player = new DataStreamCsvPlayer(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.csv").getPath(), states::add);
        player.start();
        assertEquals(1, states.size());
        assertEquals("STOP", states.get(0).getState());
        assertEquals(DataStreamCsvPlayer.PLAY_STOP_READ_FILE_FILE, states.get(0).getErrorCode());
        assertTrue(player.frames.isEmpty());
    }
}
