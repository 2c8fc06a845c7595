/*
 * Turns a packet that describes a form into a HiddenFuncMessage and publishes it as JSON with code
 * 22; the user's answer goes back in that same packet. The data is read in order: a prompt, two
 * byte blocks shown as hex, fields counted by the header's item count, a second prompt, then
 * buttons counted by the header's button count. An exception stops parsing, and whatever was
 * parsed by then is still sent. onUserInput sets the selection index for keys 65518 and 65519 when
 * parameters are present. For 65519 it also encodes the chosen field's value as three data bytes,
 * and it always sends the packet with the key.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.HiddenFuncMessage;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

public final class HiddenFunction extends BaseProcessor {

    public HiddenFuncMessage hiddenMessage;
    public PacketFrame request;

    @Override
    public final void onStart(int previousState) {
        hiddenMessage = null;
        request = null;
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient dc, PacketFrame message, DAVMNotification dn) {
        request = message;
        // Fields are cleared before the new parse, so a parse that fails early leaves nulls
        // instead of values from the previous packet.
        if (hiddenMessage != null) {
            hiddenMessage.binData = null;
            hiddenMessage.buttons = null;
            hiddenMessage.fields = null;
            hiddenMessage.dataSource = null;
            hiddenMessage.prompt = null;
            hiddenMessage.functionData = null;
            hiddenMessage.title = null;
        } else {
            hiddenMessage = new HiddenFuncMessage();
        }

        //title
        hiddenMessage.title = message.getHeader().getTitle();
        hiddenMessage.functionData = new HiddenFuncMessage.FunctionData();
        hiddenMessage.dataSource = new HiddenFuncMessage.DataSource();
        // The selection count and index come from the header attributes, not from the data.
        hiddenMessage.dataSource.selectCount = message.getHeader().getAttributes().getSelectCount();
        hiddenMessage.dataSource.selectIndex = message.getHeader().getAttributes().getSelectIndex();
        ByteReader br = new ByteReader();
        br.data = message.getData();
        br.position = message.getDataOffset();
        //prompt
        try {
            hiddenMessage.functionData.prompt = br.readString("UTF-8");
            //function data
            hiddenMessage.functionData.hexContent = CommonUtils.byteArrayToHexString(br.readBytes());
            //source data
            hiddenMessage.dataSource.hexContent = CommonUtils.byteArrayToHexString(br.readBytes());
            //list and checkbox
            int itemCount = message.getHeader().getAttributes().getItemCount();
            hiddenMessage.fields = new InputMessage.InputField[itemCount];
            for (int i = 0; i < hiddenMessage.fields.length; i++) {
                // Each field starts with a type byte. A checkbox then has a string that is read
                // but not kept, a label and a state byte. A list has a label, a uint16 count, that
                // many strings and a uint16 selected index. Both kinds end with an enabled byte.
                byte type = br.readByte();
                InputMessage.InputField field = new InputMessage.InputField();
                if (type == 0) {
                    //checkbox
                    field.fieldType = InputMessage.FieldType.CHECKBOX;
                    br.readString("UTF-8");
                    field.fieldText = br.readString("UTF-8");
                    // Overwritten by the trailing enabled byte a few steps later.
                    field.enabled = true;
                    field.defaultValue = new String[]{br.readByte() > 0 ? "1" : "0"};
                } else if (type == 1) {
                    //list
                    field.fieldType = InputMessage.FieldType.LIST;
                    field.fieldText = br.readString("UTF-8");
                    int itemc = (int) br.readUInt16();
                    field.defaultValue = new String[itemc];
                    for (int j = 0; j < field.defaultValue.length; j++) {
                        field.defaultValue[j] = br.readString("UTF-8");
                    }
                    int si = br.readUInt16();
                    // The selected index picks one of the list strings, so the JSON carries the
                    // selected text, not the index.
                    field.selectedValue = field.defaultValue[si];
                } else {
                    // Any other type ends the field loop, leaving this entry and the ones after it
                    // null. Reading then goes on to the prompt, starting right after the type
                    // byte.
                    break;
                }

                byte enabled = br.readByte();
                field.enabled = enabled > 0;
                hiddenMessage.fields[i] = field;
            }

            //prompt
            hiddenMessage.prompt = br.readString("UTF-8");
            //buttons
            int btnCount = message.getHeader().getAttributes().getButtonCount();
            hiddenMessage.buttons = new DTCMessage.ButtonItem[btnCount];
            for (int i = 0; i < hiddenMessage.buttons.length; i++) {
                DTCMessage.ButtonItem btn = new DTCMessage.ButtonItem();
                btn.text = br.readString("UTF-8");
                byte enabled = br.readByte();
                btn.enabled = enabled > 0;
                hiddenMessage.buttons[i] = btn;
            }

        } catch (Exception e) {
            // Truncated or malformed data lands here, and the JSON still goes out with the entries
            // parsed so far.
            e.printStackTrace();
        }

        //send diagnostic message
        String json = JSON.toJSONString(hiddenMessage);
        context.getDiagnosticMessage().setBody(json);
        context.getDiagnosticMessage().setCode(22);
        context.notifyMessageArrived();
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient dc, PacketFrame message, DummyDAVMNotification dn) {
        onDavmMessage((DAVMServiceClient) null, message, (DAVMNotification) null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        // Without parameters, neither the selection index nor the data changes; only the key is
        // set below.
        boolean chooser = userInput.getParameters() != null && userInput.getParameters().length > 0;
        if (chooser) {
            if (userInput.getKey() == 65518) {
                // Integer.valueOf throws NumberFormatException on a parameter that is not a
                // number, and that exception leaves this method.
                request.getHeader().getAttributes().setSelectIndex(Integer.valueOf(userInput.getParameters()[0]));
            } else if (userInput.getKey() == 65519) {
                int index = Integer.valueOf(userInput.getParameters()[0]);
                request.getHeader().getAttributes().setSelectIndex(index);
                // The same index is the header's selection index and the position in fields, so it
                // must name a field that was parsed.
                InputMessage.InputField field = hiddenMessage.fields[index];
                //type byte followed by the value
                byte[] params = new byte[3];
                if (field.fieldType == InputMessage.FieldType.CHECKBOX) {
                    params[0] = 0;
                    params[1] = Integer.valueOf(userInput.getParameters()[1]) > 0 ? (byte) 1 : (byte) 0;
                    params[2] = 0;
                } else {
                    int ui16 = Integer.valueOf(userInput.getParameters()[1]) & 0xFFFF;
                    params[0] = 1;
                    params[1] = (byte) ((0xFF00 & ui16) >> 8);
                    params[2] = (byte) (0xFF & ui16);
                }
                request.setData(params);
            }
        }

        // Every key is written into the packet and sent, and the input always counts as handled.
        request.getHeader().getAttributes().setKey(userInput.getKey());
        sendMessage(request);
        return true;
    }

    @Override
    public final void onStop(int nextState) {
        hiddenMessage = null;
        request = null;
    }

    public HiddenFunction(DiagnosisContext context) {
        super(context, 22, true);
    }
}
