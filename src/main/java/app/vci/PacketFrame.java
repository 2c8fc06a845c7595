/*
 * Models one device protocol packet as a 276-byte header followed by a body, and converts it
 * between raw bytes and a Netty ByteBuf. The header is a 16-byte FixedHeader of numeric fields, a
 * 128-byte title field, a 128-byte info field and a 4-byte big-endian size. parse builds the
 * header from the leading bytes and keeps the whole input array as the body, with bodyIndex
 * pointing past the header so only the payload is written back. updateHeaderSize keeps the header
 * size equal to 276 plus the payload length, and setBody and parse both call it after changing the
 * body. The alias getters and setters map processor-specific names onto the same few FixedHeader
 * fields.
 */
package app.vci;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;

/**
 * KC501设备协议规范包结构
 */
public final class PacketFrame implements Serializable {

	/**
	 * 包头
	 */
	private PackageHeader header;

	/**
	 * 包体数据
	 */
	private byte[] body;

	/**
	 * 包体数据起始读取位置
	 */
	private int bodyIndex;

	/**
	 * Returns null when the array is shorter than offset or when the header cannot be parsed,
	 * which includes any array shorter than 276 bytes. On success the frame's body is the same
	 * array that was passed in, with the header bytes still at its start.
	 */
	public static PacketFrame parse(byte[] buffer, int offset) {
		final int length = 0 + offset;

		if (buffer.length < length) {
			return null;
		}
		// The initial value is empty, so the charset handed to the header parser ends up as UTF-8.
		String charsetName = "";
		if (TextUtils.isEmpty(charsetName)) {
			charsetName = "UTF-8";
		}
		final PackageHeader header = PackageHeader.parse(buffer, offset, charsetName);
		if (header != null) {
			final PacketFrame frame = new PacketFrame();
			frame.header = header;
			// setBody resets bodyIndex to 0 and recomputes the size, so bodyIndex has to be
			// assigned after it. For example, a 300-byte buffer gives bodyIndex 276 and a 24-byte
			// payload.
			frame.setBody(buffer);
			frame.bodyIndex = 16 + 128 + 128 + 4;
			// Recomputes the size from the payload and replaces the value read from bytes 272-275.
			// For the 300-byte buffer above, the header size becomes 276 + 24 = 300.
			frame.updateHeaderSize();

			return frame;
		}
		return null;
	}

	/**
	 * 将协议包对象写入到缓冲区中
	 *
	 * @param buffer 缓冲区
	 * @return 返回写入数据大小
	 */
	public final int writeTo(ByteBuf buffer) {

		// Writes the 276 header bytes, then the payload from bodyIndex to the end, and returns
		// that same total. A null body contributes only the header.
		int size = 0;

		header.writeTo(buffer);

		if (this.body != null && this.body.length > 0) {
			// Writing starts at bodyIndex, so a parsed frame does not repeat the header it already
			// carries at the start of its body.
			buffer.writeBytes(this.body, this.bodyIndex, this.body.length - this.bodyIndex);
		}
		size += 16 + 128 + 128 + 4 + (this.body == null ? 0 : this.body.length - this.bodyIndex);

		return size;
	}

	/**
	 * Clears the fixed header fields, empties title and info, then drops the body. setBody(null)
	 * leaves the size at the bare 276-byte header.
	 */
	public final void reset() {
		this.header.reset();
		this.setBody(null);
	}

	public final void updateHeaderSize() {
		// A frame without a header is left untouched, which lets setBody run before setHeader.
		if (this.header == null) {
			return;
		}

		// The size is the header length plus the payload after bodyIndex. A null body counts as an
		// empty payload.
		PackageHeader.setSize(this.header, 16 + 128 + 128 + 4 + (this.body == null ? 0 : this.body.length - this.bodyIndex));
	}

	public final byte[] getBody() {
		return this.body;
	}

	public final int getBodyIndex() {
		return this.bodyIndex;
	}

	public final PackageHeader getHeader() {
		return this.header;
	}

	// The processors call the body accessors getData, getDataOffset and setData.
	public final byte[] getData() { return this.body; }
	public final int getDataOffset() { return this.bodyIndex; }
	public final void setData(byte[] data) { this.setBody(data); }

	/**
	 * Replacing the body always restarts reading at index 0 and resizes the header. Any payload
	 * offset has to be applied afterwards, as parse does.
	 */
	public final void setBody(byte[] body) {
		this.body = body;
		this.bodyIndex = 0;
		this.updateHeaderSize();
	}

	/**
	 * Setting a header does not recompute its size. Call updateHeaderSize afterwards if the new
	 * header has to match the current body.
	 */
	public final void setHeader(PackageHeader header) {
		this.header = header;
	}

