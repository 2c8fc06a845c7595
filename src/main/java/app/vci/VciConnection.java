/*
 * A serial (TTY) VCI channel built on MyExport. doOpen connects using the channel name plus a
 * "|NONE" suffix, selects TTY and runs initializeVCI; any failure closes the port and propagates.
 * initializeVCI reboots the integrated VCI, reads device info from initBox, and on integrated
 * hardware may switch to the VCI's maximum speed and reconnect. initializeVCIX2 does the same
 * without the reboot and the speed switch. Both finish by setting smart-enter mode from the UI
 * profile, and loadDeviceInfo stores the reported serial, type, model and versions in fields,
 * device info and preferences.
 */
package app.vci;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.vci.AbstractVCIChannel;
import com.draronex.settings.ProfileManager;
import com.draronex.settings.model.X2.UIProfile;
import com.draronex.settings.model.X2.UITemplateID;
import com.ralmezo.platform.MyExport;

import prefs.PreferenceStore;

import diag.log.DiagLog;

import java.util.Locale;
import java.util.Map;

public class VciConnection extends AbstractVCIChannel {
    public String serialNumber;
    public int vciModel;
    public int bootVersion;

    public VciConnection(Context context) {
        super(context);
        channelType = 1;
    }

    @Override
    public void doOpen() {
        try {
            // Appends "|NONE" unless the name already ends with NONE, so "ttyS1" becomes
            // "ttyS1|NONE".
            String param = name;
            if (param.endsWith("NONE"))
                ;
            else
                param = param + "|NONE";

            DiagLog.dd("Vci tty channel on open init connect param: "+param);

            if (!MyExport.initConnect(MyExport.COMM_TYPE_TTY, param)) {
                // The TTY port is closed, and the integrated VCI powered off, before the exception
                // is thrown.
                doClose();
                throw new Exception("no vci channel found.");
            }

            MyExport.setComm(MyExport.COMM_TYPE_TTY);

            DiagLog.dd("Vci tty channel on open init connect successful.");

            if(!initializeVCI()) {
                doClose();
                throw new Exception("can not initialize vci device.");
            }

            DiagLog.dd("Vci tty channel on open init vci successful.");

            PreferenceStore.getInstance();
        } catch (Throwable t) {
            // Rethrown unchecked, so callers of doOpen see the original exception type.
            throw sneakyThrow(t);
        }

    }

    @Override
    public void doClose() {
        // Closing also powers off the integrated VCI, which initializeVCI reboots on its next
        // attempt.
        MyExport.closeComm(MyExport.COMM_TYPE_TTY);
        DeviceInfo.powerOffGDIntegratedVCI();
    }

    @Override
    public int read(byte[] buffer) {
        return 0;
    }

    @Override
    public int write(byte[] buffer, int offset, int len) {
        return 0;
    }

    @Override
    public void select() {
        MyExport.setComm(MyExport.COMM_TYPE_TTY);
    }

