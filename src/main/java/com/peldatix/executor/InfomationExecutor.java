/*
 * Connects calls from a Cordova web layer to push-message storage, local preferences and a remote
 * member service, and answers each call through a CallbackContext. Most public methods only pass
 * their work to submitInThreadPool and return, so a private worker answers later from a pool
 * thread. setMessage and the methods that delegate to invokeMemberCallService run on the calling
 * thread. Workers that call the remote service, and the paged local read, first check the shared
 * login manager and fall back to retResult with code 20001. The local message workers read and
 * change rows through the push manager and its database helper, keyed by the device serial number.
 */
package com.peldatix.executor;

import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.appcore.database.PushMessageResultModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.ReqMarkMsgsParameter;
import com.draronex.dcloud.parameter.ReqMemberCallServiceParameter;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import app.quaretro.PushMessageDao;
import app.media.JsonHelper;
import diag.log.DiagLog;
import prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

public class InfomationExecutor extends ActionExecutor {
    public InfomationExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    /**
     * Answers asynchronously and ignores args; the worker builds its request only from
     * login-manager and device data.
     */
    @Deprecated
    public void getMessage(CallbackContext callback, JSONArray args) {
        submitInThreadPool(() -> doGetMessage(callback));
    }

    /**
     * Builds a map with the culture, the fixed values "Android" and "phone", the package name and
     * the session ID, and sends it as the "GetMessage" action. A non-null service result is
     * serialized by fastjson and returned as it came back.
     */
    private void doGetMessage(CallbackContext callback) {
        boolean isLogined = BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn() ;
        if (isLogined) {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("cultureInfo", getCulture());
            param.put("Platform", "Android");
            param.put("ClientPackage", AppUtils.getPackageName(AppContext.getContext()));
            param.put("DeviceSize", "phone");
            param.put("SessionID", BaseApplicationPlugin.draroNexContext.loginManager.getSessionID());

            OperatingResult<Object> ret = CloudServices.getInstance().getAuthSvc2()
                    .sendPushMessageAction(JSON.toJSONString(param), "GetMessage");

            // A null service result and a logged-out user both end in the same 20001 answer, so
            // the caller cannot tell them apart.
            if (ret != null) {
                retResult(callback, JSON.toJSONString(ret));
                return;
            }
        }

        retResult(callback, 20001, true);
    }

    /**
     * Expects args[0] to be an object holding pageIndex, pageSize and msgBusiness.
     */
    public void getPagedMessage(CallbackContext callback, JSONArray args) {
        submitInThreadPool(() -> doGetPagedMessage(args, callback));
    }

