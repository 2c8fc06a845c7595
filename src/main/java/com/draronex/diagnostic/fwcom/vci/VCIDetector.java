/*
 * Runs Bluetooth VCI detection as messages on a ScheduleMachine handler and keeps the list of
 * detected channels, one per port type, telling detector listeners when a type is attached or
 * detached. handleMessage runs one pass and, after a failure, posts the next with a 5 s then 20 s
 * backoff. Other threads steer the loop through the atomic flags paused, detecting and
 * ttyRequested, using pauseDetect, resumeDetect and detectImmediately. detectBt resolves an
 * address, creates or reuses a BluetoothConnection, opens it and records the result through
 * updateChannel. USB detection is delegated to the subclass runDetect, with ttyRequested set
 * meanwhile so the Bluetooth pass is skipped. channels is guarded by channelLock.
 */
package com.draronex.diagnostic.fwcom.vci;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.ScheduleMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.vci.BluetoothConnection;
import app.vci.BluetoothFinder;
import app.vci.LegacyVciDetector;

import diag.log.DiagLog;

public abstract class VCIDetector extends ScheduleMachine {


    public Context mContext;

    /**
     * 可检测通道的类型集合
     */
    public int portTypes;

    /**
     * 通道类型对应的端口参数
     */
    public HashMap<Integer, String> portParams;

    /**
     * 是否暂停检测通道
     */
    public AtomicBoolean paused;

    /**
     * VCI检测事件监听器
     */
    public ArrayList<IVCIDetectorEventListener> listeners;
    public Object listenerLock;

    /**
     * 已检测到的通道队列
     */
    public ArrayList<AbstractVCIChannel> channels;

    /**
     * 已打开的通道队列
     */
    public Object channelLock;
    /**
     * A single shared list that getOpenChannels clears and refills on every call.
     */
    public ArrayList<AbstractVCIChannel> openChannels;

    /**
     * 是否正在检测VCI通道
     */
    public AtomicBoolean detecting;

    public AtomicInteger startCount;
    /**
     * tty是否有申请，在此期间则其他端口暂停
     */
    public AtomicBoolean ttyRequested; // TTY request flag - other ports are paused during this period


    /**
     * Counts consecutive failed Bluetooth passes to pick the retry delay; reset by a success and
     * by onStart.
     */
    public AtomicInteger failCount;
    /**
     * Used by handleMessage to pause detection while the device is not interactive.
     */
    public PowerManager pm;

    public VCIDetector(Context context) {
        super("VCIDetector");

        this.mContext = context;

        portTypes = 0;
        portParams = new HashMap<>();

        paused = new AtomicBoolean(false);

        listeners = new ArrayList<>();
        listenerLock = new Object();

        channels = new ArrayList<>();
        channelLock = new Object();
        openChannels = new ArrayList<>();

        detecting = new AtomicBoolean(false);
        startCount = new AtomicInteger(0);
        new AtomicBoolean(false);
        ttyRequested = new AtomicBoolean(false);
        failCount = new AtomicInteger(0);

        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

    }

    /**
     * Only ORs bits in; nothing shown here clears a type again.
     */
    public final void enablePortType(int type) {
        portTypes |= type;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resetting failCount makes the first retries after a restart use the short 5 s delay
        // again.
        startCount.set(0);
        paused.set(false);
        failCount.set(0);
    }

    @Override
    public final void onStop() {
        super.onStop();

        // Closing each channel notifies its state listeners before the list is emptied.
        synchronized (channelLock) {
            for (AbstractVCIChannel channel : channels) {
                if (null != channel) {
                    channel.close();
                }
            }
            channels.clear();
        }
    }

    /**
     * Closes and drops every detected channel, as onStop does, but keeps the detector running;
     * each closed channel tells its state listeners (the detector among them) that it detached.
     */
    public final void clearChannels() {
        synchronized (channelLock) {
            for (AbstractVCIChannel channel : channels) {
                if (null != channel) {
                    channel.close();
                }
            }
            channels.clear();
        }
    }

