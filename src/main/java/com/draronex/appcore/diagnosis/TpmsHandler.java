/*
 * Decodes a tire pressure monitoring packet into a TpmsNewMessage, publishes it as JSON with code
 * 43, and decides whether to unlock the service right away. One ByteReader reads the body strictly
 * in wire order: header bytes, menu items, menus with buttons, tires, diagnostic and programming
 * state, programming ids, optional learn text, two sensor info tables and car info. After
 * publishing, an unlock follows when a tire or the programming state has a low nibble of 1. If a
 * tire was selected, that unlock uses a key saved by onUserInput. onUserInput writes the chosen
 * key and optional 16-bit parameters back into the last frame and sends it, or unlocks directly.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.diagnosis.message.TpmsNewMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import androidx.activity.b_2;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

import io.netty.buffer.ByteBufUtil;

public final class TpmsHandler extends BaseProcessor {

    /**
     * Last decoded frame. onUserInput edits its header key and may replace its body before
     * resending it.
     */
    public PacketFrame response;
    /**
     * Input held over from onUserInput while isSelectRegTire was true; the next onDavmMessage uses
     * and consumes it.
     */
    public UserInput userInput;
    public ByteUtils.ByteReader byteReader = null;
    /**
     * True when the last decoded packet had a tire whose activeState low nibble is 1. It decides
     * whether onUserInput sends now or defers.
     */
    public boolean isSelectRegTire = false;

    public TpmsHandler(DiagnosisContext context) {
        // Handler code 43, the same code set on each published message.
        super(context, 43, true);
    }

    @Override
    public final void onStart(int messageType) {

    }

    @Override
    public final void onStop(int messageType) {

    }

    @Override
    public final void onDavmMessage(DAVMServiceClient serviceClient, PacketFrame message, DAVMNotification notification) {
        this.response = message;

        // A fresh reader for each packet, positioned at the frame's body offset.
        byteReader = new ByteUtils.ByteReader();
        byteReader.data = response.getBody();
        byteReader.position = response.getBodyIndex();
        //解析包头
        int flag = b_2.e(message);

        final TpmsNewMessage newTpmsMessage = new TpmsNewMessage();
        newTpmsMessage.flag = flag;

        // Each byte is masked with 0xFF so it reads as 0..255 rather than a negative Java byte.
        int curMenuType = byteReader.readByte() & 0xFF;
        int idBase = byteReader.readByte() & 0xFF;
        int pressureUnit = byteReader.readByte() & 0xFF;
        int tempUnit = byteReader.readByte() & 0xFF;
        int tireSelect = byteReader.readByte() & 0xFF;

        newTpmsMessage.curMenuType = curMenuType;
        newTpmsMessage.idBase = idBase;
        newTpmsMessage.pressureUnit = pressureUnit;
        newTpmsMessage.tempUnit = tempUnit;
        newTpmsMessage.tireSelect = tireSelect;
        //菜单列表
        int menuItemCount = byteReader.readByte() & 0xFF;
        newTpmsMessage.menuItems = new TpmsNewMessage.MenuItem[menuItemCount];
        for (int i = 0; i < menuItemCount; i++) {
            int menuType = byteReader.readByte() & 0xFF;
            String menuText = byteReader.readString("UTF-8");
            int flagMenu = byteReader.readByte() & 0xFF;
            newTpmsMessage.menuItems[i] = new TpmsNewMessage.MenuItem();
            newTpmsMessage.menuItems[i].menuType = menuType;
            newTpmsMessage.menuItems[i].menuText = menuText;
            newTpmsMessage.menuItems[i].flagMenu = flagMenu;
        }
        //菜单列表
        int menuCount = byteReader.readByte() & 0xFF;
        // Each menu carries its own counted list of buttons, each being a name string, a 4-byte id
        // and an enable byte.
        newTpmsMessage.menus = new TpmsNewMessage.TpmsMenu[menuCount];
        for (int j = 0; j < menuCount; j++) {
            int menuType = byteReader.readByte() & 0xFF;
            newTpmsMessage.menus[j] = new TpmsNewMessage.TpmsMenu();
            newTpmsMessage.menus[j].menuType = menuType;

            //菜单中按钮
            int buttonCount = byteReader.readByte() & 0xFF;
            newTpmsMessage.menus[j].buttons = new TpmsNewMessage.TpmsButton[buttonCount];
            for (int k = 0; k < buttonCount; k++) {
                String btnName = byteReader.readString("UTF-8");
                // The unsigned 32-bit id is cast to int, so ids above 0x7FFFFFFF come out
                // negative.
                int btnId = (int) byteReader.readUInt32();// 双字4字节，
                // Any nonzero byte enables the button.
                boolean isEnable = (byteReader.readByte() != 0x00);

                TpmsNewMessage.TpmsButton tempBtn = new TpmsNewMessage.TpmsButton();
                tempBtn.btnName = btnName;
                tempBtn.btnId = btnId;
                tempBtn.isEnabled = isEnable;

                newTpmsMessage.menus[j].buttons[k] = tempBtn;

            }


        }
        //轮胎列表
        int tireCount = byteReader.readByte() & 0xFF;
        newTpmsMessage.tires = new TpmsNewMessage.TpmsTire[tireCount];
        for (int j = 0; j < tireCount; j++) {
            // Fifteen fields per tire are read in this exact order. Any change in the wire layout
            // must be mirrored here, or the reader misaligns every later field.
            int activeState = byteReader.readByte() & 0xFF;
            String activeId = byteReader.readString("UTF-8");
            int activeIdType = byteReader.readByte() & 0xFF;

            String obdid = byteReader.readString("UTF-8");
            int obdtype = byteReader.readByte() & 0xFF;

            String programID = byteReader.readString("UTF-8");
            String programSn = byteReader.readString("UTF-8");
            String pressure = byteReader.readString("UTF-8");
            int pressureType = byteReader.readByte() & 0xFF;

            String sensorInfoFreq = byteReader.readString("UTF-8");
            String sensorInfoTemp = byteReader.readString("UTF-8");
            String batteryInfo = byteReader.readString("UTF-8");
            int batteryType = byteReader.readByte() & 0xFF;

            int bubbleType = byteReader.readByte() & 0xFF;
            String bubbleInfo = byteReader.readString("UTF-8");

            newTpmsMessage.tires[j] = new TpmsNewMessage.TpmsTire();
            newTpmsMessage.tires[j].activeState = activeState;
            newTpmsMessage.tires[j].activeId = activeId;
            newTpmsMessage.tires[j].activeIdType = activeIdType;
            newTpmsMessage.tires[j].OBDID = obdid;
            newTpmsMessage.tires[j].obdType = obdtype;
            newTpmsMessage.tires[j].programID = programID;
            newTpmsMessage.tires[j].programSn = programSn;
            newTpmsMessage.tires[j].pressure = pressure;
            newTpmsMessage.tires[j].pressureType = pressureType;
            newTpmsMessage.tires[j].sensorInfoFreq = sensorInfoFreq;
            newTpmsMessage.tires[j].sensorInfoTemp = sensorInfoTemp;
            newTpmsMessage.tires[j].batteryInfo = batteryInfo;
            newTpmsMessage.tires[j].batteryType = batteryType;
            newTpmsMessage.tires[j].bubbleType = bubbleType;
            newTpmsMessage.tires[j].bubbleInfo = bubbleInfo;
        }

        // These six values are read here to keep the wire order, but they are stored on the
        // message only after the programming list and the learn text.
        int Diagnosised = byteReader.readByte() & 0xFF;
        int DTCNum = byteReader.readByte() & 0xFF;
        int DTCType = byteReader.readByte() & 0xFF;

        int progInfoTire = byteReader.readByte() & 0xFF;
        int progInfoState = byteReader.readByte() & 0xFF;
        String progInfo = byteReader.readString("UTF-8");
        int progProc = byteReader.readByte() & 0xFF;

        // Programming entries are counted pairs of id and serial strings.
        int progCount = byteReader.readByte() & 0xFF;
        newTpmsMessage.progItems = new TpmsNewMessage.ProgItem[progCount];
        for (int l = 0; l < progCount; l++) {
            String programID = byteReader.readString("UTF-8");
            String programSn = byteReader.readString("UTF-8");

            newTpmsMessage.progItems[l] = new TpmsNewMessage.ProgItem();
            newTpmsMessage.progItems[l].programID = programID;
            newTpmsMessage.progItems[l].programSn = programSn;
        }

        // Only a byte of exactly 0x01 means learn mode. The title and content strings are on the
        // wire only then; otherwise they stay null.
        boolean isMenuLearn = ((byteReader.readByte() & 0xFF) == 0x01);
        newTpmsMessage.menuLearn = isMenuLearn;

        if (isMenuLearn) {
            String menuLearnTitle = byteReader.readString("UTF-8");
            String menuLearnContent = byteReader.readString("UTF-8");

            newTpmsMessage.menuLearnTitle = menuLearnTitle;
            newTpmsMessage.menuLearnContent = menuLearnContent;
        }
        newTpmsMessage.DTCNum = DTCNum;
        newTpmsMessage.DTCType = DTCType;
        newTpmsMessage.progInfoTire = progInfoTire;
        newTpmsMessage.progInfoState = progInfoState;
        newTpmsMessage.progInfo = progInfo;
        newTpmsMessage.progProc = progProc;
        newTpmsMessage.Diagnosised = Diagnosised;

        // Each sensor info table is a title string followed by a counted list of key/value string
        // pairs.
        newTpmsMessage.sensorInfoTitleORIG = byteReader.readString("UTF-8");
        int origCount = byteReader.readByte() & 0xFF;
        newTpmsMessage.origs = new TpmsNewMessage.SensorInfoOrig[origCount];
        for (int m = 0; m < origCount; m++) {
            String info_key_text = byteReader.readString("UTF-8");
            String info_value_text = byteReader.readString("UTF-8");

            newTpmsMessage.origs[m] = new TpmsNewMessage.SensorInfoOrig();
            newTpmsMessage.origs[m].sensorInfoKeyORIG = info_key_text;
            newTpmsMessage.origs[m].sensorInfoValueORIG = info_value_text;
        }

        newTpmsMessage.sensorInfoTitleDRARONEX = byteReader.readString("UTF-8");
        int draronexCount = byteReader.readByte() & 0xFF;
        newTpmsMessage.sensorInfoXtools = new TpmsNewMessage.SensorInfoDraronex[draronexCount];
        for (int n = 0; n < draronexCount; n++) {
            String info_key_text = byteReader.readString("UTF-8");
            String info_value_text = byteReader.readString("UTF-8");

            newTpmsMessage.sensorInfoXtools[n] = new TpmsNewMessage.SensorInfoDraronex();
            newTpmsMessage.sensorInfoXtools[n].sensorInfoKeyDRARONEX = info_key_text;
            newTpmsMessage.sensorInfoXtools[n].sensorInfoValueDRARONEX = info_value_text;
        }

        // Car info entries are make, model and year strings, read last.
        int carInfoCount = byteReader.readByte() & 0xFF;
        newTpmsMessage.carInfos = new TpmsNewMessage.CarInfo[carInfoCount];
        for (int l = 0; l < carInfoCount; l++) {
            newTpmsMessage.carInfos[l] = new TpmsNewMessage.CarInfo();
            newTpmsMessage.carInfos[l].make = byteReader.readString("UTF-8");
            newTpmsMessage.carInfos[l].model = byteReader.readString("UTF-8");
            newTpmsMessage.carInfos[l].year = byteReader.readString("UTF-8");
        }

        // WriteMapNullValue keeps null fields as explicit nulls in the JSON, such as the learn
        // strings when learn mode is off.
        String newJsonString = JSON.toJSONString(newTpmsMessage, SerializerFeature.WriteMapNullValue);

        context.getDiagnosticMessage().setBody(newJsonString);
        context.getDiagnosticMessage().setCode(43);
        context.notifyMessageArrived();
        // Reset before rescanning, so the flag reflects only this packet.
        isSelectRegTire = false;
        // 检查是否有轮胎处于工作状态
        if (newTpmsMessage.tires.length > 0) {
            for (int i = 0; i < newTpmsMessage.tires.length; i++) {
                int TPMS_INSTRUCTION_NOT_UNLOCK = 0x0F;
                // Only the low nibble is compared. For example, activeState 0x21 masks to 0x01 and
                // counts as working, while 0x12 masks to 0x02 and does not. The first match ends
                // the scan.
                if ((newTpmsMessage.tires[i].activeState & TPMS_INSTRUCTION_NOT_UNLOCK) == TPMS_INSTRUCTION_WORK) {
                    isSelectRegTire = true;
                    break;
                }
            }
        }

        int TPMS_INSTRUCTION_NOT_UNLOCK = 0x0F;
        // An unlock is sent only if programming or some tire is working; otherwise nothing is sent
        // here.
        if ((newTpmsMessage.progInfoState & TPMS_INSTRUCTION_NOT_UNLOCK) == TPMS_INSTRUCTION_WORK || isSelectRegTire) {
            // A saved, valid input key is used only when a tire is working, and it is consumed so
            // it is not reused. Every other unlocking case uses 65529.
            if (isSelectRegTire && userInput != null && userInput.isValid()) {
                context.unlockWithKey(userInput.getKey());
                userInput.consume();
            } else {
                context.unlockWithKey(65529);
            }
        }
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient serviceClient, PacketFrame message, DummyDAVMNotification notification) {
        // Dummy frames are decoded the same way; the null arguments are never read.
        onDavmMessage(null, message, null);
    }

    private static final int TPMS_INSTRUCTION_WORK = 0x01;

    @Override
    public final boolean onUserInput(UserInput input) {
        // The input is kept for the next packet's unlock only while a tire is selected. Otherwise
        // any earlier saved input is dropped.
        this.userInput = isSelectRegTire ? input : null;
        // The key is written into the stored frame even when nothing is sent below. This needs a
        // prior onDavmMessage.
        response.getHeader().getCommand().setKey(input.getKey());

        byte[] intParameterBuffer = null;
        // Parameters are packed only when there are at least two. Each is cast to short, so only
        // its low 16 bits survive; e.g. {3, 300} gives a count of 2 and a 4-byte buffer.
        if (input.getIntParameters() != null && input.getIntParameters().length >= 2) {
            int size = input.getIntParameters().length;
            // put size to header
            response.getHeader().getCommand().setParameterCount(size);
            intParameterBuffer = new byte[size * 2];
            int position = 0;
            for (int i = 0; i < size; i++) {
                byte[] shortBytes = CommonUtils.toBytes((short) input.getIntParameters()[i]);
                System.arraycopy(shortBytes, 0, intParameterBuffer, position, shortBytes.length);
                // Advances by the length toBytes returns, filling the buffer in parameter order.
                position += shortBytes.length;
            }
        }

        // With a tire selected nothing is sent now; the key waits in userInput for the next
        // packet's unlock.
        if (!isSelectRegTire) {
            if (intParameterBuffer != null) {
                // The parameter bytes replace the whole stored body before the frame is serialized
                // into the shared buffer and sent.
                response.setBody(intParameterBuffer);
                response.writeTo(context.buffer);
                b_2.y(context.davmParameter);
                context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                context.sendMessage();
            } else {
                // Without enough parameters, the key goes straight to an unlock instead of a
                // frame.
                context.unlockWithKey(input.getKey());
            }
        }
        return true;
    }


}
