/*
 * Declares native entry points into the draronex library and Java helpers around them that take
 * paths, progress reporting and firmware download state from the MyExportEnvironment given to
 * setEnvironment. The native calls cover a shared exchange of typed values and counters under a
 * lock, the communication link, loading and closing a dynamic diagnostic library, and VCI
 * firmware. connectState holds the last failure found by the helpers: a data file that could not
 * be extracted, or a VCI type with no start address. Helpers that read the environment give null,
 * false or do nothing until setEnvironment has supplied one.
 */
package com.ralmezo.platform;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.ProFileFixer;
import com.draronex.settings.AppSettings;
import com.draronex.settings.model.VCIConfig;

import java.io.File;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxDownloader;

import widget.StringCodec;

import app.archive.FileUtils;

import diag.log.DiagLog;

/**
 * JNI bridge to the "draronex" library plus Java helpers that depend on the environment set through
 * setEnvironment.
 */
public class MyExport {
	/**
	 * Set by setEnvironment and may be null; most helpers check it and fall back to null, false or
	 * no action.
	 */
	private static MyExportEnvironment environment;

	public native static int GetVciBootVersion();

	public native static void clearCheckAutoResult();

	public native static void parseCheckAutoTroubleCode( );

	public native static short[] shareReadPinVoltage();
	
	// -999 when the high word is not set, 0 for readings below 5000
	public static int autoReadVehicleVoltage() {
		// The native value packs a validity flag in the upper 16 bits and the reading in the lower
		// 16. For example, 0x00011388 yields 5000, while 0x00001388 yields -999.
		int value = shareReadVehicleVoltage();
		if ((value & 0xFFFF0000) == 0) {
			return -999;
		}
		value = value & 0x0000FFFF;
		if (value < 5000) {
			return 0;
		}
		return value;
	}

	/**
	 * Uses the same packing without the -999 and below-5000 substitutions. The first value is
	 * whether the upper word is non-zero, and the second is the lower word cast to short, so
	 * 0x0001C350 (50000) gives -15536.
	 */
	public static Pair<Boolean, Short> readVehicleVoltage() {
		int value = shareReadVehicleVoltage();
		short voltage = (short) (value & 0x0000FFFF);
		return new Pair<>((value & 0xFFFF0000) != 0, voltage);
	}

	public native static void parseCheckAutoErrCode( );

	public native static String getCheckAutoResult( );

	public native static void ignoreDownloadVci(boolean data);
	
	public static byte[] saveToData() {
		byte[] bytes = shareSaveToData();		
		return bytes;
	}
	
	private native static byte[] shareSaveToData();
	
	public static void restoreFromData(byte[] data) {	
    	shareRestoreFromData(data);
	}
	
	private native static void shareRestoreFromData(byte[] data);
	
	private native static int shareReadVehicleVoltage();

	public native static HashMap<String, String> initBox( );
	
	public native static void setComm(int type);

	public native static void shareResetPtr( );

	private native static boolean initComm(int type, String param);

	public static boolean initConnect(int type, String param) {
		return initComm(type, param);
	}
	
	public native static void shareSetTitle(String data);

	public native static void shareSetAppName(String data);

	public native static void shareSetInfo(String data);

	public native static void shareSetTotal(long data);

	public native static void shareIncCount( );

	public native static void shareSetCount(int data);

	public native static void shareSetIndex(int data);

	public native static void shareSetFocus(int data);

	public native static void shareSetSel(int data);

	public native static void shareSetFlag(char data);

	public native static void shareSetMark(char data);

	public native static void shareInit(char data);

	public native static void shareSetButton(char data);

	public native static void shareSetState(char data);

	public native static void shareLock( );

	public native static void shareUnlock( );

	public native static boolean shareIsLocked( );

	public native static String shareGetTitle( );

	public native static long shareGetTotal( );

	public native static int shareGetCount( );

	public native static int shareGetIndex( );

	public native static int shareGetFocus( );

	public native static int shareGetSel( );

	public native static void shareAddChar(char data);

	public native static void shareAddWord(int data);

	public native static void shareAddDWord(long data);

	public native static void shareAddFloat(float data);

	public native static void shareTerminate( );

	public native static char shareGetFlag( );

	public native static char shareGetMark( );

	public native static char shareGetType( );

