/*
 * Begins a recording file. It writes the same ASCII header that DataStreamPlayer2 checks, then the
 * frame count as a 4-byte int, which is zero at start. onStop closes the file and deletes it when
 * it is empty.
 */
package app.datastream;

import com.draronex.diagnostic.framework.BaseMachine;
import app.archive.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class DataStreamRecorder extends BaseMachine {

    public File file;
    public RandomAccessFile output;
    public int frameCount;
    public long offset;

    public DataStreamRecorder(String file) {
        this.file = new File(file);
        this.offset = 0;
        this.frameCount = 0;
    }


    @Override
    public void onStart() throws IOException {
        if (!file.exists()) {
            FileUtils.createFile(file);
        }

        // "rw" mode does not truncate, so the header overwrites the first bytes of an existing
        // file at offset 0.
        output = new RandomAccessFile(file, "rw");
        byte[] headerBytes = "LXH-DATASTREAM".getBytes("ASCII");
        output.write(headerBytes);

        // writeInt stores 4 big-endian bytes, the form that the player's readInt expects right
        // after the header.
        output.writeInt(frameCount);
    }

    @Override
    public void onStop() {
        if (output != null) {
            try {
                output.close();
                // The count is reset only when close succeeds.
                frameCount = 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
            output = null;
        }
        // Removes a file that was created but never written, for example when onStart failed
        // before the header went out.
        if (file.length() == 0) {
            file.delete();
        }
    }
}
