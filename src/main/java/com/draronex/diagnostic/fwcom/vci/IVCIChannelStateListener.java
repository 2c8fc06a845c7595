package com.draronex.diagnostic.fwcom.vci;

/**
 * vci通道状态监听器
 */
public interface IVCIChannelStateListener {
    /**
     * VCI通道关闭回调
     * @param channel 通道
     * @param info 关闭状态信息
     */
    void onVCIChannelClosed(AbstractVCIChannel channel, VCIDevice.ChannelCloseInfo info);

    /**
     * VCI通道开启回调
     * @param channel 通道
     */
    void onVCIChannelOpened(AbstractVCIChannel channel);
}
