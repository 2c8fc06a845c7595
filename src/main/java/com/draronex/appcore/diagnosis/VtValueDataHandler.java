/*
 * Turns voltage and temperature value packets from a DAVM service client into VTValueMessage
 * objects and answers each packet with a reply frame. onDavmMessage parses the frame body with a
 * ByteReader and keeps the last values in currentMessage and the two item maps. It publishes only
 * changed items through accept, which sets a code and body on the context's diagnostic message and
 * notifies. It then rewrites the same frame with a key taken from the pending user input, writes
 * it through context.buffer and davmParameter, and calls sendMessage. onStart must run before
 * packets of status 0, 1 or 3 arrive, because it creates currentMessage and resetPending;
 * onUserInput supplies the input and the four threshold strings that every reply carries.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

import com.draronex.appcore.diagnosis.message.CommonButton;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.appcore.diagnosis.message.VTValueMessage;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import app.context.QueueConsumer;

/**
 * Fields are public and are changed from onDavmMessage, accept and onUserInput; only the four
 * threshold strings are volatile, and they are read and written under synchronized(this).
 */
public final class VtValueDataHandler extends BaseProcessor implements QueueConsumer<VTValueMessage> {

    /**
     * Threshold strings sent back in each status 0, 1 or 3 reply, in the order voltageMin,
     * voltageMax, temperatureMin, temperatureMax. An empty string means not set yet and is filled
     * from the device's own min/max; onUserInput replaces all four when it gets key -1 with four
     * parameters.
     */
    public volatile String voltageMin = "";
    public volatile String voltageMax = "";
    public volatile String temperatureMin = "";
    public volatile String temperatureMax = "";

    /**
     * Latest input from onUserInput; a newer input replaces it. It is consumed when a reply key is
     * chosen, but set to null only in the status 2 branch, in onStop and in accept's status 6
     * path.
     */
    public UserInput pendingInput;
    /**
     * Values cached across packets. It is created in onStart and set to null by onStop, and
     * branches 0, 1 and 3 dereference it, so they need onStart to have run first.
     */
    public VTValueMessage currentMessage;
    /**
     * Collects numeric values across status 2 packets with sub-status 4 or 5; it is handed to
     * accept and reset to null on sub-status 6.
     */
    public VTValueMessage.VTObject vtObject;
    /**
     * Null until the first onStart, and accept dereferences it; it is set true by onStart and
     * cleared by the next accept.
     */
    public AtomicBoolean resetPending;
    /**
     * Holds the key of the last user input. In the status 2 branch a value of 2 makes the default
     * reply key 1 instead of 0; it is reset to 0 on sub-status 6 or when the input key is 65532.
     */
    public int mode;

    /**
     * Items keyed by their index within the group, used only by branches 1 and 3 to detect changed
     * values and to look up the items named by the sub-array index lists; they survive between
     * packets until onStop or sub-status 6 clears them.
     */
    public HashMap<Integer, VTValueMessage.Item> voltageItems = new HashMap<>();
    public HashMap<Integer, VTValueMessage.Item> temperatureItems = new HashMap<>();
    /**
     * Indexes whose value first appeared or changed in the current packet of status 1 or 3; both
     * lists are cleared at the start of each such packet.
     */
    public ArrayList<Integer> changedVoltageIds = new ArrayList<>();
    public ArrayList<Integer> changedTemperatureIds = new ArrayList<>();
    /**
     * Sub-array count of the previous status 1 or 3 packet. When the next packet has the same
     * count, only changed indexes are sent; accept resets both counts to 0 after input key 65532,
     * which forces full lists on the next packet.
     */
    public int voltageArrayCount = 0;
    public int temperatureArrayCount = 0;

    public VtValueDataHandler(DiagnosisContext context) {
        super(context, 36, true);
    }

