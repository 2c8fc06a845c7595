/*
 * Reads a UTF-8 URI from the frame body and asks the platform to open it as a PDF. If it cannot be
 * opened, it sends a PdfMessage with a PDF reader download address to the UI as code 23. A read
 * failure is only printed. Every frame is answered through sendMessage either way.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.PdfMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

public final class PdfHandler
        extends BaseProcessor {

    public PdfHandler(DiagnosisContext context) {
        super(context, 23, true);
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification notif) {
        ByteUtils.ByteReader mpr = new ByteUtils.ByteReader();

        mpr.data = frame.getBody();
        mpr.position = frame.getBodyIndex();

        try {
            String url = mpr.readString("UTF-8");
            if (!AppUtils.openUri(url, "application/pdf", this.context.context)) {
                PdfMessage message = new PdfMessage();
                message.pdfReaderUrl = "https://download.example/misc/AdobePDFReader.apk";
                sendBodyAndCode(JSON.toJSONString(message), 23);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sent after any UI notice and even after an exception, so the device side gets its reply.
        sendMessage(frame);
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame frame, DummyDAVMNotification notif) {
        onDavmMessage(null, frame, null);
    }

    @Override
    public final void onStart(int serviceId) {
    }

    @Override
    public final void onStop(int serviceId) {

    }

    @Override
    public final boolean onUserInput(UserInput input) {
        // Returns false: this handler takes no user input.
        return false;
    }

}
