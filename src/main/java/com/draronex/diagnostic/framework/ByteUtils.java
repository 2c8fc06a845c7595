package com.draronex.diagnostic.framework;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * 字节数据处理辅助类
 *
 */

public final class ByteUtils {

    /**
     * 按C语言固定字段的定义，编码一个byte数据对象
     *
     * @param value byte数据对象
     * @return the char pointer
     */
    public static byte[] convertCBinary(byte[] value) {
        // The layout is a two-byte big-endian length followed by the data, and null or empty input
        // gives length zero. Three bytes start with 00 03 and 300 bytes with 01 2C. Lengths over
        // 65535 keep only the low 16 bits.
        if (null == value || value.length == 0) {
            return new byte[]{0, 0};
        }

        byte[] dest = new byte[value.length + 2];
        // 指定数据的长度
        int len = value.length;
        dest[0] = (byte) ((len >> 8) & 0xFF);
        dest[1] = (byte) (len & 0xFF);
        // 将数据写入缓冲区中
        System.arraycopy(value, 0, dest, 2, value.length);
        return dest;
    }

    /**
     * 按C语言固定字段的定义，view the specified data in the byte array.
     *
     * @param value the source string, maybe empty.
     * @return the char pointer
     * written bytes, include the 0, so, just add 1 for the length of the string.
     */
    public static byte[] convertCStringBytes(String value) throws UnsupportedEncodingException {
        // Produces the UTF-8 bytes plus one 0 terminator, so the result is the encoded length plus
        // one. Null or empty input gives the terminator alone.
        if (TextUtils.isEmpty(value)) {
            return new byte[]{0};
        }

        String valid = value;
        byte[] data = valid.getBytes("UTF-8");
        byte[] rs = new byte[data.length + 1];
        System.arraycopy(data, 0, rs, 0, data.length);
        rs[rs.length - 1] = 0;
        return rs;
    }

    /**
     * view the specified data in the byte array.
     *
     * @param value the source string, maybe empty.
     * @return the char pointer
     * written bytes, include the 0, so, just add 1 for the length of the string.
     */
    public static byte[] convertCStringBytes(String value, String charset)
            throws UnsupportedEncodingException {
        //use the default charset
        if (TextUtils.isEmpty(charset)) {
            // An empty charset falls back to UTF-8.
            return convertCStringBytes(value);
        }

        if (TextUtils.isEmpty(value)) {
            return new byte[]{0};
        }

        String valid = value;
        byte[] data = (valid.getBytes(charset));
        byte[] rs = new byte[data.length + 1];
        System.arraycopy(data, 0, rs, 0, data.length);
        rs[rs.length - 1] = 0;
        return rs;
    }

    /**
     * A range that does not fit in src yields an empty length prefix instead of throwing.
     */
    public static byte[] convertCBinary(byte[] src, int from, int size) {
        if (null == src || src.length == 0 || src.length < from + size)
        {
            return new byte[]{0, 0};
        }

        byte dest[] = new byte[size + 2];
        // specified the length for the data
        int len = size;
        dest[0] = (byte) ((len >> 8) & 0xFF);
        dest[1] = (byte) (len & 0xFF);
        // write the data to buffer.
        System.arraycopy(src, from, dest, 2, size);
        return dest;
    }

    /**
     * 将指定的字节数组，从指定的位置，提取指定长度的2字节数，转换为整形数字
     *
     * @param src   the source data
     * @param from  start from
     * @param range the range of the bytes to be converted
     * @return the short number
     */
    public static short convertToShort(byte[] src, int from, int range) {
        // range must be at least 2, but only the first two bytes are read, big-endian: 12 34 gives
        // 0x1234.
        if (null == src || src.length < from + range || range < 2) {
            throw new IndexOutOfBoundsException();
        }

        int t = (src[from] << 8);
        t |= (src[from + 1] & 0xFF);
        return (short) t;
    }

    /**
     * 将指定的字节数组，从指定的位置，提取指定长度的4字节数，转换为整形数字
     *
     * @param src   the source data
     * @param from  start from
     * @param range the range of the bytes to be converted
     * @return the int number
     */
    public static int convertToInt(byte[] src, int from, int range) {
        // Same rule with four bytes. The top byte is not masked because its sign bits shift out.
        if (null == src || src.length < from + range || range < 4) {
            throw new IndexOutOfBoundsException();
        }

        int t = (src[from] << 24);
        t |= ((src[from + 1] & 0xFF) << 16);
        t |= ((src[from + 2] & 0xFF) << 8);
        t |= (src[from + 3] & 0xFF);
        return t;
    }

    /**
     * 将指定的字节数组，从指定的位置，提取指定长度的8字节数，转换为整形数字
     *
     * @param src   the source data
     * @param from  start from
     * @param range the range of the bytes to be converted
     * @return the long number
     */
    public static long convertToLong(byte[] src, int from, int range) {
        // Reads eight bytes, most significant first, the same layout longToByte writes.
        if (null == src || src.length < from + range || range < 8) {
            throw new IndexOutOfBoundsException();
        }

        long tt = (((long) src[from]) << 56);
        tt |= (((long) src[from + 1] & 0xFF) << 48);
        tt |= (((long) src[from + 2] & 0xFF) << 40);
        tt |= (((long) src[from + 3] & 0xFF) << 32);
        tt |= (((long) src[from + 4] & 0xFF) << 24);
        tt |= (((long) src[from + 5] & 0xFF) << 16);
        tt |= (((long) src[from + 6] & 0xFF) << 8);
        tt |= ((long) src[from + 7] & 0xFF);
        return tt;
    }

