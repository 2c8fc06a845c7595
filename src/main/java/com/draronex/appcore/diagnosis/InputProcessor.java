/*
 * Turns an input-dialog packet into a one-field InputMessage and posts it to the UI as JSON with
 * code 5. It then writes the user's answer back into the same packet and sends that packet out.
 * The packet is held in request from onDavmMessage until onUserInput and is cleared on start and
 * stop, so input can only be answered after a message has arrived.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import settings.locale.culture.session.CultureSession;
import app.dummy.DavmDummyServiceClient;
import io.netty.buffer.ByteBufUtil;
import app.vci.PacketFrame;

public final class InputProcessor extends BaseProcessor {

    public PacketFrame request;

    public InputProcessor(DiagnosisContext context) {
        super(context, 5, true);
    }

    @Override
    public final void onStart(int state) {
        request = null;
    }

    @Override
    public final void onStop(int state) {
        request = null;
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame body, DAVMNotification notification) {
        request = body;
        InputMessage msg = new InputMessage();
        msg.fields = new InputMessage.InputField[1];
        msg.fields[0] = new InputMessage.InputField();
        msg.title = body.getHeader().getTitle();
        // sub is the code that picks the field type in the branches below.
        int sub = androidx.activity.b_2.e(body);
        int inputLen = body.getHeader().getControl().getMaxLength();
        // input type codes are ASCII characters
        sub = sub == 80 ? 88 : sub;
        // Just above, 80 is turned into 88, so it lands in the HEX group. Any code not listed
        // falls back to TEXT.
        if (sub == 68
                || sub == 100
                || sub == 78
                || sub == 110
                || sub == 70
                || sub == 102) {
            msg.fields[0].fieldType = InputMessage.FieldType.NUMERIC;
        } else if (sub == 88
                || sub == 120
                || sub == 72
                || sub == 104) {
            msg.fields[0].fieldType = InputMessage.FieldType.HEX;
        } else if (sub == 65
                || sub == 97
                || sub == 67
                || sub == 99
                || sub == 85
                || sub == 76) {
            msg.fields[0].fieldType = InputMessage.FieldType.NUMERICANDCHARACTER;
        } else if (sub == 86
                || sub == 118
                || sub == 42
                || sub == 63) {
            msg.fields[0].fieldType = InputMessage.FieldType.TEXT;
        } else if (sub == 35) {
            // 35 is the only code that yields HEX_AND_DEC.
            msg.fields[0].fieldType = InputMessage.FieldType.HEX_AND_DEC;
        } else {
            msg.fields[0].fieldType = InputMessage.FieldType.TEXT;
        }

        // From bodyIndex the body holds two UTF-8 strings in a row: the prompt text, then the
        // default value, which also becomes the initial selection. If reading throws, the fields
        // set so far are kept and the message is still posted.
        ByteUtils.ByteReader reader = new ByteUtils.ByteReader();
        reader.data = body.getBody();
        reader.position = body.getBodyIndex();
        try {
            msg.fields[0].fieldText = reader.readString("UTF-8");
            msg.fields[0].defaultValue = new String[1];
            msg.fields[0].defaultValue[0] = reader.readString("UTF-8");
            msg.fields[0].selectedValue = msg.fields[0].defaultValue[0];
            msg.fields[0].enabled = true;
            msg.fields[0].maxLen = inputLen;
        } catch (Exception e) {
            e.printStackTrace();
        }

        context.getDiagnosticMessage().setBody(JSON.toJSONString(msg));
        context.getDiagnosticMessage().setCode(5);
        context.notifyMessageArrived();
    }

    @Override
    public final boolean onUserInput(UserInput message) {
        // Only dialog types 5, 6, 7, 17, 18 and 19 are answered; any other type returns false, so
        // the input counts as not handled.
        int type = request.getHeader().getControl().getDialogType();
        if (type != 5 && type != 6
                && type != 7 && type != 18
                && type != 17 && type != 19) {
            return false;
        }

        String culture = CultureSession.getInstance().getCulture();
        int key = message.getKey();
        String[] params = message.getParameters();
        // Key 65532, or input with no parameters, resends the packet with its old body. Otherwise
        // the first parameter becomes the body, zero-terminated in the session culture's charset,
        // and an empty string becomes a single 0 byte.
        if (key != 65532 && params != null && params.length > 0) {
            byte[] input = encodeString(params[0], culture);
            if (input == null) {
                input = new byte[]{0};
            }

            request.setBody(input);
        }

        // The key goes into the packet before the packet is written into the shared context
        // buffer.
        androidx.activity.b_2.C(request, key);
        request.writeTo(context.buffer);
        androidx.activity.b_2.y(context.davmParameter);
        context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendMessage();
        return true;
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame body, DummyDAVMNotification notification) {
        // The dummy path reuses the DAVM handling with null client and notification, since that
        // handling reads neither.
        onDavmMessage(null, body, null);
    }
}
