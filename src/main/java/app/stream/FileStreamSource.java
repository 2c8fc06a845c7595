/*
 * Stream source backed by a file. Activation opens a read stream from the file's start and an
 * appending write stream on the same file; deactivation closes both and clears them.
 */
package app.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileStreamSource extends StreamSource {

    public FileInputStream input;
    public FileOutputStream output;
    public File file;

    @Override
    public OutputStream getOutputStream() {
        return output;
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public final void onActivate() throws Exception {
        // file must be set before activation; a null file throws before any stream is opened.
        boolean valid = file != null;

        if(!valid) {
            throw new Exception("serial port parameters invalid.");
        }

        try {
            input = new FileInputStream(file);
            // Append mode means writes go after the existing content, which is not truncated.
            output = new FileOutputStream(file, true);
        }
        catch (IOException e) {
            e.printStackTrace();
            // The open failure is logged and rethrown, so the caller sees activation fail.
            throw e;
        }
    }

    @Override
    public final void onDeactivate() {
        try {
            if(input != null) {
                input.close();
                input = null;
            }
            if(output != null) {
                output.close();
                output = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
