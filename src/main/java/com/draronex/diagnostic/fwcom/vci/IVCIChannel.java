package com.draronex.diagnostic.fwcom.vci;

import java.util.Date;

/**
 * vci通道接口
 */
public interface IVCIChannel {
    /**
     * 通道初始化
     * @return true：成功， false：失败
     */
    boolean initializeVCI();

    /**
     * 通道X2初始化
     * @return true：成功， false：失败
     */
    boolean initializeVCIX2();

    /**
     * 添加通道状态监听器
     * @param listener 监听器
     */
    void addStateListener(IVCIChannelStateListener listener);

    /**
     * 关闭当前通道，若通道已关闭，则不重复关闭
     */
    void close();

    /**
     * 获取当前通道的类型
     * @return 通道类型
     * @see #CHANNEL_TYPE_NONE
     * @see #CHANNEL_TYPE_TTY
     * @see #CHANNEL_TYPE_BT
     * @see #CHANNEL_TYPE_SOCKET
     * @see #CHANNEL_TYPE_BLE
     * @see #CHANNEL_TYPE_USB
     * @see #CHANNEL_TYPE_USB_M600
     * @see #CHANNEL_TYPE_UNKNOWN
     */
    int getChannelType();

    /**
     * 获取通道连接时间
     * @return Date时间
     */
    Date getEstablishTime();

    /**
     * 获取通道名称
     * @return 通道名称
     */
    String getName();

    /**
     * 判断引擎通道是否有效
     * @param isTransfer true, 通道是否为可传输通道， false，通道是否为可诊断通道
     * @return true 通道有效， false, 通道无效
     */
    boolean isAvailable(boolean isTransfer);

    /**
     * 判断当前通道是否为开启状态
     * @return 是否开启
     */
    boolean isOpened();

    /**
     * 开启当前通道，若通道已开启，则不重复开启
     *
     * @return 是否开启成功
     */
    boolean open();

    /**
     * 从通道读取数据并返回读取的字节数
     * @param buffer 数据缓冲区
     * @return 读取的字节数
     */
    int read(byte[] buffer);

    /**
     * 移除状态监听器
     * @param listener 监听器
     */
    void removeStateListener(IVCIChannelStateListener listener);

    /**
     * 将当前通道设置为可选通道
     */
    void select();

    /**
     * 设置通道名称
     * @param name 名称
     */
    void setName(String name);

    /**
     * 向通道中写入数据并返回写入的字节数
     * @param buffer 数据缓冲区
     * @param offset 写入缓冲区的起始字节
     * @param bytesToWrite 写入长度
     * @return 写入的字节数
     */
    int write(byte[] buffer, int offset, int bytesToWrite);

    /**
     * 通道类型：无
     */
    int CHANNEL_TYPE_NONE = 0;

    /**
     * 通道类型：TTY，弃用通道
     */
    @Deprecated
    int CHANNEL_TYPE_TTY = 1;

    /**
     * 通道类型：蓝牙
     */
    int CHANNEL_TYPE_BT = 2;

    /**
     * 通道类型：蓝牙Socket，弃用通道
     */
    @Deprecated
    int CHANNEL_TYPE_SOCKET = 0x20;

    /**
     * 通道类型：BLE，弃用通道
     */
    @Deprecated
    int CHANNEL_TYPE_BLE = 4;

    /**
     * 通道类型：USB
     */
    int CHANNEL_TYPE_USB = 0x08;

    /**
     * 通道类型：USB M600
     */
    int CHANNEL_TYPE_USB_M600 = 0x10;

    /**
     * 通道类型：未知
     */
    int CHANNEL_TYPE_UNKNOWN = 0x40;
}
