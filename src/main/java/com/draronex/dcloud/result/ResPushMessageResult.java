/*
 * Push-message batch response: batch metadata plus an array of messages. Each message describes
 * its text, an image, primary and secondary buttons with action parameters, a close control, and
 * read and delete flags. Annotated fields bind to capitalized wire keys; the rest match JSON keys
 * by their own names.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ResPushMessageResult extends BaseResult {

    @JSONField(name = "Msgs")
    public message_Item[] msgs;

    /**
     * 批次号
     */
    public String batchNo;

    /**
     * 推送时间
     */
    public String createTime;

    /**
     * 是否全部确认接受
     */
    public boolean allAck;

    /**
     * 流水号
     */
    public String serialNo;

    @JSONField(name = "RenewTime")
    public String renewTime;

    @JSONField(name = "Timestamp")
    public long timestamp;

    /**
     * Unlike the SessionID in SessionResult, this one has no serialize=false, so it is written out
     * as well as read.
     */
    @JSONField(name = "SessionID")
    public String sessionID;


    /**
     * Serializable on its own, so a single message can be stored or passed without the enclosing
     * batch.
     */
    public static class message_Item implements Serializable {
        /**
         * 批次号
         */
        public String batchNo;

        /**
         * 推送类型
         */
        public String msgType;

        /**
         * 推送时间
         */
        public long msgTime;

        /**
         * 推送标题
         */
        public String msgTitle;

        /**
         * 推送文本
         */
        public String msgText;

        /**
         * 推送图片
         */
        public String msgImg;

        /**
         * 推送图片的点击动作；参考 msgBtnPrimary
         */
        public String msgImgAct;

        /**
         * 推送图片点击动作的参数描述 参考 msgBtnPrimaryParam
         */
        public String msgImgActParam;

        /**
         * 推送主要按钮文本
         */
        public String msgBtnPrimaryText;

        /**
         * 推送主要按钮动作
         */
        public String msgBtnPrimary;

        /**
         * 推送主要按钮点击参数，依赖 msgBtnPrimary 动作参数描述
         */
        public String msgBtnPrimaryParam;

        /**
         * 推送次要按钮文本
         */
        public String msgBtnSecondaryText;

        /**
         * 推送次要按钮动作
         */
        public String msgBtnSecondary;

        /**
         * 推送次要按钮点击参数，依赖 msgBtnSecondary 动作参数描述
         */
        public String msgBtnSecondaryParam;

        public String msgPopPage;

        /**
         * 右上角关闭
         */
        public String msgClose;
        public String msgCloseText;

        public String msgClosePosition;

        /**
         * 右上角关闭动作的参数，依赖 msgClose
         */
        public String msgCloseParam;

        public String msgId;
        public String msgBusiness;
        /**
         * These primitive flags default to false when the key is missing from the JSON.
         */
        public boolean isRead;
        public boolean isDelete;
        public String ackDateTime;

    }
}
