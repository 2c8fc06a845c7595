package com.draronex.appcore.diagnosis;

import static org.junit.Assert.assertEquals;

import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyClientInterface;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceInterface;
import com.draronex.settings.ProfileManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

/** The TPMS serial frames of the diagnostic VM (type 29), as V1ProcessorDispatcher hands them over. */
@RunWith(RobolectricTestRunner.class)
public class TpmsSerialPortHandlerTest {

	@Test
	public void readTimeoutSetByTheVmIsKept() {
		AppContext.init(RuntimeEnvironment.getApplication());
		IDummyServiceInterface vm = new IDummyServiceInterface() {
			public boolean register(long clientId, String name, IDummyClientInterface c) { return true; }
			public void unregister(long clientId) { }
			public boolean invoke(long clientId, String method, Object argument, String extra) { return true; }
		};
		DavmDummyServiceClient client = new DavmDummyServiceClient(RuntimeEnvironment.getApplication(), null, vm);
		DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
		packageInfo.setApplicationId("TPMS");
		// as DiagnosticRunner's constructor and startPackage set them up
		DiagnosisContext diagnosis = new DiagnosisContext();
		V1ProcessorDispatcher controller = new V1ProcessorDispatcher(diagnosis);
		diagnosis.settings = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
		diagnosis.context = RuntimeEnvironment.getApplication();
		diagnosis.diagnosticMessage = new DiagnosticMessage();
		diagnosis.initialized = true;
		diagnosis.davmClient = client;
		diagnosis.packageInfo = packageInfo;
		controller.onPackageReady(packageInfo);
		controller.start2(-1);
		client.packageInfo = packageInfo;

		// command 2 (the flag byte), body: a 4-byte read timeout of 10000 ms
		ByteBuf buf = Unpooled.buffer();
		buf.writeByte(29).writeShort(0).writeShort(0).writeShort(0).writeShort(0);
		buf.writeByte(0).writeByte(2).writeByte(0xFF).writeInt(0);
		buf.writeBytes(new byte[256]).writeInt(276 + 4).writeInt(10000);
		byte[] bytes = new byte[buf.readableBytes()];
		buf.readBytes(bytes);
		DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
		notification.setAppId("TPMS");
		notification.setMessageType(120);
		notification.setMessageContent(bytes);
		controller.handleDummyMessage(client, PacketFrame.parse(bytes, bytes.length), notification);

		assertEquals(10000L, ((TpmsSerialPortHandler) controller.currentProcessor).readTimeoutMillis);
	}
}
