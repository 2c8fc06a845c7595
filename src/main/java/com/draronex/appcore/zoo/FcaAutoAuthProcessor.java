package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.dcloud.oem.fca.FCAAutoAuthSvc;
import com.draronex.dcloud.oem.fca.model.FCABaseResult;
import diag.log.DiagLog;
import app.archive.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * FCA自动认证
 */
public final class FcaAutoAuthProcessor extends ZooProcessor {


    @Override
    public final void handle(ByteUtils.ByteReader reader) {
        String serverName = reader.readString("UTF-8");
        String invoke = reader.readString("UTF-8");
        String inputJsonParas = reader.readString("UTF-8");
        reader.readString("UTF-8");

        boolean saveToTemp = false;
        if (type == 1) { //兼容
            byte saveSignal = reader.readByte();
            saveToTemp = (saveSignal == 1);
        }
        DiagLog.debug("%s.ServerName: %s", "PT_ZOO_12", serverName);
        DiagLog.debug("%s.Invoke: %s", "PT_ZOO_12", invoke);
        DiagLog.debug("%s.Content: %s", "PT_ZOO_12", inputJsonParas);

        String result = "";

        if (TextUtils.isEmpty(serverName) || TextUtils.isEmpty(invoke)) {
            sendResponse(0xFFFE, "");
        } else {
            if (serverName.equals("FCAAutoAuth")) {
                if (sessionContext.settings.state.isNetworkReady()) {
                    result = FCAAutoAuthSvc.autoAuth(invoke, inputJsonParas);
                } else {
                    FCABaseResult fcaResult = new FCABaseResult(20001, "Network unavailable.");
                    result = fcaResult.toString();
                }
            }

            if (saveToTemp) {
                String tempRootDir = AppContext.getContext().getFilesDir().getPath();
                if (!tempRootDir.endsWith(File.separator)) {
                    tempRootDir += File.separator;
                }
                String tempFileSavePath = tempRootDir + "temps" + File.separator + "temp.txt";
                if (FileUtils.writeFile(tempFileSavePath, result, false, "UTF-8")) {
                    result = tempFileSavePath;
                }
                DiagLog.debug("%s.TempFile: %s", "PT_ZOO_12", tempFileSavePath);
            }

            sendResponse(0x00, result);
        }

        androidx.activity.b_2.C(outputChannel, 65530);
        ((com.draronex.appcore.diagnosis.ZooHandler) responder).sendResponse(outputChannel);

    }


    public final void sendResponse(int cmdState, String desc) {
        desc = (TextUtils.isEmpty(desc) ? "" : desc);
        byte[] descBuf = null;
        try {
            descBuf = desc.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            //ignore exception
        }

        byte[] body = new byte[2 + 2 * ((descBuf == null ? 0 : descBuf.length) + 1)];
        body[0] = (byte) ((cmdState & 0x0000ff00) >> 8);
        body[1] = (byte) (cmdState & 0x000000ff);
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
    }


}
