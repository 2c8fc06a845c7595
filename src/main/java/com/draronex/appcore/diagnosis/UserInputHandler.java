/*
 * Turns a VM input-request frame into an InputMessage in JSON for the UI, and writes the user's
 * answer back into the same frame to return it to the VM. onDavmMessage stores the frame in
 * request and parses its fields; onUserInput reuses that stored frame, so it must come after
 * onDavmMessage and not after onStart or onStop clear it.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;

import app.vci.PacketFrame;

public final class UserInputHandler extends BaseProcessor {
    /**
     * Last received input frame; onUserInput edits and resends this same object.
     */
    public PacketFrame request;

    public UserInputHandler(DiagnosisContext diagnosisContext) {
        super(diagnosisContext, 6, true);
    }

    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final void onStart(int code) {
        this.request = null;
    }

    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final void onStop(int code) {
        this.request = null;
    }

    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final void onDummyMessage(DavmDummyServiceClient davmDummyServiceClient, PacketFrame packetFrame, DummyDAVMNotification dummyDAVMNotification) {
        onDavmMessage(null, packetFrame, null);
    }

    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame packetFrame, DAVMNotification notification) {
        this.request = packetFrame;
        InputMessage inputMessage = new InputMessage();
        inputMessage.title = packetFrame.getHeader().getTitle();
        // itemCount bounds how many fields are read; each field takes a label string, a value
        // string and an enabled byte from the body.
        int itemCount = packetFrame.getHeader().getFixedHeader().getItemCount();
        ByteUtils.ByteReader byteReader = new ByteUtils.ByteReader();
        byte[] body = packetFrame.getBody();
        int bodyIndex = packetFrame.getBodyIndex();
        byteReader.data = body;
        byteReader.position = bodyIndex;
        ArrayList arrayList = new ArrayList();
        int fieldIndex = 0;
        while (fieldIndex < itemCount) {
            try {
                String readString = byteReader.readString("UTF-8");
                // A label starting with @PROMPT ends parsing; the next string becomes the prompt,
                // and any remaining items are ignored.
                if (readString.startsWith("@PROMPT")) {
                    inputMessage.prompt = byteReader.readString("UTF-8");
                    break;
                }
                InputMessage.InputField inputField = new InputMessage.InputField();
                inputField.fieldText = readString;
                String readString2 = byteReader.readString("UTF-8");
                int readByte = byteReader.readByte() & 255;
                // A value containing '|' becomes a list of options; any other value becomes a
                // single text field.
                if (readString2.indexOf("|") >= 0) {
                    inputField.fieldType = InputMessage.FieldType.LIST;
                    // TextUtils.split takes a regular expression, so the escaped "\\|" splits on
                    // the literal bar.
                    String[] split = TextUtils.split(readString2, "\\|");
                    ArrayList arrayList2 = new ArrayList();
                    // An option prefixed with "@" marks the selected value
                    int selectedIndex = -1;
                    // For example, "A|@B|C" gives options A and C with B selected, and
                    // selectedIndex becomes 1.
                    for (int k = 0; k < split.length; k++) {
                        if (split[k].startsWith("@")) {
                            if (split[k].length() > 1) {
                                inputField.selectedValue = split[k].substring(1);
                            } else {
                                inputField.selectedValue = "";
                            }
                            selectedIndex = k;
                        } else {
                            arrayList2.add(split[k]);
                        }
                    }
                    // Without an "@" marker, the first option is selected, or an empty string when
                    // there are no options.
                    if (selectedIndex <= -1) {
                        if (arrayList2.size() > 0) {
                            inputField.selectedValue = arrayList2.get(0).toString();
                        } else {
                            inputField.selectedValue = "";
                        }
                    } else if (TextUtils.isEmpty(inputField.selectedValue) && selectedIndex < arrayList2.size()) {
                        inputField.selectedValue = arrayList2.get(selectedIndex).toString();
                    }
                    inputField.defaultValue = new String[arrayList2.size()];
                    if (arrayList2.size() > 0) {
                        arrayList2.toArray(inputField.defaultValue);
                    }
                    // Any non-zero enabled byte enables the field.
                    inputField.enabled = readByte != 0;
                    arrayList2.clear();
                } else {
                    inputField.fieldType = InputMessage.FieldType.TEXT;
                    inputField.defaultValue = new String[]{readString2};
                    inputField.enabled = readByte != 0;
                }
                arrayList.add(inputField);
                fieldIndex++;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        inputMessage.fields = new InputMessage.InputField[arrayList.size()];
        if (arrayList.size() > 0) {
            arrayList.toArray(inputMessage.fields);
        }
        // The JSON goes to the UI with code 6 through the shared diagnostic message, unless the
        // context's ready flag makes notifyMessageArrived drop it.
        this.context.getDiagnosticMessage().setBody(JSON.toJSONString(inputMessage));
        this.context.getDiagnosticMessage().setCode(6);
        this.context.notifyMessageArrived();
    }

    /**
     * Answers only frames of types 5, 6, 7, 17, 18 and 19; any other type returns false and sends
     * nothing.
     */
    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final boolean onUserInput(UserInput userInput) {
        if (this.request.getHeader().getFixedHeader().getType() != 5 && this.request.getHeader().getFixedHeader().getType() != 6 && this.request.getHeader().getFixedHeader().getType() != 7 && this.request.getHeader().getFixedHeader().getType() != 18 && this.request.getHeader().getFixedHeader().getType() != 17 && this.request.getHeader().getFixedHeader().getType() != 19) {
            return false;
        }
        byte[] encoded = null;
        String culture = this.context.session.getUserProfile().getCulture();
        int key = userInput.getKey();
        String[] parameters = userInput.getParameters();
        // Typed values replace the body only for key 65530 with at least one parameter; any other
        // key resends the original body.
        if (parameters != null && parameters.length > 0 && key == 65530) {
            encoded = encodeStrings(parameters, culture);
        }
        if (encoded != null) {
            this.request.setBody(encoded);
        }
        PacketFrame.FixedHeader fixedHeader = this.request.getHeader().getFixedHeader();
        // Key 65530 is sent back as selected index 0; any other key is sent as the selected index
        // unchanged.
        if (key == 65530) {
            fixedHeader.setSelectedIndex(0);
        } else {
            fixedHeader.setSelectedIndex(key);
        }
        // The reply goes through the shared buffer and parameter, and sendMessage then rewinds the
        // buffer for the next frame.
        this.request.writeTo(this.context.getBuffer());
        androidx.activity.b_2.y(this.context.getDavmParameter());
        this.context.getDavmParameter().setMessageContent(ByteBufUtil.getBytes(this.context.getBuffer()));
        this.context.sendMessage();
        return true;
    }
}