    /**
     * Pages are zero-based: pageIndex 2 with pageSize 10 gives LIMIT 10 OFFSET 20, which is rows
     * 21 to 30, newest createTime first. Only message items joined to a message_push row for this
     * device's serial number, with isDelete = 0 and the requested msgBusiness, are returned.
     */
    private void doGetPagedMessage(JSONArray args,CallbackContext callback)
    {
        boolean isLogined = BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn() ;
        if (isLogined) {
            JsonHelper jHelper = JsonHelper.Holder.INSTANCE;
            // total counts only the rows read into this page, so it always ends equal to
            // datas.size() and is not the number of all matching messages.
            int total=0;
            JSONObject jParams = jHelper.getFirstObject(args);
            int pageIndex = jHelper.getIntField(jParams, "pageIndex");
            int pageSize =jHelper.getIntField(jParams, "pageSize");
            String msgBusiness = jHelper.getStringField(jParams, "msgBusiness");
            PushMessageDao dao = BaseApplicationPlugin.draroNexContext.pushManager.dbHelper;
            List<PushMessageResultModel> datas = new ArrayList<>();
            // With an empty serial number no query runs, and a logged-in caller gets an empty page
            // with total 0 rather than an error.
            String serialNo = DeviceInfo.getSerialNo(AppContext.getContext());
            if (!TextUtils.isEmpty(serialNo)) {
                // quotes are doubled so the values cannot break out of the SQL literals
                String safeBusiness = msgBusiness == null ? null : msgBusiness.replace("'", "''");
                String safeSerialNo = serialNo.replace("'", "''");
                // String.format prints a null msgBusiness as the text null, so a missing field
                // matches only rows whose msgBusiness is that text.
                String sql = String.format(Locale.ENGLISH,
                        "SELECT b.*, a.createTime, a.timestamp from message_push a INNER JOIN message_Item b on a.batchNo = b.batchNo WHERE b.msgBusiness = '%s' and a.serialNo = '%s' /*and a.createTime > DATETIME('now', 'localtime', '-7 days')*/ and isDelete = 0 ORDER BY a.createTime desc LIMIT %d OFFSET %d;",
                        safeBusiness, safeSerialNo, pageSize, pageIndex * pageSize);
                Cursor cursor = null;
                try {
                    // Query and conversion errors are only printed; the method still answers with
                    // the rows read before the failure.
                    cursor = dao.queryRaw(sql, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            total++;
                            datas.add(dao.Cursor2Model(cursor));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the cursor even when Cursor2Model throws partway
                    // through the rows.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            SearchResult<PushMessageResultModel>result=new SearchResult<>();
            int datasSize = datas.size();
            // The array is created at its final size first, so toArray fills that same instance in
            // place and result carries the rows. With no rows the data stays an empty array, not
            // null.
            result.setData(new PushMessageResultModel[datasSize]);
            if (datasSize > 0) {
                datas.toArray((PushMessageResultModel[])result.getData());
            }
            // The requested paging values are echoed back unchanged, even for an empty page.
            result.setPageIndex(pageIndex);
            result.setPageSize(pageSize);
            result.setTotal(total);

            retResult(callback, JSON.toJSONString(result));
        }
        else
        {
            retResult(callback, 20001, true);
        }

    }

    /**
     * Expects args[0] to be an object whose MarkMsgs field holds the messages to mark as JSON
     * text.
     */
    public void markMessage(CallbackContext callback, JSONArray args) {
        submitInThreadPool(() -> doMarkMessage(args, callback));
    }

    /**
     * Takes MarkMsgs from the first argument, parses it into ReqMarkMsgsParameter objects and
     * sends them with the session fields as the "MarkMessage" action. Any exception is logged
     * through DiagLog and answered with 20001, the same answer as a logged-out user or a null
     * service result. This includes a MarkMsgs value that fastjson cannot parse.
     */
    private void doMarkMessage(JSONArray args,CallbackContext callback) {

        try {
            boolean isLogined = BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn() ;
            if (isLogined) {
                JSONObject jParams = null;
                if (args != null) {
                    try {
                        // isNull(0) is true for an empty array, so getJSONObject is reached only
                        // when an element exists. A first element that is not an object throws
                        // here and leaves jParams null.
                        if (!args.isNull(0) && args.length() > 0) {
                            jParams = args.getJSONObject(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String markMsgs = "";
                if (jParams != null && !TextUtils.isEmpty("MarkMsgs")) {
                    try {
                        if (!jParams.isNull("MarkMsgs")) {
                            // org.json getString coerces a non-string value to its text, so
                            // MarkMsgs can arrive either as a JSON string or as a raw array.
                            markMsgs = jParams.getString("MarkMsgs");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The anonymous TypeReference subclass keeps the array element type at runtime, so
                // fastjson builds ReqMarkMsgsParameter objects and not generic maps.
                ReqMarkMsgsParameter[] paramsObj = JSON.parseObject(markMsgs, new TypeReference<ReqMarkMsgsParameter[]>(){});

                Map<String, Object> param = new HashMap<String, Object>();
                param.put("cultureInfo", getCulture());
                param.put("Platform", "Android");
                param.put("ClientPackage", AppUtils.getPackageName(AppContext.getContext()));
                param.put("DeviceSize", "phone");
                param.put("SessionID", BaseApplicationPlugin.draroNexContext.loginManager.getSessionID());
                // The parsed objects go into the map, not the original text, so they are
                // serialized again inside the outer JSON body.
                param.put("MarkMsgs", paramsObj);

                OperatingResult<Object> ret = CloudServices.getInstance().getAuthSvc2()
                        .sendPushMessageAction(JSON.toJSONString(param), "MarkMessage");
                if (ret != null) {
                    retResult(callback, JSON.toJSONString(ret));
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            DiagLog.ee("markMessage error. " + e.getMessage());
        }

        retResult(callback, 20001, true);
    }

    public void clearMessage(CallbackContext callback, JSONArray args) {
        submitInThreadPool(() -> clearMessageBody(args, callback));
    }

    /**
     * Has no login check. Deletes local messages for this device's serial number and the given
     * msgBusiness, which defaults to "" when missing, and answers with the boolean from
     * deleteMessages. An empty serial number answers false without touching storage, and any
     * exception is logged and also answers false.
     */
    private void clearMessageBody(JSONArray args,CallbackContext callback) {
        try {
            String msgBusiness ="";
            JSONObject jParams = null;
            if (args != null && !args.isNull(0) && args.length() > 0) {
                try {
                    jParams = args.getJSONObject(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (jParams != null && !TextUtils.isEmpty("msgBusiness")) {
                try {
                    if (!jParams.isNull("msgBusiness")) {
                        msgBusiness = jParams.getString("msgBusiness");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String serialNo = DeviceInfo.getSerialNo(AppContext.getContext());
            retResult(callback, !TextUtils.isEmpty(serialNo) ?
                    BaseApplicationPlugin.draroNexContext.pushManager.deleteMessages(serialNo, msgBusiness) : false);
        } catch (Exception e) {
            e.printStackTrace();
            DiagLog.ee("clearMessage error. " + e.getMessage());
            retResult(callback, false);
        }
    }

    /**
     * Has no login check; the answer is the map produced by the push manager's countUnread.
     */
    public void getNoReadMessageCount(CallbackContext callback, JSONArray args) {
        submitInThreadPool(() -> doGetNoReadMessageCount(callback));
    }

    private void doGetNoReadMessageCount(CallbackContext callback) {
        // counts starts as an empty map, so a failure in countUnread still answers with an empty
        // map.
        Map<String, Integer> counts = new HashMap<String, Integer>();
        try {
            counts = BaseApplicationPlugin.draroNexContext.pushManager.countUnread();
        } catch (Exception e) {
            e.printStackTrace();
            DiagLog.ee("getNoReadMessageCount error. " + e.getMessage());
        }
        retResult(callback, counts);
    }

    /**
     * Each element of args is itself a batch number, not a field of a wrapping object.
     */
    public void readPushMessage(CallbackContext callback, JSONArray args) {
        submitInThreadPool(() -> doReadPushMessage(args, callback));
    }

    /**
     * Turns the batch numbers into a comma-separated list of single-quoted values. For example,
     * ["A1", "B'2"] becomes 'A1','B''2'. An empty args array leaves join null, and a list whose
     * entries are all dropped gives "". Both are passed to markMessagesRead as they are. The
     * result is answered as its string form, and any exception, including null args, answers
     * "false".
     */
    private void doReadPushMessage(JSONArray batchNo, CallbackContext callback) {
        String join = null;

        try {
             if (batchNo.length() > 0)
             {
                 List<String> listBatchNo = new ArrayList<String>();
                 for (int i = 0; i < batchNo.length(); i++) {
                     String batchNoStr =batchNo.getString(i);
                     // getString returns the text null for a JSON null element, which is why that
                     // text is filtered out along with empty strings.
                     if (!TextUtils.isEmpty(batchNoStr) && !batchNoStr.equals("null")) {
                         listBatchNo.add(batchNoStr);
                     }
                 }
                 join = listBatchNo.stream().map(t -> "'" + t.replace("'", "''") + "'").collect(Collectors.joining(","));
              }

            retResult(callback, String.valueOf(BaseApplicationPlugin.draroNexContext.pushManager.markMessagesRead(join)));
        } catch (Exception e) {
            e.printStackTrace();
            DiagLog.ee("readPushMessage error. " + e.getMessage());
            retResult(callback, String.valueOf(false));
        }
    }
    /**
     * Runs synchronously and both writes and reads settings. A non-empty system or marketing
     * argument is stored under SystemMessage or MarketingMessage. An empty or missing one is
     * replaced by the stored value, or by "Enable" when nothing is stored. For example,
     * {"system":"Disable"} with nothing stored writes only SystemMessage and answers
     * {"system":"Disable","marketing":"Enable"}.
     */
    public void setMessage(CallbackContext callback, JSONArray args) {
        JsonHelper jHelper = JsonHelper.Holder.INSTANCE;
        JSONObject jParams = jHelper.getFirstObject(args);
        String system = jHelper.getStringField(jParams, "system");
        String marketing = jHelper.getStringField(jParams, "marketing");

        if (!TextUtils.isEmpty(system)) {
            PreferenceStore.getInstance().setValue("SystemMessage", system);
        } else {
            system = PreferenceStore.getInstance().getValue("SystemMessage");
            if (TextUtils.isEmpty(system)) {
                system = "Enable";
            }
        }

        if (!TextUtils.isEmpty(marketing)) {
            PreferenceStore.getInstance().setValue("MarketingMessage", marketing);
        } else {
            marketing = PreferenceStore.getInstance().getValue("MarketingMessage");
            if (TextUtils.isEmpty(marketing)) {
                marketing = "Enable";
            }
        }

        // The final copies are needed because the anonymous HashMap initializer captures them, and
        // system and marketing are reassigned above, so they are not effectively final.
        final String finalSystem = system;
        final String finalMarketing = marketing;
        retResult(callback, JSON.toJSONString(new HashMap<String, String>(){{
            put("system", finalSystem);
            put("marketing", finalMarketing);
        }}));
    }

    /**
     * Delegates on the calling thread to the inherited invokeMemberCallService with a form-encoded
     * content type and the content format "id". The other detail queries use the same settings,
     * while the list queries use application/json and an empty format.
     */
    public void queryNhtsaSafetyRatingsDetail(CallbackContext callback, JSONArray args) {
        String url =  "/nhtsaData/queryNhtsaSafetyRatingsDetail";
        String contentType = "application/x-www-form-urlencoded;charset=utf-8";
        String invokeContentFormat = "id";
        invokeMemberCallService(callback, args, "draronex-pubquery",
                url, contentType, invokeContentFormat);
    }

    public void queryNhtsaSafetyRatings(CallbackContext callback, JSONArray args) {
        submitInThreadPool(() -> doQueryNhtsaSafetyRatings(args, callback));
    }

    /**
     * Builds the request itself instead of using invokeMemberCallService: a JSON body from
     * cultureInfo, make, model, year, PageIndex and PageSize in args[0], plus the user token and
     * session ID. The paging keys are capitalized here, unlike pageIndex and pageSize in
     * getPagedMessage.
     */
    private void doQueryNhtsaSafetyRatings(JSONArray args,CallbackContext callback)
    {
        boolean isLogined = BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn() ;
        if (isLogined) {
            JsonHelper jHelper = JsonHelper.Holder.INSTANCE;
            JSONObject jParams = jHelper.getFirstObject(args);
            String cultureInfo = jHelper.getStringField(jParams, "cultureInfo");
            String make = jHelper.getStringField(jParams, "make");
            String model =jHelper.getStringField(jParams, "model");
            String year = jHelper.getStringField(jParams, "year");
            Integer PageIndex = jHelper.getIntField(jParams, "PageIndex");
            int PageSize =jHelper.getIntField(jParams, "PageSize");



            Map<String, Object> param = new HashMap<String, Object>();
            param.put("cultureInfo",cultureInfo);
            param.put("make",make);
            param.put("model",model);
            param.put("year",year);
            param.put("PageIndex",PageIndex);
            param.put("PageSize",PageSize);

            ReqMemberCallServiceParameter reqParam = new ReqMemberCallServiceParameter();
            reqParam.UserToken = BaseApplicationPlugin.draroNexContext.loginManager.getUserToken();
            reqParam.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
            reqParam.ServiceName= "draronex-pubquery";
            reqParam.Invoke="/nhtsaData/queryNhtsaSafetyRatings";
            reqParam.Content= JSON.toJSONString(param);
            reqParam.ContentType="application/json";

            // A null result, like a logged-out user, ends in the 20001 answer below.
            OperatingResult ret = CloudServices.getInstance().getAuthSvc2().callMemberService(reqParam);
            if (ret != null) {
                retResult(callback, JSON.toJSONString(ret));
                return;
            }
        }
        retResult(callback, 20001, true);

    }

    public void queryNhtsaRecallsDetail(CallbackContext callback, JSONArray args) {
        String url =  "/nhtsaData/queryNhtsaRecallsDetail";
        String contentType = "application/x-www-form-urlencoded;charset=utf-8";
        String invokeContentFormat = "id";
        invokeMemberCallService(callback, args, "draronex-pubquery",
                url, contentType, invokeContentFormat);
    }

    /**
     * A list query, so it sends application/json with an empty content format, unlike the detail
     * variants.
     */
    public void queryNhtsaRecalls(CallbackContext callback, JSONArray args) {
        String url =  "/nhtsaData/queryNhtsaRecalls";
        String contentType = "application/json";
        String invokeContentFormat = "";
        invokeMemberCallService(callback, args, "draronex-pubquery",
                url, contentType, invokeContentFormat);
    }

    public void queryNhtsaManufacturerCommunicationsDetail(CallbackContext callback, JSONArray args) {
        String url =  "/nhtsaData/queryNhtsaManufacturerCommunicationsDetail";
        String contentType = "application/x-www-form-urlencoded;charset=utf-8";
        String invokeContentFormat = "id";
        invokeMemberCallService(callback, args, "draronex-pubquery",
                url, contentType, invokeContentFormat);
    }

    public void queryNhtsaManufacturerCommunications(CallbackContext callback, JSONArray args) {
        String url =  "/nhtsaData/queryNhtsaManufacturerCommunications";
        String contentType = "application/json";
        String invokeContentFormat = "";
        invokeMemberCallService(callback, args, "draronex-pubquery",
                url, contentType, invokeContentFormat);
    }

    public void queryMake(CallbackContext callback, JSONArray args) {
        submitInThreadPool(() -> doQueryMake(args, callback));

    }

    /**
     * Follows the same login-check and callMemberService pattern as the safety-ratings worker. The
     * body carries cultureInfo, type, make and the paging fields, and the request goes to the
     * queryMake path.
     */
    private void doQueryMake(JSONArray args,CallbackContext callback){

        boolean isLogined = BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn() ;
        if (isLogined) {
            JsonHelper jHelper = JsonHelper.Holder.INSTANCE;
            JSONObject jParams = jHelper.getFirstObject(args);
            String cultureInfo = jHelper.getStringField(jParams, "cultureInfo");
            int type = jHelper.getIntField(jParams, "type");
            String make =jHelper.getStringField(jParams, "make");
            int PageIndex = jHelper.getIntField(jParams, "PageIndex");
            int PageSize =jHelper.getIntField(jParams, "PageSize");

            Map<String, Object> param = new HashMap<String, Object>();
            param.put("cultureInfo",cultureInfo);
            param.put("type",type);
            param.put("make",make);
            param.put("PageIndex",PageIndex);
            param.put("PageSize",PageSize);

            ReqMemberCallServiceParameter reqParam = new ReqMemberCallServiceParameter();
            reqParam.UserToken = BaseApplicationPlugin.draroNexContext.loginManager.getUserToken();
            reqParam.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
            reqParam.ServiceName= "draronex-pubquery";
            reqParam.Invoke="/nhtsaMakeModelYear/queryMake";
            reqParam.Content= JSON.toJSONString(param);
            reqParam.ContentType="application/json";

            OperatingResult ret = CloudServices.getInstance().getAuthSvc2().callMemberService(reqParam);
            if (ret != null) {
                retResult(callback, JSON.toJSONString(ret));
                return;
            }
        }
        retResult(callback, 20001, true);
    }
    public void queryYear(CallbackContext callback, JSONArray args) {

        submitInThreadPool(() -> doQueryYear(args, callback));

    }

    /**
     * Follows the same pattern as doQueryMake but adds model to the body and calls the queryYear
     * path.
     */
    private void doQueryYear(JSONArray args,CallbackContext callback){
        boolean isLogined = BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn() ;
        if (isLogined) {
            JsonHelper jHelper = JsonHelper.Holder.INSTANCE;
            JSONObject jParams = jHelper.getFirstObject(args);
            String cultureInfo = jHelper.getStringField(jParams, "cultureInfo");
            int  type  = jHelper.getIntField(jParams, "type");
            String make = jHelper.getStringField(jParams, "make");
            String model = jHelper.getStringField(jParams, "model");
            int PageIndex=jHelper.getIntField(jParams, "PageIndex");
            int  PageSize =jHelper.getIntField(jParams, "PageSize");

            Map<String, Object> param = new HashMap<String, Object>();
            param.put("cultureInfo",cultureInfo);
            param.put("type",type);
            param.put("make",make);
            param.put("model",model);
            param.put("PageIndex",PageIndex);
            param.put("PageSize",PageSize);

            ReqMemberCallServiceParameter reqParam = new ReqMemberCallServiceParameter();
            reqParam.UserToken = BaseApplicationPlugin.draroNexContext.loginManager.getUserToken();
            reqParam.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
            reqParam.ServiceName= "draronex-pubquery";
            reqParam.Invoke="/nhtsaMakeModelYear/queryYear";
            reqParam.Content= JSON.toJSONString(param);
            reqParam.ContentType="application/json";

            OperatingResult ret = CloudServices.getInstance().getAuthSvc2().callMemberService(reqParam);
            if (ret != null) {
                retResult(callback, JSON.toJSONString(ret));
                return;
            }
        }
        retResult(callback, 20001, true);
    }
    public void queryModel(CallbackContext callback, JSONArray args) {
        submitInThreadPool(() -> doQueryModel(args, callback));
    }
    /**
     * Sends exactly the same body fields as doQueryYear; only the invoked path, queryModel,
     * differs.
     */
    private void doQueryModel(JSONArray args,CallbackContext callback){
        boolean isLogined = BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn() ;
        if (isLogined) {
            JsonHelper jHelper = JsonHelper.Holder.INSTANCE;
            JSONObject jParams = jHelper.getFirstObject(args);
            String cultureInfo = jHelper.getStringField(jParams, "cultureInfo");
            int  type  = jHelper.getIntField(jParams, "type");
            String make = jHelper.getStringField(jParams, "make");
            String model = jHelper.getStringField(jParams, "model");
            int PageIndex=jHelper.getIntField(jParams, "PageIndex");
            int  PageSize =jHelper.getIntField(jParams, "PageSize");

            Map<String, Object> param = new HashMap<String, Object>();
            param.put("cultureInfo",cultureInfo);
            param.put("type",type);
            param.put("make",make);
            param.put("model",model);
            param.put("PageIndex",PageIndex);
            param.put("PageSize",PageSize);

            ReqMemberCallServiceParameter reqParam = new ReqMemberCallServiceParameter();
            reqParam.UserToken = BaseApplicationPlugin.draroNexContext.loginManager.getUserToken();
            reqParam.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
            reqParam.ServiceName= "draronex-pubquery";
            reqParam.Invoke="/nhtsaMakeModelYear/queryModel";
            reqParam.Content= JSON.toJSONString(param);
            reqParam.ContentType="application/json";

            OperatingResult ret = CloudServices.getInstance().getAuthSvc2().callMemberService(reqParam);
            if (ret != null) {
                retResult(callback, JSON.toJSONString(ret));
                return;
            }
        }
        retResult(callback, 20001, true);
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void invokeGetMessage(InfomationExecutor executor, CallbackContext callback) { executor.doGetMessage(callback); }
    /**
     * These entry points skip submitInThreadPool, so the work runs on whatever thread calls them.
     */
    public static void invokeGetNoReadMessageCount(InfomationExecutor executor, CallbackContext callback) { executor.doGetNoReadMessageCount(callback); }
    public static void invokeClearMessage(InfomationExecutor executor, JSONArray args, CallbackContext callback) { executor.clearMessageBody(args, callback); }
    public static void invokeMarkMessage(InfomationExecutor executor, JSONArray args, CallbackContext callback) { executor.doMarkMessage(args, callback); }
    public static void invokeReadPushMessage(InfomationExecutor executor, JSONArray args, CallbackContext callback) { executor.doReadPushMessage(args, callback); }
    public static void invokeQueryModel(InfomationExecutor executor, JSONArray args, CallbackContext callback) { executor.doQueryModel(args, callback); }
    public static void invokeQueryMake(InfomationExecutor executor, JSONArray args, CallbackContext callback) { executor.doQueryMake(args, callback); }
    public static void invokeQueryYear(InfomationExecutor executor, JSONArray args, CallbackContext callback) { executor.doQueryYear(args, callback); }
    public static void invokeGetPagedMessage(InfomationExecutor executor, JSONArray args, CallbackContext callback) { executor.doGetPagedMessage(args, callback); }
    public static void invokeQueryNhtsaSafetyRatings(InfomationExecutor executor, JSONArray args, CallbackContext callback) { executor.doQueryNhtsaSafetyRatings(args, callback); }
}
