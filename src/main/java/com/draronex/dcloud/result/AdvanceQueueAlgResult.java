/*
 * Groups two VPIN session replies: one with the service state string and one with the queue order.
 */
package com.draronex.dcloud.result;

public class AdvanceQueueAlgResult {
    public static class VWPinStateResult extends SessionResult {
        public String Data; // 此处返回的是VPIN服务状态
    }

    public static class VWPinOrderResult extends SessionResult {
        public int Order;  // 0:没有排序 1:排队中 >1:排序号
    }
}
