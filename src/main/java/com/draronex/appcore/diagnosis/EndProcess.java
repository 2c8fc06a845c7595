/*
 * Ends a diagnosis session when the end frame arrives: it releases local resources, stops the
 * diagnostic package and notifies the UI with an EndMessage under code 14, the same value passed
 * to the constructor. Errors during serial port and wake-lock cleanup are swallowed so that the
 * stop and notification steps still run. Start, stop and user input do nothing here.
 */
package com.draronex.appcore.diagnosis;

import android.os.PowerManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import power.WakeLockHolder;
import app.serial.SerialReader;
import app.vci.PacketFrame;

public final class EndProcess extends BaseProcessor {

	public EndProcess(DiagnosisContext context) {
		super(context, 14, false);
	}

	@Override
	public final void onDavmMessage(DAVMServiceClient client, PacketFrame packet, DAVMNotification notif) {
		Log.d("p","onProcess: ptend");
		// Cleared first so the session no longer counts as busy even if a later step throws.
		context.dataStore.diagnosisState.busy = false;
		SerialReader serialReader = SerialReader.SingletonHolder.instance;
		try {
			// The reader is stopped and its buffer emptied before the port closes; nulling the
			// port makes a repeated end frame skip this block.
			if (serialReader.port != null) {
				serialReader.running = false;
				serialReader.buffer.clear();
				serialReader.port.close();
				serialReader.port = null;
			}
			// 释放唤醒锁
			WakeLockHolder wakeLockHolder = WakeLockHolder.getInstance();
			synchronized (wakeLockHolder) {
				// Release happens only while the holder's flag says the lock is held, and the flag
				// is reset under the same monitor, so a second end frame does not release twice.
				if (wakeLockHolder.held.get()) {
					PowerManager.WakeLock wakeLock = wakeLockHolder.wakeLock;
					if (wakeLock != null) {
						wakeLock.release();
					}
					wakeLockHolder.held.set(false);
				}
			}
		} catch (Exception e) {
			// 清理失败不影响结束流程
		}
		// Before initialisation the caller's client is used; on the dummy path that client is
		// null, so neither command is sent.
		if (!context.initialized) {
			if (client != null) {
				client.control("STOP_LOW_LINK_DATA_LOG", null);
				client.stop(false);
			}
		} else {
			context.davmClient.sendCommand("STOP_LOW_LINK_DATA_LOG", null);
			context.davmClient.stopPackage(false);
		}
		DiagnosticPackageManager packageManager = context.session.packageManager;
		String applicationId = context.packageInfo.getApplicationId();
		synchronized (packageManager) {
			packageManager.serviceClient.call("draronex.dpack.stop", applicationId, "");
		}
		// Releasing by the full count drops the buffer to zero references; a buffer at one
		// reference is left alone.
		if ((context.buffer != null) && (context.buffer.refCnt() > 1)) {
			context.buffer.release(context.buffer.refCnt());
		}
		context.markBackupReady(true);

		EndMessage endMessage = new EndMessage();
		endMessage.reportId = -1;
		endMessage.errorCode = 0;
		endMessage.errorText = "R.text.DIAGNOSEEND";

		// A recorded stop reason overrides the default code 0 and text key.
		if (context.stopReason != null) {
			endMessage.errorCode = context.stopReason.code;
			endMessage.errorText = context.stopReason.text;
		}

		context.getDiagnosticMessage().setBody(JSON.toJSONString(endMessage));
		context.getDiagnosticMessage().setCode(14);
		context.notifyMessageArrived();

		if (DeviceInfo.getIntegratedVciType() == 1) {
			DeviceInfo.powerOffGDIntegratedVCI();
		}

		// Static counters shared with other diagnosis classes are reset for the next session.
		DiagnosticInfoService.pendingValue = -1;
		SvgComponentFunction.csvSequence = 0;
	}

	@Override
	public final void onStart(int state) {
	}

	@Override
	public final void onStop(int state) {
	}

	@Override
	public final boolean onUserInput(UserInput input) {
		return false;
	}

	@Override
	public final void onDummyMessage(DavmDummyServiceClient dummySender, PacketFrame packet, DummyDAVMNotification n) {
		onDavmMessage(null, packet, null);
	}
}
