/*
 * Tracks the device's current VCI channel and relays channel lifecycle events to the registered
 * VCIDeviceCallbacks. switchChannel adopts a channel that is opened and available. It registers
 * the device as that channel's state listener, copies the model and serial from known connection
 * types, selects the channel, and stops listening to the previous one while reporting the change.
 * As a state listener, the device forwards opened events and, on a close, forwards the close info
 * and clears currentChannel. callbacks is guarded by callbackLock.
 */
package com.draronex.diagnostic.fwcom.vci;

import android.content.Context;

import com.draronex.diagnostic.framework.BaseMachine;
import com.draronex.diagnostic.framework.DeviceInfo;

import java.util.ArrayList;

import app.vci.UsbVciConnection;
import app.vci.VciConnection;

/**
 * VCI设备类
 */
public abstract class VCIDevice extends BaseMachine implements IVCIChannelStateListener {

    /**
     * 设备ID
     */
    public int deviceId;
    /**
     * 序列号 - serial number
     */
    public String serialNumber;
    /**
     * 设备名称 - device name
     */
    public String deviceName;
    /**
     * 当前通道
     */
    public AbstractVCIChannel currentChannel;

    public Context context;

    /**
     * 当前设备的状态
     */
    public int deviceState;

    /**
     * VCI通道回调队列
     */
    public ArrayList<VCIDeviceCallback> callbacks;

    /**
     * VCI通道回调队列锁对象
     */
    public Object callbackLock;



    /**
     * 创建对象
     * @param context
     */
    public VCIDevice(Context context) {
        this.context = context;

        DeviceInfo.isVCIIntegrated(context);

        // Set to 1 here and to 3 by onStart; this class assigns no other value.
        deviceState = 1;

        callbacks = new ArrayList<>();
        callbackLock = new Object();
    }

    /**
     * 根据指定的VCI，设置启动的通道
     * @param channel 设置通道
     * @param sureChannel 是否只需要通道完好
     * @return true：设置成功，false：设置失败
     */
    public final boolean switchChannel(AbstractVCIChannel channel, boolean sureChannel) {
        boolean result = false;

        // Passing the current channel again returns true without any checks, even when it is
        // closed or both values are null.
        if (this.currentChannel != channel) {
            // A null, closed or unavailable channel returns false and leaves currentChannel
            // unchanged; the base isAvailable only checks isOpened.
            if (null != channel && channel.isOpened()
                    && channel.isAvailable(sureChannel)) {
                // VCI通道打开回调
                notifyChannelOpened(channel);

                AbstractVCIChannel orgChannel = this.currentChannel;

                // Repeated check, in case the channel closed during the callbacks above.
                if (channel.isOpened()) {
                    this.currentChannel = channel;
                    this.currentChannel.addStateListener(this);

                    // Other channel types leave deviceId and deviceName as they were; the serial
                    // number is stored in deviceName, not in serialNumber.
                    if (channel instanceof UsbVciConnection) {
                        deviceId = ((UsbVciConnection) channel).vciModel;
                        deviceName = ((UsbVciConnection) channel).serialNumber;
                    } else if (channel instanceof VciConnection) {
                        deviceId = ((VciConnection) channel).vciModel;
                        deviceName = ((VciConnection) channel).serialNumber;
                    }

                    this.currentChannel.select();

                    // onChannelChanged fires only when a previous channel existed, so the first
                    // adoption produces only onChannelOpened.
                    if (null != orgChannel) {
                        // VCI通道关闭监听器
                        orgChannel.removeStateListener(this);

                        synchronized (callbackLock) {
                            for (VCIDeviceCallback callback : callbacks) {
                                if (null != callback) {
                                    try {
                                        callback.onChannelChanged(orgChannel, this.currentChannel);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    result = true;
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * 选择通道
     * @param channel 通道
     * @return true：选择成功，false：选择失败
     */
    public final boolean selectChannel(AbstractVCIChannel channel) {
        return switchChannel(channel, true);
    }

    @Override
    public final void onStart() {
        deviceState = 3;
    }

    @Override
    public final void onVCIChannelOpened(AbstractVCIChannel channel) {
        notifyChannelOpened(channel);
    }

    @Override
    public final void onVCIChannelClosed(AbstractVCIChannel channel, ChannelCloseInfo info) {
        // A throwing callback is logged and the remaining callbacks still run.
        synchronized (callbackLock) {
            for (VCIDeviceCallback callback : callbacks) {
                if (null != callback) {
                    try {
                        callback.onChannelClosed(channel, info);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        // Cleared whichever channel reported the close; since switchChannel unregisters from the
        // previous channel, reports normally come from the current one.
        currentChannel = null;
    }

    public final void notifyChannelOpened(AbstractVCIChannel channel) {
        // Callbacks run while callbackLock is held; an exception in one does not stop the others.
        synchronized (callbackLock) {
            for (VCIDeviceCallback callback : callbacks) {
                if (null != callback) {
                    try {
                        callback.onChannelOpened(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * VCI通道回调
     */
    public interface VCIDeviceCallback {
        /**
         * 当VCI通道开启时执行
         * @param channel 通道对象
         */
        void onChannelOpened(AbstractVCIChannel channel);

        /**
         * 当VCI通道更改时执行
         * @param orgChannel 原通道
         * @param newChannel 新通道
         */
        void onChannelChanged(AbstractVCIChannel orgChannel, AbstractVCIChannel newChannel);

        /**
         * 当VCI通道关闭时执行
         * @param channel 通道
         * @param info 关闭状态信息
         */
        void onChannelClosed(AbstractVCIChannel channel, ChannelCloseInfo info);
    }


    /**
     * error stays null for closes made through AbstractVCIChannel.close; otherwise it carries the
     * exception passed to notifyClosed.
     */
    public static final class ChannelCloseInfo {
        public Exception error;
    }
}
