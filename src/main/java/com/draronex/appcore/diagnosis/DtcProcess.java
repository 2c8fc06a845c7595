/*
 * Turns diagnostic-trouble-code frames into a DTCMessage for the UI and sends the user's choices
 * back on the same frame. onDavmMessage reads the header state and resets the buttons. It then
 * passes a body reader to readDtcsPlain for states 0 and 1, or to readDtcsWithFreeze for state 2,
 * and publishes the shared message through the context as JSON with code 9. State 0xff and unknown
 * states are instead answered at once with a reply frame. The last frame is kept in request so
 * onUserInput can write the key and selection into it and send it, and onStart and onStop drop
 * both the frame and the message.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import diag.log.DiagLog;
import app.vci.PacketFrame;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public final class DtcProcess extends BaseProcessor {

	/**
	 * After each parsed frame this same object is also held by context.dtcMessage, so later frames
	 * change what the context already points to; it is null until the first frame and after
	 * onStart or onStop.
	 */
	public DTCMessage dtcMessage;
	/**
	 * Last received frame, reused as the outgoing frame by onUserInput; while it is null, user
	 * input is ignored.
	 */
	public PacketFrame request;

	public DtcProcess(DiagnosisContext context) {
		// 9 is the same value this processor later sets as the UI message code.
		super(context, 9, true);
	}

	@Override
	public final synchronized void onDavmMessage(DAVMServiceClient client, PacketFrame packet, DAVMNotification notif) {
		// The message object is reused across frames and cleared only by onStart or onStop. Button
		// fields are reset for each frame that is read, so only the latest frame's buttons remain.
		if (dtcMessage == null) {
			dtcMessage = new DTCMessage();
		}
		request = packet;

		// 读《故障码》
		dtcMessage.title = request.getHeader().getTitle();
		ByteReader reader = new ByteReader();
		reader.data = request.getBody();
		// The reader starts at the body offset rather than index 0, so the parsers see only the
		// payload.
		reader.position = request.getBodyIndex();
		int state = request.getHeader().getParams().getState();
		DiagLog.d("%s STATE %d", "PT_DTC", state);
		switch (state) {
		case 0:
		// States 0 and 1 share one layout; readDtcsPlain checks the state itself to decide whether
		// per-item button bytes follow.
		case 1: clearButtons(); readDtcsPlain(reader, request); break;
		case 2: clearButtons(); readDtcsWithFreeze(reader, request); break;
		// State 0xff is answered immediately with a one-byte body of 2 and key 65530, and the UI
		// is not notified.
		case 0xff:{
			byte[] exitActions = new byte[1];
			exitActions[0] = 2;
			request.setBody(exitActions);
			request.getHeader().getParams().setKey(65530);
			// writeTo serialises the changed frame into the context buffer, whose bytes become the
			// message content before sendMessage.
			request.writeTo(context.buffer);
			context.davmParameter.setMessageTime(new Date());
			context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
			context.sendMessage();
			return;
		}
		default:{
			// An unknown state is answered with an empty body and key 65502, again without
			// notifying the UI.
			request.setBody(null);
			request.getHeader().getParams().setKey(65502);
			request.writeTo(context.buffer);
			context.davmParameter.setMessageTime(new Date());
			context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
			context.sendMessage();
			return;
		}
		}

		// 通知UI页面。 页面可以存储或呈现给用户，最后再返回消息帧给处理器。
		context.dtcMessage = dtcMessage;
		context.getDiagnosticMessage().setBody(JSON.toJSONString(dtcMessage));
		context.getDiagnosticMessage().setCode(9);	// PT_DTC
		context.notifyMessageArrived();
		return;
	}

	/**
	 * Parses state 0/1 bodies in this order: four strings per item (name, text, state, help), five
	 * button strings, an optional report string, and two skipped bytes per item and per freeze
	 * entry. In state 1, one button-mask byte per item follows. Fields are read strictly in
	 * sequence, so one missed read shifts every later field.
	 */
	public final synchronized void readDtcsPlain(ByteReader reader, PacketFrame request) {
		// A negative item count from the header is clamped to 0, giving an empty array.
		int items = Math.max(0, request.getHeader().getParams().getItemCount());
		dtcMessage.items = new DTCMessage.DTCItem[items];
		for (int i = 0; i < items; i++) {
			try {
				dtcMessage.items[i] = new DTCMessage.DTCItem();
				dtcMessage.items[i].name = reader.readUtf8String();
				dtcMessage.items[i].text = reader.readUtf8String();
				dtcMessage.items[i].state = reader.readUtf8String();
				dtcMessage.items[i].help = reader.readUtf8String();
			}
			catch (Exception e) {
				// A failed read leaves this item partly filled, and the loop carries on with the
				// next item from wherever the reader stopped.
				e.printStackTrace();
			}
		}

		int btnMask = request.getHeader().getParams().getButtonMask();
		// 第一个字符串不使用
		reader.readUtf8String();
		// The label strings are read whether or not their buttons are enabled, which keeps the
		// reader aligned.
		String btnErase = reader.readUtf8String();
		String btnFreeze = reader.readUtf8String();
		String btn1Text = reader.readUtf8String();
		String btn2Text = reader.readUtf8String();
		// Example: mask 0x22 passes this test (0x22 & 0x3e = 0x22) and builds only erase (bit 1)
		// and report (bit 5).
		if (((btnMask & 0x3e)>0)) { // .当按钮组有一个按钮是可点击状态时，解析每个按钮的文字、热键值
			if ((btnMask & 0x02) > 0) { // bit[1] 清除
				dtcMessage.erase = new DTCMessage.ButtonItem();
				dtcMessage.erase.key = 0xFFF1;
				dtcMessage.erase.text = TextUtils.isEmpty(btnErase) ? "Erase" : btnErase;
				dtcMessage.erase.enabled = false;
			}
			if ((btnMask & 0x04) > 0) { // bit[2] 冻结
				dtcMessage.freeze = new DTCMessage.ButtonItem();
				dtcMessage.freeze.key = 0xFFF5;
				dtcMessage.freeze.text = TextUtils.isEmpty(btnFreeze) ? "Freeze" : btnFreeze;
				dtcMessage.freeze.enabled = false;
			}
			if ((btnMask & 0x08) > 0) { // bit[3] 按钮1
				dtcMessage.user1 = new DTCMessage.ButtonItem();
				dtcMessage.user1.key = 0xFFE0;
				dtcMessage.user1.text = TextUtils.isEmpty(btn1Text) ? "Button1" : btn1Text;
				dtcMessage.user1.enabled = false;
			}
			if ((btnMask & 0x10) > 0) { // bit[4] 按钮2
				dtcMessage.user2 = new DTCMessage.ButtonItem();
				dtcMessage.user2.key = 0xFFE1;
				dtcMessage.user2.text = TextUtils.isEmpty(btn2Text) ? "Button2" : btn2Text;
				dtcMessage.user2.enabled = false;
			}
			if ((btnMask & 0x20) > 0) { // bit[5] 报告
				// The report label is present in the body only when bit 5 is set, so it is read
				// here rather than with the other labels.
				String value6 = reader.readUtf8String();
				dtcMessage.reportbtn = new DTCMessage.ButtonItem();
				dtcMessage.reportbtn.key = 0xFFE2;
				dtcMessage.reportbtn.text = TextUtils.isEmpty(value6) ? "reportbtn" : value6;
				dtcMessage.reportbtn.enabled = true;
			}
		}
		// Two bytes per item and two per freeze entry are read and discarded to reach the per-item
		// masks.
		for (int i = 0; i < items; i++) {
			reader.readByte();
			reader.readByte();
		}
		int freezeCount = request.getHeader().getParams().getFreezeCount();
		for (int i = 0; i < freezeCount; i++) {
			reader.readByte();
			reader.readByte();
		}
		for (int i = 0; i < items; i++) {
			int supportC = 0;
			// Only state 1 carries a mask byte per item; in state 0 every item gets mask 0.
			if (request.getHeader().getParams().getState() == 1) {
				supportC = reader.readByte() & 0xff;
			}
			dtcMessage.items[i].btnMask = supportC;
		}
	}

	/**
	 * Parses state 2 bodies: a count byte followed by that many button strings, then a 16-bit item
	 * count. Each item holds five strings, a mask byte and a 16-bit count of name/value/unit
	 * freeze triples.
	 */
	public final synchronized void readDtcsWithFreeze(ByteReader reader, PacketFrame request) {
		int btnMask = request.getHeader().getParams().getButtonMask();

		// The count is read unsigned (0 to 255), and index 0 of the list is never used as a label.
		int btnCount = reader.readByte() & 0xff;
		String[] btnList = new String[btnCount];
		for (int i = 0; i < btnCount; i++) {
			btnList[i] = reader.readUtf8String();
		}

		//bit1(清除)，bit2(冻结)，bit3(按钮1)，bit4(按钮2)
		if (((btnMask & 0x3e)>0)) { // .当按钮组有一个按钮是可点击状态时，解析每个按钮的文字、热键值

			// Each label needs the list to reach its index. With btnCount 3, erase uses btnList[1]
			// and freeze uses btnList[2], while user1 and user2 are skipped even if their bits are
			// set.
			if (((btnMask & 0x02) > 0) && (btnCount >= 2)) { // bit[1] 清除
				dtcMessage.erase = new DTCMessage.ButtonItem();
				dtcMessage.erase.key = 0xFFF1;
				dtcMessage.erase.text = TextUtils.isEmpty(btnList[1]) ? "Erase" : btnList[1];
				dtcMessage.erase.enabled = false;
			}
			if (((btnMask & 0x04) > 0) && (btnCount >= 3)) { // bit[2] 冻结
				dtcMessage.freeze = new DTCMessage.ButtonItem();
				dtcMessage.freeze.key = 0xFFF5;
				dtcMessage.freeze.text = TextUtils.isEmpty(btnList[2]) ? "Freeze" : btnList[2];
				dtcMessage.freeze.enabled = false;
			}
			if (((btnMask & 0x08) > 0) && (btnCount >= 4)) { // bit[3] 按钮1
				dtcMessage.user1 = new DTCMessage.ButtonItem();
				dtcMessage.user1.key = 0xFFE0;
				dtcMessage.user1.text = TextUtils.isEmpty(btnList[3]) ? "Button1" : btnList[3];
				dtcMessage.user1.enabled = false;
			}
			if (((btnMask & 0x10) > 0) && (btnCount >= 5)) { // bit[4] 按钮2
				dtcMessage.user2 = new DTCMessage.ButtonItem();
				dtcMessage.user2.key = 0xFFE1;
				dtcMessage.user2.text = TextUtils.isEmpty(btnList[4]) ? "Button2" : btnList[4];
				dtcMessage.user2.enabled = false;
			}
			// Unlike the other buttons, report is built from its bit alone and keeps the default
			// label when the list has fewer than six entries.
			if ((btnMask & 0x20) > 0) { // bit[5] 报告
				dtcMessage.reportbtn = new DTCMessage.ButtonItem();
				dtcMessage.reportbtn.key = 0xFFE2;
				dtcMessage.reportbtn.text =  "reportbtn";
				dtcMessage.reportbtn.enabled = true;
				if (btnCount >= 6) {
					//添加了按钮内容
					dtcMessage.reportbtn.text = TextUtils.isEmpty(btnList[5]) ? "reportbtn" : btnList[5];
				}
			}
		}

		int items = reader.readUInt16();
		dtcMessage.items = new DTCMessage.DTCItem[items];
		for (int i = 0; i < items; i++) {
			try {
				dtcMessage.items[i] = new DTCMessage.DTCItem();
				dtcMessage.items[i].id = reader.readUtf8String();
				dtcMessage.items[i].name = reader.readUtf8String();
				dtcMessage.items[i].text = reader.readUtf8String();
				dtcMessage.items[i].state = reader.readUtf8String();
				dtcMessage.items[i].help = reader.readUtf8String();
				dtcMessage.items[i].btnMask = reader.readByte() & 0xff;

				int freezItems = reader.readUInt16();
				dtcMessage.items[i].freezeItems = new DTCMessage.FreezeItem[freezItems];
				for (int j = 0; j < freezItems; j++) {
					dtcMessage.items[i].freezeItems[j] = new DTCMessage.FreezeItem();
					dtcMessage.items[i].freezeItems[j].name = reader.readUtf8String();
					dtcMessage.items[i].freezeItems[j].value = reader.readUtf8String();
					dtcMessage.items[i].freezeItems[j].unit = reader.readUtf8String();
				}
			}
			catch (Exception e) {
				// As in readDtcsPlain, a failure leaves the item partly filled, and parsing
				// continues with the next item.
				e.printStackTrace();
			}
		}
	}

	@Override
	public final synchronized boolean onUserInput(UserInput input) {
		// Input with a negative key, or input before any frame has arrived, is accepted but
		// nothing is sent.
		if ((input.getKey() < 0) || (request == null))
			return true;
		boolean hasParam = (input.getParameters() != null) && (input.getParameters().length > 0);
		if (hasParam) {
			// Only these three keys carry a selection; they equal the keys given to the freeze
			// (0xFFF5), user1 (0xFFE0) and user2 (0xFFE1) buttons.
			switch (input.getKey())
			{
			case 65505: // 按钮B
			case 65504: // 按钮A
			case 65525: // 冻结帧
				// The first parameter is the index of the chosen code; a non-numeric value makes
				// Integer.valueOf throw NumberFormatException.
				int selection = Integer.valueOf(input.getParameters()[0]);
				request.getHeader().getParams().setSelection(selection);	// 选中的故障码
				// For the freeze key, the chosen item's name is stored in context.tag, but only
				// when the index lies inside the current item array.
				if ((input.getKey() == 65525) && (dtcMessage != null) && (dtcMessage.items != null)
						&& (selection >= 0) && (selection < dtcMessage.items.length)
						&& (dtcMessage.items[selection] != null))
					context.tag = dtcMessage.items[selection].name;
			}
		}
		// The key is written into the stored frame, which is then serialised and sent the same way
		// as the automatic replies in onDavmMessage.
		request.getHeader().getParams().setKey(input.getKey());
		request.writeTo(context.buffer);
		context.davmParameter.setMessageTime(new Date());
		context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
		context.sendMessage();	// 发送到通信通道
		return true;
	}

	/**
	 * Called before each parse so that buttons absent from the new frame do not linger from the
	 * previous one.
	 */
	private void clearButtons() {
		dtcMessage.erase = null;
		dtcMessage.freeze = null;
		dtcMessage.user1 = null;
		dtcMessage.user2 = null;
		dtcMessage.reportbtn = null;
	}

	@Override
	public final void onStart(int state) {
		// Without a frame, onUserInput ignores input until a new one arrives; the message is
		// rebuilt on the next frame.
		request = null;
		dtcMessage = null;
	}

	@Override
	public final void onStop(int state) {
		request = null;
		dtcMessage = null;
	}

	@Override
	public final void onDummyMessage(DavmDummyServiceClient dummySender, PacketFrame packet, DummyDAVMNotification n) {
		// The dummy path uses the same parsing, and onDavmMessage never reads its client or
		// notification arguments.
		onDavmMessage(null, packet, null);
	}
}
