/*
 * Session parameters for a diagnosis run, filled through setters and flattened by toPacketBytes
 * into one byte array. Strings are written NUL-terminated, mostly in UTF-8, while the title and
 * vehicle info use a charset derived from the culture; they are interleaved with single flag
 * bytes, zero runs and two 4-byte big-endian values. The array length is computed beforehand to
 * match the writes exactly, and most encoding failures make the method return null.
 */
package app.vci;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.CommonUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public final class PacketHeader implements Serializable {

    /**
     * 序列号
     */
    private String serialNo;

    private String displayDir;

    private String diagnosisDir;

    /**
     * 语言
     */
    private String culture;

    /**
     * 标题
     */
    private String title;

    /**
     * 单位
     */
    private int unit;

    /**
     * 是否支持通信盒
     */
    private boolean supportCommBox;

    /**
     * 是否支持网络拓扑
     */
    private int supportTopology;

    /**
     * 扩展功能
     */
    private long exFunc;

    /**
     * 车型信息
     */
    private String vehicleInfo;

    /**
     * 车架号
     */
    private String vin;

    /**
     * 链接目录
     */
    private String linkDir;

    private String linkMenu;

    private int productMacroType;

    /**
     * 运行模式
     */
    private int runMode;

    private String scanPath;

    /**
     * 当前系统ID
     */
    private long systemId;

    /**
     * 用户目录
     */
    private String userDir;

    /**
     * 诊断日志Key
     */
    private String diagnosticLogKey;

    public final String getSerialNo()
    {
        return serialNo;
    }

    /**
     * 转换为二进制数组
     */
    public final byte[] toPacketBytes() {

        String fileName = "_DATA.MDB";

        // 显示目录
        byte[] displayDirByte = new byte[0];
        try {
            // The first four strings get no empty or null check: a null displayDir is written as
            // the text null followed by the terminator.
            displayDirByte = (displayDir + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // A failure on displayDir, the title or any later field returns null rather than a
            // partial packet.
            return null;
        }

        // 诊断目录
        byte[] diagnosisDirByte = new byte[0];
        try {
            // Unlike the other fields, a failure here would keep the empty array and continue
            // instead of returning null; UTF-8 is supported on every Java platform, so this catch
            // is not reached.
            diagnosisDirByte = (diagnosisDir + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 语言
        byte[] cultureByte = new byte[0];
        try {
            cultureByte = (culture + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // title and vehicleInfo are encoded with this charset; if it is unsupported, toPacketBytes
        // returns null.
        String charSetName = CommonUtils.cultureToCharsetName(culture);

        // Title
        byte[] footByte = new byte[0];
        try {
            footByte = (title + "\0").getBytes( charSetName );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // 序列号
        byte[] machineByte = new byte[0];
        try {
            // A null or empty serial number becomes a lone terminator byte; each later field
            // checked with TextUtils.isEmpty follows the same rule.
            machineByte = ((TextUtils.isEmpty(this.serialNo) ? "" : this.serialNo) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // 数据文件名
        byte[] dataFileNameByte = new byte[0];
        try {
            // fileName is a constant, so this always encodes _DATA.MDB plus its terminator, 10
            // bytes.
            dataFileNameByte = ((TextUtils.isEmpty(fileName) ? "" : fileName) +"\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // 链接目录完整路径
        byte[] linkDirByte = new byte[0];
        try {
            linkDirByte = ((TextUtils.isEmpty(linkDir) ? "" : linkDir) +"\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // VIN车架号
        byte[] vinBytes = new byte[0];
        try {
            vinBytes = ((TextUtils.isEmpty(vin) ? "" : vin) +"\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // 车型信息
        byte[] vehicleInfoBytes = new byte[0];
        try {
            vehicleInfoBytes = ((TextUtils.isEmpty(vehicleInfo) ? "" : vehicleInfo) +"\0").getBytes( charSetName );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // 链接菜单
        byte[] memoBytes = new byte[0];
        try {
            memoBytes = ((TextUtils.isEmpty(linkMenu) ? "" : linkMenu) +"\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // 扫描路径
        byte[] scanPathBytes = new byte[0];
        try {
            scanPathBytes = ((TextUtils.isEmpty(scanPath) ? "" : scanPath) +"\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // 用户目录
        byte[] userDirBytes = new byte[0];
        try {
            userDirBytes = ((TextUtils.isEmpty(userDir) ? "" : userDir) +"\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // 保留字
        byte[] reservedBytes = new byte[0];
        try {
            // The reserved field is a single zero byte.
            reservedBytes = "\0".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // 诊断日志Key
        byte[] diagnosticLogParam = new byte[0];
        try {
            diagnosticLogParam = ((TextUtils.isEmpty(diagnosticLogKey) ? "" : diagnosticLogKey) +"\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // 最终合成包头
        byte[] bytes = new byte[
                displayDirByte.length + diagnosisDirByte.length + cultureByte.length + footByte.length + machineByte.length
                        + 1 + 1 + 1
                        + dataFileNameByte.length + 1 + linkDirByte.length + 1
                        + vinBytes.length + vehicleInfoBytes.length
                        + 4 + 1 + memoBytes.length
                        + 1 + scanPathBytes.length
                        + 4 + 1 + userDirBytes.length + 1 + 1 + 4 + reservedBytes.length + 4 + diagnosticLogParam.length
        ];

        // 数据填充
        int strPos = 0;
        // The length above is the sum of the encoded strings plus 26 fixed bytes: three after the
        // serial number, the gap after the file name, productMacroType, four zeros, the commBox
        // flag, runMode, four systemId bytes, two literal 1 bytes, the topology byte, four more
        // zeros and four exFunc bytes.
        System.arraycopy(displayDirByte, 0, bytes, strPos, displayDirByte.length);
        strPos += displayDirByte.length;
        System.arraycopy(diagnosisDirByte, 0, bytes, strPos, diagnosisDirByte.length);
        strPos += diagnosisDirByte.length;
        // 语言
        System.arraycopy(cultureByte, 0, bytes, strPos, cultureByte.length);
        strPos += cultureByte.length;
        // 标题
        System.arraycopy(footByte, 0, bytes, strPos, footByte.length);
        strPos += footByte.length;
        // 序列号
        System.arraycopy(machineByte, 0, bytes, strPos, machineByte.length);
        strPos += machineByte.length;
        bytes[strPos++] = 1;
        bytes[strPos++] = 12;
        // 单位参数
        bytes[strPos++] = (byte) unit;
        // 数据文件名
        System.arraycopy(dataFileNameByte, 0, bytes, strPos, dataFileNameByte.length);
        // The extra +1 skips one byte that stays 0, since new Java arrays are zero-filled, so a
        // second zero follows the file name's terminator.
        strPos += dataFileNameByte.length + 1;
        // 链接目录完整路径
        System.arraycopy(linkDirByte, 0, bytes, strPos, linkDirByte.length);
        strPos += linkDirByte.length;
        // productMacroType is private and only set by clearProductMacroType, so this byte is
        // always 0.
        bytes[strPos++] = (byte) productMacroType;
        // VIN车架号
        System.arraycopy(vinBytes, 0, bytes, strPos, vinBytes.length);
        strPos += vinBytes.length;
        // 车型信息
        System.arraycopy(vehicleInfoBytes, 0, bytes, strPos, vehicleInfoBytes.length);
        strPos += vehicleInfoBytes.length;
        // 4 个 0 字节
        bytes[strPos++] = 0;
        bytes[strPos++] = 0;
        bytes[strPos++] = 0;
        bytes[strPos++] = 0;
        // 是否支持通信盒
        bytes[strPos++] = (byte) (supportCommBox ? 1 : 0);
        // 链接菜单
        System.arraycopy(memoBytes, 0, bytes, strPos, memoBytes.length);
        strPos += memoBytes.length;
        // 运行模式
        bytes[strPos++] = (byte)(this.runMode & 0xFF);
        System.arraycopy(scanPathBytes, 0, bytes, strPos, scanPathBytes.length);
        strPos += scanPathBytes.length;
        // 系统ID(占4字节)
        bytes[strPos++] = (byte)((this.systemId & 0xFF000000L) >> 24);
        bytes[strPos++] = (byte)((this.systemId & 0x00FF0000L) >> 16);
        bytes[strPos++] = (byte)((this.systemId & 0x0000FF00L) >> 8);
        bytes[strPos++] = (byte)((this.systemId & 0x000000FFL) >> 0);
        // A literal 1 sits between systemId and the user directory, and another between the user
        // directory and the topology byte.
        bytes[strPos++] = 1;
        // 用户目录
        System.arraycopy(userDirBytes, 0, bytes, strPos, userDirBytes.length);
        strPos += userDirBytes.length;
        bytes[strPos++] = 1;
        // 是否支持网络拓扑
        bytes[strPos++] = (byte)(supportTopology & 0xFF);
        bytes[strPos++] = 0;
        bytes[strPos++] = 0;
        bytes[strPos++] = 0;
        bytes[strPos++] = 0;
        // 保留字
        System.arraycopy(reservedBytes, 0, bytes, strPos, reservedBytes.length);
        strPos += reservedBytes.length;
        // 扩展功能
        bytes[strPos++] = (byte)((exFunc & 0xFF000000L) >> 24);
        bytes[strPos++] = (byte)((exFunc & 0x00FF0000L) >> 16);
        bytes[strPos++] = (byte)((exFunc & 0x0000FF00L) >> 8);
        bytes[strPos++] = (byte)((exFunc & 0x000000FFL) >> 0);
        // 诊断日志
        System.arraycopy(diagnosticLogParam, 0, bytes, strPos, diagnosticLogParam.length);
        // No position update after the last copy, because the diagnostic log key fills the array
        // to its end.
        return bytes;
    }

    public final void setCulture(String culture) {
        this.culture = culture;
    }

    public final void setDiagnosisDir(String diagnosisDir) {
        this.diagnosisDir = diagnosisDir;
    }

    public final void setDisplayDir(String displayDir) {
        this.displayDir = displayDir;
    }

    public final void setExFunc(long exFunc) {
        this.exFunc = exFunc;
    }

    public final void setLinkDir(String linkDir) {
        this.linkDir = linkDir;
    }

    public final void setLinkMenu(String linkMenu) {
        this.linkMenu = linkMenu;
    }

    public final void clearProductMacroType() {
        this.productMacroType = 0;
    }

    public final void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    public final void setScanPath(String scanPath) {
        this.scanPath = scanPath;
    }

    public final void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public final void setSupportCommBox(boolean supportCommBox) {
        this.supportCommBox = supportCommBox;
    }

    public final void enableTopology() {
        this.supportTopology = 1;
    }

    public final void setSystemId(long systemId) {
        this.systemId = systemId;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setUnit(int unit) {
        this.unit = unit;
    }

    public final void setUserDir(String userDir) {
        this.userDir = userDir;
    }

    public final void setVehicleInfo(String vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    public final void setVin(String vin) {
        this.vin = vin;
    }
}
