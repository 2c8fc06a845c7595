package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.FormMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;
import androidx.activity.b_2;
import settings.locale.culture.session.CultureSession;

import io.netty.buffer.ByteBufUtil;

public final class FormHandler extends BaseProcessor {

    /**
     * The original message will be backed up later to
     * modify the content and continue the transmission
     */
    public PacketFrame request;

    /**
     * Create a Form Service
     *
     * @param context Service context
     */
    public FormHandler(DiagnosisContext context) {
        // 42 is this handler's message code and must match setCode(42) in onDavmMessage.
        super(context, 42, true);
    }

    /**
     * diagnostic initialization
     */
    @Override
    public final void onStart(int intent) {

    }

    /**
     * diagnostic end
     */
    @Override
    public final void onStop(int intent) {

    }

    /**
     * A dummy message is handled like a DAVM message
     *
     * @param sender   Message sender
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
        // The frame is kept so onUserInput can reuse it for the reply.
        this.request = response;
        String title = response.getHeader().getTitle();

        byte[] body = response.getBody();
        ByteUtils.ByteReader br = new ByteUtils.ByteReader();
        br.data = body;
        br.position = response.getBodyIndex();

        FormMessage sendMessage = new FormMessage();
        sendMessage.title = title;
        //<editor-fold desc="Parse message body">
        /* The body holds the form layout as JSON */
        String jsonData = br.readString("UTF-8");
        // The body holds one UTF-8 string with the layout as JSON. It is parsed into FormLayout
        // and serialized again together with the title.
        FormMessage.FormLayout fl = JSON.parseObject(jsonData, FormMessage.FormLayout.class);
        sendMessage.formLayout = fl;
        context.getDiagnosticMessage().setBody(JSON.toJSONString(sendMessage));
        context.getDiagnosticMessage().setCode(42);
        //</editor-fold>
        context.notifyMessageArrived();
    }

    /**
     * Response user input
     *
     * @param response User input
     * @return Response complete
     */
    @Override
    public final boolean onUserInput(UserInput response) {
        int command;
        // Key 65532 only unlocks with that key. The stored frame is neither changed nor sent.
        if (response.getKey() == 65532) {
            context.unlockWithKey(response.getKey());
        } else {
            command = response.getKey();
            //<editor-fold desc="Parse user input data">
            /* Edit box values */
            byte[] body = null;
            String[] input = response.getParameters();
            if (input != null && input.length > 0) {
                body = BaseProcessor.encodeStrings(input, CultureSession.getInstance().getCulture());
            }

            // Without parameters the frame keeps the body it arrived with.
            if (body != null) {
                request.setBody(body);
            }
            //</editor-fold>

            //<editor-fold desc="Fill in the response code according to the key">
            /* Construct the message frame, if there is valid data, write the data to the  request */
            b_2.C(request, command);

            /* Write the request message frame to the context buffer */
            request.writeTo(context.buffer);

            /* Prepare the parameter for the next response */
            b_2.y(context.davmParameter);

            /* Set the content of the message that the  davmParameter needs to transmit as the request message stream */
            DiagnosisContext ctx = context;
            ctx.davmParameter.setMessageContent(ByteBufUtil.getBytes(ctx.buffer));

            /* Submit to the lower layer for receipt */
            context.sendMessage();
            //</editor-fold>
        }
        // Every key counts as handled.
        return true;
    }
}
