package recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.draronex.appcore.diagnosis.SvgRecordSender;
import com.draronex.appcore.diagnosis.message.SVGRecordMessage;
import com.draronex.diagnostic.framework.AppContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.archive.FileUtils;
import csv.RecordData;
import util.StoragePaths;

/**
 * Records the values of an SVG screen to a CSV file in the records folder: a worker thread writes
 * the queued pages (a header of name--unit first, then one row of values per page), and a
 * once-a-second tick on the main looper counts the recorded seconds and reports the state through
 * the record listener until the limit is reached.
 */
public final class CsvRecorder implements Runnable {
    public static final int MSG_TICK = 4097;

    /**
     * Seconds recorded when the caller gives no limit.
     */
    public static final int DEFAULT_LIMIT = 600;

    public interface RecordListener {
        void sendRecord();
    }

    public final String filePath;
    public FileWriter fileWriter;
    public BufferedWriter bufferedWriter;
    public RecordListener recordSender;
    public Thread thread;
    public Handler handler;
    public final LinkedBlockingQueue<RecordData> records = new LinkedBlockingQueue<>();
    /**
     * Seconds recorded so far, and the most that are recorded.
     */
    public volatile int count;
    public final int limit;
    public volatile int frameCount;
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public final AtomicBoolean paused = new AtomicBoolean(false);
    public final SVGRecordMessage record = new SVGRecordMessage();
    public boolean headerWritten;

    public CsvRecorder(String fileName, int limit) {
        this.filePath = StoragePaths.getRecordsDir(AppContext.getContext()) + File.separator + fileName;
        this.limit = limit > 0 ? limit : DEFAULT_LIMIT;
        this.record.csvSavePath = this.filePath;
        this.record.maxRecordDuration = this.limit;
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_TICK) {
                    tick();
                }
            }
        };
    }

    public final void setState(int state) {
        this.record.state = state;
    }

    public final void setPaused(boolean paused) {
        this.paused.set(paused);
    }

    /**
     * The first tick reports the start; later ones count a second while not paused. At the limit
     * the recording stops itself.
     */
    public final void tick() {
        if (stopped.get()) {
            return;
        }
        if (record.state != SVGRecordMessage.STATE_RECORD_START && record.state != SVGRecordMessage.STATE_RECORDING) {
            setState(SVGRecordMessage.STATE_RECORD_START);
        } else if (!paused.get()) {
            count++;
            setState(SVGRecordMessage.STATE_RECORDING);
        }
        if (count >= limit) {
            setState(SVGRecordMessage.STATE_RECORD_AUTO_STOP);
            finish();
            return;
        }
        report();
        handler.sendEmptyMessageDelayed(MSG_TICK, 1000L);
    }

    public final void report() {
        record.recordedDuration = count;
        record.recordedFrameCount = frameCount;
        if (recordSender instanceof SvgRecordSender) {
            ((SvgRecordSender) recordSender).svgRecord = record;
        }
        if (recordSender != null) {
            recordSender.sendRecord();
        }
    }

    @Override
    public final void run() {
        while (!stopped.get()) {
            try {
                RecordData data = records.poll(100, TimeUnit.MILLISECONDS);
                if (data != null) {
                    write(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                });
            }
        }
        Log.d("CSVRecorder", "SVG recording exit!");
    }

    /**
     * The columns are those of the first page; commas in names become full-width commas so each
     * stays in one column.
     */
    public final synchronized void write(RecordData data) throws Exception {
        if (bufferedWriter == null) {
            return;
        }
        StringBuilder row = new StringBuilder();
        if (!headerWritten) {
            for (int i = 0; i < data.rows.size(); i++) {
                RecordData.RecordRow item = data.rows.get(i);
                row.append(i == 0 ? "" : ",").append((item.name + "--" + item.unit).replaceAll(",", "，"));
            }
            bufferedWriter.write(row.toString());
            bufferedWriter.newLine();
            headerWritten = true;
            row.setLength(0);
        }
        for (int i = 0; i < data.rows.size(); i++) {
            row.append(i == 0 ? "" : ",").append(data.rows.get(i).value.replaceAll(",", "，"));
        }
        bufferedWriter.write(row.toString());
        bufferedWriter.newLine();
        bufferedWriter.flush();
        frameCount++;
    }

    /**
     * Ends the recording by the user: the state goes out as stopped.
     */
    public final void stop() {
        setState(SVGRecordMessage.STATE_RECORD_STOP);
        finish();
    }

    public final void finish() {
        if (stopped.getAndSet(true)) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        try {
            if (thread != null) {
                thread.join(1000L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            FileUtils.closeCloseableObjectSecurity(bufferedWriter);
            FileUtils.closeCloseableObjectSecurity(fileWriter);
        }
        report();
    }
}