    @Override
    public final void accept(VTValueMessage objectArg) {
        // Code stays 0 for flog values other than 0 to 3 and for flog 2 with a status other than
        // 4, 5 or 6, while the body is still the JSON of the message.
        int code = 0;
        String body;
        // Both branches build the same JSON body; the only difference is that the first message
        // after onStart clears resetPending.
        if (this.resetPending.get()) {
            body = objectArg.toJsonString();
            this.resetPending.set(false);
        } else {
            body = objectArg.toJsonString();
        }
        // Code mapping: flog 0 gives 36, flog 1 or 3 gives 360, flog 2 with status 4 or 5 gives
        // 107 and a body of the dynamic list text (id then value), and flog 2 with status 6 gives
        // 108 and the vtObject text when one is present.
        if (objectArg.flog == 0) {
            code = 36;
        } else if (objectArg.flog == 1 || objectArg.flog == 3) {
            code = 360;
        } else if (objectArg.flog == 2) {
            if (objectArg.status == 4 || objectArg.status == 5)
            {
                code = 107;
                body = objectArg.dynamic.listDy.toString();
            } else if (objectArg.status == 6)
            {
                code = 108;
                if (objectArg.vtObject != null)
                {
                    body = objectArg.vtObject.toString();
                }
                // Status 6 ends a run: cached values and item maps are dropped, and onStart(0)
                // allocates a fresh currentMessage and sets resetPending, which the following
                // accept clears.
                currentMessage = null;
                pendingInput = null;
                voltageItems.clear();
                temperatureItems.clear();
                this.onStart(0);
            }

        }
        // Code and body are set on the context's shared diagnostic message before
        // notifyMessageArrived, so listeners read the values of this call.
        this.context.getDiagnosticMessage().setCode(code);
        this.context.getDiagnosticMessage().setBody(body);
        this.context.notifyMessageArrived();
        // This runs after the notification, so a 65532 input resets the array counts and the next
        // status 1 or 3 packet carries full sub-array lists.
        if (pendingInput != null && pendingInput.isValid() && pendingInput.getKey() == 65532) {
            this.voltageArrayCount = 0;
            this.temperatureArrayCount = 0;
        }
    }

    @Override
    public final void onStart(int code) {
        // An existing currentMessage is kept, so its cached items outlive a restart; a new one is
        // made only when it is null, as after onStop.
        if (currentMessage == null) {
            currentMessage = new VTValueMessage();
        }
        if (resetPending == null) {
            resetPending = new AtomicBoolean(true);
        } else {
            resetPending.set(true);
        }
        // Throws NullPointerException when the context has no vciDevice, so start fails at once
        // instead of at the first packet.
        Objects.requireNonNull(this.context.vciDevice);
    }