	public native static char shareGetButton( );

	public native static char shareGetState( );

	public native static char shareGetChar( );

	public native static int shareGetWord( );

	public native static long shareGetDWord( );

	public native static float shareGetFloat( );

	public native static String shareGetInfo( );

	public native static String shareGetString( );

	public native static void shareAddBinary(byte[] data);

	public native static byte[] shareGetBinary( );

	/**
	 * Changed only through setSmartEnter and read through isSmartEnter; nothing in this class
	 * links it to the native smart-enter calls.
	 */
	private static boolean smartEnter = false;

	private static boolean ignoreFirmware;

	public native static void shareAfterDiagUpdate( );

	public native static boolean shareCloseSmartEnter( );

	public native static boolean shareOpenSmartEnter( );

	public native static boolean shareSmartEnterOnce( );

	public native static byte shareGetVciType( );

	public native static short shareGetVciVersion( );
	
	public native static int shareShow( );
	
	public native static void startLog(String data);

	public native static void endLog();
	
	/**
	 * Each of the three path getters returns the environment's directory, or null when no
	 * environment is set.
	 */
	private static String getDefaultStoragePath()
	{
		if (environment != null) {
			return environment.getExternalStorageDirectory();
		}
		return null;
	}
	
	private static String getWritablePath() {
		if (environment != null) {
			return environment.getTempFileDirectory();
		}
		return null;
	}
	
	private static String getDynamicLibraryPath() {
		if (environment != null) {
			return environment.getExecutablePackageAssembly();
		}
		return null;
	}
	
