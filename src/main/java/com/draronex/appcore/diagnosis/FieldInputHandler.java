/*
 * Parses a form-field input frame into an SInputMessage, sends it to the front end as JSON with
 * code 31, and later writes the user's answers into the same frame and sends it back.
 * onDavmMessage stores the incoming frame in request and reuses inputMessage across frames, and
 * onDummyMessage takes the same path. onUserInput depends on an earlier frame having set both
 * fields. Key 1 with one parameter per field rewrites the frame body with the answers. Key 2, key
 * 65532, or key 1 with a wrong parameter count takes the cancellation path, and any other key is
 * left unhandled.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.appcore.diagnosis.message.SInputMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;
import androidx.activity.b_2;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * For the form field input service, respond to user input events
 *
 */
public final class FieldInputHandler extends BaseProcessor {
    /**
     * The returned result object is temporarily saved
     */
    public SInputMessage inputMessage;
    /**
     * The original message will be backed up later to
     * modify the content and continue the transmission
     */
    public PacketFrame request;

    /**
     * Start form field input service
     *
     * @param context Service context object
     */
    public FieldInputHandler(DiagnosisContext context) {
        // 31 matches the code sent with each JSON message in onDavmMessage.
        super(context, 31, true);
    }

    /**
     * Diagnosis start callback
     */
    @Override
    public final void onStart(int intent) {

    }

    /**
     * Diagnosis end callback
     */
    @Override
    public final void onStop(int intent) {

    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient sender, PacketFrame response, DummyDAVMNotification message) {
        // onDavmMessage reads only the frame, so a dummy frame can be parsed the same way with a
        // null sender and notification.
        onDavmMessage(null, response, null);
    }

    /**
     * Receive diag notifications
     *
     * @param sender   Notification sender
     * @param response Response message
     * @param message  Notification
     */
    @Override
    public final void onDavmMessage(DAVMServiceClient sender, PacketFrame response, DAVMNotification message) {
        // Kept so onUserInput can write the reply into this same frame and send it back.
        this.request = response;

        // One SInputMessage is reused for every frame, and prompt keeps its earlier value when a
        // frame has no @PROMPT entry.
        if (inputMessage != null) {
            inputMessage.fields = null;
        } else {
            inputMessage = new SInputMessage();
        }

        inputMessage.title = response.getHeader().getTitle();

        // count is the largest number of entries read, and an @PROMPT entry can end the loop
        // sooner.
        int count = response.getHeader().getFormat().getCount();

        inputMessage.fields = null;
        List<InputMessage.InputField> mItem = new ArrayList<>();

        byte[] body = response.getBody();
        ByteUtils.ByteReader br = new ByteUtils.ByteReader();
        br.data = body;
        // Reading starts at the body index, so bytes before it are never parsed.
        br.position = response.getBodyIndex();

        for (int i = 0; i < count; ++i) {
            String name = br.readString("UTF-8");
            // An @PROMPT entry has no value or type byte, only the prompt string, and it ends the
            // field list; with count 3 and entries A, B, @PROMPT, two fields result.
            if (name.startsWith("@PROMPT")) {
                inputMessage.prompt = br.readString("UTF-8");
                break;
            }
            String value = br.readString("UTF-8");
            byte btype = br.readByte();

            InputMessage.InputField ip = new InputMessage.InputField();
            // The single default value is wrapped in a one-element array.
            ip.defaultValue = new String[]{value};
            ip.enabled = true;
            ip.fieldText = name;

            // 'P' is remapped to 'X', so it falls into the HEX branch.
            if (btype == 'P') btype = 'X';
            // For example, type 'd' gives NUMERIC, 'h' gives HEX, 'U' gives NUMERICANDCHARACTER,
            // and an unlisted byte such as 'z' gives TEXT.
            if (btype == 'd' || btype == 'D' || btype == 'n' || btype == 'N' || btype == 'f' || btype == 'F') {
                ip.fieldType = InputMessage.FieldType.NUMERIC;
            } else if (btype == 'x' || btype == 'X' || btype == 'h' || btype == 'H') {
                ip.fieldType = InputMessage.FieldType.HEX;
            } else if (btype == 'a' || btype == 'A' || btype == 'c' || btype == 'C' || btype == 'U' || btype == 'L') {
                ip.fieldType = InputMessage.FieldType.NUMERICANDCHARACTER;
            } else if (btype == 'v' || btype == 'V' || btype == '*' || btype == '?') {
                /* Text input */
                ip.fieldType = InputMessage.FieldType.TEXT;
            } else if (btype == '#') {
                /* Hex or decimal input */
                ip.fieldType = InputMessage.FieldType.HEX_AND_DEC;
            } else {
                /* Default input format (None: text input)  */
                ip.fieldType = InputMessage.FieldType.TEXT;
            }
            mItem.add(ip);
        }
        // The array is sized to the fields actually parsed, not to count.
        inputMessage.fields = new InputMessage.InputField[mItem.size()];
        mItem.toArray(inputMessage.fields);
        mItem.clear();

        //Background picture
        inputMessage.imgUrl = br.readString("UTF-8");
        // The image URL and content text follow the field list, or the prompt when it ended the
        // list.
        inputMessage.contentText = br.readString("UTF-8");

        /* Notify front end */
        sendBodyAndCode(JSON.toJSONString(inputMessage), 31);
    }

    /**
     * React to user input
     *
     * @param response User input
     * @return Handled or not
     */
    @Override
    public final boolean onUserInput(UserInput response) {
        switch (response.getKey()) {
            case 1: {
                // One parameter is needed per parsed field; with 3 fields and 2 parameters, the
                // frame is sent with code 65532 and its body is left unchanged.
                if (response.getParameters() == null || response.getParameters().length != inputMessage.fields.length) {
                    // Cancellation
                    b_2.C(request, 65532);
                    break;
                }

                // The pooled buffer must be released once its bytes are copied out.
                ByteBuf msbuf = PooledByteBufAllocator.DEFAULT.buffer();

                /* Construct the response message body  */
                for (int i = 0; i < inputMessage.fields.length; ++i) {
                    byte[] badata;
                    try {
                        // Each answer is encoded as a C string in the charset derived from the
                        // user profile culture, and the answers are written back-to-back in field
                        // order. If a charset is unsupported, only that answer is left out.
                        badata = ByteUtils.convertCStringBytes(response.getParameters()[i], CommonUtils.cultureToCharsetName(context.settings.getUserProfile().getCulture()));
                        msbuf.writeBytes(badata);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // When nothing was written, the body becomes a single zero byte, so the frame
                // never goes out with an empty body.
                if (msbuf.readableBytes() > 0) {
                    // getBytes copies the readable bytes, so the body stays valid after the buffer
                    // is released below.
                    request.setBody(ByteBufUtil.getBytes(msbuf));
                } else {

                    request.setBody(new byte[]{0x00});
                }
                msbuf.release();

                // Send response
                b_2.C(request, 0);
            }
            break;
            case 2:
            // Keys 2 and 65532 share the cancellation path.
            case 65532: {
                // Cancellation
                b_2.C(request, 65532);
            }
            break;
            default:
                // Unknown keys are reported as unhandled, and no frame is sent.
                return false;
        }
        // Both handled paths send the same stored frame, with either the rewritten body or the
        // cancellation code.
        sendMessage(request);
        return true;
    }

}
