/*
 * Handles control packets from the diagnostic VM: the first body byte picks an action and the
 * second byte qualifies it. The actions cover network and channel switching, log tracing, vehicle
 * id and path recording, file copies, UI notifications, immobilizer record storage, dynamic call
 * handles and app service calls. Most branches edit the request frame's body or result and fall
 * through to the single sendMessage at the end, while cases 4, 5 and 11 return early without
 * replying. Case 2 stores seedKey for a later case 7, and case 11 keeps the frame in request so
 * onUserInput can answer it once the user responds.
 */
package com.draronex.appcore.diagnosis;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.backup.diagnosis.immo.IMMODiagLog;
import com.draronex.appcore.backup.diagnosis.immo.IMMODiagLogBackups;
import com.draronex.appcore.backup.diagnosis.immo.IMMODiagLogBackupsHelper;
import com.draronex.appcore.diagnosis.biz.CallAppServiceBiz;
import com.draronex.appcore.diagnosis.message.CtrlIDMMessage;
import com.draronex.appcore.diagnosis.message.CtrlMessage;
import com.draronex.appcore.diagnosis.message.CtrlPinMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.ProFileFixer;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.ralmezo.platform.MyExport;
import app.context.DiagnosticRunner;
import app.dummy.DavmDummyServiceClient;
import app.archive.FileUtils;
import diag.log.DiagLog;
import prefs.PreferenceStore;
import report.ReportEvent;
import app.vci.PacketFrame;
import app.report.DiagnosticReportRecorder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("WrongConstant")
public final class CtrlHandler extends BaseProcessor {
    @SuppressLint("WrongConstant")
    public CtrlHandler(DiagnosisContext diagnosisContext) {
        super(diagnosisContext, 25, true);
    }

    /**
     * Frame kept by case 11 and answered later by onUserInput; it stays null until a case 11
     * packet arrives, so keys 1120 and 1121 depend on that order.
     */
    public PacketFrame request;
    /**
     * User operation path read in case 2 and consumed by case 7, which sets it to null after
     * storing one record, so each stored record needs a fresh case 2 first.
     */
    public String seedKey = "";

    @Override
    public void onStart(int stage) {
    }

    @Override
    public void onStop(int stage) {
    }

