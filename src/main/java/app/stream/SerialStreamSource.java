/*
 * Stream source over a serial device. Activation checks the path and baud rate, closes any port
 * already open, and opens a new SerialPort whose streams the getters return.
 */
package app.stream;

import android.text.TextUtils;

import com.draronex.diagnostic.rpc.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SerialStreamSource extends StreamSource {

    public SerialPort port;
    public String path;
    public int baudRate = 115200;

    @Override
    public OutputStream getOutputStream() {
        // port is null until onActivate succeeds, so both getters need a prior activation.
        return port.getOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return port.getInputStream();
    }

    @Override
    public final void onActivate() throws Exception {
        // The baud rate must be strictly above 9600, so 9600 itself is rejected while the default
        // 115200 passes.
        boolean valid = !TextUtils.isEmpty(path) && baudRate > 9600;

        if(!valid) {
            throw new Exception("serial port parameters invalid.");
        }

        if(port != null) {
            port.close();
        }

        try {
            port = new SerialPort(new File(path), baudRate, 0);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public final void onDeactivate() {
        if(port != null) {
            port.close();
        }
    }

}
