package app.vci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The KC501 frame as the VCI channel writes it and reads it back. */
@RunWith(RobolectricTestRunner.class)
public class PacketFrameTest {

	private static byte[] frameBytes(int type, int itemCount, String title, String info, byte[] payload) {
		ByteBuf buf = Unpooled.buffer();
		buf.writeByte(type).writeShort(itemCount).writeShort(1).writeShort(2).writeShort(3);
		buf.writeByte(4).writeByte(5).writeByte(6).writeInt(7);
		buf.writeBytes(java.util.Arrays.copyOf(title.getBytes(), 128));
		buf.writeBytes(java.util.Arrays.copyOf(info.getBytes(), 128));
		buf.writeInt(276 + payload.length);
		buf.writeBytes(payload);
		byte[] out = new byte[buf.readableBytes()];
		buf.readBytes(out);
		return out;
	}

	@Test
	public void frameReadsBackWhatWasWritten() {
		byte[] payload = {9, 8, 7};
		PacketFrame frame = PacketFrame.parse(frameBytes(0x21, 300, "menu", "detail", payload), 0);
		PacketFrame.FixedHeader fixed = frame.getHeader().getFixedHeader();
		assertEquals(0x21, fixed.getType());
		assertEquals(300, fixed.getItemCount());
		assertEquals(6, fixed.getButton());
		assertEquals("menu", frame.getHeader().getTitle());
		assertEquals("detail", frame.getHeader().getInfo());

		ByteBuf out = Unpooled.buffer();
		assertEquals(279, frame.writeTo(out));
		byte[] written = new byte[out.readableBytes()];
		out.readBytes(written);
		PacketFrame again = PacketFrame.parse(written, 0);
		assertEquals("menu", again.getHeader().getTitle());
		assertEquals("detail", again.getHeader().getInfo());
		assertEquals(9, again.getBody()[again.getBodyIndex()]);
	}

	@Test
	public void emptyBufferIsNoFrame() {
		assertNull(PacketFrame.parse(new byte[0], 0));
	}
}