	/**
	 * An exception from the environment callback is printed and swallowed, so it never reaches the
	 * caller.
	 */
	private static void performDiagUpdateInMainThread() {
		if (environment != null) {
			try {
				environment.triggerNativeMessagePrepared();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	private static void performDownloadFirmwareUpdateInMainThread(int progress) {
		if (environment != null) {
			environment.triggerVCIFirmwareUpgradeProgressChanged(progress);
		}		
	}
	
	private static void performDownloadFirmwareUpdateInMainThread(byte[] firmwarePath) {
	}
	
	private static void performDownloadZooUpdateInMainThread(int progress) {
		if (environment != null) {
			environment.triggerZooFirmwareUpgradeProgressChanged(progress);
		}
	}
	
	public native static void setConsole(String data);
	/**
	 * Sends native text to logcat under the NativeLevel tag at info level; catchCrash does the
	 * same but skips null or empty text.
	 */
	private static void writeConsole(String content) {
        Log.i("NativeLevel", content);
    }
	
	private static void catchCrash(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        Log.i("NativeLevel", content);
    }
	
	/**
	 * Tells the environment that closing has finished; an exception from it is printed, not
	 * rethrown.
	 */
	public static void onCloseDynamicLibraryComplete() {
		DiagLog.debug(TAG + " onCloseDynamicLibraryComplete.");
		if (environment != null) {
			try {
				environment.triggerCloseDynamicLibraryCompleted();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
			}
		}
	}
	
	private native static boolean loadDynamicLibrary(String data);
	
	private native static void closeDynamicLibrary( );
	
	public native static void SaveDynamicCallHandle(byte[] newczlib);
	
	public native static void DeleteDynamicCallHandle(byte[] newczlib);
	
	/**
	 * The 64-bit loader is used only when the device is arm64 and libscan_x64.so exists in the
	 * given directory; otherwise the default loader gets the path. For example, "/data/diag" is
	 * checked as "/data/diag/libscan_x64.so", but either native call still receives "/data/diag".
	 * A separator is added only when one is missing.
	 */
	public static boolean loadDynamic(String data) {
		String libLoaderDir = data;
		if (libLoaderDir.endsWith(File.separator) == false) {
			libLoaderDir = libLoaderDir + File.separator;
		}
		libLoaderDir += LIBSCAN_X64;
		File dllLoader = new File(libLoaderDir);
		if (CommonUtils.isArm64() && dllLoader.exists()) {
			Log.d(TAG, "Load dynamic library x64.");
			return loadDynamicLibraryX64(data);
		}
		DiagLog.debug(TAG + " loadDynamic.");
		return loadDynamicLibrary(data);
	}
	private final static String LIBSCAN_X64 = "libscan_x64.so";
	private native static boolean loadDynamicLibraryX64(String data);

	public static void CloseDynamicLibrary() {
		DiagLog.debug(TAG + " CloseDynamicLibrary.");
		closeDynamicLibrary();
	}
	
	public native static void closeDynamicLibraryImmediately( );
	
	public native static void closeComm(int type);
	
	static {
        // Runs when the class is first initialized, so the native methods are bound before any
        // call; a missing library makes initialization fail with UnsatisfiedLinkError.
        System.loadLibrary("draronex");
	}
	
	public static final int COMM_TYPE_BT = 0;
	public static final int COMM_TYPE_TTY = 1;
	@Deprecated
	public static final int COMM_TYPE_WIFI = 2;
	public static final int COMM_TYPE_USB = 3;
	@Deprecated
	public static final int COMM_TYPE_VDI_SOCKET = 4;
    public static final int COMM_TYPE_SOCKET = 6;
    
    public static final String TTY_PARITY_NONE = "NONE";
    
    /**
     * When non-empty, it forces getDownloadFirmwareState to true and makes getVciFileVersion read
     * the version from this path instead of from the environment.
     */
    private static String downloadVciPath;

    public static String getDownloadVciPath() {
        return downloadVciPath;
    }

    public static void setDownloadVciPath(String downloadVciPath) {
        MyExport.downloadVciPath = downloadVciPath;
    }

	public native static String getDiagPath(String appPath);

	public native static int shareGetVciMaxSpeed();

	public native static boolean shareSwitchVciSpeed(int speed);

	public static boolean isSmartEnter() {
		return smartEnter;
	}

	public static void setSmartEnter(boolean smartEnter) {
		MyExport.smartEnter = smartEnter;
	}

	/**
	 * Public and mutable: copyDataFile and getStartAddressByVciType overwrite it, and
	 * clearConnectState sets it back to ERROR_NONE.
	 */
	public static ConnectState connectState = ConnectState.ERROR_NONE;
	public static String TAG = "MyExport";
	
	public static void clearConnectState(){
		connectState = ConnectState.ERROR_NONE;
	}
	
	/**
	 * Extracts the named file with the environment's context and returns its path when the file
	 * then exists, setting ERROR_NONE. With no environment or no resulting file, it sets
	 * ERROR_NO_BIN and returns null.
	 */
	private static String copyDataFile(String dataFileName){
		DiagLog.debug(TAG+" copyDataFile: "+dataFileName);
		String filePath = "";
		if(environment!=null) {
			filePath = StringCodec.extractDataFile(environment.getContext(), dataFileName);
			DiagLog.debug(TAG+" copyDataFile: "+filePath);
			if(FileUtils.fileExists(filePath)) {
			    connectState = ConnectState.ERROR_NONE;
			    return filePath;
			}
		}
		connectState = ConnectState.ERROR_NO_BIN;
		return null;
	}
	
	/**
	 * Tries ProFileFixer.fixPro first and falls back to a plain copy only when that fails. Success
	 * means a non-empty result, which is dest when fixPro succeeds and otherwise whatever
	 * FileUtils.copyFile returns.
	 */
	public static boolean copyFile(String src,String dest){
		DiagLog.debug(TAG+" copyFile: start fixPro file to"+dest);
		String result = dest;
		if(!ProFileFixer.fixPro(src,dest)) {
			DiagLog.debug(TAG+" copyFile: fixPro error "+src+", run copy");
			result = FileUtils.copyFile(src, dest);
		}
		DiagLog.debug(TAG+" copyFile: result is "+result);
		return !TextUtils.isEmpty(result);
	}
	
	/**
	 * A non-empty downloadVciPath overrides the environment's answer and forces true; with neither
	 * an environment nor a path, the result is false.
	 */
	private static boolean getDownloadFirmwareState(String hexFileHash) {
		boolean s = false;
		if(environment!=null) 
			s = environment.isVciFirmwareDownloaded(hexFileHash);
		if(!TextUtils.isEmpty(getDownloadVciPath())){
			DiagLog.debug(TAG+" getDownloadFirmwareState: force firmware upgrade.");
			s = true;
		}
		DiagLog.debug(TAG + " getDownloadFirmwareState: result is " + s);
		return s;
	}
	
	public static void setDownloadFirmwareState(String hexFileHash,boolean state) {
		DiagLog.debug(TAG+" setDownloadFirmwareState: "+hexFileHash+", "+state);
		if(environment!=null) 
			environment.updateVciFirmwareDownloadState(hexFileHash, state);
	}
	
	/**
	 * The version is logged as unsigned through & 0xFFFF, so a short of -1 appears as 65535.
	 */
	public static short getVciFileVersion(String vciFile) {
		short s;
		if(!TextUtils.isEmpty(getDownloadVciPath())){
			s = MyExportEnvironment.getVciFirmwareVersionForPath(vciFile, getDownloadVciPath());
		} else {
			s = environment.getVciFirmwareVersion(vciFile);
		}
		DiagLog.debug(TAG+" getVciFileVersion: %s, %d",vciFile,s&0xFFFF);
		return s;
	}

	// Firmware start address for the VCI type, paired with the block size
	private static Pair<Integer, Short> getStartAddressByVciType(int vciType) {
		// Only the low byte of vciType counts, e.g. 0x185 (389) becomes type 133 with start
		// 0x08008000. Types 34, 56, 60 and 131 keep the default 0x08002000. Unlisted types ask
		// VCIConfig; if it is absent or returns -1, the default stays and connectState becomes
		// ERROR_NO_CONFIG. The second value is 1024 for every type.
		int type = vciType & 0xFF;
		int startAddress = 0x08002000;
		switch (type) {
			case 34:
			case 56:
			case 60:
			case 131:
				break;
			case 58:
			case 62:
			case 64:
			case 74:
			case 75:
			case 124:
			case 129:
			case 130:
				startAddress = 0x08004000;
				break;
			case 120:
			case 122:
			case 126:
			case 132:
			case 134:
			case 135:
			case 136:
			case 137:
			case 138:
			case 139:
			case 140:
			case 142:
			case 144:
			case 145:
			case 146:
			case 147:
			case 148:
			case 150:
			case 152:
			case 154:
			case 156:
			case 157:
			case 158:
				startAddress = 0x08010000;
				break;
			case 133:
				startAddress = 0x08008000;
				break;
			case 161:
			case 162:
			case 163:
				startAddress = 0x10020000;
				break;
			default: {
				VCIConfig config = AppSettings.getVciConfig();
				if (config != null) {
					int configAddress = config.getVCIStartAddress(type);
					if (configAddress != -1) {
						startAddress = configAddress;
						break;
					}
				}
				connectState = ConnectState.ERROR_NO_CONFIG;
				break;
			}
		}
		return new Pair<>(startAddress, (short) 1024);
	}
	
	public static short getVciFileVersionforAssets(String data){
		return MyExportEnvironment.getVciFirmwareVersionForAssets(data);
	}

	/**
	 * Passing null clears the environment. Native setContext and SetVciOneTimeDataRecv(0) run only
	 * on the first call that brings a non-null context, guarded by isContextInit. The Cocos2dx
	 * downloader gets the context on every such call.
	 */
	public static void setEnvironment(MyExportEnvironment environment) {
		MyExport.environment = environment;
		if(environment!=null){
			Context ctx = environment.getContext();
			if(ctx!=null){
				if(!isContextInit){
					isContextInit = true;
					DiagLog.debug(TAG+" setEnvironment: context initialized.");
					setContext(ctx,ctx.getAssets());
					SetVciOneTimeDataRecv((byte) 0);
				}
				Cocos2dxDownloader.setContext(environment.getContext());
			}
		}
			
	}
	
	private static boolean isContextInit = false;

	public static MyExportEnvironment getEnvironment() {
		return environment;
	}
	
	private native static void SetVciOneTimeDataRecv(byte sendOneTimeDataToH360);
	
	public native static boolean initZoo(String pszToolSn);

	public native static String getLogPath( );
	
	public native static void setContext(Context data, AssetManager data2);
	
	public native static void SetBluetoothToOTA(byte data);
	public native static void afterDiagUpdate();
	public native static void feedbackScanResult(String reference,String sn,String brand,String desc,long codeCount,String codeAddr,String codeMail);
	public native static String  GetVciSerialNumber();
	public native static boolean ESP32Calibration();

	public native static boolean shareForceDownloadVci(byte updateVersion, String hexPath);
}
