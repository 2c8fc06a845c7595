/*
 * Buffers bytes from a USB serial channel so a consumer can pull them on demand. onStart allocates
 * a 51200-byte pooled Netty buffer and starts a ReadLoop thread that copies each chunk read from
 * the channel into it. readBuffered drains up to a requested count from that buffer. Writes, reads
 * and the release in onStop all lock on Kc501Service.class, and the loop keeps going while
 * isRunning reports true.
 */
package app.vci;

import android.util.Log;

import com.draronex.diagnostic.framework.BaseMachine;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import app.usbserial.UsbSerialDevice;

import diag.log.DiagLog;

/**
 * KC501设备流式读取转换器
 */
public final class StreamDevice extends BaseMachine {
	/**
	 * 设备连接通道
	 */
	public UsbSerialDevice channel;
	/**
	 * 缓冲区数据对象
	 */
	public ByteBuf buffer;
	/**
	 * 读取数据线程执行器
	 */
	public ReadLoop reader;
	/**
	 * 协议包读取线程
	 */
	public Thread readThread;

	public StreamDevice(UsbSerialDevice channel) {
		this.channel = channel;
		this.reader = new ReadLoop();
		this.buffer = null;
		this.readThread = null;
	}

	@Override
	public final void onStart() {
		DiagLog.i("KC501 device ex on start.");

		// The buffer is allocated before the thread starts, so the first chunk read has somewhere
		// to go.
		this.buffer = PooledByteBufAllocator.DEFAULT.buffer(51200);
		this.readThread = new Thread(reader);
		this.readThread.start();
	}

	@Override
	public final void onStop() {
		try {
			// Waits at most 2000 ms for the read thread to finish before the buffer is released.
			this.readThread.join(2000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		synchronized(Kc501Service.class) {
			// Releasing by the full reference count returns the buffer to the pool even if extra
			// references were taken.
			this.buffer.release(this.buffer.refCnt());
			this.buffer = null;
		}
	}

	/**
	 * 从缓冲区读取数据
	 * @param buff 读取结果写入的缓冲区
	 * @param offset  读取结果写入缓冲区的起始位置
	 * @param size 期望读取大小，实际读取大小由数据包的实际大小决定，可以为0
	 * @return 返回实际读取到数据字节码大小
	 */
	public final int readBuffered(byte[] buff, int offset, int size) {
		synchronized(Kc501Service.class) {
			if (!this.isRunning() || this.buffer == null) {
				return 0;
			}
			if (!this.buffer.isReadable()) {
				return 0;
			}
			// Copies min(readable, size) bytes; for example, 10 readable bytes with size 4 returns
			// 4 and leaves 6. It returns 0 when the device is stopped, unstarted or the buffer is
			// empty.
			int length = Math.min(this.buffer.readableBytes(), size);
			this.buffer.readBytes(buff, offset, length);
			return length;
		}
	}

	public final class ReadLoop implements Runnable {
		public StreamDevice device = StreamDevice.this;
		public byte[] readBuffer;

		@Override
		public final void run() {
			Log.d("ReadRunnable", ">>>>>>>>>>>>开始读取数据......");
			readBuffer = new byte[2048];
			while(device.isRunning()) {
				UsbSerialDevice channel = device.channel;
				if (channel == null) {
					continue;
				}
				try {
					// Results of 0 or less are ignored and the loop simply reads again.
					int bytes = channel.read(readBuffer, readBuffer.length, 3000);
					if (bytes > 0) {
						StreamDevice target = device;
						byte[] data = this.readBuffer;
						// 同步写入数据到缓冲区中
						synchronized(Kc501Service.class) {
							// Rechecked under the lock because onStop may release and null the
							// buffer while this thread is still running.
							if (target.isRunning() && target.buffer != null && data != null && bytes > 0) {
								target.buffer.writeBytes(data, 0, bytes);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.d("ReadRunnable", ">>>>>>>>>>>>退出数据读取......");
			readBuffer = null;
		}
	}
}