	@Override
	public final String toString() {
		// Produces a JSON view of the frame through fastjson's getter-based serialization.
		return JSON.toJSONString(this);
	}

	/**
	 * 协议包头结构
	 */
	public static final class PackageHeader implements Serializable {

		/**
		 * 固定包头标志
		 */
		private FixedHeader fixedHeader;
		/**
		 * 包标题
		 */
		private String title;

		/**
		 * 包信息
		 */
		private String info;
		/**
		 * 本包的大小，包头+包体长度，字节为单位
		 */
		private long size;

		/**
		 * 将字节码转新为数据包头对象
		 * @param buffer 字节码
		 * @param charsetName 包头中使用到的字符编码集名称
		 * @return 返回包头对象
		 */
		public static PackageHeader parse(byte[] buffer, int offset, String charsetName) {
			// Rejects arrays shorter than offset or shorter than the 276-byte header. The fixed
			// fields, title, info and size are then read at positions 0, 16, 144 and 272 of the
			// array.
			final int length = 0 + offset;

			if (buffer.length < length || buffer.length < 16 + 128 + 128 + 4) {
				return null;
			}

			if (TextUtils.isEmpty(charsetName)) {
				charsetName = "UTF-8";
			}

			final PackageHeader result = new PackageHeader();

			final FixedHeader fixedHeader = FixedHeader.parse(buffer, offset);
			if (fixedHeader == null) {
				return null;
			}
			result.setFixedHeader(fixedHeader);

			// The ByteReader is pointed at the raw array so the title is read from the start of
			// its 128-byte field at byte 16.
			final ByteReader reader = new ByteReader();
			reader.data = buffer;
			reader.position = 16;

			try {
				// A failed decode is only logged and leaves the title null, so parsing still
				// succeeds.
				result.setTitle(reader.readString(charsetName));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Jumps to the info field at byte 144 no matter how far the title read advanced.
			reader.position = 16 + 128;
			try {
				result.info = reader.readString(charsetName);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reads a big-endian 32-bit size from bytes 272-275; for example, 00 00 01 2C gives
			// 300. The bytes are combined as an int before widening, so a first byte of 0x80 or
			// more yields a negative size.
			result.size = (buffer[16 + 128 + 128] & 0xff) << 24 | (buffer[16 + 128 + 128 + 1] & 0xff) << 16 | (buffer[16 + 128 + 128 + 2] & 0xff) << 8 | (buffer[16 + 128 + 128 + 3] & 0xff);

			return result;
		}

		/**
		 * A static setter that also returns the value it stored. PacketFrame uses it to keep the
		 * size in step with the body.
		 */
		public static long setSize(PackageHeader header, long size) {
			header.size = size;
			return size;
		}

		/**
		 * Needs a non-null fixed header. The size goes back to 276, the header length with no
		 * body.
		 */
		public final void reset() {
			this.fixedHeader.reset();
			this.title = "";
			this.info = "";
			this.size = 16 + 128 + 128 + 4;
		}

		public final FixedHeader getFixedHeader() {
			return this.fixedHeader;
		}

		// Each frame type's processor names the fixed header after its own use of it.
		public final FixedHeader getAttributes() { return this.fixedHeader; }
		public final FixedHeader getParams() { return this.fixedHeader; }
		public final FixedHeader getControl() { return this.fixedHeader; }
		public final FixedHeader getArguments() { return this.fixedHeader; }
		public final FixedHeader getOptions() { return this.fixedHeader; }
		public final FixedHeader getFormat() { return this.fixedHeader; }
		public final FixedHeader getCommand() { return this.fixedHeader; }
		public final FixedHeader getDetail() { return this.fixedHeader; }
		public final FixedHeader getMessageInfo() { return this.fixedHeader; }
		public final FixedHeader getStatus() { return this.fixedHeader; }

		public final String getInfo() {
			return this.info;
		}

		public final String getTitle() {
			return this.title;
		}

		public final void setFixedHeader(FixedHeader fixedHeader) {
			this.fixedHeader = fixedHeader;
		}

		public final void clearInfo() {
			this.info = "";
		}

		public final void resetSize() {
			this.size = 16 + 128 + 128 + 4;
		}

		public final void setTitle(String title) {
			this.title = title;
		}

		/**
		 * 将数据包头对象写入指定的写入缓冲区中
		 * @param buffer 写入缓冲区对象
		 */
		public final void writeTo(ByteBuf buffer) {
			// 写入固定包头数据
			this.fixedHeader.writeTo(buffer);

			// 写入包头标题
			final byte[] data = new byte[128];
			// The title is copied into a zero-filled 128-byte field. If its UTF-8 form is longer
			// than 128 bytes, only the first 128 bytes are copied.
			if (!TextUtils.isEmpty(title)) {
				try {
					byte[] titleBytes = title.getBytes("UTF-8");
					System.arraycopy(titleBytes, 0, data, 0, Math.min(titleBytes.length, 128));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The full 128 bytes are always written, so the info field starts at the same offset
			// whether or not a title exists.
			buffer.writeBytes(data, 0, 128);

			// 写入包头信息
			final byte[] infoData = new byte[128];
			// Uses the same zero-padding and 128-byte truncation as the title, but the UTF-8
			// constant means no checked exception can arise.
			if (!TextUtils.isEmpty(info)) {
				byte[] infoBytes = info.getBytes(java.nio.charset.StandardCharsets.UTF_8);
				System.arraycopy(infoBytes, 0, infoData, 0, Math.min(infoBytes.length, 128));
			}
			buffer.writeBytes(infoData, 0, 128);

			// 写入包大小
			buffer.writeInt((int)size);
		}
	}

	/**
	 * 固定包头结构
	 */
	public static final class FixedHeader implements Serializable {
		/**
		 * 包类型
		 */
		private int type;

		/**
		 * 本次数据包需要传输或读取的项目总数
		 */
		private int itemCount;

		/**
		 * 当前包在本次传输中的项目编号，从0开始
		 */
		private int itemIndex;
		/**
		 * 输入数据项编号，用于区分当前数据属于那一个数据项
		 */
		private int focusIndex;

		/**
		 * 被选中项的编号
		 */
		private int selectedIndex;
		/**
		 * 包状态
		 */
		private int state;
		/**
		 * 包标记
		 */
		private int flag;

		/**
		 * 遥控手柄最近一次按键
		 */
		private int button;

		/**
		 * 与button相同
		 */
		private int mark;

		/**
		 * 保留
		 */
		private long total;

		/**
		 * 将数据包字节码解析成为包头对象
		 * @param buffer 字节码缓冲区
		 * @return 解析成功返回固定包头对象，解析失败返回null
		 */
		public static FixedHeader parse(byte[] buffer, int offset) {
			// Decodes the first 16 bytes of the array as the fixed header, with 16-bit fields in
			// big-endian order. It returns null only for an empty array or one shorter than
			// offset. Callers must supply at least 16 bytes; PackageHeader.parse ensures 276.
			int length = 0 + offset;
			if (buffer.length != 0 && buffer.length >= length) {
				FixedHeader header = new FixedHeader();

				int type = buffer[0] & 255;
				header.type = type;

				// Bytes 1-2 are big-endian, so 01 02 gives 258. The mask keeps the result within
				// 0..65535.
				int itemCount = (buffer[1] & 255) << 8 | buffer[2] & 255;
				header.itemCount = itemCount & '\uffff';

				int itemIndex = (buffer[3] & 255) << 8 | buffer[4] & 255;
				header.itemIndex = itemIndex & '\uffff';

				int focusIndex = (buffer[5] & 255) << 8 | buffer[6] & 255;
				header.focusIndex = focusIndex & '\uffff';

				int selectedIndex = (buffer[7] & 255) << 8 | buffer[8] & 255;
				header.selectedIndex = selectedIndex & '\uffff';

				int state = buffer[9] & 255;
				header.state = state;

				int flag = buffer[10] & 255;
				header.flag = flag;

				// Byte 11 fills both button and mark. A parsed header therefore writes its key
				// byte back unchanged until setKey or one of the setResult-style aliases changes
				// mark.
				int button = buffer[11] & 255 & 255;
				header.button = button;
				header.mark = button;

				// Bytes 12-15 are combined big-endian, as an int before widening to long.
				long total = (long)((buffer[12] & 255) << 24 | (buffer[13] & 255) << 16 | (buffer[14] & 255) << 8 | buffer[15] & 255);
				header.total = total;

				return header;
			}
			return null;
		}

		/**
		 * Zeroes every field, including both copies of the key byte.
		 */
		public final void reset() {
			this.type = 0;
			this.itemCount = 0;
			this.itemIndex = 0;
			this.focusIndex = 0;
			this.selectedIndex = 0;
			this.state = 0;
			this.flag = 0;
			this.mark = 0;
			this.button = 0;
			this.total = 0;
		}

		public final int getButton() {
			return this.button;
		}

		public final int getFlag() {
			return this.flag;
		}

		public final int getFocusIndex() {
			return this.focusIndex;
		}

		public final int getItemCount() {
			return this.itemCount;
		}

		public final int getItemIndex() {
			return this.itemIndex;
		}

		public final int getMark() {
			return this.mark;
		}

		public final int getSelectedIndex() {
			return this.selectedIndex;
		}

		public final int getState() {
			return this.state;
		}

		public final int getType() {
			return this.type;
		}

		public final void clearFlag() {
			this.flag = 0;
		}

		// The same fields under the names the processors use for them.
		// type: the frame type, also the type of dialog, service or command a reply belongs to
		public final int getCode() { return this.type; }
		public final int getCommandType() { return this.type; }
		public final int getAction() { return this.type; }
		public final int getDialogType() { return this.type; }
		public final void setServiceId(int type) { this.type = type; }
		// itemCount: how many items, rows, modules or characters the frame carries
		public final int getCount() { return this.itemCount; }
		public final int getRowCount() { return this.itemCount; }
		public final int getModuleCount() { return this.itemCount; }
		public final int getMaxLength() { return this.itemCount; }
		public final int getSelectLimit() { return this.itemCount; }
		public final void setParameterCount(int count) { this.itemCount = count; }
		// itemIndex: the first item of this frame (left edge of the window), or a second count
		public final int getIndex() { return this.itemIndex; }
		public final int getPosition() { return this.itemIndex; }
		public final int getLeftIndex() { return this.itemIndex; }
		public final int getWindowIndex() { return this.itemIndex; }
		public final int getColumnCount() { return this.itemIndex; }
		public final int getFreezeCount() { return this.itemIndex; }
		public final int getSelectCount() { return this.itemIndex; }
		public final int getStreamId() { return this.itemIndex; }
		public final int getVersion() { return this.itemIndex; }
		// focusIndex: the item in focus (right edge of the window)
		public final int getFocus() { return this.focusIndex; }
		public final int getRightIndex() { return this.focusIndex; }
		public final int getStreamIndex() { return this.focusIndex; }
		public final int getButtonCount() { return this.focusIndex; }
		// selectedIndex: the selected item, or how many were selected
		public final int getSelectIndex() { return this.selectedIndex; }
		public final int getSelection() { return this.selectedIndex; }
		public final int getFunctionId() { return this.selectedIndex; }
		public final void setSelectIndex(int index) { this.selectedIndex = index; }
		public final void setSelection(int index) { this.selectedIndex = index; }
		public final void setSelectedCount(int count) { this.selectedIndex = count; }
		// state
		public final int getStatus() { return this.state; }
		public final int getMode() { return this.state; }
		public final int getInputMode() { return this.state; }
		public final int getMessageType() { return this.state; }
		public final int getFlags() { return this.state; }
		// the subtype: flag carries the zoo type (b_2.e), so the subtype is the byte before it
		public final int getSubType() { return this.state; }
		public final void setCommand(int state) { this.state = state; }
		// flag
		public final int getSubFlag() { return this.flag; }
		public final int getButtonMask() { return this.flag; }
		// mark: the key or result written back in the button byte
		public final void setResult(int key) { this.mark = key; }
		public final void setResultCode(int key) { this.mark = key; }
		public final void setCode(int key) { this.mark = key; }
		public final void setUserKey(int key) { this.mark = key; }

		public final void setFocusIndex(int focusIndex) {
			this.focusIndex = focusIndex;
		}

		/**
		 * Changes only mark, which is the key byte that writeTo emits; button keeps its parsed
		 * value.
		 */
		public final void setKey(int key) {
			this.mark = key;
		}

		public final void setItemCount(int itemCount) {
			this.itemCount = itemCount;
		}

		public final void setItemIndex(int itemIndex) {
			this.itemIndex = itemIndex;
		}

		public final void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}

		public final void setType(int type) {
			this.type = type;
		}

		/**
		 * 将数据包头对象写入指定的写入缓冲区中
		 * @param buffer 写入缓冲区对象
		 */
		public final void writeTo(ByteBuf buffer) {
			// Emits exactly 16 bytes in parse order: type, four 2-byte fields, state, flag, mark,
			// and total as 4 bytes. writeShort and writeByte keep only the low bits of each int.
			buffer.writeByte(this.type);
			buffer.writeShort(this.itemCount);
			buffer.writeShort(this.itemIndex);
			buffer.writeShort(this.focusIndex);
			buffer.writeShort(this.selectedIndex);
			buffer.writeByte(this.state);
			buffer.writeByte(this.flag);
			// It is mark, not button, that goes into byte 11.
			buffer.writeByte(this.mark);
			buffer.writeInt((int)this.total);
		}
	}
}
