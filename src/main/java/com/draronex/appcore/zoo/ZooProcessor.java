package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.dcloud.parameter.SessionParameter;
import com.draronex.dcloud.result.StateResult;
import com.draronex.diagnostic.framework.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.context.DraroNexContext;
import app.vci.PacketFrame;
import listener.ZooCallback;

/**
 * Base of the zoo processors. appcore.diagnosis.ZooHandler fills the fields for each frame and
 * calls handle with a reader over the frame body; the processor answers through responder,
 * writing its reply into outputChannel.
 */
public abstract class ZooProcessor {
    /**
     * Cloud calls run off the diagnosis thread, one pool for all processors.
     */
    public static final ExecutorService SHARED_EXECUTOR = Executors.newCachedThreadPool();

    public ZooMessage message;
    public ZooCallback responder;
    public PacketFrame outputChannel;
    public int type;
    public ExecutorService executor = SHARED_EXECUTOR;
    public DiagnosisContext diagnosis;
    public DraroNexContext sessionContext;

    public abstract void handle(ByteUtils.ByteReader reader);

    /**
     * Fills the session and culture of a cloud request from the running session.
     */
    public final <T extends SessionParameter> T withSession(T parameter) {
        parameter.SessionID = sessionContext.loginManager.getSessionID();
        parameter.CultureInfo = sessionContext.getUserProfile().getCulture();
        return parameter;
    }

    /**
     * Answers a cloud result the way the other zoo processors answer: no result gives subtype
     * 65532 and code 60000, otherwise subtype 65530 with the cloud's code and, on success, the
     * data as JSON, else the cloud's message. The answer is passed on as the cloud gave it.
     */
    public final void sendResult(StateResult<?> result) {
        if (result == null) {
            sendResponse(65532, 60000, "request server failed.");
        } else if (result.isSuccess()) {
            sendResponse(65530, 0, result.data == null ? "" : JSON.toJSONString(result.data));
        } else {
            sendResponse(65530, result.code, result.msg);
        }
    }

    /**
     * Body layout: 2-byte code, the text, 0, the text again, 0.
     */
    public final void sendResponse(int subType, int code, String text) {
        text = TextUtils.isEmpty(text) ? "" : text;
        byte[] textBytes = null;
        try {
            textBytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            //ignore exception
        }

        int length = textBytes == null ? 0 : textBytes.length;
        byte[] body = new byte[2 + 2 * (length + 1)];
        body[0] = (byte) ((code & 0x0000ff00) >> 8);
        body[1] = (byte) (code & 0x000000ff);
        if (textBytes != null) {
            System.arraycopy(textBytes, 0, body, 2, length);
            System.arraycopy(textBytes, 0, body, 2 + length + 1, length);
        }
        outputChannel.setBody(body);
        androidx.activity.b_2.C(outputChannel, subType);
        responder.sendResponse(outputChannel);
    }
}
