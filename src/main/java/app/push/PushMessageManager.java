/*
 * Pulls push messages from the cloud service on a background handler thread, stores them in the
 * local message database, and manages that database's read and delete state. onStart starts the
 * thread and fires an immediate pull. Each pull tick runs pullMessages, saves the returned batch
 * through the DAO, acknowledges the saved messages to the server, marks them read locally,
 * notifies the session's listener, and then queues the next tick a minute later. canPull and the
 * handler share the pulling flag and lastPullTime, so a pull starts only when none is running and
 * at least two minutes have passed since the last one. The public query, mark-read and delete
 * methods call the DAO directly, without going through the handler.
 */
package app.push;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.ReqMarkMsgsParameter;
import com.draronex.dcloud.result.ResPushMessageResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.BaseMachine;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.NetworkStateManager;
import com.draronex.settings.ProfileManager;
import com.draronex.settings.SessionState;

import app.context.DraroNexContext;

import app.quaretro.PushMessageDao;

import diag.log.DiagLog;
import prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * onStart and onStop are BaseMachine lifecycle hooks, and canPull refuses whenever BaseMachine's
 * isRunning is false, so pulls proceed only while the machine is running.
 */
public final class PushMessageManager extends BaseMachine {

    /**
     * This is the only message code the handler acts on; any other code falls through to the
     * default Handler processing.
     */
    private static final int MSG_PULL = 0;
    /**
     * Gap between the end of one tick and the next, 60,000 ms.
     */
    private static final long DEFAULT_DELAY = 1000L * 60;
    /**
     * Minimum gap canPull enforces between pulls, 120,000 ms. Because ticks come every minute, a
     * tick that lands less than two minutes after lastPullTime only reschedules, so a real pull
     * happens about every second tick.
     */
    private static final long MIN_REQUEST_INTERVAL = 1000L * 60 * 2;

    public HandlerThread handlerThread;
    public PushHandler handler;
    public PushMessageDao dbHelper;
    /**
     * Set for the length of a pull on the handler thread and cleared in its finally block; canPull
     * refuses while it is set, so two pulls cannot overlap.
     */
    public final AtomicBoolean pulling;
    public final NetworkStateManager settings;
    public final String tag = PushMessageManager.class.getSimpleName();
    public DraroNexContext session;


    /**
     * Wall-clock ms of the last tick that got past canPull without an exception, including ticks
     * where pullMessages returned null or failed. Zero means no pull yet, which canPull lets
     * through.
     */
    public long lastPullTime;

    /**
     * Takes the network settings from the session and opens the DAO on the application context;
     * the thread and handler are not created until onStart.
     */
    public PushMessageManager(DraroNexContext session) {
        this.session = session;
        this.settings = session.settings;
        dbHelper = new PushMessageDao(AppContext.getContext());
        pulling = new AtomicBoolean(false);
    }


    public final boolean markMessagesRead(String msgIds) {
        String sql;
        // A null or empty id list marks every unread item read, whatever its device or business.
        if (TextUtils.isEmpty(msgIds)) {
            sql = "UPDATE message_Item SET isRead=1 WHERE isRead=0;";
            return dbHelper.execSql(sql, null);
        } else {
            // Each comma-separated id is trimmed, unwrapped if it is quoted in single quotes, and
            // dropped if blank; for example "'a', b ,," becomes [a, b].
            String[] ids = Arrays.stream(msgIds.split(","))
                    .map(String::trim)
                    .map(id -> id.length() >= 2 && id.startsWith("'") && id.endsWith("'") ? id.substring(1, id.length() - 1) : id)
                    .filter(id -> !id.isEmpty())
                    .toArray(String[]::new);
            // Ids are bound as parameters, one ? each, rather than spliced into the SQL; if no ids
            // survive, the list is empty and no arguments are passed.
            sql = "UPDATE message_Item SET isRead=1 WHERE msgId in (" + placeholders(ids.length) + ");";
            return dbHelper.execSql(sql, ids.length == 0 ? null : ids);
        }
    }

