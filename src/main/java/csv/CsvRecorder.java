/*
 * Writes CDSMessage objects taken from a blocking deque into a CSV file, one row per message, on
 * whatever thread executes run(). The constructor fixes the target path and a maximum duration,
 * but leaves writer null, so writer must be assigned before any message is dequeued. When
 * needHeader is set, run() writes a header from the next message and maps each item's hexid to a
 * column. Later rows place values by that mapping. A separate ticker runs on the main looper every
 * second and reports the elapsed time and the number of rows written to the listener.
 */
package csv;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.b_2;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.framework.AppContext;

import app.datastream.RecordListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import util.StoragePaths;

public final class CsvRecorder implements Runnable {
    public Thread t;
    /**
     * Producers add messages here. run() polls with a 100 ms timeout, so the stopped flag is
     * rechecked at least that often.
     */
    public LinkedBlockingDeque<CDSMessage> messageQueue;
    public HashMap<String, Integer> columnIndexes;
    public AtomicBoolean stopped;
    public AtomicBoolean recording;
    /**
     * Written by the recording thread and read by the ticker on the main thread. It counts the
     * rows written so far.
     */
    public volatile int messageIndex;

    public Handler handler;
    /**
     * Changed only by the ticker, one step per second.
     */
    public int elapsedSeconds;
    public AtomicInteger rowCount;
    public AtomicBoolean ready;
    public AtomicBoolean needHeader;
    public BufferedWriter writer;
    public FileWriter fileWriter;
    public String filePath;
    public long startTime;
    public SimpleDateFormat timeFormat;
    /**
     * The 7200000 initializer is always overwritten later in the constructor.
     */
    public long maxDurationMillis;

    public RecordListener listener;

    public CsvRecorder(long maxDuration, String fileName, RecordListener listener) {
        messageQueue = new LinkedBlockingDeque<>();
        t = null;
        columnIndexes = new HashMap<String, Integer>();
        stopped = new AtomicBoolean(false);
        recording = new AtomicBoolean(true);
        handler = null;
        rowCount = new AtomicInteger(0);
        ready = new AtomicBoolean(true);
        needHeader = new AtomicBoolean(false);
        writer = null;
        fileWriter = null;
        startTime = 0;
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        maxDurationMillis = 7200000L;

        // Names already ending in .csv are kept unchanged.
        if (!fileName.endsWith(".csv")) {
            fileName = b_2.m(fileName, ".csv");
        }

        // Zero or negative falls back to ten minutes; for example, 0 gives 600000 and 30000 stays
        // 30000.
        maxDurationMillis = maxDuration > 0 ? maxDuration : 600000L;
        startTime = System.currentTimeMillis();
        filePath = b_2.q(new StringBuilder().append(StoragePaths.getRecordsDir(AppContext.getContext())), File.separator, fileName);
        // Bound to the main looper, so the ticker runs on the main thread and never on the
        // recording thread.
        handler = new Handler(Looper.getMainLooper());
        ready.set(true);
        rowCount.set(0);
        this.listener = listener;
    }

    // Method to write data to the file
    public final void writeLine(String str) {
        // Flushing after every line pushes each row to the file at once. Any exception is printed
        // and swallowed, so a failed write drops that row while run() keeps going.
        try {
            writer.write(str);
            writer.newLine();
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        // Maps an item hexid to its 1-based column; column 0 holds the timestamp. The map is
        // local, so the mapping lasts only for this call of run().
        HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        while (!stopped.get()) {
            try {
                CDSMessage message;
                // A null result means 100 ms passed with no message; the loop then goes back to
                // check stopped.
                if ((message = messageQueue.poll(100, TimeUnit.MILLISECONDS))==null)
                    continue;
                // The message is stamped with the number of rows written before it.
                message.index = messageIndex;

                // One extra cell for the leading timestamp column.
                int length = message.items.length + 1;
                if (needHeader.get()) {
                    String[] strItem = new String[length];
                    strItem[0] = "";
                    for (int i = 0; i < length - 1; i++) {
                        // Each header cell is "name--unit". Commas become a full-width comma so
                        // the cell does not split into two CSV columns; for example, "Temp,
                        // oil--C" becomes "Temp， oil--C".
                        String name = message.items[i].name + "--" + message.items[i].unit;
                        if (name.contains(",")) {
                            name = name.replaceAll(",", "，");
                        }
                        strItem[i + 1] = name;
                        // If a hexid repeats, the later index overwrites the earlier one, so the
                        // earlier column never receives values.
                        hashMap.put(message.items[i].hexid, i + 1);
                    }
                    StringBuilder sb = new StringBuilder();
                    if (length > 0) {
                        sb.append(strItem[0]);

                        for(int i = 1; i < length; i++) {
                            sb.append(",").append(strItem[i]);
                        }
                    }

                    this.writeLine(sb.toString());
                    // The header is written once; rows after it reuse hashMap.
                    needHeader.set(false);
                }
                // Row width comes from the header mapping, not from this message. Items whose
                // hexid is unknown are dropped, and unfilled cells are appended by StringBuilder
                // as "null". With a three-item header, every row has 4 cells.
                length = hashMap.size() + 1;
                String[] strItem = new String[length];
                strItem[0] = String.valueOf(message.createTime);
                for (CDSMessage.CDSItem bean : message.items) {
                    if (hashMap.containsKey(bean.hexid)) {
                        strItem[hashMap.get(bean.hexid)] = bean.value;
                    }
                }

                StringBuilder sb = new StringBuilder();
                if (length > 0) {
                    sb.append(strItem[0]);

                    for(int i = 1; i < length; i++) {
                        sb.append(",").append(strItem[i]);
                    }
                }

                this.writeLine(sb.toString());
                // This still runs when writeLine swallowed a write error. An exception thrown
                // earlier in the loop body skips the increment.
                this.messageIndex++;
            } catch (Exception e) {
                // A failure on one message is printed and the loop moves on to the next.
                e.printStackTrace();
            }
        }
        Log.d("CsvRecord", "Data recording exit!");
    }


    /**
     * Each run adds one second and formats it as HH:mm:ss; for example, 3725 s gives "01:02:05".
     * The clock wraps after 24 hours. The ticker reposts itself every 1000 ms until it is removed
     * from the handler.
     */
    public Runnable ticker = new Runnable() {
        @Override
        public final void run() {
            int seconds = ++CsvRecorder.this.elapsedSeconds;
            // GMT keeps the epoch-based Date free of a local offset, so the text is a pure
            // duration.
            CsvRecorder.this.timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date elapsed = new Date((long) seconds * 1000L);
            String formatted = CsvRecorder.this.timeFormat.format(elapsed);
            if (CsvRecorder.this.listener != null) {
                CsvRecorder.this.listener.onRecordListener(CsvRecorder.this.filePath, formatted, CsvRecorder.this.messageIndex);
            }

            CsvRecorder.this.handler.postDelayed(this, 1000L);
        }
    };

}