    @Override
    public boolean initializeVCI(){
        boolean vciInitialized = false;
        // Connection state is cleared and the integrated VCI rebooted before every attempt.
        MyExport.clearConnectState();
        DeviceInfo.rebootGDIntegratedVCI();

        // The flag passed to ignoreDownloadVci is always false here.
        boolean ignoreDownloadVci = false;

        DiagLog.dd("Vci init ignore download vci...%s", String.valueOf(ignoreDownloadVci));
        MyExport.ignoreDownloadVci(ignoreDownloadVci);

        // Initialize smart-enter function.
        MyExport.shareCloseSmartEnter();
        // initBox supplies the device info map. A null or empty map fails loadDeviceInfo, and with
        // it the whole initialization.
        Map<String, String> infoMap = MyExport.initBox();
        vciInitialized = loadDeviceInfo(infoMap);
        boolean vciIntegrated = DeviceInfo.isVCIIntegrated(AppContext.getContext());
        // The speed switch is tried only on integrated hardware that has already initialized. A
        // failed switch keeps the earlier result, while a successful one makes the result depend
        // on the reconnect and the type check.
        if (vciInitialized && vciIntegrated) {
            int maxSpeed = MyExport.shareGetVciMaxSpeed();

            DiagLog.dd("Vci max speed " + maxSpeed);

            if (maxSpeed > 0) {
                boolean switchResult = MyExport.shareSwitchVciSpeed(maxSpeed);

                DiagLog.dd("Vci speed switch result: " + switchResult);
                if (switchResult) {
                    String param = name;
                    if (param.endsWith("NONE"))
                        ;
                    else
                        param = param + "|NONE";
                    // For example, name "ttyS1" with max speed 115200 gives "ttyS1|NONE|115200".
                    param = param + "|"+ maxSpeed;

                    DiagLog.dd("Vci connect init param: " + param);

                    if (MyExport.initConnect(MyExport.COMM_TYPE_TTY, param)) {
                        // A CommonUtils.sleep(20) pause comes before the type is queried over the
                        // new connection.
                        CommonUtils.sleep(20);

                        // Masked to 0..255. Only 1 to 254 count as initialized, so both 0 and 0xFF
                        // fail.
                        int vciType = (MyExport.shareGetVciType() & 0xFF);

                        DiagLog.dd("Vci connect init read vci type: " + vciType);

                        if (vciType > 0 && vciType < 0xFF) {
                            vciInitialized = true;
                        } else {
                            vciInitialized = false;
                        }

                    } else {
                        vciInitialized = false;
                    }
                }
            }
        }
        DiagLog.dd("Vci init connect result: " + vciInitialized);

        // Smart-enter is configured only after success. Products whose UI template is TEMP_PD open
        // it; others open it once if MyExport reports smart-enter, and close it otherwise.
        if (vciInitialized) {
            UIProfile profile = ProfileManager.getInstance(context)
                    .getUiProfile();
            boolean isDieselKingProduct = false;
            if (profile != null && profile.isTargetUITemplate(UITemplateID.TEMP_PD))
                isDieselKingProduct = true;

            if (isDieselKingProduct) {
                if (!MyExport.shareOpenSmartEnter()) {
                    DiagLog.ii("DieselKing product, open smart enter failed.");
                } else {
                    DiagLog.i("DieselKing product, open smart enter successful.");
                }
            } else {
                if (MyExport.isSmartEnter()) {
                    if (MyExport.shareSmartEnterOnce()) {
                        DiagLog.i("Not DieselKing product, is smart enter, open smart enter once successful.");
                    } else {
                        DiagLog.ii("Not DieselKing product, is smart enter, open smart enter once failed.");
                    }
                } else {
                    MyExport.shareCloseSmartEnter();
                    DiagLog.i("Not DieselKing product, is not smart enter, execute close smart enter.");
                }
            }
        }
        return vciInitialized;
    }

    @Override
    public boolean initializeVCIX2(){
        // Runs the same sequence as initializeVCI without rebooting the integrated VCI or
        // switching speed. The result is simply whether loadDeviceInfo accepted the map.
        boolean vciInitialized = false;
        MyExport.clearConnectState();

        boolean ignoreDownloadVci = false;

        DiagLog.ii("Vci init X2 ignore download vci: false");
        MyExport.ignoreDownloadVci(ignoreDownloadVci);
        MyExport.shareCloseSmartEnter();

        Map<String, String> infoMap = MyExport.initBox();
        vciInitialized = loadDeviceInfo(infoMap);

        DiagLog.dd("Vci init X2 connect result: " + vciInitialized);

        // Smart-enter handling here is identical to initializeVCI.
        if (vciInitialized) {
            UIProfile profile = ProfileManager.getInstance(context)
                    .getUiProfile();
            boolean isDieselKingProduct = false;
            if (profile != null && profile.isTargetUITemplate(UITemplateID.TEMP_PD))
                isDieselKingProduct = true;

            if (isDieselKingProduct) {
                if (!MyExport.shareOpenSmartEnter()) {
                    DiagLog.ii("DieselKing product, open smart enter failed.");
                } else {
                    DiagLog.i("DieselKing product, open smart enter successful.");
                }
            } else {
                if (MyExport.isSmartEnter()) {
                    if (MyExport.shareSmartEnterOnce()) {
                        DiagLog.i("Not DieselKing product, is smart enter, open smart enter once successful.");
                    } else {
                        DiagLog.ii("Not DieselKing product, is smart enter, open smart enter once failed.");
                    }
                } else {
                    MyExport.shareCloseSmartEnter();
                    DiagLog.i("Not DieselKing product, is not smart enter, execute close smart enter.");
                }
            }
        }
        return vciInitialized;
    }