    /**
     * Builds a list of count question marks for an IN clause; for example 3 gives "?,?,?" and 0
     * gives an empty string.
     */
    private static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    // Unread message counts per business ("marketing" / "system") for this device.
    public final Map<String, Integer> countUnread() {
        // Returns an empty map when the device has no serial number or the query throws. Otherwise
        // each UNION branch is an ungrouped COUNT, so each yields one row even when the count is
        // zero, giving one entry per business.
        HashMap<String, Integer> map = new HashMap<>();
        String serialNo = DeviceInfo.getSerialNo(AppContext.getContext());
        if (!TextUtils.isEmpty(serialNo)) {
            String sql = "select COUNT(1) cnt,'marketing' msgBusiness from message_push a INNER JOIN message_item  b on a.batchNo =b.batchNo WHERE b.isRead =0 and a.serialNo=? and b.msgBusiness='marketing' UNION select COUNT(1) cnt,'system' msgBusiness from message_push a INNER JOIN message_item  b on a.batchNo =b.batchNo WHERE b.isRead =0 and a.serialNo=? and b.msgBusiness='system'";
            Cursor cursor = null;
            try {
                cursor = dbHelper.queryRaw(sql, new String[]{serialNo, serialNo});
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String msgBusiness = "";
                        // A missing column falls back to a count of 0 or an empty business key
                        // rather than failing the whole map.
                        int cntIdx = cursor.getColumnIndex("cnt");
                        int count = cntIdx > -1 ? cursor.getInt(cntIdx) : 0;
                        int businessIdx = cursor.getColumnIndex("msgBusiness");
                        if (businessIdx > -1) {
                            msgBusiness = cursor.getString(businessIdx);
                        }
                        map.put(msgBusiness, count);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return map;
    }

    /**
     * Deletes whole batches rather than single items. It first finds every batch for this device
     * that holds at least one item of the given business, then deletes those batches from both
     * tables, so any other-business items in the same batches are removed as well.
     */
    public final boolean deleteMessages(String serialNo, String msgBusiness) {
        List<String> batchNos = new ArrayList<>();
        {
            Cursor cursor = null;
            String sql = "SELECT DISTINCT p.batchNo as batchNos " +
                    "FROM message_push p " +
                    "INNER JOIN message_item i ON p.batchNo = i.batchNo " +
                    "WHERE i.msgBusiness = ? AND p.serialNo = ?";

            try {
                cursor = dbHelper.queryRaw(sql, new String[]{msgBusiness, serialNo});
                // The null check in the loop condition ends the loop at once when the DAO returns
                // no cursor.
                while (cursor != null && cursor.moveToNext()) {
                    int idx = cursor.getColumnIndex("batchNos");
                    if (idx > -1) {
                        // 如果 idx 大于 -1，说明找到了对应的列索引（注意：列索引通常是从0开始的，所以找到的索引值应该是一个非负数）。
                        //如果 idx 不大于 -1，则说明根据给定的列名 "batchNos" 没有找到对应的列索引（这通常意味着列名错误或者该列在当前游标的结果集中不存在）。
                        String batchNo = cursor.getString(idx);
                        if (batchNo != null) {
                            batchNos.add(batchNo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // 确保在任何情况下都关闭Cursor
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        boolean deleteResultPush, deleteResultItem;
        // If the lookup threw or matched nothing, the list is empty and both deletes run with no
        // arguments.
        String[] batchArgs = batchNos.toArray(new String[0]);
        String inList = placeholders(batchArgs.length);
        // The item delete runs whatever this result is; the method returns true only when both
        // statements report success.
        deleteResultPush = dbHelper.execSql("DELETE FROM message_push  WHERE batchNo in (" + inList + ")", batchArgs.length == 0 ? null : batchArgs);
        deleteResultItem = dbHelper.execSql("DELETE FROM message_Item WHERE batchNo in (" + inList + ")", batchArgs.length == 0 ? null : batchArgs);


        if (!deleteResultPush || !deleteResultItem) {
            return false;
        }
        return true;
    }

    @Override
    public final void onStart() {
        // Each start builds a fresh thread and handler, so pulls and the listener callback run off
        // the caller's thread.
        handlerThread = new HandlerThread("PushMessageManager$1");
        handlerThread.start();
        handler = new PushHandler(handlerThread.getLooper(), this);
        handler.removeMessages(MSG_PULL);
        // The first pull is queued with no delay and later pulls are chained from the handler's
        // finally block; if canPull is false here, nothing is queued and the chain does not start.
        if (canPull()) {
            Handler handler = this.handler;
            if (handler != null) {
                //立即触发，不延迟
                handler.sendMessage(Message.obtain(handler, MSG_PULL));
            }
        }
    }

    @Override
    public final void onStop() {
        // Quitting the looper discards queued ticks, which ends the chain. Clearing pulling lets a
        // later onStart pull at once if the interval allows.
        handlerThread.quit();
        pulling.set(false);
    }

    /**
     * Queues the next tick one minute ahead, and does nothing if onStart has not created the
     * handler yet.
     */
    public static void scheduleNextPull(PushMessageManager machine) {
        Handler handler = machine.handler;
        if (handler != null) {
            handler.sendMessageDelayed(Message.obtain(handler, MSG_PULL), DEFAULT_DELAY);
        }
    }

    /**
     * Checked both in onStart and at the top of every tick; the first two checks cover a stopped
     * machine and a pull already in progress.
     */
    public final boolean canPull() {
        boolean running = isRunning();
        if (!running) {
            return false;
        }

        if (pulling.get()) {
            return false;
        }

        // When the last time exceeds the frequency, it can be pulled immediately.
        return lastPullTime == 0 ||
                System.currentTimeMillis() - lastPullTime >= MIN_REQUEST_INTERVAL;
    }


    /**
     * Receives only the messages that were saved locally and acknowledged by the server, and is
     * called on the handler thread.
     */
    public interface PushMessageListener {
        void pushMessgeCompleted(OperatingResult<ResPushMessageResult> result);
    }

    /**
     * Runs on handlerThread's looper. When built by onStart, owner is the enclosing manager, and
     * the code uses owner and PushMessageManager.this interchangeably.
     */
    public final class PushHandler extends Handler {

        public final PushMessageManager owner;

        public PushHandler(Looper looper, PushMessageManager owner) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public final void handleMessage(Message msg) {
            String tag = PushMessageManager.this.tag;

            switch (msg.what) {
                case MSG_PULL: {
                    // The whole tick sits in one try, so the finally block runs on every path,
                    // including the early return below. Either way pulling is cleared and the next
                    // tick is queued, even when this tick is skipped or throws.
                    try {
                        //from last push time to now, decide to push or not, if less than 2 minutes, keep in wait state.
                        if (!canPull()) {
                            return;
                        }

                        // Set only after canPull passes, so a skipped tick never marks a pull as
                        // running.
                        owner.pulling.set(true);

                        OperatingResult<ResPushMessageResult> result = pullMessages();

                        // A null result means the network, the session or both message preferences
                        // ruled the pull out; it is logged below like a failed pull.
                        if (result != null && result.isSuccess()) {
                            Log.d(tag, "--> Pull successful.");
                            // savePush reports an insert result per message id. Only ids that came
                            // back SUCCESS are acknowledged and marked read; any other outcome
                            // leaves a message out of the ack.
                            Map<String, PushMessageDao.InsertResult> resultMap = owner.dbHelper.savePush(result.Result);

                            if (resultMap != null && resultMap.containsValue(PushMessageDao.InsertResult.SUCCESS)) {
                                // The filtered array holds only the messages saved with SUCCESS,
                                // in source order.
                                OperatingResult<ResPushMessageResult> acked = filterSuccessfulMessages(result, resultMap);

                                if (acked.Result.msgs.length > 0) {
                                    // The server acknowledgement comes before the local read mark;
                                    // if it fails, the saved messages stay unread locally and only
                                    // an error is logged.
                                    OperatingResult<Object> opr = markMessagesAcked(acked);

                                    if (opr != null && opr.isSuccess()) {
                                        Stream<ResPushMessageResult.message_Item> tmpStream = Arrays.stream(acked.Result.msgs);
                                        Stream<String> tmpStream2 = tmpStream.map(msgItem -> msgItem.msgId);

                                        // Comma-joined ids, for example "a,b,c", the form
                                        // markRead takes.
                                        String msgIds = tmpStream2.collect(Collectors.joining(","));

                                        PushMessageManager.this.dbHelper.markRead(msgIds);

                                        if (PushMessageManager.this.session != null) {
                                            PushMessageListener listener = session.listener;
                                            if (listener != null) {
                                                // The listener runs on the handler thread, so any UI
                                                // work inside it has to be posted to the main
                                                // thread.
                                                listener.pushMessgeCompleted(acked);
                                            }
                                        }
                                    } else {
                                        DiagLog.errorAlways("--> Mark message fail, code = " + (opr != null ? opr.ErrorCode : "N/A"));
                                    }
                                }
                            }
                        } else {
                            String message = result != null ? result.Message : "N/A";
                            DiagLog.infoAlways("--> Pull message finish, message = " + message);
                        }

                        // Reached only when nothing threw. After an exception lastPullTime is
                        // unchanged, so the next tick may pull at once if two minutes have already
                        // passed.
                        PushMessageManager.this.lastPullTime = System.currentTimeMillis();

                    } catch (Exception e) {
                        DiagLog.errorAlways("--> Pull message exception, message = " + e.getMessage());
                    } finally {
                        DiagLog.debug(tag, "--> Pull next.");

                        // 此参数应该在pullMessage执行完成后再置为false
                        owner.pulling.set(false);
                        // 当前a处理完成后，再发下一个
                        scheduleNextPull(PushMessageManager.this);
                    }
                }
                break;
                default:
                    super.handleMessage(msg);
            }
        }

        // Call to pull a message service.
        public final OperatingResult<ResPushMessageResult> pullMessages() {
            SessionState state = settings.state;
            ProfileManager profile = state.appInfo;

            String sessionId = DraroNexContext.instance.loginManager.getSessionID();
            int netReady = state.isNetworkReady() ? 1 : 0;

            // No request is sent unless the network is ready and a session id exists. Example:
            // with SystemMessage set to "Disable" and MarketingMessage unset, RejectMsgBusiness is
            // [system]; if both are "disable" in any letter case, the method returns null without
            // a request.
            boolean isPass = netReady != 0 && !TextUtils.isEmpty(sessionId);

            if (isPass)
            {
                String SystemMessage = PreferenceStore.getInstance().getString("SystemMessage");
                String MarketingMessage = PreferenceStore.getInstance().getString("MarketingMessage");
                ArrayList<String> rejectMsgBusinessList = new ArrayList<>();
                boolean isRejectSystemMsg = false;
                boolean isRejectMarketingMsg = false;
                if(!TextUtils.isEmpty(SystemMessage)){
                    //system设置为disable，则屏蔽system消息
                    if(SystemMessage.toLowerCase(Locale.ENGLISH).equals("disable"))
                    {
                        rejectMsgBusinessList.add("system");
                        isRejectSystemMsg = true;
                    }
                }
                if(!TextUtils.isEmpty(MarketingMessage)){
                    //Marketing设置为disable，则屏蔽MarketingMessage消息
                    if(MarketingMessage.toLowerCase(Locale.ENGLISH).equals("disable"))
                    {
                        rejectMsgBusinessList.add("marketing");
                        isRejectMarketingMsg = true;
                    }
                }

                if(isRejectSystemMsg && isRejectMarketingMsg)
                {
                    return null;
                }

                // The request body is this map serialized to a single JSON string, so these key
                // names are what the service receives.
                HashMap<String, Object> params = new HashMap<>();
                params.put("RejectMsgBusiness", rejectMsgBusinessList);
                params.put("cultureInfo", profile.getUserProfile().getCulture());
                params.put("Platform", "Android");
                params.put("ClientPackage", AppUtils.getPackageName(AppContext.getContext()));
                params.put("DeviceSize", "phone");
                params.put("SessionID", sessionId);

                String verName = AppUtils.getVerName(AppContext.getContext());
                params.put("VersionName", verName);


                String versionCode = String.valueOf(AppUtils.getVersionCode(AppContext.getContext()));
                params.put("VersionCode", versionCode);

                String uiVersion = "";

                // A missing UI package sends an empty UiVersion instead of failing the pull.
                if (settings.state.appInfo.getUiPackage() != null) {
                    uiVersion = settings.state.appInfo.getUiPackage().getVersionName();
                } else {
                    Log.e(tag, "CALL requestPushMessage,UiVersion is null!!!!");
                }
                params.put("UiVersion", uiVersion);

                String strParam = JSON.toJSONString(params);

                //call service
                OperatingResult<ResPushMessageResult> result = CloudServices.getInstance().getAuthSvc2().requestPushMessage(strParam);

                // A null reply is replaced by a result built with code 11, so once the request is
                // sent the caller always gets a non-null object to test and log.
                if (result == null) {
                    result = new OperatingResult<>(11);
                }

                if (!result.isSuccess()) {
                    DiagLog.errorAlways(PushMessageManager.this.tag, "doPull result:" + result.ErrorCode + "!!!");
                }

                return result;
            }

            return null;
        }

        /**
         * Builds one mark entry per message, with status ack and empty operation details, and
         * sends them all in one MarkMessage request; returns null when the result has no payload.
         */
        public final OperatingResult<Object> markMessagesAcked(OperatingResult<ResPushMessageResult> acked) {
            SessionState state = settings.state;
            ProfileManager profile = state.appInfo;
            String authId = DraroNexContext.instance.loginManager.getSessionID();
            ResPushMessageResult msgResult = acked.Result;

            if (msgResult != null) {
                ArrayList<ReqMarkMsgsParameter> mark = new ArrayList<>();

                for (int x = 0; x < msgResult.msgs.length; x++) {
                    ResPushMessageResult.message_Item msgItem = msgResult.msgs[x];

                    ReqMarkMsgsParameter tmpParamer = new ReqMarkMsgsParameter();
                    tmpParamer.MsgId = msgItem.msgId;
                    tmpParamer.Status = "ack";
                    tmpParamer.OperTarget = "";
                    tmpParamer.OperTime = null;
                    tmpParamer.OperDuration = null;

                    mark.add(tmpParamer);
                }
                HashMap<String, Object> params = new HashMap<>();

                params.put("cultureInfo", profile.getUserProfile().getCulture());
                params.put("Platform", "Android");
                params.put("ClientPackage", AppUtils.getPackageName(AppContext.getContext()));
                params.put("DeviceSize", "phone");
                params.put("SessionID", authId);
                params.put("MarkMsgs", mark);

                String strParam = JSON.toJSONString(params);
                OperatingResult<Object> result2 = CloudServices.getInstance().getAuthSvc2().sendPushMessageAction(strParam, "MarkMessage");

                // As in pullMessages, a null reply becomes a result built with code 11.
                if (result2 == null) {
                    result2 = new OperatingResult<>(11);
                }

                if (!result2.isSuccess()) {
                    DiagLog.errorAlways(PushMessageManager.this.tag, "markMessage result:" + result2.ErrorCode + "!!!");
                }

                return result2;
            }
            return null;
        }

        /**
         * Returns a copy of the source header whose msgs keep only the items with id mapped to
         * SUCCESS, in their original order. Example: msgs [A, B, C] with A SUCCESS, B some other
         * result and C absent gives [A]. A failed source or one with no payload yields a bare
         * result with no payload.
         */
        public final OperatingResult<ResPushMessageResult> filterSuccessfulMessages(OperatingResult<ResPushMessageResult> source, Map<String, PushMessageDao.InsertResult> saveResultMap) {
            OperatingResult<ResPushMessageResult> operatingResult = new OperatingResult<>();

            if (!source.isSuccess() || source.Result == null) {
                return operatingResult;
            }

            operatingResult.Message = source.Message;
            operatingResult.ErrorCode = source.ErrorCode;
            operatingResult.Result = new ResPushMessageResult();

            operatingResult.Result.batchNo = source.Result.batchNo;
            operatingResult.Result.serialNo = source.Result.serialNo;
            operatingResult.Result.createTime = source.Result.createTime;
            operatingResult.Result.timestamp = source.Result.timestamp;
            operatingResult.Result.renewTime = source.Result.renewTime;

            if (source.Result.msgs != null) {
                // Kept items go into their original slots first; the nulls left by skipped items
                // are compacted out after the loop.
                operatingResult.Result.msgs = new ResPushMessageResult.message_Item[source.Result.msgs.length];

                for (int x = 0; x < source.Result.msgs.length; x++) {

                    ResPushMessageResult.message_Item msgItem = source.Result.msgs[x];

                    if (msgItem != null && saveResultMap.containsKey(msgItem.msgId)) {
                        PushMessageDao.InsertResult msgItemResult = saveResultMap.get(msgItem.msgId);

                        if (msgItemResult == PushMessageDao.InsertResult.SUCCESS) {
                            operatingResult.Result.msgs[x] = msgItem;
                        }
                    }
                }
                operatingResult.Result.msgs = Arrays.stream(operatingResult.Result.msgs).filter(m -> m != null).toArray(ResPushMessageResult.message_Item[]::new);
            }

            return operatingResult;
        }
    }

}
