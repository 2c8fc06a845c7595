/*
 * Dispatches frames of code 17 to a ZooProcessor chosen by a selector value read from the frame,
 * and serves as that processor's responder. onDavmMessage gives the chosen processor the header
 * subType, the session, this handler, the context and the frame as output channel, then passes it
 * a reader at the body start. Selectors 4 and 8 reuse shared instances held in SharedInstances,
 * while the others get a new processor per frame. Unknown selectors and processor exceptions
 * unlock the context with 65532. onUserInput answers 65532 directly, or for key 17 rebuilds the
 * body with buildFrame and dispatches the stored frame again.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.appcore.zoo.CarInfoHandler;
import com.draronex.appcore.zoo.DtcQueryHandler;
import com.draronex.appcore.zoo.EcuDataDownloadProcessor;
import com.draronex.appcore.zoo.EmulateHandler;
import com.draronex.appcore.zoo.FcaAutoAuthProcessor;
import com.draronex.appcore.zoo.GetVpinHandler;
import com.draronex.appcore.zoo.HttpTransferProcessor;
import com.draronex.appcore.zoo.OssSyncProcessor;
import com.draronex.appcore.zoo.PayServiceHandler;
import com.draronex.appcore.zoo.RemoteQueryHandler;
import com.draronex.appcore.zoo.Zoo4CallServiceByDiagProcessor;
import com.draronex.appcore.zoo.ZooProcessor;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import listener.ZooCallback;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;
import shared.SharedInstances;
import io.netty.buffer.ByteBufUtil;

import java.io.UnsupportedEncodingException;

public final class ZooHandler extends BaseProcessor implements ZooCallback {
    public PacketFrame request;

    public ZooHandler(DiagnosisContext diagnosisContext) {
        super(diagnosisContext, 17, true);
    }

    /**
     * Layout: the type as two big-endian bytes, then the ASCII payload, then one zero byte. Type
     * 103 with "AB" gives five bytes 0x00 0x67 'A' 'B' 0x00, and type 101 with no payload gives
     * 0x00 0x65 0x00.
     */
    public final byte[] buildFrame(int type, String payload) {
        byte[] payloadBytes = null;

        if (!TextUtils.isEmpty(payload)) {
            try {
                // An UnsupportedEncodingException is ignored and leaves payloadBytes null, which
                // produces the 3-byte form.
                payloadBytes = payload.getBytes("ASCII");
            } catch (UnsupportedEncodingException e) {
                // Ignore.
            }
        }

        // The length is the payload plus two type bytes plus one terminator; a null or empty
        // payload gives 3.
        int frameLength = payloadBytes == null ? 3 : payloadBytes.length + 2 + 1;
        byte[] frame = new byte[frameLength];
        // Only the low 16 bits of type are kept; higher bits are dropped.
        frame[0] = (byte) ((type & 65280) >> 8);
        frame[1] = (byte) (type & 255);

        if (payloadBytes == null) {
            frame[2] = 0;
        } else {
            System.arraycopy(payloadBytes, 0, frame, 2, payloadBytes.length);
            frame[frameLength - 1] = 0;
        }

        return frame;
    }

    /**
     * Handles a Zoo DAVM message.
     *
     * @param client DAVM service client
     * @param frame packet frame
     * @param notification DAVM notification
     */
    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification notification) {
        this.request = frame;
        ZooProcessor handler1;
        ZooProcessor handler2;
        // Selectors 2 and 3 both map to EmulateHandler; any value outside 1 to 12 leaves no
        // handler.
        switch (androidx.activity.b_2.e(frame)) {
            case 1:
                handler1 = new GetVpinHandler();
                handler2 = handler1;
                break;
            case 2:
            case 3:
                handler1 = new EmulateHandler();
                handler2 = handler1;
                break;
            case 4:
                // Created lazily and then reused across frames, so its state carries over from one
                // call to the next.
                if (SharedInstances.payServiceHandler == null) {
                    SharedInstances.payServiceHandler = new PayServiceHandler();
                }
                handler2 = SharedInstances.payServiceHandler;
                break;
            case 5:
                handler1 = new RemoteQueryHandler();
                handler2 = handler1;
                break;
            case 6:
                handler1 = new CarInfoHandler();
                handler2 = handler1;
                break;
            case 7:
                handler1 = new HttpTransferProcessor();
                handler2 = handler1;
                break;
            case 8:
                if (SharedInstances.dtcQueryHandler == null) {
                    SharedInstances.dtcQueryHandler = new DtcQueryHandler();
                }
                handler2 = SharedInstances.dtcQueryHandler;
                break;
            case 9:
                handler1 = new EcuDataDownloadProcessor();
                handler2 = handler1;
                break;
            case 10:
                handler1 = new Zoo4CallServiceByDiagProcessor();
                handler2 = handler1;
                break;
            case 11:
                handler1 = new OssSyncProcessor();
                handler2 = handler1;
                break;
            case 12:
                handler1 = new FcaAutoAuthProcessor();
                handler2 = handler1;
                break;
            default:
                handler2 = null;
                break;
        }

        if (handler2 != null) {
            // Every field is set before handle runs, and the processor reads them while handling.
            handler2.type = frame.getHeader().getDetail().getSubType();
            handler2.sessionContext = this.context.session;
            handler2.responder = this;
            handler2.diagnosis = this.context;
            handler2.outputChannel = frame;
            ZooMessage zooMessage = new ZooMessage();
            // The message repeats the selector as zooType with subType 0, while the processor's
            // own type comes from the header subType.
            zooMessage.zooType = androidx.activity.b_2.e(frame);
            zooMessage.subType = 0;
            handler2.message = zooMessage;
            ByteUtils.ByteReader byteReader = new ByteUtils.ByteReader();
            byteReader.data = this.request.getBody();
            byteReader.position = this.request.getBodyIndex();
            try {
                // Exceptions from a processor are printed, then 65532 is unlocked so the caller is
                // not left waiting.
                handler2.handle(byteReader);
            } catch (Exception e) {
                e.printStackTrace();
                this.context.unlockWithKey(65532);
            }
        } else {
            this.context.unlockWithKey(65532);
        }
    }

    /**
     * Called when this processor is started.
     */
    @Override
    public final void onStart(int session) {
        this.request = null;
    }

    /**
     * Called when this processor is stopped.
     */
    @Override
    public final void onStop(int session) {
        this.request = null;
    }

    /**
     * Handles a dummy DAVM message.
     */
    @Override
    public final void onDummyMessage(DavmDummyServiceClient dummyClient, PacketFrame frame, DummyDAVMNotification notification) {
        this.onDavmMessage(null, frame, null);
    }

    /**
     * Handles user input.
     */
    @Override
    public final boolean onUserInput(UserInput input) {
        // On 65532 the stored frame, when present, is passed with the key to b_2.C, and the
        // context is unlocked with 65532 in either case.
        if (input.getKey() == 65532) {
            if (this.request != null) {
                androidx.activity.b_2.C(this.request, 65532);
            }

            this.context.unlockWithKey(65532);
        } else {
            int key = input.getKey();
            String[] parameters = input.getParameters();
            // Input without parameters, or with a key other than 17, is reported handled but does
            // nothing.
            if (parameters != null && parameters.length != 0) {
                if (key == 17) {
                    // The first parameter must be numeric; otherwise Integer.valueOf throws
                    // NumberFormatException.
                    int type = Integer.valueOf(parameters[0]);
                    byte[] payload = null;
                    switch (type) {
                        case 101:
                        case 102:
                        case 104:
                        case 105:
                            payload = buildFrame(type, null);
                            break;
                        case 103:
                            // Type 103 needs a second parameter as payload; with only one
                            // parameter the array access throws.
                            payload = buildFrame(type, parameters[1]);
                            break;
                        default:
                            // Other types are reported handled without sending anything.
                            return true;
                    }

                    // The stored frame gets the new body and is dispatched again with null client
                    // and notification; an earlier frame must have set request.
                    this.request.setBody(payload);
                    this.dispatch(null, this.request, null);
                }

            }
        }

        return true;
    }

    /**
     * Serialises the frame into the shared context buffer, copies those bytes into davmParameter
     * and sends them through the context.
     */
    public final void sendResponse(PacketFrame packetFrame) {
        packetFrame.writeTo(this.context.buffer);
        this.context.davmParameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
        androidx.activity.b_2.y(this.context.davmParameter);
        this.context.sendMessage();
    }

    /**
     * Publishes a string body to the app under code 17, the code this handler was built with.
     */
    public final void sendBody(String str) {
        this.context.getDiagnosticMessage().setBody(str);
        this.context.getDiagnosticMessage().setCode(17);
        this.context.notifyMessageArrived();
    }
}
