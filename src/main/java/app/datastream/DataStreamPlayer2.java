/*
 * Replays a recorded data-stream file as a timed sequence of frames. onStart checks the file's
 * ASCII header and posts MSG_INIT. handleMessage then reads the frame table, parses the frames,
 * sorts them by createTime and dispatches a START state. Each later message dispatches one FRAME
 * state and schedules another 100 ms on, sharing frameIndex as the cursor. After the last frame it
 * calls stop, and onStop closes the file and dispatches a STOP state. Every state reaches the
 * listener through dispatchState, which adds the file path.
 */
package app.datastream;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.framework.ScheduleMachine;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public final class DataStreamPlayer2 extends ScheduleMachine {

    /**
     * Error codes carried in stop states; MSG_INIT is the message code that triggers loading the
     * frame table.
     */
    private static final int PLAY_STOP_READ_FILE_FILE = 40001;
    private static final int PLAY_STOP_DATA_STREAM_FILE_ERROR = 40002;
    private static final int PLAY_STOP_FILE_FORMAT_ERROR = 40003;
    private static final int MSG_INIT = 1000;

    /**
     * One object is updated and dispatched again for START, FRAME and STOP. updateState replaces
     * it with a fresh stop state on errors.
     */
    public PlayState playState;
    /**
     * When true, handleMessage dispatches the frame but does not schedule the next message;
     * loading sets it to false.
     */
    public AtomicBoolean pending;
    public AtomicBoolean idle;
    public File file;
    public ArrayList<CDSMessage> frames;
    public RandomAccessFile stream;
    public DataStreamPlayListener listener;
    /**
     * Index of the next frame to dispatch. It is volatile because handler callbacks and start and
     * stop can run on different threads. onStop resets it to 0.
     */
    public volatile int frameIndex;

    public DataStreamPlayer2(String file, DataStreamPlayListener streamPlayListener) {
        frames = new ArrayList<>();
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    synchronized (DataStreamPlayer2.this) {
                        if (!isRunning()) {
                            return;
                        }
                        if (frameIndex >= frames.size()) {
                            return;
                        }
                        try {
                            sendFrame(frameIndex);
                        } catch (Exception e) {
                            stop();
                            e.printStackTrace();
                        } finally {
                            frameIndex++;
                            try {
                                Message msg2 = getScheduleHandler().obtainMessage(0);
                                getScheduleHandler().sendMessageDelayed(msg2, 100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } else {
                    super.handleMessage(msg);

                }
            }
        };
        this.file = new File(file);
        playState = new PlayState();
        this.listener = streamPlayListener;
        pending = new AtomicBoolean(false);
        idle = new AtomicBoolean(true);
    }

    /**
     * A fresh state, not the shared playState, with index and count zero and the given error.
     */
    public PlayState buildStopState(int errorCode, String errorMsg) {
        PlayState state = new PlayState();
        state.setCurrentFrameIndex(0);
        state.setErrorCode(errorCode);
        state.setErrorText(errorMsg);
        state.setFrameCount(0);
        state.setState("STOP");
        return state;

    }

    @Override
    public void onStart() {
        super.onStart();
        synchronized (this) {
            try {
                // The file is read only on the first start. A later start with frames already
                // loaded just clears idle and keeps the current frameIndex.
                if (this.frames.size() <= 0) {
                    if (!file.exists()) {
                        updateState(buildStopState(PLAY_STOP_READ_FILE_FILE, "record file not found."));
                        return;
                    }
                    // verifyHeader also opens stream and leaves its pointer just past the header.
                    // MSG_INIT relies on that position to read the frame count.
                    if (!verifyHeader()) {
                        updateState(buildStopState(PLAY_STOP_DATA_STREAM_FILE_ERROR, "record file format invalid."));
                        return;
                    }
                    Message msg = getScheduleHandler().obtainMessage(MSG_INIT);
                    getScheduleHandler().sendMessageDelayed(msg, 0);
                } else {
                    idle.set(false);
                }
            } catch (Exception e) {
                // read file error
                e.printStackTrace();
                // Any exception here, for example failing to open the file, is reported under the
                // format error code.
                updateState(buildStopState(PLAY_STOP_FILE_FORMAT_ERROR, "record file not found."));
            }
        }


    }

    /**
     * Opens the file in "rw" mode and reads as many bytes as the header string has characters. A
     * shorter file leaves zero bytes in the buffer, so the comparison fails. The stream stays open
     * in the field until onStop.
     */
    public boolean verifyHeader() throws IOException {
        stream = new RandomAccessFile(file, "rw");
        byte[] verifyBytes = new byte["LXH-DATASTREAM".length()];
        stream.read(verifyBytes);
        String verify = new String(verifyBytes, "ASCII");
        if (verify.equals("LXH-DATASTREAM")) {
            return true;
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        playState.setErrorCode(0);
        playState.setErrorText("");
        // The STOP state carries the cursor at stop time and the loaded count, plus the time range
        // when any frames were loaded.
        playState.setCurrentFrameIndex(frameIndex);
        playState.setFrameCount(frames.size());
        if (!frames.isEmpty()) {
            playState.setStartTimestamp(frames.get(0).createTime);
            playState.setEndtTimestamp(frames.get(frames.size() - 1).createTime);
        }
        playState.setState("STOP");
        dispatchState(playState);
        frameIndex = 0;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive while the machine is not running are dropped, including a pending
        // MSG_INIT.
        if (!isRunning()) {
            return;
        }
        if (msg.what == MSG_INIT) {
            try {
                // After the header comes an int frame count, then one entry per frame: long index,
                // long timestamp, long position of the next entry, int length, and that many data
                // bytes.
                int frameCount = stream.readInt();
                // Rejects a negative count, or one larger than the bytes left in the file, before
                // the loop starts. Example: with 1,000 bytes left, a count of 2,000 fails at once.
                if (frameCount < 0 || frameCount > stream.length() - stream.getFilePointer()) {
                    throw new IOException("invalid frame count: " + frameCount);
                }
                ArrayList<byte[]> frameData = new ArrayList<>();
                Log.d(TAG, "start .............................");
                for (int i = 0; i < frameCount; i++) {
                    long index = stream.readLong();
                    long timestamp = stream.readLong();
                    long pos = stream.readLong();
                    int len = stream.readInt();
                    // Same bound for each frame's length, checked before the buffer is allocated.
                    if (len < 0 || len > stream.length() - stream.getFilePointer()) {
                        throw new IOException("invalid frame length: " + len);
                    }
                    byte[] data = new byte[len];
                    stream.read(data);
                    frameData.add(data);
                    // Moves to the stored next-entry position instead of reading on in sequence,
                    // so entries need not sit back to back.
                    stream.seek(pos);
                }
                // Parses the buffers in parallel and then sorts by createTime, so playback follows
                // recorded time rather than file order.
                List<CDSMessage> _frames = frameData.parallelStream().map((data) -> {
                    CDSMessage msg2 = CDSMessage.parseFrom(data, false);
                    return msg2;
                }).sorted(Comparator.comparingLong(b -> b.createTime)).collect(Collectors.toList());
                frames.addAll(_frames);
                Log.d(TAG, "end12 ............................." + frames.size());
                frameData.clear();
                if (playState == null) {
                    playState = new PlayState();
                }
                playState.setErrorText("");
                playState.setErrorCode(0);
                // A file with a frame count of 0 fails here on get(0), and the catch below reports
                // it as a format error.
                playState.setStartTimestamp(frames.get(0).createTime);
                playState.setEndtTimestamp(frames.get(frames.size() - 1).createTime);
                playState.setState("START");
                playState.setFrameData(frames.get(0).copy());
                playState.setFrameCount(frameCount);
                playState.setCurrentFrameIndex(frameIndex);
                playState.setCurrentTimestamp(frames.get(0).createTime);
                dispatchState(playState);
                idle.set(false);
                pending.set(false);
                // START already carries frame 0, so the first FRAME message shows frame 1.
                frameIndex++;
                return;
            } catch (Exception e) {
                // invalid file
                e.printStackTrace();
                stop();
                updateState(buildStopState(PLAY_STOP_FILE_FORMAT_ERROR, "record file format invalid."));
            }
            return;
        }
        // Scheduling is skipped while pending is true.
        boolean scheduled = pending.get() ? false : true;
        // An out-of-range cursor, such as after a reset, dispatches nothing and schedules nothing.
        if (frameIndex > (frames.size() - 1) || frameIndex < 0) {
            return;
        }
        CDSMessage cdsMessage = frames.get(frameIndex);
        playState.setState("FRAME");
        playState.setFrameData(cdsMessage.copy());
        playState.setErrorText("");
        playState.setErrorCode(0);
        // Reported one-based here. Example: frameIndex 4 is sent as current index 5 of
        // frames.size().
        playState.setCurrentFrameIndex(frameIndex + 1);
        playState.setFrameCount(frames.size());
        playState.setStartTimestamp(frames.get(0).createTime);
        playState.setEndtTimestamp(frames.get(frames.size() - 1).createTime);
        playState.setCurrentTimestamp(cdsMessage.createTime);
        dispatchState(playState);
        // The next frame is due after a fixed 100 ms, about ten frames per second, whatever the
        // gap between recorded timestamps.
        if (scheduled) {
            try {
                Message msg2 = getScheduleHandler().obtainMessage(0);
                getScheduleHandler().sendMessageDelayed(msg2, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        frameIndex++;
        // Example: with 3 frames, sending index 2 moves the cursor to 3, which equals the size, so
        // playback stops.
        if (frameIndex >= frames.size()) {
            stop();
            return;
        }

    }

    /**
     * Dispatches the frame at index but reports the current frameIndex field as the position. The
     * frame's timestamp comes in through setFrameData.
     */
    public void sendFrame(int index) {
        CDSMessage cdsMessage = frames.get(index);
        playState.setState("FRAME");
        playState.setFrameData(cdsMessage.copy());
        playState.setErrorText("");
        playState.setErrorCode(0);
        playState.setCurrentFrameIndex(frameIndex);
        playState.setFrameCount(frames.size());
        playState.setStartTimestamp(frames.get(0).createTime);
        playState.setEndtTimestamp(frames.get(frames.size() - 1).createTime);
        dispatchState(playState);
    }

    /**
     * Every dispatched state gets the file path. With no listener, the state is only logged.
     */
    public void dispatchState(PlayState state) {
        state.setFilePath(file.getPath());
        if (state.getFrameData() != null) {
            Log.d(TAG, ">>>>>>>>>>>>>>>cd msg index=" + state.getFrameData().index);
        }
        if (listener != null) {
            listener.onDataStreamPlayNotify(state);
        }
    }

    public void updateState(PlayState state) {
        this.playState = state;
        dispatchState(this.playState);
    }
}
