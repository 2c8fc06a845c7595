/*
 * Keeps a local _IDM table, mapping IDM codes to package IDs, in step with the cloud, and looks up
 * the mapping for a diagnostic message. The public methods only post messages to the schedule
 * handler; handleMessage does the network, database and callback work. onStart queues a cloud
 * fetch 3000 ms later, which turns the cloud list into time-stamped IDMMappingInfo rows and queues
 * them for a replace-all insert. selectIDMURI queues JSON whose data field names the IDM and the
 * package, and handleMessage hands the callback the matching row, or null when no row matches.
 */
package com.draronex.appcore.idm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.IDMMappingInfo;
import com.draronex.appcore.diagnosis.message.CtrlIDMMessage;
import com.draronex.dcloud.parameter.CallServiceParameter;
import com.draronex.dcloud.result.IDMBindConfig;
import com.draronex.dcloud.result.SessionResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.ScheduleMachine;
import com.draronex.diagnostic.framework.TimestampFormatter;
import com.draronex.settings.model.UserProfile;

import app.context.DraroNexContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.quaretro.DummyServiceBase;
import app.quaretro.DummyServiceFallback;

import storage.DatabaseHelper;

public class IDMManager extends ScheduleMachine implements IIDM {

    /**
     * Supplies the culture and session ID read by getCulture and getSessionID.
     */
    private DraroNexContext application;
    private IIDMMappingModelCallback mCallback;
    /**
     * Database wrapper over the _IDM table, created from the application's context.
     */
    private DummyServiceFallback idmMappingDatabase;


    /**
     * Message codes for handleMessage: cloud fetch, table replace, and lookup.
     */
    private static final int WHAT_GET_IDM_NET_CONFIGDATAS = 0x7FF;

    private static final int WHAT_IDM_INSERT = 0x800;

    private static final int WHAT_GET_IDM_CLEAR = 0x801;

    /**
     * The IDM, formatted as 0x plus eight upper-case hex digits, and the package name from the
     * last lookup request.
     */
    private String dianosIDM;
    private String dianosPackName;

    public IDMManager(DraroNexContext app, IIDMMappingModelCallback callback) {
        super();
        this.application = app;
        this.mCallback = callback;
        this.idmMappingDatabase = new DummyServiceFallback(this.application.context);
    }

    /**
     * Returns "" when any link in settings.state.appInfo is missing or the culture is empty, and
     * never returns null.
     */
    private String getCulture() {
        String result = "";
        if ((this.application != null) && (this.application.settings != null)) {
            if ((this.application.settings.state == null) || (this.application.settings.state.appInfo == null)) {

                return result;
            }
            UserProfile userProfile = this.application.settings.state.appInfo.getUserProfile();
            if ((userProfile != null) && (!TextUtils.isEmpty(userProfile.getCulture()))) {
                result = userProfile.getCulture();
            }
        }
        return result;
    }