    /**
     * 处理检测消息
     * @param msg 消息
     */
    @Override
    public final void handleMessage(Message msg) {
        // Executes the appropriate auto detection based on the port configuration

        detecting.set(true);
        // Stays false when the pass is skipped for any reason, and a skipped pass is then treated
        // as a failure below.
        boolean btOpened = false;
        if (isRunning() && !paused.get() && isBtEnabled()) {
            // 判断tty是否有申请检测
            if (!ttyRequested.get()) {
                Log.d("VCIDetector", "do bt vci detect...");
                // detectBt returns a channel only when one is opened or already open.
                btOpened = null == detectBt() ? false : true;
                Log.d("VCIDetector", "do bt vci detect end...");
            } else {
                Log.d("VCIDetector", "there is a tty detect request,bt detect delayed.");
            }
        }

        // Cleared before the reschedule decision so that spinning waiters are released as soon as
        // the pass itself ends.
        detecting.set(false);

        // Once the screen is off, the loop stops scheduling passes; only resumeDetect or a forced
        // detectImmediately starts it again.
        if (!pm.isInteractive()) {
            paused.set(true);
        }

        if (isRunning() && !paused.get() && isBtEnabled()) {
            // On success nothing is scheduled, so detection stops until something calls
            // scheduleDetect.
            if (btOpened) {
                // Bluetooth detection success
                Log.d("VCIDetector", "bt vci available.");
                failCount.set(0);
            } else {
                // Bluetooth detection failure - retry every 5 seconds if there is a failure within 3 times.
                Log.d("VCIDetector", "bt vci not available.");
                failCount.incrementAndGet();
                int dur;
                // The first and second failures give failCount 1 and 2, so they retry after 5000
                // ms; the third and later ones retry after 20000 ms.
                if (failCount.get() < 3) {
                    Log.d("VCIDetector", "continue detect.");
                    dur = 5000;
                } else {
                    Log.d("VCIDetector", "no bt vci found after detect 3 times,detection will continue after 20s.");
                    dur = 20000;
                }
                scheduleDetect(dur);
            }
        }

    }

    /**
     * 暂停VCI检测
     */
    public final void pauseDetect() {
        // Only sets the flag, so an already-queued message still runs, but handleMessage then
        // skips both detecting and rescheduling.
        if (!isRunning()) return;

        paused.set(true);
    }

    /**
     * 恢复VCI检测
     */
    public final void resumeDetect() {
        if (!isRunning()) return;

        paused.set(false);

        // scheduleDetect removes any pending detect message first, so exactly one pass is queued
        // for one second from now.
        scheduleDetect(1000);
    }

    /**
     * 立即检测
     * @param dur 超时时间(ms)
     * <code>ignorePauseState</code>为<b>true</b>，忽略暂停状态强制检测
     * @param ignorePauseState 是否忽略暂停状态
     */
    public final void detectImmediately(long dur, boolean ignorePauseState) {
        // Returns at once while a pass is running, without waiting.
        if (detecting.get()) return;

        DiagLog.dd("%s detect immediately start...%d:%s", "VCIDetector", dur, String.valueOf(ignorePauseState));

        if (!ignorePauseState) {
            if (detecting.get()) {
                DiagLog.ee("%s start detect, detecting: %s", "VCIDetector"
                        , String.valueOf(detecting.get()));
            } else if (isRunning() && !paused.get()) {
                scheduleDetect(0);
            } else {
                DiagLog.ee("%s start detect, running: %s, paused: %s", "VCIDetector"
                        , String.valueOf(isRunning()), String.valueOf(paused.get()));
            }
        } else {
            // ignorePauseState is true in this branch, so the pause is cleared before the forced
            // pass is posted.
            paused.set(!ignorePauseState);
            scheduleDetect(0);
        }

        // The following spin waits only until handleMessage starts a pass (detecting becomes true)
        // or until dur ms pass, not until the pass finishes; with dur 0 it returns immediately.
        long now = System.currentTimeMillis();
        while (!detecting.get() && (System.currentTimeMillis() - now) < dur) ;

        DiagLog.dd("%s detect immediately end...%d:%s", "VCIDetector", dur, String.valueOf(ignorePauseState));
    }

    /**
     * 立即检测一次，返回检测到的通道
     * @return 通道
     */
    public final synchronized AbstractVCIChannel detectBtOnce() {
        // Runs detectBt on the caller's thread rather than on the handler; it shares the monitor
        // on this with detectBt, so it cannot overlap another synchronized detection call.
        if (!isRunning()) return null;

        Log.d("VCIDetector", "start detect bt once...");

        if (isBtEnabled()) {
            Log.d("VCIDetector", "do bt vci detect for once request...");
            return detectBt();
        }

        return null;
    }

