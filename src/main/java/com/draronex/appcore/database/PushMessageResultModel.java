/*
 * A push message item extended with a numeric timestamp and string creation and push times.
 */
package com.draronex.appcore.database;

import com.draronex.dcloud.result.ResPushMessageResult;

public class PushMessageResultModel extends ResPushMessageResult.message_Item {
    public long timestamp;
    public String createTime;
    public String pushTime;
}
