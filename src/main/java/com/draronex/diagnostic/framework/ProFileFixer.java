package com.draronex.diagnostic.framework;

import diag.log.DiagLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ProFileFixer {
	/**
	 * Recreates desProFile empty first. Returns false if it can't be created or the source has
	 * fewer than 8 bytes. Files without the marker header are copied unchanged, header included.
	 */
	public static boolean fixPro(String srcProFile, String desProFile) {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			File desProFileBackup = new File(desProFile);
			if (desProFileBackup.exists())
				desProFileBackup.delete();
			boolean created = true;
			try {
				desProFileBackup.createNewFile();
			} catch (IOException e) {
				created = false;
			}
			if (!created) {
				return false;
			}
			
			boolean result = false;
			in = new FileInputStream(srcProFile);
			out = new FileOutputStream(desProFile);
			byte[] headBuf = new byte[8];
			if (8 == in.read(headBuf)) {
				result = true;
				byte[] buf = new byte[Math.min(50 * 1024 * 1024, in.available() - 8)];
				// With the marker, the header is dropped and a one-byte entry count follows. A
				// count of 0 or end of stream copies the rest as is.
				if (0 == headBuf[0]
						&& 1 == headBuf[1]
						&& 1 == headBuf[2]
						&& 9 == headBuf[3]
						&& 8 == headBuf[4]
						&& 7 == headBuf[5]
						&& 1 == headBuf[6]
						&& 41 == headBuf[7]) {
					int count = in.read();
					if (count > 0) {
						int[] begPostion = new int[count]; 
						int[] endPostion = new int[count];
						byte[] position = new byte[4];
						
						int i = 0;
						for (; i < count; i ++) {
							if (4 > in.read(position)) {
								break;
							}
							begPostion[i] = bytesToInt(position);
							if (4 > in.read(position)) {
								break;
							}
							endPostion[i] = bytesToInt(position);
						}
						
						// A truncated table returns false and leaves the destination empty, since
						// nothing has been written yet.
						if (i < count) {
							result = false;
						} else {
							/**
							 * 在文件头部之后记录了若干段需跳过的数据，格式为：
							 * (4字节位置+4字节长度)*次数
							 */
							int offset = 0;
							// Positions count output bytes, because offset moves to the position,
							// not past the skipped span. Entries (10,4),(30,2) copy 10, skip 4,
							// copy 20, skip 2, then copy the rest. Positions must ascend.
							for (i = 0; i < count; i ++) {
								copyBytes(in, out, begPostion[i] - offset, buf);
								in.skip(endPostion[i]);
								offset = begPostion[i];
							}
							copyBytes(in, out, in.available(), buf);
							out.flush();
						}
					} else {
						int len;
						while ((len = in.read(buf)) > 0)
							out.write(buf, 0, len);
						out.flush();
					}
				} else {
					// 普通profile
					out.write(headBuf, 0, 8);
					int len;
					while ((len = in.read(buf)) > 0)
						out.write(buf, 0, len);
					out.flush();
				}
			}
			
			return result;
		} catch (FileNotFoundException e) {
			DiagLog.debug("DRARONEX", "ProGuard.fixPro failed, file not found.");
            return false;
		} catch (IOException e) {
			DiagLog.debug("DRARONEX", "ProGuard.fixPro failed, file io exception.");
            return false;
		} finally {
			closeQuietly(in, out);
		}
	}
	
	public static void closeQuietly(InputStream in, OutputStream out) {
		try {
			if (null != in)
				in.close();
			if (null != out)
				out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies at most size bytes and stops after any short read. IOExceptions are printed, not
	 * thrown.
	 */
	public static void copyBytes(InputStream in, OutputStream out, int size, byte[] buf) {
		int count = 0;
		int copy;
		try {
			while (count < size) {
				if (size - count > buf.length) {
					copy = in.read(buf);
					out.write(buf, 0, copy);
					if (copy == buf.length) {
						count += copy;
					} else {
						break;
					}
				} else {
					copy = size - count;
					copy = in.read(buf, 0, copy);
					out.write(buf, 0, copy);
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The masks undo sign extension, e.g. {0,0,1,(byte)0x80} gives 384 rather than a negative
	 * value.
	 */
	public static int bytesToInt(byte[] bytes) {
		/**
		 * 按大端序将4字节转换为int
		 */
		return ((bytes[0] << 24) & 0xff000000)
			| ((bytes[1] << 16) & 0x00ff0000)
			| ((bytes[2] <<  8) & 0x0000ff00)
			| ((bytes[3] <<  0) & 0x000000ff);
	}
}