    @Override
    public final void onStop(int n) {
        // Only the message, input and item maps are dropped; vtObject, mode, the thresholds, the
        // change lists and the array counts keep their values.
        currentMessage = null;
        pendingInput = null;
        voltageItems.clear();
        temperatureItems.clear();
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient clientARG, PacketFrame packetFrame, DAVMNotification packet) {
        boolean isInvokeDlg;
        // A header status of 255 gets an immediate reply with type 0, command 0, key 65529 and no
        // body, and the body is not parsed.
        if (packetFrame.getHeader().getAttributes().getStatus() == 255) {
            packetFrame.getHeader().getAttributes().setType(0);
            packetFrame.getHeader().getAttributes().setCommand(0);
            packetFrame.getHeader().getAttributes().setKey(65529);
            packetFrame.setBody(null);
            // Reply sequence shared by every branch: the frame is written into the shared
            // context.buffer, its readable bytes are copied into davmParameter, the parameter goes
            // to b_2.y and sendMessage sends it.
            packetFrame.writeTo(this.context.buffer);
            this.context.davmParameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
            androidx.activity.b_2.y(this.context.davmParameter);
            this.context.sendMessage();
            return;
        }
        // The switch below handles values 0, 1, 2 and 3; any other value leaves the packet
        // unanswered.
        int status = androidx.activity.b_2.e(packetFrame);
        int subPacketVersion = packetFrame.getHeader().getAttributes().getVersion();
        // Bit value 2 of the header flags; only branches 1 and 3 use it, as buttonFlag on the
        // published message.
        isInvokeDlg = (packetFrame.getHeader().getAttributes().getFlags() & 2) > 0;
        switch (status) {
            case 0: {

                this.currentMessage.title = CommonUtils.deleteSpecifiedCharactersForJsonFast(packetFrame.getHeader().getTitle());
                // Body layout: itemCount leading records, each a UInt16 length with that many
                // bytes plus three strings, all skipped; then the voltage group (title, UInt16
                // count, count text/value string pairs, min, max); then the temperature group in
                // the same form.
                int total = packetFrame.getHeader().getAttributes().getItemCount();
                ByteReader reader = new ByteReader();
                reader.data = packetFrame.getBody();
                reader.position = packetFrame.getBodyIndex();
                // skip the item records that precede the group data
                for (int i = 0; i < total; i++) {
                    // A length of 0 means the record has no bytes to skip before its three
                    // strings.
                    int length = reader.readUInt16();
                    if (length > 0) {
                        reader.position += length;
                    }
                    reader.nextStringLength();
                    reader.nextStringLength();
                    reader.nextStringLength();
                }

                this.currentMessage.all = false;
                if (this.currentMessage.voltage == null) {
                    this.currentMessage.voltage = new VTValueMessage.GroupItem();
                }
                String title = reader.readString("UTF-8");
                // The mask keeps the count unsigned, so it lies in 0 to 65535.
                int count = reader.readUInt16() & 0xffff;
                ArrayList<VTValueMessage.Item> vlist = null;
                if (count > 0) {
                    vlist = new ArrayList<>(count);
                    // The cache array is reallocated when the count differs from the last packet,
                    // and all is set true to mark a full new set.
                    if (this.currentMessage.voltage.items == null || this.currentMessage.voltage.items.length != count) {
                        this.currentMessage.voltage.items = new VTValueMessage.Item[count];
                        this.currentMessage.all = true;
                    }
                    for (int i = 0; i < count; i++) {
                        if (this.currentMessage.voltage.items[i] == null) {
                            this.currentMessage.voltage.items[i] = new VTValueMessage.Item();
                        }
                        String text = reader.readString("UTF-8");
                        String valueCur = reader.readString("UTF-8");
                        // An item is published when the cached value is empty, or when the new
                        // value is non-empty and differs. Example: cached "3.71", new "3.72" is
                        // sent; a new "" is not sent, but it overwrites the cache, so the next
                        // packet sends that index whatever it holds.
                        if (TextUtils.isEmpty(this.currentMessage.voltage.items[i].value) || !TextUtils.isEmpty(valueCur) && !TextUtils.equals(valueCur, this.currentMessage.voltage.items[i].value)) {
                            VTValueMessage.Item item = new VTValueMessage.Item();
                            item.id = i;
                            item.text = text;
                            item.value = valueCur;
                            vlist.add(item);
                        }
                        // The cache is updated for every index, whether the item was published or
                        // not.
                        this.currentMessage.voltage.items[i].id = i;
                        this.currentMessage.voltage.items[i].text = text;
                        this.currentMessage.voltage.items[i].value = valueCur;

                    }
                }
                this.currentMessage.voltage.title = title;
                this.currentMessage.voltage.min = reader.readString("UTF-8");
                this.currentMessage.voltage.max = reader.readString("UTF-8");
                if (this.currentMessage.temperature == null) {
                    this.currentMessage.temperature = new VTValueMessage.GroupItem();
                }
                title = reader.readString("UTF-8");
                count = reader.readUInt16() & 0xffff;
                ArrayList<VTValueMessage.Item> tlist = null;
                if (count > 0) {
                    tlist = new ArrayList<>(count);
                    if (this.currentMessage.temperature.items == null || this.currentMessage.temperature.items.length != count) {
                        this.currentMessage.temperature.items = new VTValueMessage.Item[count];
                        this.currentMessage.all = true;
                    }
                    for (int i = 0; i < count; i++) {
                        if (this.currentMessage.temperature.items[i] == null) {
                            this.currentMessage.temperature.items[i] = new VTValueMessage.Item();
                        }
                        String text = reader.readString("UTF-8");
                        String valueCur = reader.readString("UTF-8");
                        if (TextUtils.isEmpty(this.currentMessage.temperature.items[i].value) || !TextUtils.isEmpty(valueCur) && !TextUtils.equals(valueCur, this.currentMessage.temperature.items[i].value)) {
                            VTValueMessage.Item item = new VTValueMessage.Item();
                            item.id = i;
                            item.text = text;
                            item.value = valueCur;
                            tlist.add(item);
                        }
                        this.currentMessage.temperature.items[i].id = i;
                        this.currentMessage.temperature.items[i].text = text;
                        this.currentMessage.temperature.items[i].value = valueCur;
                    }
                }
                
                
                this.currentMessage.temperature.title = title;
                this.currentMessage.temperature.min = reader.readString("UTF-8");
                this.currentMessage.temperature.max = reader.readString("UTF-8");
                // The published message copies group titles and limits and carries only the
                // changed items; a group's items stay null when nothing changed.
                VTValueMessage objectArg = new VTValueMessage();
                objectArg.flog = 0;
                objectArg.title = this.currentMessage.title;
                objectArg.all = this.currentMessage.all;
                objectArg.voltage = new VTValueMessage.GroupItem();
                objectArg.voltage.title = this.currentMessage.voltage.title;
                objectArg.voltage.min = this.currentMessage.voltage.min;
                objectArg.voltage.max = this.currentMessage.voltage.max;
                if (vlist != null)
                {
                    if (vlist.size()>0) {
                        objectArg.voltage.items = new VTValueMessage.Item[vlist.size()];
                        objectArg.voltage.items = vlist.toArray(objectArg.voltage.items);
                    }
                }
                objectArg.temperature = new VTValueMessage.GroupItem();
                objectArg.temperature.title = this.currentMessage.temperature.title;
                objectArg.temperature.min = this.currentMessage.temperature.min;
                objectArg.temperature.max = this.currentMessage.temperature.max;
                if (tlist != null)
                {
                    if (tlist.size()>0) {
                        objectArg.temperature.items = new VTValueMessage.Item[tlist.size()];
                        objectArg.temperature.items = tlist.toArray(objectArg.temperature.items);
                    }
                }
                // accept publishes synchronously, so listeners see the values before the reply
                // frame is built.
                this.accept(objectArg);

                // Reply key: 65529 by default; with a valid pending input, 65532 passes through
                // and any other key of 0 or more is used as it is, while negative keys keep 65529.
                // Example: key 3 gives 3, key -1 gives 65529.
                boolean isFeedback = pendingInput != null && pendingInput.isValid();
                int previewKey = 65529;
                if (isFeedback){
                    if (this.pendingInput.getKey() == 65532) {
                        previewKey = 65532;
                    }else {
                        if (this.pendingInput.getKey() != 65529) {
                            if (this.pendingInput.getKey() >= 0) {
                                previewKey = this.pendingInput.getKey();
                            }
                        }
                    }
                    // The input is consumed here but stays referenced in pendingInput.
                    this.pendingInput.consume();
                }
                try
                {
                    // Waits 50 ms before replying; when interrupted it restores the thread's
                    // interrupt flag and still sends the reply.
                    Thread.sleep(50);
                }
                catch(InterruptedException ex)
                { ex.printStackTrace(); Thread.currentThread().interrupt(); }

                String voltageMinL="";
                String voltageMaxL="";
                String temperatureMinL="";
                String temperatureMaxL="";
                // Locked with onUserInput, so the four thresholds are filled and copied as one
                // set; empty ones take the device's min/max from this packet, and the copies keep
                // the reply stable if input arrives during encoding.
                synchronized (this)
                {
                    if(TextUtils.isEmpty(voltageMin))
                    {
                        this.voltageMin=this.currentMessage.voltage.min;
                    }
                    if(TextUtils.isEmpty(voltageMax))
                    {
                        this.voltageMax=this.currentMessage.voltage.max;
                    }
                    if(TextUtils.isEmpty(temperatureMin))
                    {
                        this.temperatureMin=this.currentMessage.temperature.min;
                    }
                    if(TextUtils.isEmpty(temperatureMax))
                    {
                        this.temperatureMax=this.currentMessage.temperature.max;
                    }
                    voltageMinL=this.voltageMin;
                    voltageMaxL=this.voltageMax;
                    temperatureMinL=this.temperatureMin;
                    temperatureMaxL=this.temperatureMax;
                }

                // The user's culture setting is passed to encodeStrings with the four thresholds
                // in fixed order.
                String culture=this.context.session.getUserProfile().getCulture();
                String[] strs=new String[4];
                strs[0]=voltageMinL;
                strs[1]=voltageMaxL;
                strs[2]=temperatureMinL;
                strs[3]=temperatureMaxL;

                byte[] data=BaseProcessor.encodeStrings(strs,culture);
                // The incoming frame is reused as the reply: its key and body are replaced, and
                // the header is otherwise kept.
                packetFrame.getHeader().getAttributes().setKey(previewKey);
                packetFrame.setBody(data);
                packetFrame.writeTo(this.context.buffer);
                this.context.davmParameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
                androidx.activity.b_2.y(this.context.davmParameter);
                this.context.sendMessage();
            }break;
            case 2: {
                // Body layout: one sub-status byte; for sub-status 4 or 5 it continues with a
                // UInt16 count and that many pairs of a UInt16 id and a UTF-8 value string.
                ByteReader inputStream = new ByteReader();
                inputStream.data = packetFrame.getBody();
                inputStream.position = packetFrame.getBodyIndex();
                VTValueMessage objectArg = new VTValueMessage();
                VTValueMessage.Dynamic dynamic = new VTValueMessage.Dynamic();
                byte status1 = inputStream.readByte();
                objectArg.flog = status;
                objectArg.status = status1;
                // Unlike branches 0, 1 and 3, any non-null input counts here without an isValid
                // check, and it is cleared after use.
                boolean isFeedback = pendingInput != null;
                int previewKey = 65529;

                if (isFeedback) {
                    if (this.pendingInput.getKey() == 65532) {
                        previewKey = 65532;
                    } else {
                        if (this.pendingInput.getKey() != 65529) {
                            if (this.pendingInput.getKey() >= 0) {
                                previewKey = this.pendingInput.getKey();
                            }
                        }
                    }
                    this.pendingInput.consume();
                    this.pendingInput = null;
                }
                // Default reply key: 1 when mode is 2, else 0; sub-status 2 makes it 2, a chosen
                // key of 4 makes it 3, and sub-status 4 or 5 later sets 5. Example: mode 2,
                // sub-status 4, no input gives 1, then 5.
                int tmpmode = 1;
                if (mode != 2){
                    tmpmode = 0;
                }
                if (status1 == 0x02) {
                    tmpmode = 2;
                }
                if (previewKey == 4) {
                    tmpmode = 3;
                }
                if (status1 == 0x04 || status1 == 0x05) {
                    int count = inputStream.readUInt16() & 0xffff;
                    if (count != 0) {
                        for (int i = 0; i < count; i++) {
                            int id = inputStream.readUInt16();
                            String valueCur = inputStream.readString("UTF-8");

                            // Each non-empty value without "--" is published at once as its own
                            // message; the single dynamic list is cleared first, so it holds just
                            // [id, value] when accept reads it.
                            if (!valueCur.isEmpty() && !valueCur.contains("--")){
                                dynamic.listDy.clear();
                                dynamic.listDy.add(id);
                                dynamic.listDy.add(valueCur);
                                objectArg.dynamic=dynamic;
                                this.accept(objectArg);
                            }
                            boolean isNumber = false;
                            // Values that Double.parseDouble rejects are published but not
                            // collected in vtObject.
                            try {
                                Double.parseDouble(valueCur);
                                isNumber = true;
                            } catch (Exception ex) {
                                isNumber = false;
                            }
                            if (isNumber && !TextUtils.isEmpty(valueCur)) {
                                // vtObject is created from the first numeric value; each id gets a
                                // VTInfo that is created or updated through convert, and
                                // vtObject.convert then sees every numeric value.
                                if (this.vtObject == null) {
                                    this.vtObject = new VTValueMessage.VTObject(valueCur);
                                    this.vtObject.vtInfos = new HashMap<>();
                                }
                                VTValueMessage.VTInfo vtinfo = this.vtObject.vtInfos.get(id);
                                if (vtinfo == null) {
                                    vtinfo = new VTValueMessage.VTInfo(id, valueCur);
                                    this.vtObject.vtInfos.put(id, vtinfo);
                                } else {
                                    vtinfo.convert(valueCur);
                                }
                                this.vtObject.convert(valueCur);
                            }
                        }
                    }
                    tmpmode = 5;
                }
                // Sub-status 6 publishes the collected vtObject, which may be null, and accept's
                // status 6 path then clears the cache and calls onStart.
                if (status1 == 0x06) {
                    objectArg.vtObject = this.vtObject;
                    this.accept(objectArg);
                    this.vtObject = null;
                    mode = 0;
                }
                // Input key 65532 passes through as the reply key and resets mode; any other key
                // is replaced by tmpmode. Example: input key 7 with sub-status 4 replies with 5.
                if (previewKey == 65532) {
                    this.mode = 0;
                } else {
                    previewKey = tmpmode;
                }

                // Unlike the other branches, the body is not replaced here; the frame goes to
                // b_2.C with the chosen key and is then sent.
                androidx.activity.b_2.C(packetFrame, previewKey);
                packetFrame.writeTo(this.context.buffer);
                this.context.davmParameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
                androidx.activity.b_2.y(this.context.davmParameter);
                this.context.sendMessage();
            }break;
            case 1:
            case 3: {
                // Same layout as branch 0 up to the end of the temperature group; sub-array index
                // lists, SOC/SOH, optional version 1 fields and buttons follow.
                this.currentMessage.title=CommonUtils.deleteSpecifiedCharactersForJsonFast(packetFrame.getHeader().getTitle());
                changedVoltageIds.clear();
                changedTemperatureIds.clear();
                int total = packetFrame.getHeader().getAttributes().getItemCount();
                ByteReader reader = new ByteReader();
                reader.data = packetFrame.getBody();
                reader.position = packetFrame.getBodyIndex();
                // skip the item records that precede the group data
                for (int i = 0; i < total; i++) {
                    int length= reader.readUInt16();
                    if (length>0)
                    {
                        reader.position += length;
                    }
                    reader.nextStringLength();
                    reader.nextStringLength();
                    reader.nextStringLength();
                }
                this.currentMessage.all=false;
                if (this.currentMessage.voltage==null)
                {
                    this.currentMessage.voltage=new VTValueMessage.GroupItem();
                }
                String title=reader.readString("UTF-8");
                int voltageCount= reader.readUInt16()&0xffff;
                if (voltageCount>0)
                {
                    if (this.currentMessage.voltage.items==null || this.currentMessage.voltage.items.length != voltageCount) {
                        this.currentMessage.voltage.items = new VTValueMessage.Item[voltageCount];
                        this.currentMessage.all=true;
                    }
                    for (int i = 0; i < voltageCount; i++) {
                        if (this.currentMessage.voltage.items[i]==null)
                        {
                            this.currentMessage.voltage.items[i]=new VTValueMessage.Item();
                        }
                        String text=reader.readString("UTF-8");
                        String valueCur=reader.readString("UTF-8");
                        VTValueMessage.Item item=null;
                        // Change detection uses the maps that persist between packets: an index
                        // seen for the first time, or one whose value differs, goes to the change
                        // list; unlike branch 0, an empty new value also counts as a change.
                        if(!voltageItems.containsKey(i))
                        {
                            item=new VTValueMessage.Item();
                            item.id=i;
                            item.text=text;
                            item.value=valueCur;
                            voltageItems.put(i,item);
                            changedVoltageIds.add(i);
                        } else {
                            item=voltageItems.get(i);
                            if (!item.value.equals(valueCur))
                            {
                                item.value= valueCur;
                                voltageItems.put(i,item);
                                changedVoltageIds.add(i);
                            }
                        }
                        this.currentMessage.voltage.items[i].id=i;
                        this.currentMessage.voltage.items[i].text=text;
                        this.currentMessage.voltage.items[i].value=valueCur;
                    }
                }


                this.currentMessage.voltage.title=title;
                this.currentMessage.voltage.min=reader.readString("UTF-8");
                this.currentMessage.voltage.max=reader.readString("UTF-8");

                 // Created here but filled only after the temperature group is parsed.
                 VTValueMessage objectArg=new VTValueMessage();
                 if (this.currentMessage.temperature==null)
                 {
                     this.currentMessage.temperature =new VTValueMessage.GroupItem();
                 }
                title=reader.readString("UTF-8");
                int temperatureCount= reader.readUInt16()&0xffff;
                if (temperatureCount>0) {
                    if (this.currentMessage.temperature.items == null || this.currentMessage.temperature.items.length != temperatureCount ) {
                        this.currentMessage.temperature.items = new VTValueMessage.Item[temperatureCount];
                        this.currentMessage.all = true;
                    }
                    for (int i = 0; i < temperatureCount; i++) {
                        if (this.currentMessage.temperature.items[i] == null) {
                            this.currentMessage.temperature.items[i] = new VTValueMessage.Item();
                        }
                        String text=reader.readString("UTF-8");
                        String valueCur=reader.readString("UTF-8");
                        VTValueMessage.Item item = null;
                        if (!temperatureItems.containsKey(i)) {
                            item = new VTValueMessage.Item();
                            item.id = i;
                            item.text = text;
                            item.value = valueCur;
                            temperatureItems.put(i, item);
                            changedTemperatureIds.add(i);
                        } else {
                            item = temperatureItems.get(i);
                            if (!item.value.equals(valueCur)) {
                                item.value = valueCur;
                                temperatureItems.put(i,item);
                                changedTemperatureIds.add(i);
                            }
                        }
                        this.currentMessage.temperature.items[i].id = i;
                        this.currentMessage.temperature.items[i].text = text;
                        this.currentMessage.temperature.items[i].value = valueCur;
                    }
                }
                this.currentMessage.temperature.title=title;
                this.currentMessage.temperature.min=reader.readString("UTF-8");
                this.currentMessage.temperature.max=reader.readString("UTF-8");

                // flog is 1 or 3, which accept maps to code 360.
                objectArg.flog=status;
                objectArg.buttonFlag=isInvokeDlg;
                objectArg.title=this.currentMessage.title;
                objectArg.all=this.currentMessage.all;
                objectArg.voltageArray=new VTValueMessage.GroupItemArray();
                objectArg.voltageArray.title=this.currentMessage.voltage.title;
                objectArg.voltageArray.min=this.currentMessage.voltage.min;
                objectArg.voltageArray.max=this.currentMessage.voltage.max;


                objectArg.temperatureArray=new VTValueMessage.GroupItemArray();
                objectArg.temperatureArray.title=this.currentMessage.temperature.title;


                // A UInt16 is skipped; the next one is masked with 0xff, so only its low byte
                // counts (0x0103 gives 3), and 0 is raised to 1.
                reader.readUInt16();
                int count=reader.readUInt16()&0xff;
                if (count<=0)
                {
                    count=1;
                }
                if (voltageCount>0 && count>0) {
                    objectArg.voltageArray.items=new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        // With status 1 the sub-array size is the length of a byte array, and each
                        // index is the j-th byte of a second byte array read once per sub-array,
                        // stopping early when that array is shorter. With status 3 both the size
                        // and each index are plain UInt16 values.
                        int scount=status == 1 ? reader.readBytes().length : reader.readUInt16()&0xffff;
                        ArrayList<VTValueMessage.Item> list=new ArrayList<>();
                        byte[] indexes = null;
                        for (int j = 0; j < scount; j++) {
                            int index;
                            if (status == 1) {
                                if (indexes == null) {
                                    indexes = reader.readBytes();
                                }
                                if (j >= indexes.length) {
                                    break;
                                }
                                index = indexes[j]&0xff;
                            } else {
                                index = reader.readUInt16()&0xffff;
                            }
                            // When the sub-array count equals the previous packet's, unchanged
                            // indexes are skipped. Example: previous count 2, now 2, changed {5}:
                            // each list holds only item 5 where it occurs. The first packet after
                            // a reset has count 0, so it sends full lists.
                            if (voltageArrayCount==count && !changedVoltageIds.contains(index))
                            {
                                continue;
                            }

                            list.add(voltageItems.get(index));
                        }
                        objectArg.voltageArray.items.add(list);
                    }
                    // Updated only when the voltage group had items, so a packet with an empty
                    // group leaves the previous count in place.
                    voltageArrayCount=count;
                }else{
                    objectArg.voltageArray.items=new ArrayList<>();
                }


                // Seven strings are skipped, then SOC and SOH are read as UTF-8 strings and
                // attached to the voltage array.
                reader.nextStringLength();
                reader.nextStringLength();
                reader.nextStringLength();
                reader.nextStringLength();
                reader.nextStringLength();
                reader.nextStringLength();
                reader.nextStringLength();
                String soc=reader.readString("UTF-8");
                String soh=reader.readString("UTF-8");
                objectArg.voltageArray.SOC=soc;
                objectArg.voltageArray.SOH=soh;

                // Same form as the voltage lists, except that the count keeps all 16 bits.
                reader.readUInt16();
                count=reader.readUInt16()&0xffff;
                if (count<=0)
                {
                    count=1;
                }
                if (temperatureCount>0 &&count>0 )
                {
                    objectArg.temperatureArray.items=new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        int scount=status == 1 ? reader.readBytes().length : reader.readUInt16()&0xffff;
                        ArrayList<VTValueMessage.Item> list=new ArrayList<>();
                        byte[] indexes = null;
                        for (int j = 0; j < scount; j++) {
                            int index;
                            if (status == 1) {
                                if (indexes == null) {
                                    indexes = reader.readBytes();
                                }
                                if (j >= indexes.length) {
                                    break;
                                }
                                index = indexes[j]&0xff;
                            } else {
                                index = reader.readUInt16()&0xffff;
                            }
                            if (temperatureArrayCount == count && !changedTemperatureIds.contains(index)) {
                                continue;
                            }
                            list.add(temperatureItems.get(index));
                        }
                        objectArg.temperatureArray.items.add(list);
                    }
                    temperatureArrayCount=count;
                }else{
                    objectArg.temperatureArray.items=new ArrayList<>();
                }

                // Version 1 frames add five skipped strings, then a UInt32 sumBatteryCut and the
                // strKeyInfo string.
                if (subPacketVersion == 1)
                {
                    reader.nextStringLength();
                    reader.nextStringLength();
                    reader.nextStringLength();
                    reader.nextStringLength();
                    reader.nextStringLength();

                    objectArg.voltageArray.sumBatteryCut=reader.readUInt32();
                    objectArg.voltageArray.strKeyInfo=reader.readString("UTF-8");
                }
                // Buttons: UInt16 count, then per button a UInt16 id, a UTF-8 string and an
                // unsigned state byte. A body that ends early throws IndexOutOfBoundsException,
                // and the whole list becomes empty, dropping any buttons already read.
                try
                {
                    objectArg.buttons=new CommonButton[reader.readUInt16()];
                    for (int i=0;i<objectArg.buttons.length;i++)
                    {
                        objectArg.buttons[i]=new CommonButton();
                        objectArg.buttons[i].id=reader.readUInt16();
                        objectArg.buttons[i].text=reader.readUtf8String();
                        objectArg.buttons[i].state=reader.readByte()&0xff;
                    }
                }catch (IndexOutOfBoundsException ex)
                {
                    objectArg.buttons=new CommonButton[0];
                }
                this.accept(objectArg);

                // Same key rule as branch 0; pendingInput stays referenced after consume.
                boolean isFeedback=pendingInput!=null&&pendingInput.isValid();
                int previewKey=65529;
                if(isFeedback)
                {
                    if(this.pendingInput.getKey()==65532)
                    {
                        previewKey=65532;
                    }
                    else if(this.pendingInput.getKey()==65529)
                    {
                        previewKey=65529;
                    }
                    else if(this.pendingInput.getKey()>=0)
                    {
                        previewKey=this.pendingInput.getKey();
                    }
                    this.pendingInput.consume();
                }

                String voltageMinL="";
                String voltageMaxL="";
                String temperatureMinL="";
                String temperatureMaxL="";
                // Same threshold fill as branch 0, under the same lock as onUserInput.
                synchronized (this)
                {
                    if(TextUtils.isEmpty(voltageMin))
                    {
                        this.voltageMin=this.currentMessage.voltage.min;
                    }
                    if(TextUtils.isEmpty(voltageMax))
                    {
                        this.voltageMax=this.currentMessage.voltage.max;
                    }
                    if(TextUtils.isEmpty(temperatureMin))
                    {
                        this.temperatureMin=this.currentMessage.temperature.min;
                    }
                    if(TextUtils.isEmpty(temperatureMax))
                    {
                        this.temperatureMax=this.currentMessage.temperature.max;
                    }
                    voltageMinL=this.voltageMin;
                    voltageMaxL=this.voltageMax;
                    temperatureMinL=this.temperatureMin;
                    temperatureMaxL=this.temperatureMax;
                }

                String culture=this.context.session.getUserProfile().getCulture();
                String[] strs=new String[4];
                strs[0]=voltageMinL;
                strs[1]=voltageMaxL;
                strs[2]=temperatureMinL;
                strs[3]=temperatureMaxL;
                byte[] data=BaseProcessor.encodeStrings(strs,culture);
                packetFrame.getHeader().getAttributes().setKey(previewKey);
                packetFrame.setBody(data);
                packetFrame.writeTo(this.context.buffer);
                this.context.davmParameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
                androidx.activity.b_2.y(this.context.davmParameter);
                this.context.sendMessage();
            }
            break;
            default:break;
        }

    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient davmDummyServiceClient, PacketFrame packetFrame, DummyDAVMNotification dummyDaNotification) {
        // onDavmMessage reads neither the client nor the notification, so dummy frames take the
        // same path with those arguments null.
        this.onDavmMessage(null, packetFrame, null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        // Stored for any key and replaces an input not yet consumed; the next reply takes its key
        // from it.
        this.pendingInput = userInput;
        
        boolean hasParams = userInput.getParameters() != null && userInput.getParameters().length > 0;
        // Key -1 with exactly four parameters sets the thresholds in order voltage min, voltage
        // max, temperature min, temperature max, under the lock the reply code reads them with,
        // and consumes the input at once.
        if (userInput.getKey() == -1 && hasParams && userInput.getParameters().length == 4) {
            synchronized (this) {
                this.voltageMin = userInput.getParameters()[0];
                this.voltageMax = userInput.getParameters()[1];
                this.temperatureMin = userInput.getParameters()[2];
                this.temperatureMax = userInput.getParameters()[3];
                this.pendingInput.consume();
            }
        }
        
        // Every input sets mode to its key; for example key 2 makes the default reply key of the
        // next status 2 packet 1.
        this.mode = userInput.getKey();
        return true;
    }

    

}
