/*
 * Connects the VM to the TPMS serial port by the command value that b_2.e takes from each frame.
 * Command 0 powers the module and opens the port, command 1 writes bytes to the port and waits for
 * a reply, and command 2 sets the reply wait time. Command 1 polls receivedFrames for the reply.
 * Each of these branches answers by writing the modified frame into the context buffer, copying it
 * into davmParameter and calling sendMessage. Any other command value gets no reply.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.rpc.serialport.SerialPort;

import app.dummy.DavmDummyServiceClient;

import io.netty.buffer.ByteBufUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import diag.log.DiagConfig;
import diag.log.DiagLog;

import app.serial.SerialListener;
import app.serial.SerialReader;

import app.vci.PacketFrame;

/**
 * readTimeoutMillis starts at 0, so a command 1 that arrives before any command 2 polls no times
 * and replies as a timeout.
 */
public final class TpmsSerialPortHandler extends BaseProcessor implements SerialListener {
    public long readTimeoutMillis;
    public ConcurrentLinkedQueue<byte[]> receivedFrames = new ConcurrentLinkedQueue<>();
    public SerialReader portHolder = SerialReader.SingletonHolder.instance;
    /**
     * When the debug file setting is present, sent bytes are hex-logged; received bytes are
     * hex-logged whether or not it is set.
     */
    public boolean debugEnabled = DiagConfig.getInstance().hasDebugFile;

