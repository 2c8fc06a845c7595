/*
 * Wraps a native CAN data collection library through JNI. The constructor hands the first Context
 * to native code once per process and stores the listener in a static field. start loads
 * libcancollection.so, initializes it with the given lines and speed, and starts it. While
 * running, the native side calls the static GetData, which wraps each ID and payload in a JSON
 * object and hands it to the listener as UTF-8 bytes.
 */
package com.peldatix.cancollection;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

import app.zaldalin.CanDataCollService;
import logging.CanDataListener;

import org.json.JSONException;
import org.json.JSONObject;

/***
 *
 *本类封装了算法上层调用的函数，其中开始和结束为核心内容:
 * 1*CanCollectioner(this);
 * 2*nativeSetContext(mContext);
 * 3*nativeLoadLibrary("libcancollection.so");
 * 4*nativeInitNew(lines, speed);
 * 5*nativeStart();
 */
public class CanCollectioner {

    static {
        // Runs when the class is first loaded, so the native methods below are bound before any of
        // them is called; if loading fails, the class cannot be used at all.
        System.loadLibrary("jnicancollection");
    }

    /**
     * Numeric codes 0 to 7, where BPS_AUTO is 0; the integer values are what native code receives.
     */
    public static final int BPS_AUTO = 0;
    public static final int BPS_1000k = 1;
    public static final int BPS_500K = 2;
    public static final int BPS_250K = 3;
    public static final int BPS_125K = 4;
    public static final int BPS_100K = 5;
    public static final int BPS_50K = 6;
    public static final int BPS_33K3 = 7;

    /**
     * Numeric codes 1 to 15, passed to native code as plain integers.
     */
    public static final int OBD_OBDII_P1 = 1;
    public static final int OBD_OBDII_P2 = 2;
    public static final int OBD_OBDII_P3 = 3;
    public static final int OBD_OBDII_P4 = 4;
    public static final int OBD_OBDII_P5 = 5;
    public static final int OBD_OBDII_P6 = 6;
    public static final int OBD_OBDII_P7 = 7;
    public static final int OBD_OBDII_P8 = 8;
    public static final int OBD_OBDII_P9 = 9;
    public static final int OBD_OBDII_P10 = 10;
    public static final int OBD_OBDII_P11 = 11;
    public static final int OBD_OBDII_P12 = 12;
    public static final int OBD_OBDII_P13 = 13;
    public static final int OBD_OBDII_P14 = 14;
    public static final int OBD_OBDII_P15 = 15;

    private native static boolean nativeInit(char lines, int speed);

    private native static boolean nativeLoadLibrary(String l);

    private native static void nativeSetContext(Context context);

    private native static void nativeStart();

    private native static void nativeStop();

    private native static void nativeFreeLibrary();

    private boolean nativeInitNew(char lines, int speed) {
        boolean bol = nativeInit(lines, speed);
        return bol;
    }

    /**
     * Static, so it is shared by all instances; each constructor call replaces it, and GetData
     * always delivers to the most recently supplied listener.
     */
    private static CanDataListener listener;
    // 用于判断算法库是否活跃
    private AtomicBoolean mIsChecking = new AtomicBoolean(false);
    /**
     * Static and written only while it is still null, so it keeps the first Context for the life
     * of the process.
     */
    private static Context mContext;

    /**
     * 算法执行中调用的函数，静态的，可直接获取对象调用
     * @param poutID 数据来源的ID号
     * @param poutString 数据
     */
    public static void GetData(String poutID,String poutString) {
        // 将数据打包成JSON并交给监听者
        if (listener!=null){
            // The stored listener is cast to CanDataCollService, so the listener passed to the
            // constructor has to be that type.
            CanDataCollService service = (CanDataCollService) listener;
            JSONObject object = new JSONObject();
            try {
                object.put("id", poutID);
                // For poutID "1" and poutString "AB", the bytes sent are the UTF-8 encoding of
                // {"id":"1","data":"AB"}.
                object.put("data", poutString);
                service.handleData(object.toString().getBytes("UTF-8"));
            } catch (JSONException | UnsupportedEncodingException e) {
                // On a JSON or encoding error the record is only printed and is not delivered.
                e.printStackTrace();
            }
        }
    }

    public CanCollectioner(Context context, CanDataListener listener) {
        // 每次启动需要传入Context
        if (mContext == null) {
            // Later Contexts are ignored, so nativeSetContext runs at most once per process.
            mContext = context;
            nativeSetContext(mContext);
        }
        CanCollectioner.listener = listener;
    }

    public void automatic(){
    }
    public void start(char lines, int speed) {
        // 加载动态库
        // 每次重启动态库都要重新加载库
        nativeLoadLibrary("libcancollection.so");
        // 初始化算法各项参数
        nativeInitNew(lines, speed);
        // 启动算法
        nativeStart();
        // Becomes true once nativeStart returns; the boolean from nativeInitNew does not affect
        // it.
        mIsChecking.set(true);
    }
    public void stop() {
        // 停止算法，nativeStop()
        nativeStop();
        // Cleared after nativeStop; the library stays loaded, and the next start loads it again.
        mIsChecking.set(false);
    }
    public boolean getState(){
        // mIsChecking is created with the object, so the result is simply the current flag value.
        if(mIsChecking != null && mIsChecking.get()){
            return true;
        }else{
            return false;
        }
    }

    private void freeLibrary() {
        nativeFreeLibrary();
    }
}
