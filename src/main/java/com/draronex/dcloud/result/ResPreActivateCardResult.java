/*
 * Service-card pre-activation data: card ID, time window, day and attempt counts, plus display
 * rows that each have a title, content and a one-line flag.
 */
package com.draronex.dcloud.result;

/**
 * 服务卡预激活数据
 */
public class ResPreActivateCardResult extends BaseResult {
    public String CardId;

    public String StartTime;

    public String EndTime;

    public Integer SvcDays;

    public Integer Attempts;

    public Integer FailCount;

    public ContentItemDTO[] Contents;

    public String TimeZone;

    public static class ContentItemDTO {
        public String Title;

        public String Content;

        public boolean DisplayOnOneLine;
    }
}
