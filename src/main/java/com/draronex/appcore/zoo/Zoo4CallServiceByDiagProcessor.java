package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.parameter.CallServiceParameter;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.dcloud.service.GatewayService;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import diag.log.DiagLog;
import app.archive.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * 通用的 服务调用逻辑
 */
public final class Zoo4CallServiceByDiagProcessor extends ZooProcessor {

    @Override
    public final void handle(ByteUtils.ByteReader reader) {
        boolean isSessionOK = sessionContext.loginManager.isLoggedIn();
        if (!isSessionOK) {
            sessionContext.loginManager.requestLogin();

            //wait up to 6 x 400 ms.
            int retryTimes = 0;
            while (!(isSessionOK = sessionContext.loginManager.isLoggedIn()) && (retryTimes <= 5)) {
                CommonUtils.sleep(400L);
                retryTimes++;
            }
        }
        String serverName = reader.readString("UTF-8");
        String invoke = reader.readString("UTF-8");
        String content = reader.readString("UTF-8");
        String contentType = reader.readString("UTF-8");

        boolean saveToTemp = false;
        if (type == 1) { //兼容
            byte saveSignal = reader.readByte();
            saveToTemp = (saveSignal == 1);
        }
        DiagLog.debug("%s.ServerName: %s", "PT_ZOO_10", serverName);
        DiagLog.debug("%s.Invoke: %s", "PT_ZOO_10", invoke);
        DiagLog.debug("%s.Content: %s", "PT_ZOO_10", content);
        DiagLog.debug("%s.ContentType: %s", "PT_ZOO_10", contentType);

        int errorCode = 0xFFFE;
        String responseText = "";
        if (isSessionOK) {
            String sessionId = sessionContext.loginManager.getSessionID();
            String cultureInfo = sessionContext.getUserProfile().getCulture();
            CallServiceParameter parameter = new CallServiceParameter();
            parameter.ServiceName = serverName;
            parameter.Invoke = invoke;
            parameter.Content = content;
            parameter.ContentType = contentType;
            parameter.SessionID = sessionId;
            parameter.CultureInfo = cultureInfo;
            StateResult<String> ret;
            //判断是否通过网关访问
            boolean passThroughGateway = !TextUtils.isEmpty(serverName) &&
                    serverName.startsWith("draronex.net.online_s") &&
                    !TextUtils.isEmpty(cultureInfo) && !cultureInfo.toLowerCase(Locale.ENGLISH).contains("cn");
            if (passThroughGateway) {
                CloudServices cloudServices = CloudServices.getInstance();
                if (cloudServices.gatewayService == null) {
                    cloudServices.gatewayService = new GatewayService();
                    cloudServices.gatewayService.useLocalService = CloudServices.testMode;
                }
                ret = cloudServices.gatewayService
                        .callService("OnlineSCallService", parameter
                                , new TypeReference<StateResult<String>>() {
                                });
            } else {
                ret = CloudServices.getInstance()
                        .getCallSvc()
                        .callService(parameter
                                , new TypeReference<StateResult<String>>() {
                                });
            }
            if (ret != null && ret.isSuccess()) {
                responseText = ret.data;
                errorCode = 0x0000;
                DiagLog.debug("%s => Success.", "PT_ZOO_10");
            } else {
                //调用失败时候自动重新登录
                sessionContext.loginManager.requestLogin();
                String errorMsg = "";
                if (ret == null) {
                    errorMsg = "Result is empty.";
                } else {
                    errorMsg = "ErrorCode " + ret.code;
                    if (TextUtils.isEmpty(ret.data)) {
                        errorMsg = errorMsg + ", Result data is empty.";
                    } else {
                        errorMsg = errorMsg + ", " + ret.data;
                    }
                }
                DiagLog.error("%s => %s", "PT_ZOO_10", errorMsg);
                responseText = errorMsg;
            }
        } else {
            responseText = "Session is invalid.";
        }

        if (saveToTemp) {
            String tempRootDir = AppContext.getContext().getFilesDir().getPath();
            if (!tempRootDir.endsWith(File.separator)) {
                tempRootDir += File.separator;
            }
            String tempFileSavePath = tempRootDir + "temps" + File.separator + "temp.txt";
            if (FileUtils.writeFile(tempFileSavePath, responseText, false, "UTF-8")) {
                responseText = tempFileSavePath;
            }
            DiagLog.debug("%s.TempFile: %s", "PT_ZOO_10", tempFileSavePath);
        }

        String desc = (TextUtils.isEmpty(responseText) ? "" : responseText);
        byte[] descBuf = null;
        try {
            descBuf = desc.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            //ignore exception
        }

        byte[] body = new byte[2 + 2 * ((descBuf == null ? 0 : descBuf.length) + 1)];
        body[0] = (byte) ((errorCode & 0x0000ff00) >> 8);
        body[1] = (byte) (errorCode & 0x000000ff);
        if (descBuf == null) {
            body[2] = 0x00;
            body[3] = 0x00;
        } else {
            System.arraycopy(descBuf, 0, body, 2, descBuf.length);
            body[2 + descBuf.length + 0] = 0x00;

            System.arraycopy(descBuf, 0, body, 2 + descBuf.length + 1, descBuf.length);
            body[2 + descBuf.length + 1 + descBuf.length + 0] = 0x00;
        }
        outputChannel.setBody(body);
        androidx.activity.b_2.C(outputChannel, 65530);
        ((com.draronex.appcore.diagnosis.ZooHandler) responder).sendResponse(outputChannel);
    }

}
