package app.datastream;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.framework.BaseMachine;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.archive.ArchiveUtils;

/**
 * Plays a .cds record (the file DataStreamRecorder starts: "LXH-DATASTREAM", a 4-byte frame
 * count, then per frame an 8-byte index, an 8-byte time, the 8-byte offset of the next frame, a
 * 4-byte length and the gzip JSON of the page). While playing a frame is shown every 100 ms
 * unless paused; frames can also be stepped or sought. Every frame and the end go to the listener
 * as PlayState.
 */
public final class DataStreamPlayer extends BaseMachine implements Runnable {
    public static final String HEADER = "LXH-DATASTREAM";

    public static final class Frame {
        public long index;
        public long timestamp;
        public long offset;
        public long prevOffset;
        public long nextOffset;
        public byte[] data;
    }

    public final String path;
    public final DataStreamPlayListener listener;
    public RandomAccessFile dataFile;
    public Frame frame;
    public volatile int frameIndex = -1;
    public int frameCount;
    public long firstOffset;
    public final HashMap<Long, Long> prevOffsets = new HashMap<>();
    public final AtomicBoolean paused = new AtomicBoolean(false);
    public final AtomicBoolean playing = new AtomicBoolean(false);
    public volatile boolean keepAlive = true;
    public final PlayState playState = new PlayState();

    public DataStreamPlayer(String path, DataStreamPlayListener listener) {
        this.path = path;
        this.listener = listener;
    }

    @Override
    public void onStart() throws IOException {
        dataFile = new RandomAccessFile(path, "r");
        byte[] header = new byte[HEADER.length()];
        dataFile.readFully(header);
        if (!HEADER.equals(new String(header, "ASCII"))) {
            throw new IOException("record file format invalid.");
        }
        frameCount = dataFile.readInt();
        firstOffset = dataFile.getFilePointer();
        playing.set(true);
        new Thread(this).start();
    }

    @Override
    public final void run() {
        while (keepAlive && isRunning()) {
            if (!paused.get()) {
                nextFrame();
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Reads the frame at the file position and leaves the position at the next frame.
     */
    public final synchronized void readFrame() throws IOException {
        Frame read = new Frame();
        read.offset = dataFile.getFilePointer();
        Long prev = prevOffsets.get(read.offset);
        read.prevOffset = prev == null ? firstOffset : prev;
        read.index = dataFile.readLong();
        read.timestamp = dataFile.readLong();
        read.nextOffset = dataFile.readLong();
        int length = dataFile.readInt();
        read.data = new byte[length];
        dataFile.readFully(read.data);
        prevOffsets.put(read.nextOffset, read.offset);
        dataFile.seek(read.nextOffset);
        frame = read;
    }

    /**
     * Shows the next frame; after the last one the player stops.
     */
    public final synchronized void nextFrame() {
        if (!isRunning()) {
            return;
        }
        if (frameIndex + 1 >= frameCount) {
            stop();
            return;
        }
        try {
            readFrame();
            frameIndex++;
            showFrame(ArchiveUtils.decompressForGzip(frame.data));
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Shows frame index (0-based), walking the frames from the first.
     */
    public final synchronized void seekFrame(int index) {
        if (!isRunning() || index < 0 || index >= frameCount) {
            return;
        }
        try {
            dataFile.seek(firstOffset);
            for (int i = 0; i < index; i++) {
                readFrame();
            }
            frameIndex = index - 1;
            nextFrame();
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    public final void resume() {
        paused.set(false);
    }

    public final void showFrame(String json) {
        CDSMessage page = JSON.parseObject(json, CDSMessage.class);
        playState.setState("FRAME");
        playState.setFrameData(page);
        playState.setCurrentFrameIndex(frameIndex);
        playState.setFrameCount(frameCount);
        playState.setErrorCode(0);
        playState.setErrorText("");
        playState.setFilePath(path);
        listener.onDataStreamPlayNotify(playState);
    }

    @Override
    public void onStop() {
        playing.set(false);
        try {
            if (dataFile != null) {
                dataFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        playState.setState("STOP");
        playState.setCurrentFrameIndex(frameIndex);
        playState.setFrameCount(frameCount);
        playState.setFilePath(path);
        listener.onDataStreamPlayNotify(playState);
    }
}
