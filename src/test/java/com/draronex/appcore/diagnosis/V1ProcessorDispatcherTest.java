package com.draronex.appcore.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyClientInterface;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceInterface;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.settings.ProfileManager;
import com.draronex.settings.model.UserProfile;
import com.peldatix.DraroNexApp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.context.DraroNexContext;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

/**
 * Frames of the diagnostic VM, laid out as it saves them (16-byte fixed header, title, info, size,
 * body), go through V1ProcessorDispatcher as DiagnosticRunner starts it and DraroNexContext hands
 * them over; the page reaches the session listener and the answer goes back through the DAVM
 * client (a frame for "draronex.davm.send", a command for "draronex.davm.ctrl").
 */
@RunWith(RobolectricTestRunner.class)
public class V1ProcessorDispatcherTest {

	/** What the VM side of the in-app service is handed by the client. */
	private final List<String> commands = new ArrayList<>();
	private final List<byte[]> sentFrames = new ArrayList<>();
	private final List<String[]> pages = new ArrayList<>();

	private DavmDummyServiceClient client;
	private DiagnosisContext diagnosis;
	private V1ProcessorDispatcher controller;

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		IDummyServiceInterface vm = new IDummyServiceInterface() {
			public boolean register(long clientId, String name, IDummyClientInterface c) { return true; }
			public void unregister(long clientId) { }
			public boolean invoke(long clientId, String method, Object argument, String extra) {
				if (method.equals("draronex.davm.send")) {
					sentFrames.add(((DAVMParameter) argument).getMessageContent());
				} else if (method.equals("draronex.davm.ctrl")) {
					commands.add((String) argument);
				}
				return true;
			}
		};
		client = new DavmDummyServiceClient(RuntimeEnvironment.getApplication(), null, vm);
		DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
		packageInfo.setApplicationId("BENZ");

