/*
 * Stores a received push-message batch and its items in the message_push and message_Item tables,
 * reads item rows back into models, and stamps items as acknowledged. savePush drives the write
 * path: it prunes year-old batch rows, stamps the batch with a random UUID, the current timestamp
 * and the device serial, inserts the batch row, then feeds each item through insertDetail, which
 * skips already acknowledged ids and calls insertItem. If no item was newly stored, the batch is
 * deleted again. Each use of TimestampFormatter calls ensureFormatter before format or
 * currentTimestamp.
 */
package app.quaretro;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.draronex.appcore.database.PushMessageResultModel;
import com.draronex.dcloud.result.ResPushMessageResult;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.TimestampFormatter;
import com.draronex.diagnostic.framework.DeviceInfo;
import diag.log.DiagLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class PushMessageDao extends DummyServiceBase {
    public enum InsertResult {
        SUCCESS,
        FAIL,
        EXIST
    }

    public PushMessageDao(Context context) {}

    /**
     * Both null and "" come back as "", so optional text fields are stored as empty strings rather
     * than NULL.
     */
    public final String nullToEmpty(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    // Quoted SQL literal followed by a comma; single quotes are doubled so the literal stays intact
    public final String quoteValue(String value) {
        return String.format(Locale.ENGLISH, "'%s',", nullToEmpty(value).replace("'", "''"));
    }

    /**
     * A column missing from the cursor (getColumnIndex gives -1) leaves that model field at its
     * default, so partial projections are accepted.
     */
    public final PushMessageResultModel Cursor2Model(Cursor cursor) {
        PushMessageResultModel model = new PushMessageResultModel();
        int index = cursor.getColumnIndex("batchNo");
        if (index > -1) {
            model.batchNo = cursor.getString(index);
        }
        int index2 = cursor.getColumnIndex("msgId");
        if (index2 > -1) {
            model.msgId = cursor.getString(index2);
        }
        int index3 = cursor.getColumnIndex("msgTime");
        if (index3 > -1) {
            model.msgTime = cursor.getLong(index3);
        }
        int index4 = cursor.getColumnIndex("msgBusiness");
        if (index4 > -1) {
            model.msgBusiness = cursor.getString(index4);
        }
        int index5 = cursor.getColumnIndex("msgType");
        if (index5 > -1) {
            model.msgType = cursor.getString(index5);
        }
        int index6 = cursor.getColumnIndex("msgPopPage");
        if (index6 > -1) {
            model.msgPopPage = cursor.getString(index6);
        }
        int index7 = cursor.getColumnIndex("msgImg");
        if (index7 > -1) {
            model.msgImg = cursor.getString(index7);
        }
        int index8 = cursor.getColumnIndex("msgImgAct");
        if (index8 > -1) {
            model.msgImgAct = cursor.getString(index8);
        }
        int index9 = cursor.getColumnIndex("msgImgActParam");
        if (index9 > -1) {
            model.msgImgActParam = cursor.getString(index9);
        }
        int index10 = cursor.getColumnIndex("msgTitle");
        if (index10 > -1) {
            model.msgTitle = cursor.getString(index10);
        }
        int index11 = cursor.getColumnIndex("msgText");
        if (index11 > -1) {
            model.msgText = cursor.getString(index11);
        }
        int index12 = cursor.getColumnIndex("msgBtnPrimary");
        if (index12 > -1) {
            model.msgBtnPrimary = cursor.getString(index12);
        }
        int index13 = cursor.getColumnIndex("msgBtnPrimaryText");
        if (index13 > -1) {
            model.msgBtnPrimaryText = cursor.getString(index13);
        }
        int index14 = cursor.getColumnIndex("msgBtnPrimaryParam");
        if (index14 > -1) {
            model.msgBtnPrimaryParam = cursor.getString(index14);
        }
        int index15 = cursor.getColumnIndex("msgBtnSecondary");
        if (index15 > -1) {
            model.msgBtnSecondary = cursor.getString(index15);
        }
        int index16 = cursor.getColumnIndex("msgBtnSecondaryText");
        if (index16 > -1) {
            model.msgBtnSecondaryText = cursor.getString(index16);
        }
        int index17 = cursor.getColumnIndex("msgBtnSecondaryParam");
        if (index17 > -1) {
            model.msgBtnSecondaryParam = cursor.getString(index17);
        }
        int index18 = cursor.getColumnIndex("msgClose");
        if (index18 > -1) {
            model.msgClose = cursor.getString(index18);
        }
        int index19 = cursor.getColumnIndex("msgClosePosition");
        if (index19 > -1) {
            model.msgClosePosition = cursor.getString(index19);
        }
        int index20 = cursor.getColumnIndex("msgCloseText");
        if (index20 > -1) {
            model.msgCloseText = cursor.getString(index20);
        }
        int index21 = cursor.getColumnIndex("msgCloseParam");
        if (index21 > -1) {
            model.msgCloseParam = cursor.getString(index21);
        }
        int index22 = cursor.getColumnIndex("createTime");
        if (index22 > -1) {
            model.createTime = cursor.getString(index22);
        }
        int index23 = cursor.getColumnIndex("timestamp");
        if (index23 > -1) {
            model.timestamp = cursor.getLong(index23);
        }
        // pushTime is not a column; it is formatted from msgTime read above, so this step must
        // stay after the msgTime lookup, and any formatter failure leaves pushTime null instead of
        // aborting the row.
        try {
            TimestampFormatter instance = TimestampFormatter.getInstance();
            instance.ensureFormatter();
            model.pushTime = instance.format(model.msgTime);
        } catch (Exception ex) {
            model.pushTime = null;
        }
        int index24 = cursor.getColumnIndex("ackDateTime");
        if (index24 > -1) {
            model.ackDateTime = cursor.getString(index24);
        }
        // Only a stored 1 reads as true; 0, 2 or any other value gives false, matching the 1/0
        // written by insertItem.
        int index25 = cursor.getColumnIndex("isRead");
        if (index25 > -1) {
            model.isRead = cursor.getInt(index25) == 1;
        }
        return model;
    }

    /**
     * Binds the current timestamp to the first placeholder and each id to one "?" in the IN list,
     * in the same order. For example "a,'b'" builds "?,?" with args [now, "a", "b"].
     */
    public final boolean markRead(String msgIds) {
        TimestampFormatter instance = TimestampFormatter.getInstance();
        instance.ensureFormatter();
        String now = instance.currentTimestamp();
        List<Object> args = new ArrayList<>();
        args.add(now);
        StringBuilder placeholders = new StringBuilder();
        for (String id : splitMsgIds(msgIds)) {
            if (placeholders.length() > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
            args.add(id);
        }
        String sql = "UPDATE message_Item SET ackDateTime=? WHERE msgId in (" + placeholders + ");";
        return execSql(sql, args.toArray());
    }

    // Splits a comma separated id list; ids may be given plain or as quoted SQL literals
    private static List<String> splitMsgIds(String msgIds) {
        List<String> ids = new ArrayList<>();
        // Null or empty input yields an empty list without splitting.
        if (TextUtils.isEmpty(msgIds)) {
            return ids;
        }
        for (String part : msgIds.split(",")) {
            String id = part.trim();
            // Strips one pair of outer quotes and undoes doubled quotes, so "'it''s', x ," gives
            // ["it's", "x"]. A lone "'" is shorter than two characters and stays as is. Blank
            // parts are dropped below.
            if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                id = id.substring(1, id.length() - 1).replace("''", "'");
            }
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Builds a literal INSERT OR IGNORE, so a row that clashes with a uniqueness constraint is
     * skipped instead of raising an error. The 24 column names and the 24 appended values must
     * stay in the same order.
     */
    public final boolean insertItem(ResPushMessageResult.message_Item item) {
        Locale locale = Locale.ENGLISH;
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT OR IGNORE INTO message_item (");
        sb.append("batchNo,");
        sb.append("msgId,");
        sb.append("msgTime,");
        sb.append("msgBusiness,");
        sb.append("msgType,");
        sb.append("msgPopPage,");
        sb.append("msgImg,");
        sb.append("msgImgAct,");
        sb.append("msgImgActParam,");
        sb.append("msgTitle,");
        sb.append("msgText,");
        sb.append("msgBtnPrimary,");
        sb.append("msgBtnPrimaryText,");
        sb.append("msgBtnPrimaryParam,");
        sb.append("msgBtnSecondary,");
        sb.append("msgBtnSecondaryText,");
        sb.append("msgBtnSecondaryParam,");
        sb.append("msgClose,");
        sb.append("msgClosePosition,");
        sb.append("msgCloseText,");
        sb.append("msgCloseParam,");
        sb.append("ackDateTime,");
        sb.append("isRead,");
        sb.append("isDelete");
        sb.append(") VALUES (");
        sb.append(quoteValue(item.batchNo));
        sb.append(quoteValue(item.msgId));
        // Numbers are formatted with Locale.ENGLISH so the digits stay ASCII. Only the last value,
        // isDelete, is written without a trailing comma, since quoteValue always appends one.
        sb.append(String.format(locale, "%d,", Long.valueOf(item.msgTime)));
        sb.append(quoteValue(item.msgBusiness));
        sb.append(quoteValue(item.msgType));
        sb.append(quoteValue(item.msgPopPage));
        sb.append(quoteValue(item.msgImg));
        sb.append(quoteValue(item.msgImgAct));
        sb.append(quoteValue(item.msgImgActParam));
        sb.append(quoteValue(item.msgTitle));
        sb.append(quoteValue(item.msgText));
        sb.append(quoteValue(item.msgBtnPrimary));
        sb.append(quoteValue(item.msgBtnPrimaryText));
        sb.append(quoteValue(item.msgBtnPrimaryParam));
        sb.append(quoteValue(item.msgBtnSecondary));
        sb.append(quoteValue(item.msgBtnSecondaryText));
        sb.append(quoteValue(item.msgBtnSecondaryParam));
        sb.append(quoteValue(item.msgClose));
        sb.append(quoteValue(item.msgClosePosition));
        sb.append(quoteValue(item.msgCloseText));
        sb.append(quoteValue(item.msgCloseParam));
        sb.append(quoteValue(item.ackDateTime));
        // Booleans are stored as 1 or 0.
        sb.append(String.format(locale, "%d,", Integer.valueOf(item.isRead ? 1 : 0)));
        sb.append(String.format(locale, "%d", Integer.valueOf(item.isDelete ? 1 : 0)));
        sb.append(");");
        return execSql(sb.toString(), null);
    }

    /**
     * Returns EXIST when a row with this msgId already has a non-empty ackDateTime, SUCCESS when
     * insertItem reports true, and FAIL otherwise or on any exception, which is logged.
     */
    public final InsertResult insertDetail(ResPushMessageResult.message_Item item, String batchNo) {
        InsertResult status = InsertResult.FAIL;
        try {
            // The id's single quotes are doubled so the literal stays intact; only the first
            // matching row is read.
            String sql = "SELECT msgId FROM MESSAGE_ITEM WHERE msgId='" + String.valueOf(item.msgId).replace("'", "''") + "' and ackDateTime != '';";
            String msgId = null;
            Cursor cursor = queryRaw(sql, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    msgId = cursor.getString(0);
                }
                cursor.close();
            }
            // Already acknowledged messages are not inserted again
            if (!TextUtils.isEmpty(msgId)) {
                return InsertResult.EXIST;
            }
            // Mutates the caller's item: its own batchNo wins, and the batch-wide one is used only
            // when it is empty.
            item.batchNo = !TextUtils.isEmpty(item.batchNo) ? item.batchNo : batchNo;
            return insertItem(item) ? InsertResult.SUCCESS : status;
        } catch (Exception e) {
            DiagLog.errorAlways("insertDetail fail ", e);
            return status;
        }
    }

    /**
     * Returns null when the serial number is empty, when the batch row insert fails, or when msgs
     * is null or empty. In that last case the batch row stays stored.
     */
    public final Map<String, InsertResult> savePush(ResPushMessageResult result) {
        String serialNo = DeviceInfo.getSerialNo(AppContext.getContext());
        if (TextUtils.isEmpty(serialNo)) {
            return null;
        }
        // Retention only touches message_push rows whose createTime is more than 365 days before
        // local now.
        String sql = "DELETE from MESSAGE_PUSH WHERE createTime < DATETIME('now', 'localtime', '-365 days');";
        execSql(sql, null);
        String batchNo = UUID.randomUUID().toString();
        // The generated values are written back onto result, so the caller sees the batchNo,
        // createTime and serialNo that were stored.
        result.batchNo = batchNo;
        TimestampFormatter instance = TimestampFormatter.getInstance();
        instance.ensureFormatter();
        String now = instance.currentTimestamp();
        result.createTime = now;
        result.serialNo = serialNo;
        StringBuilder sql2 = new StringBuilder();
        sql2.append("INSERT INTO ");
        sql2.append("message_push");
        sql2.append(" (");
        sql2.append("batchNo,");
        sql2.append("sessionID,");
        sql2.append("timestamp,");
        sql2.append("renewTime,");
        sql2.append("createTime,");
        sql2.append("allAck,");
        sql2.append("serialNo");
        sql2.append(") VALUES (");
        // Emits seven placeholders, "?,?,?,?,?,?,?", one per column above. The args list below
        // must keep the same column order.
        for (int i = 0; i < 7; i++) {
            sql2.append(i == 6 ? "?" : "?,");
        }
        sql2.append(")");
        List<Object> args = new ArrayList<>();
        args.add(nullToEmpty(result.batchNo));
        args.add(nullToEmpty(result.sessionID));
        args.add(Long.valueOf(result.timestamp));
        args.add(nullToEmpty(result.renewTime));
        args.add(nullToEmpty(result.createTime));
        args.add(Boolean.valueOf(result.allAck));
        args.add(nullToEmpty(result.serialNo));
        Object[] bindArgs = new Object[args.size()];
        args.toArray(bindArgs);
        if (this.execSql(sql2.toString(), bindArgs)) {
            if (result.msgs != null && result.msgs.length != 0) {
                Map<String, InsertResult> resultMap = new HashMap<>();
                int i2 = 0;
                // The map is keyed by msgId, so a repeated id keeps only the outcome of its last
                // occurrence.
                while (i2 < result.msgs.length) {
                    ResPushMessageResult.message_Item item = result.msgs[i2];
                    InsertResult rc = insertDetail(item, batchNo);
                    // one retry on failure
                    if (rc == InsertResult.FAIL) {
                        rc = insertDetail(item, batchNo);
                    }
                    resultMap.put(item.msgId, rc);
                    i2++;
                }
                // Nothing new stored: drop the batch again
                if (!resultMap.containsValue(InsertResult.SUCCESS)) {
                    try {
                        String delItemSql = "DELETE FROM message_push WHERE batchNo='" + batchNo + "';";
                        // Item rows for the batch are removed only when deleting the batch row
                        // reports success.
                        if (execSql(delItemSql, null)) {
                            String delDetailSql = "DELETE FROM message_Item WHERE batchNo='" + batchNo + "';";
                            execSql(delDetailSql, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return resultMap;
            }
        }
        return null;
    }
}