    /**
     * 初始化设备信息：型号，版本，序列号等等
     */
    public final boolean loadDeviceInfo(Map<String, String> infoMap){
        // Returns false for a null or empty map without touching any field. Otherwise it returns
        // true, even when every value is missing or invalid.
        if(!ArrayUtil.isNullOrEmpty(infoMap)) {
            serialNumber = infoMap.get("VciSN");
            DiagLog.vv("VciSerialNo: " + serialNumber);
            try {
                String value = infoMap.get("VciType");
                // Missing or empty values parse as 0, and non-numeric ones fall back to 0 through
                // the catch. The type is stored in the inherited index field.
                index = Integer.parseInt(TextUtils.isEmpty(value) ? "0" : value);
            } catch (NumberFormatException e) {
                index = 0;
            }
            DiagLog.vv("VciType: " + index);
            try {
                String value =  infoMap.get("VciModel");
                vciModel = Integer.parseInt(TextUtils.isEmpty(value) ? "0" : value);
            } catch (NumberFormatException e) {
                vciModel = 0;
            }
            DiagLog.vv("VciModel: " + vciModel);
            try {
                String value = infoMap.get("BootVersion");
                bootVersion = Integer.parseInt(TextUtils.isEmpty(value) ? "0" : value);
            } catch (NumberFormatException e) {
                bootVersion = 0;
            }
            DiagLog.vv("BootVersion: " + bootVersion);

            // Save the serial number when it changed.
            if (!DeviceInfo.getSerialNo(context).equals(serialNumber))
                DeviceInfo.setSerialNo(context, serialNumber);

            // The version is masked to its low 16 bits.
            int vciVersion = MyExport.shareGetVciVersion() & 0xFFFF;
            int vciType = index;
            int vciBootVersion = bootVersion;
            int vciModelValue = vciModel;
            // Preferences are written only when a non-zero type was reported. For example, type 10
            // is stored as "0A", model 3 as "V3", and model 0 as an empty string.
            if (vciType != 0) {
                PreferenceStore.getInstance("X2Version").
                        putString("VciType", String.format(Locale.ENGLISH, "%02x", vciType).toUpperCase(Locale.ENGLISH));
                PreferenceStore.getInstance("X2Version").
                        putString("VciModel", (vciModelValue > 0 ? String.format(Locale.ENGLISH, "V%d", vciModelValue) : ""));
                PreferenceStore.getInstance("X2Version").
                        putInt("VciVersion", vciVersion);
                PreferenceStore.getInstance("X2Version").
                        putInt("VciBootVersion", vciBootVersion);
            }

        } else {
            return false;
        }
        return true;
    }

    public boolean detect() {

        boolean init = false;

        // Uses the full initializeVCI, including the reboot and the speed switch.
        init = initializeVCI();

        if (!init) {
            // Here must to call the close sequence.
            markClosed();
            // Listeners are notified last, after the port is closed and the integrated VCI powered
            // off.
            doClose();
            notifyClosed(new Exception("init vci failed when detection."));
            return false;
        }

        return true;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The same unchecked rethrow as in UsbVciConnection; the cast is erased, so no
        // ClassCastException is raised here.
        throw (T) thrown;
    }
}
