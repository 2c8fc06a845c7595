/*
 * Turns log entries that arrive as dummy notifications into lines of a timestamped text trace and
 * forwards each entry to the app. onDummyMessage parses a JSON payload into a LogEntry, writes one
 * trace line to the shared LogFileWriter when it is open, and offers the entry to logQueue. The
 * dispatcher, built with this handler as its consumer and submitted to the executor group in
 * onStart, leads to accept, which publishes each entry as JSON with code 105. context.enabled
 * marks the first entry of a measurement and is cleared when used. onStop wakes the queue,
 * requests a stop and spins until the dispatcher stops running.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import java.util.function.Consumer;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;
import logging.LogEntry;
import logging.LogFileWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 软件调试日志监听处理类
 */
public final class TraceLogHandler extends BaseProcessor implements Consumer<Object> {
    /**
     * Entries are queued here and published from accept.
     */
    public QueueDispatcher<LogEntry> logQueue;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * English day and month names with milliseconds and an AM/PM marker; this format is used for
     * the two timestamps in the header block.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss.SSS a yyyy", Locale.ENGLISH);
    /**
     * Counts parsed entries and is never reset here; the value 2 selects the fixed wake-mode line.
     */
    public int lineCount = 0;
    /**
     * Microseconds taken from System.nanoTime, which serve as the base for the next delta.
     */
    public long lastTimestamp;
    /**
     * Seconds since the start of the measurement, printed with six decimals on every line.
     */
    public double elapsedSeconds = 0.0D;
    public String lastLine;

    public TraceLogHandler(DiagnosisContext diagnosisContext) {
        // 105 is this handler's message code, also set in accept.
        super(diagnosisContext, 105, true);
    }

    @Override
    public final void accept(Object obj) {
        LogEntry logEntry = (LogEntry) obj;
        // Setting the body and code and then notifying happen under the handler's lock, so two
        // concurrent calls cannot mix their values on the shared diagnostic message.
        synchronized (this) {
            this.context.getDiagnosticMessage().setBody(JSON.toJSONString(logEntry));
            this.context.getDiagnosticMessage().setCode(105);
            this.context.notifyMessageArrived();
        }
    }

    @Override
    public final void onStart(int session) {
        if (this.logQueue == null) {
            this.logQueue = new QueueDispatcher<>(this);
        }

        // The dispatcher is submitted only when it is not already running, so repeated starts do
        // not launch a second one.
        if (!this.logQueue.running.get()) {
            this.context.executorGroup.submit(this.logQueue);
        }
    }

    @Override
    public final void onStop(int session) {
        // onStart must have run first, because logQueue is used here without a null check.
        QueueDispatcher<LogEntry> logQueue = this.logQueue;
        // The queue is woken and a stop is requested, and then the caller spins until running
        // turns false, so onStop returns only after the dispatcher has finished.
        logQueue.queue.wakeUp();
        logQueue.stopRequested.set(true);
        // Wait until the dispatcher has finished running.
        do {
        } while (this.logQueue.running.get());

    }

    @Override
    public final void onDavmMessage(DAVMServiceClient davmServiceClient, PacketFrame packetFrame, DAVMNotification davmNotification) {
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame frame, DummyDAVMNotification davmNotification) {
        byte[] messageContent = (byte[]) davmNotification.getMessageContent();
        // Null or empty payloads are ignored, and they do not advance lineCount.
        if (messageContent != null && messageContent.length != 0) {
            LogEntry logEntry = new LogEntry();

            try {
                String jsonString = new String(messageContent, "UTF-8");
                JSONObject json = null;

                try {
                    // Invalid JSON is printed and the entry dropped before lineCount is
                    // incremented.
                    json = new JSONObject(jsonString);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

                if (json == null) {
                    return;
                }

                // A missing id or data field becomes an empty string.
                logEntry.id = json.optString("id", "");
                logEntry.data = json.optString("data", "");
                ++this.lineCount;
            } catch (UnsupportedEncodingException exception) {
                exception.printStackTrace();
                return;
            }

            this.dateFormat.format(System.currentTimeMillis());
            // The first entry of a measurement writes the header block, resets the clock and sets
            // elapsed time to 0.000000.
            if (this.context.enabled) {
                this.context.enabled = false;
                this.lastTimestamp = System.nanoTime() / 1000L;
                this.elapsedSeconds = 0.0D;
                this.lastLine = androidx.activity.b_2.t("date ").append(this.timeFormat.format(System.currentTimeMillis())).append("\nbase hex  timestamps absolute\n// version 7.0.0\nBegin TriggerBlock ").append(this.timeFormat.format(System.currentTimeMillis())).append("\n ").append(String.format("%.6f", this.elapsedSeconds)).append(" Start of measurement").toString();
            } else {
                long nowMicros = System.nanoTime() / 1000L;
                // The microsecond delta divided by one million gives seconds; 1500000 µs since the
                // last entry adds 1.5, so 2.0 becomes "3.500000".
                double delta = (double) (nowMicros - this.lastTimestamp) / 1000000.0D;
                this.elapsedSeconds += delta;
                this.lastTimestamp = nowMicros;
                // When the running count is exactly 2, a fixed wake-mode event line is written in
                // place of the entry's data.
                if (this.lineCount == 2) {
                    this.lastLine = androidx.activity.b_2.t(" ").append(String.format("%.6f", this.elapsedSeconds)).append(" Li SleepModeEvent 0 starting up in wake mode").toString();
                } else {
                    // Other lines carry the elapsed time, channel 1, the entry id, "RX d 8" and
                    // the data.
                    this.lastLine = androidx.activity.b_2.t(" ").append(String.format("%.6f", this.elapsedSeconds)).append(" 1 ").append(logEntry.id).append("             RX  d  8 ").append(logEntry.data).toString();
                }
            }

            LogFileWriter writer = LogFileWriter.Holder.INSTANCE;
            // The line is written only when the writer is open; an IOException is printed and the
            // entry is still queued.
            if (writer.open) {
                try {
                    writer.file.writeBytes(this.lastLine + "\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            this.dateFormat.format(System.currentTimeMillis());

            QueueDispatcher<LogEntry> dispatcher = this.logQueue;
            // The queue is woken just before the offer, after the file line has been written.
            dispatcher.queue.wakeUp();
            // The entry is queued after the file line is written. Its publication happens in
            // accept.
            dispatcher.queue.offer(logEntry);

        }
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        return false;
    }
}