    /**
     * 同步等待VCI设备的检测完成
     */
    public final void waitForDetection() {
        // Busy-waits on the caller's thread and returns immediately if no pass is in progress.
        DiagLog.ee("%s wait for detecting complete start....", "VCIDetector");

        while (detecting.get()) ;

        DiagLog.ee("%s wait for detecting complete end...", "VCIDetector");
    }

    /**
     * 通知VCI连接成功事件
     * @param type 连接的端口类型
     */
    public final void notifyAttached(int type) {
        // Passes the live channels list, not a copy; when called from updateChannel it runs with
        // channelLock held as well.
        synchronized (listenerLock) {
            for (IVCIDetectorEventListener listener : listeners) {
                try {
                    listener.onVCIAttached(type, channels);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 通知VCI关闭事件
     * @param type 端口类型
     */
    public final void notifyDetached(int type) {
        synchronized (listenerLock) {
            for (IVCIDetectorEventListener listener : listeners) {
                try {
                    listener.onVCIDetached(type, channels);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 更新通道
     * @param channel 通道
     * @param type 端口类型
     */
    public final void updateChannel(AbstractVCIChannel channel, int type) {
        // For example, if the BT entry is a closed channel and an opened one arrives, the old
        // entry is removed and onVCIDetached fires, then the new one is added and onVCIAttached
        // fires. With a null channel, the first entry of that type is removed, and onVCIDetached
        // fires even if no such entry existed. A non-null channel is not added when an entry of
        // its type is still open, yet onVCIAttached still fires.
        synchronized (channelLock) {
            AbstractVCIChannel orgChannel = findChannel(type);
            if (null != orgChannel && !orgChannel.isOpened()) {
                DiagLog.dd("%s channel %s is closed, it will be removed.", "VCIDetector", orgChannel.getName());
                channels.remove(orgChannel);
                notifyDetached(type);
            }
            if (null != channel) {
                if (null == findChannel(type)) {
                    DiagLog.dd("%s channel %s is prepared, it will be added.", "VCIDetector", channel.getName());
                    channels.add(channel);
                }
                notifyAttached(type);
            } else {
                if (null != findChannel(type)) {
                    DiagLog.dd("%s channel port type %d is closed, it will be removed.", "VCIDetector", type);
                    AbstractVCIChannel del = null;
                    for (AbstractVCIChannel ch : channels) {
                        if (ch.getChannelType() == type) {
                            del = ch;
                            break;
                        }
                    }
                    if (null != del) {
                        channels.remove(del);
                    }
                }
                notifyDetached(type);
            }
        }
    }

    /**
     * 获取端口类型对应的通道
     * @param type 端口类型
     * @return 对应的通道
     */
    public final AbstractVCIChannel findChannel(int type) {
        // Returns the first channel of the given type, or null, and takes no lock itself;
        // updateChannel calls it with channelLock held.
        AbstractVCIChannel result = null;
        for (AbstractVCIChannel ch : channels) {
            if (ch.getChannelType() == type) {
                result = ch;
                break;
            }
        }
        return result;
    }

    /**
     * 获取已打开的通道列表
     * @return 通道列表
     */
    public final List<AbstractVCIChannel> getOpenChannels() {
        // Callers get the shared openChannels list, so its contents change on the next call.
        synchronized (channelLock) {
            openChannels.clear();

            if (channels.size() > 0) {
                for (AbstractVCIChannel channel : channels) {
                    if (channel.isOpened()) {
                        openChannels.add(channel);
                    }
                }
            }
        }

        return openChannels;
    }

    /**
     * 获取蓝牙可用状态
     * @return true：蓝牙可用，false：蓝牙不可用
     */
    public final boolean isBtEnabled() {
        // For example, portTypes 10 (BT 2 | USB 8) & 2 equals 2, so this returns true.
        return (portTypes & AbstractVCIChannel.CHANNEL_TYPE_BT) == AbstractVCIChannel.CHANNEL_TYPE_BT;
    }


    /**
     * Returns at once while another USB detection is in progress. While ttyRequested is set,
     * handleMessage skips its Bluetooth pass.
     */
    public final void detectUsb() {
        if (ttyRequested.get()) {
            return;
        }

        ttyRequested.set(true);
        AbstractVCIChannel usbChannel = null;
        String mountPoint = portParams.get(AbstractVCIChannel.CHANNEL_TYPE_USB);
        runDetect(AbstractVCIChannel.CHANNEL_TYPE_USB);

        ttyRequested.set(false);

        // usbChannel is still null here, so updateChannel drops any recorded USB entry and fires
        // onVCIDetached.
        updateChannel(usbChannel, AbstractVCIChannel.CHANNEL_TYPE_USB);
    }

    /**
     * Subclass hook, called from the USB detect methods with CHANNEL_TYPE_USB or
     * CHANNEL_TYPE_USB_M600.
     */
    public abstract void runDetect(int type);

    /**
     * Same sequence as detectUsb, for the M600 USB type.
     */
    public final void detectUsbM600() {
        if (ttyRequested.get()) {
            return;
        }

        ttyRequested.set(true);
        AbstractVCIChannel usbChannel = null;
        String mountPoint = portParams.get(AbstractVCIChannel.CHANNEL_TYPE_USB_M600);
        runDetect(AbstractVCIChannel.CHANNEL_TYPE_USB_M600);

        ttyRequested.set(false);

        updateChannel(usbChannel, AbstractVCIChannel.CHANNEL_TYPE_USB_M600);
    }

    /**
     * 探测蓝牙接口设备
     */
    public final synchronized AbstractVCIChannel detectBt() {
        String btParam = portParams.get(AbstractVCIChannel.CHANNEL_TYPE_BT);
        // The cast requires this detector to be a LegacyVciDetector; any other subclass gets a
        // ClassCastException.
        LegacyVciDetector detector = (LegacyVciDetector) this;
        AbstractVCIChannel result = null;
        String address;
        if (detector.btChannel == null) {
            address = BluetoothFinder.findBluetoothAddress(detector.mContext, detector.userProfile);
            // With no address, a null result is reported, which removes any BT entry and fires
            // onVCIDetached.
            if (TextUtils.isEmpty(address)) {
                updateChannel(result, AbstractVCIChannel.CHANNEL_TYPE_BT);
                return result;
            }
            detector.btChannel = new BluetoothConnection(detector.mContext, address);
        } else {
            address = BluetoothFinder.findBluetoothAddress(detector.mContext, detector.userProfile);
            if (!TextUtils.isEmpty(address)) {
                try {
                    // 地址变化时，已开启的通道需重建，未开启的通道只更新名称
                    if (!address.equals(detector.btChannel.name)) {
                        if (detector.btChannel.isOpened()) {
                            detector.btChannel.close();
                            detector.btChannel = null;
                            (detector.btChannel = new BluetoothConnection(detector.mContext, address)).addStateListener(detector);
                        } else {
                            detector.btChannel.name = address;
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        // If the address is empty while btChannel exists, the channel is kept but result stays
        // null, so the BT entry is removed.
        if (detector.btChannel != null && !TextUtils.isEmpty(address)) {
            if (!detector.btChannel.isOpened()) {
                // Registering before open lets the detector receive onVCIChannelOpened; duplicates
                // are ignored, so repeated passes register only once.
                detector.btChannel.addStateListener(detector);
                AbstractVCIChannel channel = detector.btChannel;
                if (channel != null && channel.open()) {
                    result = detector.btChannel;
                }
            } else {
                result = detector.btChannel;
            }
        }
        updateChannel(result, AbstractVCIChannel.CHANNEL_TYPE_BT);
        return result;
    }

    /**
     * Removes any pending detect message and posts a new one, with a negative delay treated as 0.
     * Returns false when the handler is missing, the post fails or an exception is thrown.
     */
    public final boolean scheduleDetect(int dur) {
        boolean success = false;

        try {
            Handler handler = getScheduleHandlerIfAvailable();
            if (null == handler) {
                DiagLog.ee("%s post detect work error, handler is empty...", "VCIDetector");
            } else {
                handler.removeMessages(MSG_ID_DETECT_VCI);
                success = handler.sendEmptyMessageDelayed(MSG_ID_DETECT_VCI,
                        dur < 0 ? 0 : dur);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Identifies the detect message; removing by this id before each post keeps at most one pass
     * queued.
     */
    private static final int MSG_ID_DETECT_VCI = 1987;

    /**
     * VCI检测事件监听器
     */
    public static interface IVCIDetectorEventListener {
        /**
         * VCI连接到设备时执行
         * @param type 端口类型
         * @param channels 检测到的通道
         */
        void onVCIAttached(int type, List<AbstractVCIChannel> channels);

        /**
         * VCI关闭时执行
         * @param type 端口类型
         * @param channels 检测到的通道
         */
        void onVCIDetached(int type, List<AbstractVCIChannel> channels);
    }
}
