/*
 * Answers information queries that arrive as packet frames: onDavmMessage reads a one-byte key
 * from the frame body, builds the answer (version strings, VCI channel kind, function-support
 * flags, device-info JSON, IP address and similar), encodes it into the body and sends the same
 * frame back. Dummy messages go through the same handler. Keys 2 and 12 defer the reply: the frame
 * is kept in pendingRequest and a UI message with code 100 is raised. A later onUserInput with key
 * 100 fills that stored frame with the entered text and sends it. resultText and vciInfo are
 * fields overwritten while handling each message.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.model.UIPackage;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.NetworkUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.vci.AbstractVCIChannel;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.settings.FuncConfigStorage;
import com.draronex.settings.model.AdasProfile;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import camera.util.DiagnosisPaths;
import app.dummy.DavmDummyServiceClient;
import json.JsonUtil;
import diag.log.DiagLog;
import app.vci.PacketFrame;

public final class DiagnosticInfoService extends BaseProcessor{
	/**
	 * When zero or more, this replaces defaultValue in the last two bytes of the key-0 reply; -1
	 * means no value has been set.
	 */
	public static int pendingValue = -1;
	public static int defaultValue = 0x0;

	public DiagnosticInfoService(DiagnosisContext context) {
		super(context, 27, true);
	}	

	/**
	 * 获取基本设备信息
	 */
    public final String buildDeviceInfoJson() {
		// Builds a string map of device, app, UI-package, VCI and OS fields and serialises it to
		// JSON; UiVersion, PkgName and PkgVersion are left out when their source object is null.
		Map<String, String> map = new HashMap<String, String>();
		map.put("DeviceName", DeviceInfo.getDeviceModel());
		map.put("DeviceSN", DeviceInfo.getSerialNo());
		map.put("AppVersion", AppUtils.getVersionName());
		map.put("AppVersionCode", String.valueOf(AppUtils.getVersionCodeEx()));
		UIPackage uiPackage = AdasProfileStore.getUiPackage(context.context);
		if(uiPackage != null){
			map.put("UiVersion", uiPackage.getVersionName());
		}
		String type = DiagnosisPaths.getInstance().getString("VciType", "");
		// The "0x" prefix is added only when a type is stored, so a missing type gives an empty
		// value rather than a bare "0x".
		map.put("VciType", (!TextUtils.isEmpty(type) ? "0x" : "") + type);
		map.put("VciVersion", String.valueOf(DiagnosisPaths.getInstance().getInt("VciVersion", -1)));
		map.put("OSVersion", DeviceInfo.getProductVersion());
		if(context.packageInfo!=null){
			map.put("PkgName", context.packageInfo.getApplicationId());
			map.put("PkgVersion", context.packageInfo.getVersionName());
		}
		return JsonUtil.toJSONString(map);
    }

	/**
	 * Text part of the reply for the current key; it is reset to empty for every message and, when
	 * non-empty, is encoded as a C string into the reply body.
	 */
	public String resultText;
	/**
	 * Channel last looked up by key 5 or 21.
	 */
	public AbstractVCIChannel vciInfo;


	@Override
	public final void onStart(int serviceId) {
	}

	@Override
	public final void onStop(int serviceId) {
	}
	
	/**
	 * Frame held back by a deferred key until onUserInput answers it; a later deferred request
	 * replaces it.
	 */
	public PacketFrame pendingRequest;

	@Override
	public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame frame, DummyDAVMNotification notification) {
		// The real handler never reads client or notification, so passing null for both is enough.
		this.onDavmMessage(null, frame, null);
	}

	@Override
	public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification notification) {
		byte[] daResult = null;
		// 0xFFFA is the result code unless a case changes it: key 16 sets 1, unknown keys set 0,
		// and key 22 sets 0 only for "DOIP".
		frame.getHeader().getFixedHeader().setResultCode(0xFFFA);
		ByteUtils.ByteReader reader = new ByteUtils.ByteReader();
		reader.data = frame.getBody();
		reader.position = frame.getBodyIndex();
		try{
			byte daKey = reader.readByte();
			// Every key except 22 carries one skipped byte and a byte block; that block stays as
			// the reply data unless the case replaces it.
			if(daKey != 22){
				reader.readByte();
				daResult = reader.readBytes();
			}
			// Read for every key but only used by key 22.
			String str=reader.readString("UTF-8");
			resultText = "";
			switch(daKey){
			case 0:
				daResult = new byte[4];
				daResult[0] = 0;
				daResult[1] = 1;
				// Example: with pendingValue -1 the reply is {0,1,0,0}; with pendingValue 5 it is
				// {0,1,5,5}.
				daResult[3] = daResult[2] = (byte) (pendingValue >= 0 ? pendingValue : defaultValue);
				break;
			case 1:
				resultText = "A200";
				if(context.session.isEVTemplate()){
					resultText = "E2";
				}
				break;
			case 2:
			case 12:
				//等待UI输入后再回复
				context.getDiagnosticMessage().setBody("");
				// Code 100 here is the same key that onUserInput waits for. The return below skips
				// sending, so no reply leaves until the user answers.
				context.getDiagnosticMessage().setCode(100);
				context.notifyMessageArrived();
				this.pendingRequest = frame;
				return;
			case 3:
				resultText=context.packageInfo != null ? context.packageInfo.getVersionName() : "";
				break;
			case 4:
				// A null model profile throws here; the outer catch logs it and no reply is sent.
				resultText = getModelProfile().isSuptKC501Device() ? "1" : "0";
				break;
			case 5:
				daResult=new byte[1];
				VCIDevice vci = context.vciDevice;
				if(vci != null){
					vciInfo = vci.currentChannel;
					if(vciInfo != null){
						// Channel types 1 or 8 map to 1, 2 to 0 and 32 to 3. Any other type, a
						// missing channel or a missing device maps to -1 (0xFF).
						if(vciInfo.channelType == 1 || vciInfo.channelType == 8){
							daResult[0]=1;
						}else if(vciInfo.channelType == 2){
							daResult[0]=0;
						}else if(vciInfo.channelType == 32) {
							daResult[0]=3;
						}else{
							daResult[0]=-1;
						}
					}else{
						daResult[0]=-1;
					}
				}else{
					daResult[0]=-1;
				}
				break;
			case 6:
				AdasProfile profile=context.session.localPackageLoader.getProfile();
				if(profile!=null){
					daResult=new byte[]{(byte) (profile.isActivate()?1:0)};
				}else{
					daResult=new byte[]{0};
				}
				break;
			case 7:
				daResult=new byte[]{0};
				break;
			case 8:
				Boolean isSysPageEnable=Boolean.TRUE;
				daResult=new byte[]{(byte) (isSysPageEnable!=null?1:0)};
				break;
			case 9:
				resultText=""+AppUtils.getVersionCode(context.context);
				break;
			case 13:{
				int funcId=reader.readUInt16();
				byte isNewUi=0;

				// The listed function ids always report 1. 65533 reports 1 only when the model
				// profile supports immo records, and all other ids report 0.
				switch(funcId){
				case 10:
				case 44:
				case 47:
				case 48:
				case 67:
				case 68:
				case 65516:
				case 65517:
				case 65519:
				case 65524:
				case 65525:
				case 65526:
				case 65528:
				case 65529:
				case 65530:
				case 65532:
				case 65534:
				case 65535:
					isNewUi = 1;
					break;
				case 65533:
					if(getModelProfile() != null && getModelProfile().isSuptImmoRecord()){
						isNewUi = 1;
					}
					break;
				default:
					isNewUi = 0;
					break; 
				}
				daResult=new byte[1];
				daResult[0]=isNewUi;
				DiagLog.debug("%s_13 GetNewUiSupport: %d|%d", "PT_INFO", funcId, daResult[0]);
				}
				break;
			case 14:
			// Reads count strings in order and asks the function-config storage for the support
			// bytes. Only the first entry is logged, guarded by count so list[0] exists.
			int count=reader.readUInt16();
				String[] list=new String[count];
				for (int i = 0; i < count; i++) {
					list[i]=reader.readString("UTF-8");
				}
				daResult=FuncConfigStorage.queryFunctionSupport(list);
				if(count > 0){
					Log.d("PT_INFO", "isSupportFunction:"+list[0]+"->"+daResult[0]);
				}
				break;
			case 16:
				resultText = buildDeviceInfoJson();
				// This result code and the text-only body built below are what key 16 sends.
				frame.getHeader().getFixedHeader().setResultCode(1);
				break;
			case 17:
				daResult=new byte[1];
				daResult[0]=1;
				break;
			case 18:
				daResult = null;
				break;
			case 19:
				resultText = DeviceInfo.getProductVersion();
				break;
			case 21:
				vciInfo = context.vciDevice != null ? context.vciDevice.currentChannel : null;
				// Type 32 channels query "esp0"; every other channel type, or no channel, queries "eth0".
				resultText = NetworkUtils.getIpAddrMaskForInterfaces(vciInfo != null && vciInfo.channelType == 32 ? "esp0" : "eth0");
				break;
			case 22:
				Log.d("ptinfo", "str=" + str);
				if(!TextUtils.isEmpty(str) && str.equals("DOIP")){
					frame.getHeader().getFixedHeader().setResultCode(0x0000);
				}
				break;
			case 23:
				try{
					// Any exception, such as a missing UI profile, answers 0 instead of aborting
					// the reply.
					daResult = new byte[]{(byte) (context.session.getUIProfile().isSuptBPICShow()?1:0)};
				}catch(Exception e){
					daResult = new byte[]{0};
				}
				break;
			case 24:
				resultText = DeviceInfo.isWildSerialsDevice() ? DeviceInfo.getApplicationModel(context.context) : DeviceInfo.getModel(context.context);
				break;
			default:
				// Unknown keys get result code 0 and echo the request's byte block, wrapped by the
				// encoding below.
				frame.getHeader().getFixedHeader().setResultCode(0x0000);
				break;
			}
			// Keys in this list send daResult as raw bytes. For the rest the byte result is passed
			// through convertCBinary, and then either the C-string text is added or a trailing
			// zero byte is written.
			if(!ArrayUtil.contains(new int[]{0, 6, 7, 8, 13, 17, 18, 23}, daKey)){
				byte[] encodeResultText=ByteUtils.convertCBinary(daResult);
				if(!TextUtils.isEmpty(resultText)){
					byte[] returnText=ByteUtils.convertCStringBytes(resultText);
					daResult = new byte[returnText.length];
					int index = 0;
					// Keys 16 and 21 send the text alone. Other keys send the encoded binary
					// followed by the text; for example, key 3 with version "1.2" gives the
					// encoded block, then the C-string bytes of "1.2".
					if(daKey != 12 && 
							daKey != 16 && 
							daKey != 21
							){
						daResult = new byte[ encodeResultText.length+returnText.length];
						System.arraycopy(encodeResultText, 0, daResult, index, encodeResultText.length);
						index += encodeResultText.length;
					}
					System.arraycopy(returnText, 0, daResult, index, returnText.length);
				}else{
					// With no text, the encoded binary is closed with a single zero byte.
					daResult = new byte[encodeResultText.length + 1];
					System.arraycopy(encodeResultText, 0, daResult, 0, encodeResultText.length);
					daResult[encodeResultText.length] = 0x00;//\0结束符
				}
			}
			frame.setBody(daResult);
			this.sendMessage(frame);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public final boolean onUserInput(UserInput input) {
		// Key 100 matches the message code raised when a request was deferred. Only the first
		// parameter is used, and an encoding failure leaves an empty body.
		if(input.getKey() == 100){
			byte[] returnText = new byte[0];
			try{
				returnText = ByteUtils.convertCStringBytes(input.getParameters()[0]);
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			byte[] body = new byte[returnText.length];
			System.arraycopy(returnText, 0, body, 0, returnText.length);
			pendingRequest.setBody(body);
			androidx.activity.b_2.C(pendingRequest, 65530);
			this.sendMessage(pendingRequest);
			return true;
		}
		// Any other key is left unconsumed.
		return false;
	}

}
