package w1;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.peldatix.biz.FirmwareInfo;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import widget.StringCodec;

/**
 * Firmware state of the VCI shared by the firmware actions: the last firmware info read, whether
 * an upgrade runs, and whether a forced download has just replaced the firmware.
 */
public final class FirmwareState {
    public static final AtomicBoolean upgrading = new AtomicBoolean(false);
    public static final AtomicBoolean downloadSucceeded = new AtomicBoolean(false);
    public static FirmwareInfo cachedFirmware;

    private FirmwareState() {
    }

    /**
     * The cached info while it is complete and no download replaced the firmware since; otherwise
     * the info is read again from the VCI and from its firmware file "vciXX.bin" in the vci
     * directory. Versions are decimal strings of the low 16 bits, as the upgrade compares them.
     */
    public static synchronized FirmwareInfo getFirmwareInfo() {
        FirmwareInfo cached = cachedFirmware;
        if (cached != null && !cached.isEmpty() && !cached.isCacheExpired() && !downloadSucceeded.get()) {
            return cached;
        }
        FirmwareInfo info = new FirmwareInfo();
        info.serialNo = DeviceInfo.getSerialNo(AppContext.getContext());
        int type = MyExport.shareGetVciType() & 0xff;
        String fileName = String.format(Locale.ENGLISH, "vci%02x.bin", type);
        String filePath = StringCodec.resolveFilePath(AppContext.getContext(), fileName);
        info.name = fileName.substring(0, fileName.length() - 4).toUpperCase(Locale.ENGLISH);
        info.curVersion = String.valueOf(MyExport.shareGetVciVersion() & 0xffff);
        info.newVersion = String.valueOf(MyExportEnvironment.getVciFirmwareVersionForPath(fileName, filePath) & 0xffff);
        info.newFilePath = filePath;
        info.bootVersion = MyExport.GetVciBootVersion();
        info.cacheTime = System.currentTimeMillis();
        cachedFirmware = info;
        downloadSucceeded.set(false);
        return info;
    }

    /**
     * An upgrade may start once complete firmware info is known and no other upgrade runs.
     */
    public static boolean isReady() {
        FirmwareInfo info = cachedFirmware;
        return info != null && !info.isEmpty() && !upgrading.get();
    }
}