    /**
     * Reading starts at the body index, after the header. An exception in any branch is printed
     * and turns into result 0, and the frame is still sent unless the branch returned early.
     */
    @Override
    public void onDavmMessage(DAVMServiceClient davmClient, PacketFrame request, DAVMNotification notification) {
        ByteUtils.ByteReader byteReader = new ByteUtils.ByteReader();
        byteReader.data = request.getBody();
        byteReader.position = request.getBodyIndex();
        try {
            // msgType selects the case below and dataType is its sub-code; a msgType with no case
            // sends the frame back unchanged.
            byte msgType = byteReader.readByte();
            byte dataType = byteReader.readByte();
            boolean isSuccess = true;
            switch (msgType) {
                case 0:
                    // dataType doubles as the network event code, and the frame is still sent back
                    // afterwards.
                    switchNetwork(request, byteReader, dataType);
                    break;
                case 1:
                    // dataType 0 stops the low-link log trace named by the current report event;
                    // any other value prepares a new trace file.
                    if (dataType == 0) {
                        DiagLog.d("%s_1_0 stop log trace.", "PT_CTRL");
                        context.sendSystemCommand("STOP_LOW_LINK_DATA_LOG",
                                (String) context.reportService.reportEvent.traceName);
                    } else {
                        DiagLog.d("%s_1_!0 start log trace.", "PT_CTRL");
                        context.prepareTraceFile();
                    }
                    break;
                case 2:
                    if (dataType == 0) {
                        // readBytes is called before the payload fields here and in cases 3, 6 to
                        // 9 and 13, and its result is discarded.
                        byteReader.readBytes();
                        // Payload is a 32-bit unsigned system id followed by a UTF-8 operation
                        // path, which is kept in seedKey for case 7.
                        long vehSysId = byteReader.readUInt32();
                        seedKey = byteReader.readUtf8String();
                        DiagLog.i("%s_2_0 vehicle system id: %d", "PT_CTRL", vehSysId);
                        DiagLog.i("%s_2_0 user operation path: %s", "PT_CTRL", seedKey);
                        ReportEvent idEvent = context.reportService.reportEvent;
                        // The report event is locked first, then its recorder, before the id is
                        // written; the path is written under a second pair of locks in the same
                        // order.
                        synchronized (idEvent) {
                            DiagnosticReportRecorder vehicleRecord = (DiagnosticReportRecorder) idEvent.data;
                            synchronized (vehicleRecord) {
                                vehicleRecord.vehSysId = vehSysId;
                            }
                        }
                        ReportEvent pathEvent = context.reportService.reportEvent;
                        String operationPath = seedKey;
                        synchronized (pathEvent) {
                            DiagnosticReportRecorder vehicleRecord = (DiagnosticReportRecorder) pathEvent.data;
                            synchronized (vehicleRecord) {
                                vehicleRecord.diagPath = operationPath;
                            }
                        }
                    }

                    break;
                case 3: {
                    // A non-zero dataType leaves the frame untouched but still sends it back.
                    isSuccess = true;
                    if (dataType != 0) {
                        break;
                    }
                    byteReader.readBytes();
                    String filePath = byteReader.readUtf8String();
                    // Only an existing source is copied, through ProFileFixer.fixPro, into the app
                    // files directory under its own file name. A thrown error is only logged, and
                    // the check below then decides the result.
                    File file = new File(filePath);
                    String targetPath = "";
                    if (file.exists()) {
                        targetPath = AppContext.getContext().getFilesDir() + File.separator + file.getName();
                        try {
                            DiagLog.i("%s_3_0 copy file from : %s", "PT_CTRL", filePath);
                            DiagLog.i("%s_3_0 copy file to: %s", "PT_CTRL", targetPath);
                            DiagLog.i("%s_3_0 copy file result: %s", "PT_CTRL", ProFileFixer.fixPro(filePath, targetPath));
                        } catch (Exception e) {
                            DiagLog.ee("%s_3_0 copy file error: %s", "PT_CTRL", e.getMessage());
                        }
                    }
                    // Success needs a built target path and a file there afterwards. A missing
                    // source keeps targetPath empty, so the reply carries the original path with
                    // result 0.
                    if (TextUtils.isEmpty(targetPath) || !new File(targetPath).exists()) {
                        isSuccess = false;
                    }
                    byte[] filePathBytes = (TextUtils.isEmpty(targetPath) ? filePath : targetPath).getBytes("UTF-8");
                    final int filePathBytesLen = filePathBytes == null ? 0 : filePathBytes.length;

                    // The body holds the chosen path twice, each copy followed by a zero byte. For
                    // a 5-byte path the array has 12 bytes: the first copy at 0 to 4, a zero at 5,
                    // the second copy at 6 to 10 and a zero at 11.
                    byte[] content = new byte[(filePathBytesLen + 1) * 2];
                    System.arraycopy(filePathBytes, 0, content, 0, filePathBytes.length);
                    content[filePathBytes.length + 1] = 0;

                    System.arraycopy(filePathBytes, 0, content, filePathBytes.length + 1, filePathBytes.length);
                    content[filePathBytes.length * 2 + 1] = 0;

                    request.setBody(content);
                    // For this case result 1 reports success and 0 failure.
                    request.getHeader().getFixedHeader().setResult(isSuccess ? 1 : 0);
                }
                break;
                case 4: {
                    // Channel codes 1, 0 and 3 go to switchChannel. Code 2 connects the VCI with
                    // the stored package info and succeeds only when a device is set afterwards.
                    // Any other code fails.
                    isSuccess = false;
                    switch (dataType) {
                        case 1: // 切换到TTY通道
                            DiagLog.d("%s_4_1 change channel to tty....", "PT_CTRL");
                            isSuccess = ((DiagnosticRunner) context.dispatcher).switchChannel(1);
                            break;
                        case 0: // 切换到蓝牙通道
                            DiagLog.d("%s_4_0 change channel to bluetooth....", "PT_CTRL");
                            isSuccess = ((DiagnosticRunner) context.dispatcher).switchChannel(0);
                            break;
                        case 3: // 切换到WIFI通道
                            DiagLog.d("%s_4_3 change channel to wifi....", "PT_CTRL");
                            isSuccess = ((DiagnosticRunner) context.dispatcher).switchChannel(3);
                            break;
                        case 2: { // 切换到通信模块通道
                            DiagLog.d("%s_4_2 vci connect....", "PT_CTRL");
                            DiagnosticRunner manager = (DiagnosticRunner) context.dispatcher;
                            manager.connectVci(manager.diagnosisState.packageInfo);
                            isSuccess = manager.diagnosisState.vciDevice != null;
                            break;
                        }
                    }
                    // The outcome reaches unlockWithKey as 1 or 0 and the method returns, so no
                    // frame is sent for this case.
                    context.unlockWithKey(isSuccess ? 1 : 0);
                    DiagLog.d("%s unlock unlock on thread %d", "PT_CTRL", Thread.currentThread().getId());
                    return;
                }
                case 5: {
                    CtrlMessage<CtrlPinMessage> msg = new CtrlMessage<>();
                    CtrlPinMessage pinMessage = new CtrlPinMessage();
                    // Any non-zero dataType sets showBtn, and the message goes to the UI as JSON
                    // with code 25.
                    pinMessage.showBtn = dataType != 0;
                    msg.msgType = msgType;
                    msg.data = pinMessage;

                    context.getDiagnosticMessage().setBody(JSON.toJSONString(msg));
                    context.getDiagnosticMessage().setCode(25);
                    context.notifyMessageArrived();
                }
                // Unlocks with 65529 and returns without sending a frame.
                context.unlockWithKey(65529);
                return;
                case 6: {
                    byteReader.readBytes();

                    CtrlIDMMessage idmMessage = new CtrlIDMMessage();
                    // Payload is a UTF-8 package name then a 32-bit unsigned value. It is posted
                    // to the UI as JSON with code 40, and the frame is then sent back with its
                    // body unchanged.
                    idmMessage.packName = byteReader.readUtf8String();
                    idmMessage.idm = byteReader.readUInt32();

                    CtrlMessage<CtrlIDMMessage> ctrlMsg = new CtrlMessage<>();
                    ctrlMsg.msgType = msgType;
                    ctrlMsg.data = idmMessage;

                    context.getDiagnosticMessage().setBody(JSON.toJSONString(ctrlMsg));
                    context.getDiagnosticMessage().setCode(40);
                    context.notifyMessageArrived();
                }
                break;
                case 7: {
                    byteReader.readBytes();
                    String recordJson = byteReader.readUtf8String();

                    // The raw JSON goes to the UI with code 109 and nothing is stored in three
                    // cases: no seedKey from case 2, no model profile, or a profile that does not
                    // support immobilizer records.
                    if (TextUtils.isEmpty(seedKey) || getModelProfile() == null || !getModelProfile().isSuptImmoRecord()) {
                        context.getDiagnosticMessage().setBody(recordJson);
                        context.getDiagnosticMessage().setCode(109);
                        context.notifyMessageArrived();
                        break;
                    }

                    // Appends the record to the cached list and rewrites the whole list under
                    // ImmokeyRecords using the record's name filter. It then reports or backs up
                    // the single record.
                    IMMODiagLog log = new IMMODiagLog(recordJson, seedKey);
                    List<IMMODiagLog> immoLogs = IMMODiagLogBackupsHelper.loadImmoDiagLogs();
                    immoLogs.add(log);
                    IMMODiagLogBackupsHelper.recordCache.putAsString("ImmokeyRecords", JSON.toJSONString(immoLogs, log.getNameFilter()));
                    IMMODiagLogBackupsHelper.reportOrBackupImmoLog(new IMMODiagLogBackups(log), true);

                    // Setting seedKey to null sends a later case 7 without a new case 2 down the
                    // UI path above, because isEmpty treats null as empty.
                    seedKey = null;
                }
                break;
                case 8: {
                    byteReader.readBytes();

                    // The length is an unsigned byte from 0 to 255: a byte of 0xC8 gives 200. That
                    // many following bytes form the handle passed to SaveDynamicCallHandle.
                    int handlerLen = ((int) byteReader.readByte()) & 0x00FF;
                    DiagLog.d("%s_8 save dynamic call handler length: %d", "PT_CTRL", handlerLen);

                    byte[] handlerBytes = new byte[handlerLen];
                    for (int i = 0; i < handlerBytes.length; i++) {
                        handlerBytes[i] = byteReader.readByte();
                        DiagLog.d("%s_8 save dynamic call handler %d: %d", "PT_CTRL", i, handlerBytes[i] & 0x00FF);
                    }
                    MyExport.SaveDynamicCallHandle(handlerBytes);
                }
                break;
                case 9: {
                    byteReader.readBytes();

                    // Same layout as case 8, but the handle is passed to DeleteDynamicCallHandle.
                    int handlerLen = ((int) byteReader.readByte()) & 0x00FF;
                    DiagLog.d("%s_9 delete dynamic call handler length: ", "PT_CTRL", handlerLen);

                    byte[] handlerBytes = new byte[handlerLen];
                    for (int i = 0; i < handlerBytes.length; i++) {
                        handlerBytes[i] = byteReader.readByte();
                        DiagLog.d("%s_9 delete dynamic call handler %d: %d", "PT_CTRL", i, handlerBytes[i] & 0x00FF);
                    }
                    MyExport.DeleteDynamicCallHandle(handlerBytes);
                }
                break;
                case 11: {

                    // Reads the AutoAuth preferences. The stored password is included only when
                    // RememberMe equals "1"; otherwise the Password entry is left empty.
                    String u = PreferenceStore.getInstance("AutoAuth").getString("Username", "");
                    String p = "";
                    String r = PreferenceStore.getInstance("AutoAuth").getString("RememberMe", "0");
                    if (!TextUtils.isEmpty(r) && TextUtils.equals("1", r)) {
                        p = PreferenceStore.getInstance("AutoAuth").getString("Password", "");
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("Username", u);
                    params.put("Password", p);
                    params.put("RememberMe", r);

                    // Posts the three values as JSON with code 112, keeps the frame in request and
                    // returns without replying; onUserInput sends the answer.
                    context.getDiagnosticMessage().setBody(JSON.toJSONString(params));
                    context.getDiagnosticMessage().setCode(112);
                    context.notifyMessageArrived();

                    this.request = request;
                    return;
                }
                case 13: {
                    // Defaults to failure. A non-zero dataType sends the frame back with its body
                    // and result unchanged.
                    isSuccess = false;
                    if (dataType != 0) {
                        break;
                    }

                    byteReader.readBytes();
                    // Payload is the source path then the destination path, both UTF-8.
                    String copyFrom = byteReader.readUtf8String();
                    String copyTo = byteReader.readUtf8String();

                    DiagLog.d("%s_13_0 copy from: %s", "PT_CTRL", copyFrom);
                    DiagLog.d("%s_13_0 copy to: %s", "PT_CTRL", copyTo);

                    if (!TextUtils.isEmpty(copyFrom) && !TextUtils.isEmpty(copyTo)) {
                        // The destination is deleted before copying. An empty source or
                        // destination skips the copy and the reply reports failure.
                        FileUtils.deleteFile(copyTo);

                        String result;
                        // Sources under assets/ are read from the app assets after removing that
                        // prefix, and the destination is split at its last separator:
                        // /data/x/a.bin gives directory /data/x and name a.bin. A destination with
                        // no separator makes substring throw, so the outer catch replies with
                        // result 0.
                        if (copyFrom.startsWith("assets/")) {
                            String javaSystemSeparator = File.separator;
                            String destDirPath = copyTo.substring(0, copyTo.lastIndexOf(javaSystemSeparator));
                            String destFileName = copyTo.substring(copyTo.lastIndexOf(javaSystemSeparator) + 1);
                            result = FileUtils.copyAssetsFile(context.context.getAssets(), copyFrom.replace("assets/", ""), destDirPath, destFileName);
                        } else {
                            result = FileUtils.copyFile(copyFrom, copyTo);
                        }
                        // A non-empty string from either copy helper counts as success.
                        if (!TextUtils.isEmpty(result)) {
                            isSuccess = true;
                            DiagLog.d("%s_13_0 copy successful.", "PT_CTRL");
                        } else {
                            isSuccess = false;
                            DiagLog.dd("%s_13_0 copy error.", "PT_CTRL");
                        }
                    }

                    // The reply has no body; result 0xFFFA marks success and 0 failure.
                    request.setBody(null);
                    request.getHeader().getFixedHeader().setResult(isSuccess ? 0xFFFA : 0);
                }
                break;
                case 0x0E: //调用APP组件
                    // CallAppServiceBiz reads its own payload from the reader. A non-null answer
                    // becomes the body as C-string bytes with result 0xFFFA; a null answer gives
                    // result 0.
                    String res = CallAppServiceBiz.onProcess(this.context, byteReader, request);
                    if (res != null) {
                        request.setBody(ByteUtils.convertCStringBytes(res));
                        request.getHeader().getFixedHeader().setResult(0xFFFA);
                    } else {
                        request.getHeader().getFixedHeader().setResult(0);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure above still produces a reply, with result 0.
            request.getHeader().getFixedHeader().setResult(0);
        }
        sendMessage(request);
    }

    /**
     * Dummy frames reuse the DAVM handling with no client or notification; only the frame carries
     * data.
     */
    @Override
    public void onDummyMessage(DavmDummyServiceClient davmClient, PacketFrame request, DummyDAVMNotification notification) {
        onDavmMessage(null, request, null);
    }

    // 切换网络
    public final void switchNetwork(PacketFrame requestFrame, ByteUtils.ByteReader byteReader, int evtCode) {
        Intent ifaceIntent = new Intent();
        ifaceIntent.setAction("com.draronex.action.IFACECHANGE");
        DiagLog.d("PT CTRL change network type: " + evtCode);
        try {
            // Codes 0 to 3 only log. Code 5 resets the frame's fixed header when a frame is given,
            // and code 6 resets it directly. Other codes do nothing, and exceptions are printed
            // and swallowed so the caller still replies.
            switch (evtCode) {
                case 0:
                    DiagLog.d("PT CTRL open wifi, close ethernet.");
                    break;
                case 1:
                    DiagLog.d("PT CTRL open ethernet, close wifi.");
                    break;
                case 3:
                    DiagLog.d("PT CTRL just open wifi.");
                    break;
                case 2:
                    DiagLog.d("PT CTRL just open ethernet.");
                    break;
                case 5: {
                    if (requestFrame != null) {
                        requestFrame.getHeader().getFixedHeader().reset();
                    }
                    break;
                }
                case 6:
                    requestFrame.getHeader().getFixedHeader().reset();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers the frame stored by case 11: key 1120 replies with an empty body and key 1121 with
     * an account and password buffer. Other keys return false without sending.
     */
    @Override
    public boolean onUserInput(UserInput input) {

        if (input.getKey() == 1120) {

            request.setBody(null);

            androidx.activity.b_2.C(request, 0xFFFC);
            sendMessage(request);

            return true;

        } else if (input.getKey() == 1121) {

            String loginAccount = "";
            byte[] accBytes = null, pwdBytes = null;
            if (!TextUtils.isEmpty(loginAccount)) {
                try {
                    accBytes = loginAccount.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }

            String pwd = "";
            if (!TextUtils.isEmpty(pwd)) {
                try {
                    pwdBytes = pwd.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }

            // Layout is two zero bytes, then the account bytes and a zero, then the password bytes
            // and a zero. A 3-byte account and a 4-byte password give 2 + 3 + 1 + 4 + 1 = 11
            // bytes, and an absent part leaves only its zero.
            byte[] buf = new byte[2 + (accBytes == null ? 0 : accBytes.length) + 1 + (pwdBytes == null ? 0 : pwdBytes.length) + 1];
            int pos = 0;

            buf[pos++] = 0;
            buf[pos++] = 0;
            if (accBytes == null) buf[pos++] = 0;
            else {
                System.arraycopy(accBytes, 0, buf, pos, accBytes.length);
                pos = pos + accBytes.length;
                buf[pos++] = 0;
            }

            if (pwdBytes == null) buf[pos++] = 0;
            else {
                System.arraycopy(pwdBytes, 0, buf, pos, pwdBytes.length);
                pos = pos + pwdBytes.length;
                buf[pos++] = 0;
            }

            request.setBody(buf);

            androidx.activity.b_2.C(request, 0xFFFA);
            sendMessage(request);

            return true;
        }

        return false;
    }
}