		// as DiagnosticRunner's constructor and startPackage set them up
		diagnosis = new DiagnosisContext();
		controller = new V1ProcessorDispatcher(diagnosis);
		diagnosis.settings = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
		diagnosis.context = RuntimeEnvironment.getApplication();
		diagnosis.diagnosticMessage = new DiagnosticMessage();
		diagnosis.initialized = true;
		diagnosis.davmClient = client;
		diagnosis.listener = new DiagnosticListener() {
			public void onDiagnosticMessageArrived(DiagnosticMessage message) {
				pages.add(new String[]{String.valueOf(message.getCode()), message.getBody()});
			}
			public void onDiagnosticUserMessageArrived(int activityId, int itemId, byte[] eventData) {
				pages.add(new String[]{activityId + "/" + itemId, new String(eventData, StandardCharsets.UTF_8)});
			}
		};
		diagnosis.packageInfo = packageInfo;
		controller.onPackageReady(packageInfo);
		controller.start2(-1);
		diagnosis.ready.set(false);
		client.packageInfo = packageInfo;
	}

	/** A frame as the VM saves it: the fixed header fields, title, info, size, then the body. */
	private static byte[] frame(int type, int count, int index, int focus, int state, int flag, String title, byte[] body) {
		ByteBuf buf = Unpooled.buffer();
		buf.writeByte(type).writeShort(count).writeShort(index).writeShort(focus).writeShort(0);
		buf.writeByte(state).writeByte(flag).writeByte(0xFF).writeInt(0);
		buf.writeBytes(Arrays.copyOf(title.getBytes(StandardCharsets.UTF_8), 128));
		buf.writeBytes(new byte[128]);
		buf.writeInt(276 + body.length);
		buf.writeBytes(body);
		byte[] out = new byte[buf.readableBytes()];
		buf.readBytes(out);
		return out;
	}

	/** Zero-terminated UTF-8 strings, or raw byte values where an Integer is given. */
	private static byte[] body(Object... parts) {
		ByteBuf buf = Unpooled.buffer();
		for (Object part : parts) {
			if (part instanceof Integer) {
				buf.writeByte((Integer) part);
			} else {
				buf.writeBytes(((String) part).getBytes(StandardCharsets.UTF_8)).writeByte(0);
			}
		}
		byte[] out = new byte[buf.readableBytes()];
		buf.readBytes(out);
		return out;
	}

	/** As DraroNexContext.onDummyServiceResult hands a VM notification to the dispatcher. */
	private void deliver(byte[] bytes) {
		DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
		notification.setAppId("BENZ");
		notification.setMessageType(120);
		notification.setMessageContent(bytes);
		PacketFrame messageFrame = PacketFrame.parse(bytes, bytes.length);
		controller.handleDummyMessage(client, messageFrame, notification);
	}

	private JSONObject onlyPage(int code) {
		assertEquals(1, pages.size());
		assertEquals(String.valueOf(code), pages.get(0)[0]);
		return JSON.parseObject(pages.get(0)[1]);
	}

	@Test
	public void menuIsShownAndTheChosenItemGoesBack() {
		deliver(frame(1, 3, 0, 0, 0, 0, "Systems", body("Engine", "ABS", "Airbag")));
		JSONObject menu = onlyPage(1);
		assertEquals("Systems", menu.getString("title"));
		JSONArray items = menu.getJSONArray("items");
		assertEquals(3, items.size());
		assertEquals("ABS", items.getJSONObject(1).getString("menu"));

		// DiagnosticRunner.sendUserInput(1, null)
		controller.handleInput(new UserInput(1, null));
		assertEquals(1, sentFrames.size());
		PacketFrame reply = PacketFrame.parse(sentFrames.get(0), sentFrames.get(0).length);
		assertEquals(1, reply.getHeader().getFixedHeader().getType());
		assertEquals(1, reply.getHeader().getFixedHeader().getButton());
		assertEquals("Systems", reply.getHeader().getTitle());
	}

	@Test
	public void dtcListIsShownAndEraseGoesBack() {
		// state 0, erase button (flag bit 1); per code: name, text, state, help; then the button
		// texts (the first unused) and two bytes per code
		byte[] dtcs = body("P0101", "MAF circuit range", "current", "check the sensor",
				"U0100", "Lost communication with ECM", "stored", "",
				"", "Clear codes", "", "", "", 0, 0, 0, 0);
		deliver(frame(9, 2, 0, 0, 0, 0x02, "Engine DTC", dtcs));
		JSONObject page = onlyPage(9);
		assertEquals("Engine DTC", page.getString("title"));
		JSONArray items = page.getJSONArray("items");
		assertEquals(2, items.size());
		assertEquals("P0101", items.getJSONObject(0).getString("name"));
		assertEquals("MAF circuit range", items.getJSONObject(0).getString("text"));
		assertEquals("stored", items.getJSONObject(1).getString("state"));
		assertEquals("Clear codes", page.getJSONObject("erase").getString("text"));
		assertEquals(0xFFF1, page.getJSONObject("erase").getIntValue("key"));

		controller.handleInput(new UserInput(0xFFF1, null));
		assertEquals(1, sentFrames.size());
		PacketFrame reply = PacketFrame.parse(sentFrames.get(0), sentFrames.get(0).length);
		assertEquals(9, reply.getHeader().getFixedHeader().getType());
		assertEquals(0xF1, reply.getHeader().getFixedHeader().getButton());
	}

	@Test
	public void dtcListAfterEraseShowsOnlyItsOwnButtons() {
		byte[] codes = body("P0101", "MAF circuit range", "current", "", "", "Clear codes", "", "", "", 0, 0);
		deliver(frame(9, 1, 0, 0, 0, 0x02, "Engine DTC", codes));
		// the list sent again without the erase button
		deliver(frame(9, 1, 0, 0, 0, 0, "Engine DTC", codes));
		assertEquals(2, pages.size());
		assertNull(JSON.parseObject(pages.get(1)[1]).getJSONObject("erase"));
	}

	@Test
	public void listInputWithAnEmptyOptionListIsShown() {
		// two list items (type, name, options, availability), the first without options
		byte[] items = body(0, "Gear", "", 1, 0, "Mode", "@B|A|B", 1, "@PROMPT", "Choose");
		deliver(frame(33, 3, 0, 0, 0, 0, "Setup", items));
		JSONArray fields = onlyPage(33).getJSONArray("fields");
		assertEquals(3, fields.size());
		assertEquals("B", fields.getJSONObject(1).getString("selectedValue"));
	}

	@Test
	public void hexViewOfAMissingFileIsLeftWithBack() {
		deliver(frame(18, 0, 0, 0, 0, 0, "ECU dump", body("/sdcard/none.bin")));
		controller.handleInput(new UserInput(65532, null));
		assertEquals(1, sentFrames.size());
		PacketFrame reply = PacketFrame.parse(sentFrames.get(0), sentFrames.get(0).length);
		assertEquals(0xFC, reply.getHeader().getFixedHeader().getButton());
	}

	@Test
	public void preScanWithNothingToReportIsAnsweredOnce() {
		// sync mode 2 answers the pre-scan (flag 3) at once; VIN, model, mileage, name, path, no
		// modules
		diagnosis.scanDataSyncMode = 2;
		byte[] scan = concat(body("WVWZZZ1KZAW000001", "Golf"), new byte[]{0, 0, 0x30, 0x39}, body("VW Golf", "VW/Golf", "", ""));
		deliver(frame(20, 0, 0, 0, 0, 3, "Scan", scan));
		assertEquals(1, sentFrames.size());
		PacketFrame reply = PacketFrame.parse(sentFrames.get(0), sentFrames.get(0).length);
		assertEquals(1, reply.getHeader().getFixedHeader().getButton());
	}

	@Test
	public void scanDataWithQuotedTextIsShownAsItWasRead() {
		// the device's profile, which gives the serial number
		diagnosis.settings.getProfile().setUserProfile(new UserProfile());
		// flag 4: VIN, model, mileage, name, path; one module: name, no ECU info, one code (code,
		// text, state), no data streams; then no freeze frames
		byte[] scan = concat(body("WVWZZZ1KZAW000001", "Golf"), new byte[]{0, 0, 0x30, 0x39}, body("VW Golf", "VW/Golf", "Engine"),
				new byte[]{0, 0, 0, 1}, body("P0101", "MAF \"A\" circuit\nrange", "current"), new byte[]{0, 0}, body(""));
		deliver(frame(20, 1, 0, 0, 0, 4, "Scan", scan));
		JSONObject code = onlyPage(101).getJSONArray("moduleData").getJSONObject(0).getJSONArray("troubleCode").getJSONObject(0);
		assertEquals("MAF \"A\" circuit\nrange", code.getString("text"));
		assertEquals("P0101", code.getString("code"));
	}

	@Test
	public void vinDetailWithMultiLineTextReachesTheAppAsItWasRead() {
		// a VIN scan run (DiagnosticRunner: prepare type 1 with the VIN); flag 16: text, scan info
		diagnosis.messageCode = 1;
		diagnosis.diagnosticName = "WVWZZZ1KZAW000001";
		deliver(frame(4, 0, 0, 0, 0, 16, "VIN", body("Model: \"Golf\"\nYear: 2010", "")));
		assertEquals(1, pages.size());
		assertEquals("121/4", pages.get(0)[0]);
		JSONObject detail = JSON.parseObject(pages.get(0)[1]);
		assertEquals("Model: \"Golf\"\nYear: 2010", detail.getString("text"));
		assertEquals("WVWZZZ1KZAW000001", detail.getString("vin"));
	}

	@Test
	public void rawCommandRequestShowsTheFramesBytes() {
		deliver(frame(28, 0, 0, 0, 0, 2, "Raw", body(0x10, 0x82, 0x03)));
		JSONObject request = onlyPage(28);
		assertEquals(0x10, request.getIntValue("b1"));
		assertEquals(0x82, request.getIntValue("b2"));
		assertEquals(0x03, request.getIntValue("b3"));
	}

	@Test
	public void tableListWithQuotedTextIsShownAsItWasRead() {
		// per item: text, help, status
		deliver(frame(35, 2, 0, 0, 0, 0, "Adapt \"A\"", body("Idle \"low\"", "C:\\ecu\nsee manual", 1, "Reset", "", 0)));
		JSONObject page = onlyPage(35);
		assertEquals("Adapt \"A\"", page.getString("title"));
		JSONArray items = page.getJSONArray("items");
		assertEquals("Idle \"low\"", items.getJSONObject(0).getString("text"));
		assertEquals("C:\\ecu\nsee manual", items.getJSONObject(0).getString("help"));
		assertEquals("Reset", items.getJSONObject(1).getString("text"));
	}

	@Test
	public void batteryValuesWithQuotedNamesAreShownAsTheyWereRead() {
		// the app's session (the culture of the reply) and the attached VCI, as a run has them
		diagnosis.settings.getProfile().setUserProfile(new UserProfile());
		diagnosis.session = new DraroNexContext(((DraroNexApp) RuntimeEnvironment.getApplication()).environmentBuilder);
		diagnosis.vciDevice = new VCIDevice(RuntimeEnvironment.getApplication()) {
			public void onStop() { }
		};
		// status 0: voltage title, one cell (name, value), min, max; temperature title, no
		// sensors, min, max
		byte[] groups = concat(body("Cells \"A\""), new byte[]{0, 1}, body("Cell 1\\2", "3.71", "3.0", "4.2", "Temp"), new byte[]{0, 0}, body("", ""));
		deliver(frame(36, 0, 0, 0, 0, 0, "Battery \"HV\"", groups));
		JSONObject page = onlyPage(36);
		assertEquals("Battery \"HV\"", page.getString("title"));
		assertEquals("Cells \"A\"", page.getJSONObject("voltage").getString("title"));
		assertEquals("Cell 1\\2", page.getJSONObject("voltage").getJSONArray("items").getJSONObject(0).getString("text"));
	}

	/** One data-stream item: its id bytes (UInt16 length first), name, value and unit. */
	private static byte[] cdsItem(int id, String name, String value, String unit) {
		return concat(new byte[]{0, 2, (byte) (id >> 8), (byte) id}, body(name, value, unit));
	}

	private static byte[] concat(byte[]... parts) {
		ByteBuf buf = Unpooled.buffer();
		for (byte[] part : parts) {
			buf.writeBytes(part);
		}
		byte[] out = new byte[buf.readableBytes()];
		buf.readBytes(out);
		return out;
	}

	@Test
	public void liveDataPageIsShownAndItsWindowUnlocked() {
		byte[] items = concat(cdsItem(0x0101, "Engine speed", "780", "rpm"),
				cdsItem(0x0102, "Coolant temperature", "88", "degC"), body("Record"));
		deliver(frame(10, 2, 0, 1, 0, 0x02, "Live data", items));
		JSONObject page = onlyPage(10);
		assertEquals("Live data", page.getString("title"));
		assertTrue(page.getBooleanValue("hasUserBtn1"));
		assertEquals("Record", page.getString("userBtn1Text"));
		assertEquals(1, page.getIntValue("winRightIndex"));
		JSONObject speed = page.getJSONArray("items").getJSONObject(0);
		assertEquals("0101", speed.getString("hexid"));
		assertEquals("Engine speed", speed.getString("name"));
		assertEquals("780", speed.getString("value"));
		assertEquals("degC", page.getJSONArray("items").getJSONObject(1).getString("unit"));

		assertEquals(Arrays.asList("UNLOCK_USED_BY_CDS_ACT,65529|0|1"), commands);
		assertTrue(sentFrames.isEmpty());
	}

	@Test
	public void liveDataFrameShorterThanItsCountIsAnsweredWithBack() {
		byte[] items = cdsItem(0x0101, "Engine speed", "780", "rpm");
		deliver(frame(10, 3, 0, 2, 0, 0, "Live data", items));
		assertTrue(pages.isEmpty());
		assertEquals(Arrays.asList("UNLOCK_USED_BY_CDS_ACT,65532|0|0"), commands);
	}
}