    /**
     * convert one byte array to one in value
     *
     * @param data the raw data
     * @return the int
     */
    public static int byteToInt(byte[] data) {
        // ByteBuffer reads big-endian. Fewer than four bytes throws BufferUnderflowException, and
        // any extra bytes are ignored.
        return ByteBuffer.wrap(data).getInt();
    }

    /**
     * convert one int value to one 4 bytes
     *
     * @param data the int value
     * @return the byte array
     */
    public static byte[] intToByte(int data) {
        return ByteBuffer.allocate(4).putInt(data).array();
    }

    /**
     * convert one byte array to one long value
     *
     * @param data the raw data
     * @return the long
     */
    public static long byteToLong(byte[] data) {
        return ByteBuffer.wrap(data).getLong();
    }

    /**
     * convert one long value to one 8 bytes
     *
     * @param data the long value
     * @return the byte array
     */
    public static byte[] longToByte(long data) {
        return ByteBuffer.allocate(8).putLong(data).array();
    }

    /**
     * convert one byte array to one short value
     *
     * @param data the raw data
     * @return the short value
     */
    public static long byteToShort(byte[] data) {
        ByteBuffer.allocate(2);
        // The result is a signed short widened to long, so FF FF gives -1.
        return ByteBuffer.wrap(data).getShort();
    }

    /**
     * convert one short value to one 2 bytes
     *
     * @param data the short value
     * @return the byte array
     */
    public static byte[] shortToByte(short data) {
        return ByteBuffer.allocate(2).putShort(data).array();
    }

    public static long byteArrayToLongEx(byte[] b) {
        long l = 0;
        int len = (b.length > 8) ? 8 : b.length;
        for (int i = 0; i < len; ++i) {
            l |= (((long) b[i] & 0xffL) << (len - i - 1) * 8);
        }
        return l;
    }

    /**
     * A mutable cursor over a buffer. Every read advances position, and reset rebinds both fields
     * without copying.
     */
    public static final class ByteReader {
        public byte[] data;
        public int position;

        public final ByteReader reset(byte[] d, int pos) {
            data = d;
            position = pos;
            return this;
        }

        /**
         * Scans from position for a 0 byte and returns its index, leaving position just past it.
         * With no terminator, position ends at data.length and -1 is returned, so the unterminated
         * tail is consumed.
         */
        public final int findNullIndex() {
            if (data == null || data.length == 0 || position >= data.length) {
                return -1;
            }
            int curPos = position;

            do {
                if (0 == data[curPos]) {
                    position = curPos + 1;
                    return curPos;
                } // end if

                position = ++curPos;
            } while (curPos < data.length);

            return -1;
        }

        /**
         * Reads the two-byte length written by convertCBinary, then that many bytes. If the data
         * runs short, position has already moved past the length.
         */
        public final byte[] readBytes() {
            int len = readUInt16();
            byte[] rs = new byte[len];
            if (len > 0) {
                System.arraycopy(data, position, rs, 0, len);
                position += len;
            }
            return rs;
        }

        public final byte readByte() {
            if (data == null || data.length == 0 || position >= data.length) {
                throw new IndexOutOfBoundsException();
            }
            return data[position++];
        }

        public final String readUtf8String() {
            return readString("UTF-8");
        }

        /**
         * read string by using the special charset.
         *
         * @param charset the charset string.
         * @return the string value.
         */
        public final String readString(String charset) {
            // Returns "" when no terminator is found, when the string is empty, or when it is a
            // single byte below 33. Whenever a terminator is found, it is consumed. An unsupported
            // charset is logged and gives "".
            String result = "";
            int from = position;
            int to = findNullIndex();
            if (to < 0) {
                return result;
            }

            int len = to - from;
            if (len == 0) {
                return "";
            }

            byte[] v = new byte[len];
            System.arraycopy(data, from, v, 0, len);
            try {
                // if first byte is control byte
                if (len == 1 && v[0] < 33) {
                    return "";
                }
                result = new String(v, charset);
            } catch (UnsupportedEncodingException t) {
                t.printStackTrace();
            }
            return result;
        }


        /**
         * This is not a peek: position moves past the terminator, or to the end when none is
         * found.
         */
        public final int nextStringLength() {
            int from = position;
            int to = findNullIndex();
            if (to < 0) {
                return 0;
            }
            return to - from;
        }

        public final long readUInt32() {
            if (data == null || data.length == 0 || position + 4 > data.length) {
                throw new IndexOutOfBoundsException();
            }

            int t = (data[position] & 0xFF) << 24;
            t |= (data[position + 1] & 0xFF) << 16;
            t |= (data[position + 2] & 0xFF) << 8;
            t |= (data[position + 3] & 0xFF);
            position += 4;

            // Masking keeps the value unsigned, so FF FF FF FF gives 4294967295 instead of -1.
            return 0xFFFFFFFFL & (long) t;
        }

        public final int readUInt16() {
            if (data == null || data.length == 0 || position + 2 > data.length) {
                throw new IndexOutOfBoundsException();
            }

            int t = (data[position] & 0xFF) << 8;
            t |= (data[position + 1] & 0xFF);
            position += 2;

            // The result ranges from 0 to 65535.
            return 0xFFFF & (int) t;
        }
    }
}
