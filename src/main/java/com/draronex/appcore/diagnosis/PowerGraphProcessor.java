package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.PowerGraphMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

import java.util.ArrayList;

/**
 * Cylinder power balance page (frame type 24). The header gives the title and the cylinder count;
 * the body holds the X axis points (UInt16 count, then UInt16 values), the Y axis points (same),
 * the engine speed (name, UInt16 value, percent byte, unit), per cylinder its id (UInt16), state
 * byte, name and power (UInt16), the buttons (UInt16 count, then text and enabled byte each) and
 * the help text. Each frame's cylinders are added to the history curves, at most one point per
 * X axis point. The page goes to the UI under code 24; the key pressed goes back in the frame.
 */
public final class PowerGraphProcessor extends BaseProcessor {

    public PacketFrame request;
    public ArrayList<PowerGraphMessage.AirCylinder[]> history = new ArrayList<>();

    public PowerGraphProcessor(DiagnosisContext context) {
        super(context, 24, true);
    }

    @Override
    public final void onStart(int lastProcessor) {
        this.request = null;
        this.history.clear();
    }

    @Override
    public final void onStop(int nextProcessor) {
        this.request = null;
        this.history.clear();
    }

    public static int[] readPoints(ByteReader reader) {
        int[] points = new int[reader.readUInt16()];
        for (int i = 0; i < points.length; i++) {
            points[i] = reader.readUInt16();
        }
        return points;
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification notification) {
        this.request = frame;
        PowerGraphMessage message = new PowerGraphMessage();
        message.title = CommonUtils.deleteSpecifiedCharactersForJsonFast(frame.getHeader().getTitle());
        ByteReader reader = new ByteReader();
        reader.reset(frame.getBody(), frame.getBodyIndex());
        message.speedLines = readPoints(reader);
        message.yLines = readPoints(reader);
        message.engineRoteSpeed = new PowerGraphMessage.EngineRoteSpeed();
        message.engineRoteSpeed.name = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));
        message.engineRoteSpeed.value = reader.readUInt16();
        message.engineRoteSpeed.percent = (reader.readByte() & 0xFF) / 100f;
        message.engineRoteSpeed.unit = reader.readString("UTF-8");
        int cylinderCount = frame.getHeader().getFixedHeader().getItemCount();
        message.airCylinders = new PowerGraphMessage.AirCylinder[cylinderCount];
        for (int i = 0; i < cylinderCount; i++) {
            PowerGraphMessage.AirCylinder cylinder = new PowerGraphMessage.AirCylinder();
            cylinder.id = reader.readUInt16();
            cylinder.state = reader.readByte();
            cylinder.name = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));
            cylinder.value = reader.readUInt16();
            message.airCylinders[i] = cylinder;
        }
        int buttonCount = reader.readUInt16();
        message.buttons = new DTCMessage.ButtonItem[buttonCount];
        for (int i = 0; i < buttonCount; i++) {
            DTCMessage.ButtonItem button = new DTCMessage.ButtonItem();
            button.key = i;
            button.text = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));
            button.enabled = reader.readByte() != 0;
            message.buttons[i] = button;
        }
        message.helpContent = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));

        this.history.add(message.airCylinders);
        // The curve is as long as the X axis; older points drop off the front.
        while (message.speedLines.length > 0 && this.history.size() > message.speedLines.length) {
            this.history.remove(0);
        }
        message.historyLines = this.history;
        sendBodyAndCode(message.toJsonString(), 24);
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame frame, DummyDAVMNotification notification) {
        onDavmMessage(null, frame, null);
    }

    @Override
    public final boolean onUserInput(UserInput input) {
        if (this.request == null) {
            return false;
        }
        this.request.getHeader().getFixedHeader().setKey(input.getKey());
        sendMessage(this.request);
        return true;
    }
}