    public TpmsSerialPortHandler(DiagnosisContext diagContext) {
        super(diagContext, 29, true);
    }

    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification notification) {
        int command = androidx.activity.b_2.e(frame);
        // Reply status for command 0; it becomes 65532 if opening the port fails.
        int result = 65530;
        if (command != 0) {
            if (command == 1) {
                // Body holds a 2-byte big-endian length followed by the bytes to write to the port
                byte[] body = frame.getBody();
                int index = frame.getBodyIndex();
                if (body != null && body.length != 0) {
                    int dataStart = index + 2;
                    // An empty body, or one too short for the two-byte length prefix, ends in the
                    // IndexOutOfBoundsException below.
                    if (dataStart <= body.length) {
                        int high = (body[index] & 0xff) << 8;
                        // For example, prefix bytes 0x01 0x02 give length 258.
                        int length = (body[index + 1] & 0xff | high) & 0xffff;
                        byte[] outgoing = new byte[length];
                        if (length > 0) {
                            System.arraycopy(body, dataStart, outgoing, 0, length);
                        }
                        SerialPort serialPort = portHolder.port;
                        // With no open port the bytes are not sent, but the wait and the reply
                        // still happen.
                        if (serialPort != null) {
                            serialPort.send(outgoing);
                        }
                        if (debugEnabled) {
                            logHex(outgoing, "serialPort:send->", length);
                        }
                        byte[] received = null;
                        long startTime = System.currentTimeMillis();
                        // Poll for a reply until the read timeout expires
                        while (System.currentTimeMillis() - startTime < this.readTimeoutMillis) {
                            // Polls continuously without sleeping; only the first queued frame is
                            // taken, and any others stay queued for the next command 1.
                            received = receivedFrames.poll();
                            if (received != null) {
                                break;
                            }
                        }
                        if (received != null && received.length != 0) {
                            logHex(received, "serialPort:read->", received.length);
                        } else {
                            Log.e("SerialPort",
                                    androidx.activity.b_2.t(">>>>>read data null,receive timeout,")
                                    .append(System.currentTimeMillis()).toString());
                        }
                        // A timeout still replies; the same frame goes back with the received
                        // bytes, converted by ByteUtils.convertCBinary, as its body and selected
                        // index 65530.
                        frame.setBody(ByteUtils.convertCBinary(received));
                        frame.getHeader().getFixedHeader().setSelectedIndex(65530);
                        frame.writeTo(context.buffer);
                        androidx.activity.b_2.y(context.davmParameter);
                        DiagnosisContext diagContext = context;
                        diagContext.davmParameter.setMessageContent(ByteBufUtil.getBytes(diagContext.buffer));
                        context.sendMessage();
                        return;
                    }
                }
                throw new IndexOutOfBoundsException();
            }
            if (command == 2) {
                // Body holds a 4-byte big-endian read timeout
                byte[] body = frame.getBody();
                int index = frame.getBodyIndex();
                if (body == null || body.length == 0 || index + 4 > body.length) {
                    throw new IndexOutOfBoundsException();
                }
                int high = (body[index] & 0xff) << 24 | (body[index + 1] & 0xff) << 16 | (body[index + 2] & 0xff) << 8;
                index += 3;
                // For example, 00 00 75 30 gives 30000 ms; masking with 0xffffffffL keeps the
                // value unsigned.
                this.readTimeoutMillis = (body[index] & 0xff | high) & 0xffffffffL;
                // The acknowledgement carries a two-byte zero body and is sent before the range
                // check below.
                frame.setBody(new byte[]{0, 0});
                frame.getHeader().getFixedHeader().setSelectedIndex(65530);
                frame.writeTo(context.buffer);
                androidx.activity.b_2.y(context.davmParameter);
                DiagnosisContext diagContext = context;
                diagContext.davmParameter.setMessageContent(ByteBufUtil.getBytes(diagContext.buffer));
                context.sendMessage();
                long timeout = this.readTimeoutMillis;
                // Any value below 10000 or above 60000 becomes 60000. Values from 10000 to 60000
                // inclusive are kept unchanged.
                if (timeout < 10000L || timeout > 60000L) {
                    this.readTimeoutMillis = 60000L;
                }
            }
        } else {
            DeviceInfo.powerOnTPMSModule();
            String port = "";
            if (TextUtils.isEmpty("")) {
                AppContext.getContext();
                port = "/dev/ttyS4";
            }
            // Text after the last '|' is dropped; for example, "a|b" becomes "a".
            if (port.contains("|")) {
                port = port.substring(0, port.lastIndexOf("|"));
            }
            DiagLog.debug(androidx.activity.b_2.m("TPMS open tty start, current parameter: ", port));
            try {
                // The handler registers itself as the port's listener.
                portHolder.open(port, this);
            } catch (IOException e) {
                result = 65532;
                DiagLog.error(androidx.activity.b_2.m("TPMS open tty fail, current parameter: ", port));
            }
            // A failed open still replies, with status 65532 instead of 65530.
            androidx.activity.b_2.C(frame, result);
            frame.writeTo(context.buffer);
            androidx.activity.b_2.y(context.davmParameter);
            DiagnosisContext diagContext = context;
            diagContext.davmParameter.setMessageContent(ByteBufUtil.getBytes(diagContext.buffer));
            context.sendMessage();
        }
    }

    /**
     * Writes the first length bytes as uppercase two-digit hex followed by a space, for example
     * {0x0A, 0xFF} gives "0A FF "; length must not exceed bytes.length, and an empty array logs
     * nothing.
     */
    public final void logHex(byte[] bytes, String tag, int length) {
        if (bytes.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < length; k++) {
                sb.append(String.format(Locale.ENGLISH, "%02X ", Integer.valueOf(bytes[k] & 255)));
            }
            Log.d(tag, sb.toString());
        }
    }

    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final void onStart(int code) {
    }

    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final void onStop(int code) {
    }

    /**
     * Dummy-client frames take the same path; onDavmMessage uses neither the client nor the
     * notification.
     */
    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final void onDummyMessage(DavmDummyServiceClient davmDummyServiceClient, PacketFrame packetFrame, DummyDAVMNotification dummyDAVMNotification) {
        onDavmMessage(null, packetFrame, null);
    }

    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final boolean onUserInput(UserInput userInput) {
        return false;
    }
}
