package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;
import androidx.activity.b_2;
import settings.locale.culture.session.CultureSession;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * For the list input service, respond to user input events
 *
 */
public final class ListInputHandler extends BaseProcessor {
    /**
     * The original message will be backed up later to
     * modify the content and continue the transmission
     */
    public PacketFrame request;

    /**
     * Create and start list input service
     *
     * @param context Service context object
     */
    public ListInputHandler(DiagnosisContext context) {
        // 33 is this handler's message code and must match setCode(33) below.
        super(context, 33, true);
    }

    /**
     * Start diag
     */
    @Override
    public final void onStart(int code) {

    }

    /**
     * End diagnosis
     */
    @Override
    public final void onStop(int code) {

    }

    /**
     * A dummy message is handled like a DAVM message
     *
     * @param sender   Send object
     * @param response Response message
     * @param message  Notification message
     */
    @Override
    public final void onDummyMessage(DavmDummyServiceClient sender, PacketFrame response, DummyDAVMNotification message) {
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
        // The frame is kept so onUserInput can write the reply into it.
        this.request = response;

        String title = response.getHeader().getTitle();
        int count = response.getHeader().getFormat().getCount();

        byte[] body = response.getBody();
        ByteUtils.ByteReader br = new ByteUtils.ByteReader();
        br.data = body;
        br.position = response.getBodyIndex();

        InputMessage im = new InputMessage();
        im.title = title;

        List<InputMessage.InputField> mItem = new ArrayList<>();
        // The header count includes the trailing marker/text pair read after the loop, so only
        // count - 1 items are read here.
        count--;

        // Each item is a type byte, name, options string and availability byte.
        for (int i = 0; i < count; ++i) {
            // Options are separated by "|"; a leading "@" marks the preselected value
            byte type = br.readByte();
            // Item name
            String itemname = br.readString("UTF-8");
            itemname = CommonUtils.deleteSpecifiedCharactersForJsonFast(itemname);
            // Item options
            String itemoptions = br.readString("UTF-8");
            itemoptions = CommonUtils.deleteSpecifiedCharactersForJsonFast(itemoptions);
            //Availability
            byte bv = br.readByte();

            // A clear high bit means required. For example, 0x02 is a required multi-selection and
            // 0x82 an optional one. After masking, 2 means checkbox and any other value means
            // list.
            boolean isRequired = (type & 0x80) == 0;
            type &= 0x7F;

            InputMessage.InputField ife;
            // TextUtils.split takes a regex, so the pipe is escaped.
            String[] spv = TextUtils.split(itemoptions, "\\|");

            // Single selection
            if (type != 2) {
                /* Default type */
                ife = new InputMessage.InputField();
                ife.fieldType = InputMessage.FieldType.LIST;
                ife.defaultValue = spv;
                ife.fieldText = itemname;

                // A leading "@" on the first option names the preselection, and that entry is
                // dropped. "@B|A|B|C" gives selected "B" and options [A, B, C]. A lone "@B" gives
                // null options. A bare "@" keeps all options and selects "".
                String firstValue = spv.length > 0 ? spv[0] : "";
                if (firstValue.startsWith("@")) {
                    String prefix = "@";
                    int startPos = firstValue.indexOf(prefix) + 1;
                    // startsWith guarantees indexOf returns 0, so the substring starts at 1.
                    String selectedValue = firstValue.substring(startPos);

                    if (!TextUtils.isEmpty(selectedValue)) {
                        ife.selectedValue = selectedValue;

                        if (spv.length >= 2) {
                            String[] realData = new String[spv.length - 1];
                            /* Remove the first element */
                            System.arraycopy(spv, 1, realData, 0, realData.length);
                            ife.defaultValue = realData;
                        } else {
                            ife.defaultValue = null;
                        }
                    } else {
                        ife.selectedValue = "";
                    }
                } else {
                    ife.selectedValue = "";
                }
            }
            // Multi Selection
            else {
                ife = new InputMessage.InputField();
                ife.fieldType = InputMessage.FieldType.CHECKBOX;
                ife.fieldText = itemname;

                // Strip the "@" marker from the first option
                if (spv.length > 0 && spv[0].startsWith("@")) {
                    String prefix = "@";
                    int startPos = spv[0].indexOf(prefix) + 1;
                    String selectedValue = spv[0].substring(startPos);

                    if (!TextUtils.isEmpty(selectedValue)) {
                        spv[0] = selectedValue;
                    }
                }
                ife.defaultValue = spv;
                // Checkbox items always start with selectedValue "0".
                ife.selectedValue = "0";
            }
            // Only a positive availability byte enables the item. Bytes above 0x7F read as
            // negative.
            ife.enabled = (bv > 0);
            ife.isRequired = isRequired;
            mItem.add(ife);
        }

        String s1 = br.readString("UTF-8");
        s1 = CommonUtils.deleteSpecifiedCharactersForJsonFast(s1);
        String s2 = br.readString("UTF-8");
        s2 = CommonUtils.deleteSpecifiedCharactersForJsonFast(s2);
        // The prompt field is added last, and only for an exact "@PROMPT" with non-empty text.
        if (s1.equals("@PROMPT") && s2.length() > 0) {
            /* Prompt text */
            InputMessage.InputField ife = new InputMessage.InputField();
            ife.fieldType = InputMessage.FieldType.TEXT;
            ife.fieldText = s2;
            ife.isRequired = false;
            ife.selectedValue = "";
            ife.enabled = true;
            mItem.add(ife);
        }

        int itemCount = mItem.size();
        im.fields = new InputMessage.InputField[itemCount];

        // With no items, fields is an empty array, not null.
        if (itemCount > 0) {
            mItem.toArray(im.fields);
        }
        /* Construct the output information */
        context.getDiagnosticMessage().setBody(JSON.toJSONString(im));
        context.getDiagnosticMessage().setCode(33);

        /* Inform the front end to receive the message */
        context.notifyMessageArrived();
    }

    /**
     * Processing user input
     *
     * @param response User input result
     * @return Processing complete
     */
    @Override
    public final boolean onUserInput(UserInput response) {
        // Any nonzero key only unlocks. The parameters are written into the frame only for key 0.
        if (response.getKey() != 0) {
            /* Unlock directly through the unlock interface */
            context.unlockWithKey(response.getKey());
        } else {

            byte[] body = null;
            String[] input = response.getParameters();
            if (input != null && input.length > 0) {
                body = BaseProcessor.encodeStrings(input, CultureSession.getInstance().getCulture());
            }
            // Without parameters the frame keeps the body it arrived with.
            if (body != null) {
                request.setBody(body);
            }

            //<editor-fold desc="Fill in the response code according to the key">
            /* Construct message frames, and write data to message body if valid data exists */
            b_2.C(request, response.getKey());

            /* Write the request message frame to the context buffer */
            request.writeTo(context.buffer);

            /* Prepare the parameter for the next message */
            b_2.y(context.davmParameter);

            /* Set the content to be sent by the davmParameter for the next message */
            DiagnosisContext ctx = context;
            // Order matters. The frame is finished and written to buffer before its bytes
            // are copied into davmParameter.
            ctx.davmParameter.setMessageContent(ByteBufUtil.getBytes(ctx.buffer));

            /* Acknowledgment received */
            context.sendMessage();
            //</editor-fold>
        }
        return true;
    }
}
