/*
 * Turns a byte count into text with a binary unit. Sizes get two decimals and the suffixes B, KB,
 * MB or GB, while speeds get one decimal and add "/s". Both methods pick the largest unit whose
 * value is at least 1, unless preKBUnit forces KB.
 */
package app.archive;

import com.draronex.diagnostic.framework.TextFormat;

import java.text.NumberFormat;

/**
 * 文件大小及传输速度格式化
 * B -->KB -->MB -->GB
 */
public final class SizeFormatter {

	/**
	 * 获取文件大小格式
	 * B -->KB -->MB -->GB
	 * @param byteSize byte
	 * @param preKBUnit 是否以KB为单位
	 * @return String GB/KB/MB/B
	 */
	public static String parseByteSize(double byteSize, boolean preKBUnit) {
		NumberFormat nf = TextFormat.getDecimalFormat("###.00");
		String size;
		// kbSize is computed up front because both the forced-KB branch and the last fallback use
		// it; for 1536 bytes it is 1.5, so the KB branch formats it.
		double kbSize = byteSize / 1024.0;
		if (preKBUnit) {
			size = nf.format(kbSize) + " KB";
		} else {
			double gbSize = byteSize / (1024.0 * 1024.0 * 1024.0);
			//大于等于1GB时格式化截取两位小数点并标注单位
			if (gbSize >= 1) {
				size = nf.format(gbSize) + " GB";
				//否则依次按MB、KB格式化并截取两位小数点
			} else {
				double mbSize = byteSize / (1024.0 * 1024.0);
				if (mbSize >= 1) {
					size = nf.format(mbSize) + " MB";
				} else if (kbSize >= 1) {
					size = nf.format(kbSize) + " KB";
				} else {
					// Below 1024 bytes the raw double is printed without the formatter, so 512
					// gives "512.0 B".
					size = String.valueOf(byteSize) + " B";
				}
			}
		}
		return size;
	}

	/**
	 * 获取文件传输速度
	 * @param transmitByte 每秒传输的字节数
	 * @param preKBUnit 是否以KB为单位
	 * @return 文件传输速度
	 */
	public static String parseBytesTransSpeed(double transmitByte, boolean preKBUnit) {
		NumberFormat nf = TextFormat.getDecimalFormat("###.0");
		String speed;
		double kbSize = transmitByte / 1024.0;
		// preKBUnit skips the unit search, so 3145728 bytes per second reads as about 3072 KB/s
		// instead of 3 MB/s.
		if (preKBUnit) {
			speed = nf.format(kbSize) + " KB/s";
		}else {
			double gbSize = transmitByte / (1024.0 * 1024.0 * 1024.0);
			if (gbSize >= 1) {
				speed = nf.format(gbSize) + " GB/s";
			}else {
				double mbSize = transmitByte / (1024.0 * 1024.0);
				if (mbSize >= 1) {
					speed = nf.format(mbSize) + " MB/s";
				}else{
					if (kbSize >= 1) {
						speed = nf.format(kbSize) + " KB/s";
					}else {
						speed = transmitByte + " B/s";
					}
				}
			}
		}
		return speed;
	}
}