    /**
     * Walks the settings the same way for the login session ID; "" makes the config fetch return
     * early.
     */
    private String getSessionID() {
        String result = "";
        if ((this.application != null) && (this.application.settings != null)) {
            if (this.application.settings.state == null) {
                return result;
            }
            SessionResult loginResult = this.application.settings.state.loginResult;
            if ((loginResult != null) && (!TextUtils.isEmpty(loginResult.SessionID))) {
                result = loginResult.SessionID;
            }
        }
        return result;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_GET_IDM_NET_CONFIGDATAS:
                CallServiceParameter item4IDMConfigArgs = new CallServiceParameter();
                item4IDMConfigArgs.Content = "name=sb";
                item4IDMConfigArgs.SessionID = getSessionID();
                item4IDMConfigArgs.CultureInfo = getCulture();

                if (TextUtils.isEmpty(item4IDMConfigArgs.SessionID)) {
                    return;
                }

                StateResult item4IDMConfigResult = CloudServices.getInstance().getCallSvc().getIdmBindConfigs(item4IDMConfigArgs);
                // The server's StateResult is nested in the outer result's data, and that inner
                // result must report success and carry data.
                if ((item4IDMConfigResult != null) && (item4IDMConfigResult.data != null) && (((StateResult) item4IDMConfigResult.data).isSuccess()) && (((StateResult) item4IDMConfigResult.data).data != null)) {


                    List<IDMBindConfig> configs = (List<IDMBindConfig>) ((StateResult) item4IDMConfigResult.data).data;

                    List<IDMMappingInfo> idmMappings = new ArrayList<IDMMappingInfo>();

                    for (IDMBindConfig mData : configs) {
                        IDMMappingInfo mDto = new IDMMappingInfo();

                        mDto.idm = mData.idm;
                        mDto.packid = mData.packid;
                        // Each row is stamped with the local time at which it was converted.
                        TimestampFormatter formatter = TimestampFormatter.getInstance();
                        formatter.ensureFormatter();
                        mDto.time = formatter.currentTimestamp();
                        idmMappings.add(mDto);
                    }

                    // The insert is queued rather than run inline, so it executes after this
                    // message on the same handler.
                    syncIDMData2Database(idmMappings);
                }

                break;

            case WHAT_IDM_INSERT:
                // The table is cleared inside the transaction below, so if insertion fails the old
                // rows stay. After success it holds only the latest cloud list.
                List<IDMMappingInfo> models = (List<IDMMappingInfo>) msg.obj;
                DummyServiceBase database = this.idmMappingDatabase;
                // Column list and placeholders follow the declared fields of IDMMappingInfo
                StringBuilder sql = new StringBuilder();
                sql.append("REPLACE INTO _IDM");
                sql.append(" (");
                Field[] fields = IDMMappingInfo.class.getDeclaredFields();
                for (Field field : fields) {
                    sql.append(field.getName());
                    sql.append(",");
                }
                // Drops the trailing comma, so fields a, b and c give "REPLACE INTO _IDM (a,b,c)
                // VALUES (?,?,?);". The binding below uses the same fields array, so columns and
                // values line up whatever order getDeclaredFields returns.
                sql.replace(sql.length() - 1, sql.length(), "");
                sql.append(") ");
                sql.append(" VALUES ");
                sql.append("(");
                for (int i = 0; i < fields.length; i++) {
                    sql.append("?,");
                }
                sql.replace(sql.length() - 1, sql.length(), "");
                sql.append(")").append(";");
                // Try-with-resources closes both the statement and the database after the
                // transaction has ended.
                try (SQLiteDatabase db = ((DatabaseHelper) database.store).getWritableDatabase();
                     SQLiteStatement statement = db.compileStatement(sql.toString())) {
                    db.beginTransaction();
                    try {
                        // clear()'s delete, in this transaction so that a failure undoes it.
                        db.execSQL("DELETE FROM _IDM");
                        for (IDMMappingInfo model : models) {
                            for (int i = 0; i < fields.length; i++) {
                                // Each field is bound as a String. Any exception ends the whole
                                // batch, rolled back, in the catch below.
                                statement.bindString(i + 1, (String) fields[i].get(model));
                            }
                            // The compiled statement is reused, and each bind overwrites the
                            // previous row's value at that index.
                            statement.executeInsert();
                        }
                        // Without this call, endTransaction rolls back the delete and all the
                        // inserts.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case WHAT_GET_IDM_CLEAR:

                // With no callback there is no one to answer, so the message is dropped before
                // parsing.
                if (this.mCallback == null) {
                    return;
                }

                final String value = (String) msg.obj;
                if (TextUtils.isEmpty(value)) {
                    // An empty request gets an explicit null answer.
                    this.mCallback.onIDMMappingModelCallback(null);
                    return;
                }

                IDMMappingInfo mappingModel = null;
                com.alibaba.fastjson.JSONObject obj = JSON.parseObject(value);
                // An empty JSON object skips the lookup and answers null. A missing or empty data
                // field, or data that does not parse as CtrlIDMMessage, returns without a
                // callback.
                if (!obj.isEmpty()) {
                    if (!obj.containsKey("data")) {
                        return;
                    }
                    String data = obj.getString("data");

                    if (TextUtils.isEmpty(data)) {
                        return;
                    }

                    CtrlIDMMessage idmMessage = null;
                    try {
                        idmMessage = JSON.parseObject(data, CtrlIDMMessage.class);
                    } catch (Exception e) {
                        idmMessage = null;
                        e.printStackTrace();
                    }

                    if (idmMessage == null) {
                        return;
                    }

                    // An idm of 0x1234 becomes "0x00001234", the text passed as the idm query
                    // parameter.
                    dianosIDM = String.format(Locale.ENGLISH, "0x%08X", idmMessage.idm);
                    dianosPackName = idmMessage.packName;

                    if (!TextUtils.isEmpty(dianosPackName)) {

                        if (!TextUtils.isEmpty(dianosIDM)) {
                            DummyServiceBase queryDatabase = this.idmMappingDatabase;
                            String query = "SELECT * FROM _IDM WHERE idm=? AND packid=?;";
                            try (Cursor cursor = queryDatabase.queryRaw(query, new String[]{dianosIDM, dianosPackName})) {
                                if (cursor != null) {
                                    Field[] mappingFields = IDMMappingInfo.class.getDeclaredFields();
                                    // Only the first matching row is used.
                                    if (cursor.moveToNext()) {
                                        // Fill each declared field from the column of the same name
                                        IDMMappingInfo model = new IDMMappingInfo();
                                        for (int i = 0; i < mappingFields.length; i++) {
                                            String name = mappingFields[i].getName();
                                            int columnIndex = cursor.getColumnIndex(name);
                                            IDMMappingInfo.class.getDeclaredField(name);
                                            mappingFields[i].setAccessible(true);
                                            try {
                                                // Every column is read as a string, matching how the
                                                // insert binds the values.
                                                mappingFields[i].set(model, cursor.getString(columnIndex));
                                            } catch (IllegalAccessException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        mappingModel = model;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (this.mCallback == null) {

                    return;
                }

                this.mCallback.onIDMMappingModelCallback(mappingModel);
                break;
        }
    }

    @Override
    public void getIDMNetConfigData() {

        // With no handler available, the request is dropped.
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null) {
            return;
        }

        // The fetch runs 3000 ms later on the schedule handler.
        handler.sendEmptyMessageDelayed(WHAT_GET_IDM_NET_CONFIGDATAS, 3000L);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start queues a fresh cloud fetch.
        this.getIDMNetConfigData();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The raw JSON text is parsed later in handleMessage, and the answer arrives through the
     * callback.
     */
    @Override
    public void selectIDMURI(String idmMessage) {
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null) {
            return;
        }

        Message msg = handler.obtainMessage();
        msg.what = WHAT_GET_IDM_CLEAR;
        msg.obj = idmMessage;
        handler.sendMessage(msg);
    }

    /**
     * The queued insert first deletes every existing row, in the same transaction.
     */
    @Override
    public void syncIDMData2Database(List<IDMMappingInfo> mappings) {
        // With no handler available, the list is dropped.
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null) {
            return;
        }

        Message msg = handler.obtainMessage();
        msg.what = WHAT_IDM_INSERT;
        msg.obj = mappings;
        handler.sendMessage(msg);
    }

    @Override
    public void clear() {
        // Runs on the caller's thread rather than through the handler, outside any transaction.
        this.idmMappingDatabase.execSql("DELETE FROM _IDM", null);
    }

    /**
     * Receives the lookup result from handleMessage; null means no match or an empty request.
     */
    public static interface IIDMMappingModelCallback {
        void onIDMMappingModelCallback(IDMMappingInfo idm);
    }
}
