package app.vci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import app.usbserial.UsbSerialDevice;

import com.draronex.diagnostic.framework.AppContext;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** A KC501 frame written to the USB serial adapter arrives at the device unchanged. */
@RunWith(RobolectricTestRunner.class)
public class Kc501UsbWriteTest {

	private UsbDevice device;

	@Before
	public void attachAdapter() {
		AppContext.init(RuntimeEnvironment.getApplication());
		UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
		control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
		UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] {control, data});
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 22336, 2, 0, 0, "kc", "KC501", "1.0",
				new UsbConfiguration[] {configuration}, "S1", false, false, false, false, false)
				.build(new android.hardware.usb.IUsbSerialReader.Default());
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
	}

	private static byte[] frame(String title, byte[] payload) {
		PacketFrame frame = new PacketFrame();
		PacketFrame.FixedHeader fixed = new PacketFrame.FixedHeader();
		fixed.setType(0x21);
		PacketFrame.PackageHeader header = new PacketFrame.PackageHeader();
		header.setFixedHeader(fixed);
		header.setTitle(title);
		header.clearInfo();
		header.resetSize();
		frame.setHeader(header);
		frame.setBody(payload);
		ByteBuf buffer = Unpooled.buffer();
		frame.writeTo(buffer);
		return ByteBufUtil.getBytes(buffer);
	}

	@Test
	public void frameWrittenWhileConnectedReachesTheDevice() throws Exception {
		UsbSerialDevice serial = new UsbSerialDevice(device);
		assertTrue(serial.open());
		Kc501UsbDevice kc501 = new Kc501UsbDevice(device);
		kc501.serial = serial;
		kc501.connected = true;

		byte[] sent = frame("read dtc", new byte[] {1, 2, 3, 4, 5});
		assertTrue(kc501.writeBytes(sent, 1000));

		ShadowUsbDeviceConnection connection = shadowOf(serial.control.connection);
		InputStream wire = connection.getOutgoingDataStream();
		byte[] received = new byte[sent.length];
		int read = 0;
		while (read < received.length) {
			read += wire.read(received, read, received.length - read);
		}
		assertArrayEquals(sent, received);
		PacketFrame parsed = PacketFrame.parse(received, 0);
		assertEquals("read dtc", parsed.getHeader().getTitle());
		assertEquals(0x21, parsed.getHeader().getFixedHeader().getType());
	}

	@Test
	public void nothingIsSentOnceTheAdapterIsClosed() {
		UsbSerialDevice serial = new UsbSerialDevice(device);
		assertTrue(serial.open());
		Kc501UsbDevice kc501 = new Kc501UsbDevice(device);
		kc501.serial = serial;
		kc501.connected = true;
		serial.close();

		assertFalse(kc501.writeBytes(frame("after close", new byte[] {9}), 1000));
	}

	@Test
	public void adapterWithoutPermissionDoesNotOpen() {
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).revokePermission(device, RuntimeEnvironment.getApplication().getPackageName());
		UsbSerialDevice serial = new UsbSerialDevice(device);

		assertFalse(serial.open());
		Kc501UsbDevice kc501 = new Kc501UsbDevice(device);
		kc501.serial = serial;
		kc501.connected = true;
		assertFalse(kc501.writeBytes(frame("denied", new byte[] {7}), 1000));
	}
}
