/*
 * Defines a serializable event envelope, with a string code, a typed data payload and a string
 * source, plus the result types that a diagnostic app sends as payloads to its web front end. An
 * event is built through chained setters that each return the same instance. It is then rendered
 * either by toStringJson, which assembles a three-key object by hand, or by toString, which passes
 * the whole object to JsonUtil. The nested classes are plain holders with public fields. A few,
 * such as VinVehicleInfo, write their own JSON in toString, and several declare constants naming
 * the operation codes and states used with their string fields.
 */
package com.peldatix;

import android.text.TextUtils;

import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.dcloud.result.EcuListFileResult;
import com.draronex.dcloud.result.UserScoreResult;

import app.datastream.PlayState;
import json.JsonUtil;
import app.files.FileInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class JavascriptEvent<DType> implements Serializable {

    /**
     * Written under the code key by toStringJson. A null or empty code becomes an empty quoted
     * string there, never the literal null.
     */
    private String code;
    /**
     * toStringJson only handles this when it holds a String, and it copies that String into the
     * output without adding quotes.
     */
    private DType  data;
    /**
     * Handled like code: null or empty is rendered as an empty quoted string.
     */
    private String from;

    /**
     * format json param
     */
    private String checkParam(String param) {
        // TextUtils.isEmpty treats null and zero length alike, so both produce a pair of quotes
        // rather than the word null.
        if (TextUtils.isEmpty(param)) {
            return "\"\"";
        }
        // A non-empty value is wrapped in double quotes as it stands.
        return "\"" + param + "\"";
    }
    /**
     * object to json
     */
    public  String  toStringJson(){
        // Builds the keys in the fixed order code, data, from. code and from use the String
        // overload of checkParam, while data uses the DType overload. Example: code UPDATE, data
        // {"a":1} and from null give {"code":"UPDATE","data":{"a":1},"from":""}.
        StringBuilder sb = new StringBuilder();
        sb.append("{").
                append("\"code\"").
                append(":").
                append(checkParam(this.code)).
                append(",");
        sb.append("\"data\"").
                append(":").
                append(checkParam(this.data)).
                append(",");
        sb.append("\"from\"").
                append(":").
                append(checkParam(this.from));
        sb.append("}");
        String json = sb.toString();
        sb.setLength(0);
        return json;
    }

    /**
     * Data is cast to String, so toStringJson throws ClassCastException if DType holds any other
     * type. Null data is written as null and empty data as an empty quoted string.
     */
    private String checkParam(DType param) {
        String code = "";
        if (param == null){
          return "null";
        }else {
            code = (String) param;
            if(TextUtils.isEmpty(code)) {
                return "\"\"";
            }else{
                // Non-empty data is inserted without surrounding quotes, so the string must
                // already be JSON text. A payload of [1,2] yields the array [1,2], while a bare
                // word such as OK would leave the whole output invalid.
                return code;
            }
        }
    }



    // region Properties

    public String getCode() {
        return code;
    }

    public DType getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Each setter returns this, so calls chain, for example new
     * JavascriptEvent<String>().setCode(...).setData(...).setFrom(...).
     */
    public JavascriptEvent<DType> setCode(String code) {
        this.code = code;
        return this;
    }

    public JavascriptEvent<DType> setData(DType data) {
        this.data = data;
        return this;
    }

    public JavascriptEvent<DType> setFrom(String from) {
        this.from = from;
        return this;
    }

    @Override
    public String toString() {
        // Unlike toStringJson, this leaves the whole object to JsonUtil, so the String-only data
        // handling of checkParam is not used on this path.
        return JsonUtil.toJSONString(this);
    }

    // endregion

    /* region Define all event result */


    public static class UpdateResult implements Serializable {
        public int errorCode;
        public String errorText;
    }


    public static class ActivateResult implements Serializable {
        public int errorCode;
        public String errorText;
    }

    public static class PackageInstallResult implements Serializable {
        public boolean success;
        public String path;
        /**
         * Boxed Integer, so this error code can be left null, unlike the int error codes of the
         * other result types.
         */
        public Integer errorCode;
        public String errorText;
    }


    public static class DownloadProgressResult implements Serializable {
        public String owner;
        public String url;
        /**
         * Boxed Long sizes may be null when unset. progress is a plain int and defaults to 0.
         */
        public Long totalSize;
        public Long currentSize;
        public int progress;
    }

    public static class ApplicationMessage implements Serializable {
        /**
         * Values for msgType. MainActivity.exitApp sends a TOAST message with toastText filled in.
         */
        public static final String MESSAGE_TYPE_TOAST = "TOAST";
        public static final String MESSAGE_TYPE_EXITING = "EXITING";

        public String msgType;
        public String toastText;
    }

    public static class SelfTestItemResult implements Serializable {
        public int item;
        public boolean state;
    }

    public static class GenerateReportPDFResult implements Serializable {
        public boolean state;
        public int reportId;
        public String pdfPath;
    }

    public static class SendMailResult implements Serializable {
        public boolean state;
        public int errorCode;
        public String errorText;

        public SendMailResult(){}

        /**
         * state is derived from the code, and only zero counts as success. For example, new
         * SendMailResult(0) has state true and new SendMailResult(3) has state false. errorText is
         * set to an empty string in both cases.
         */
        public SendMailResult(int code){
            this.errorCode = code;
            this.errorText = "";
            this.state = (errorCode == 0);
        }
    }

    /**
     * 上传Vin码结果
     */
    public static class UploadVinResult extends SendMailResult {
        public UploadVinResult(){
        }

        /**
         * Delegates to SendMailResult(int), so code 0 gives state true and any other code gives
         * state false.
         */
        public UploadVinResult(int code){
            super(code);
        }
    }

    public static class RestApiResult implements Serializable {
        public String url;
        public String data;
        public int errorCode;
        public String errorText;
    }

    public static class UserDownloadState implements Serializable {
        public final static String STATE_START = "START";
        public final static String STATE_PROGRESS = "PROGRESS";
        public final static String STATE_COMPLETED = "COMPLETED";
        public final static String STATE_TASK_END = "TASK_END";

        public String state;
        public String targetFile;
        public boolean hasError;
        public String errorText;
        public int errorCode;
        public long currentSize;
        public long totalSize;
        public String url;

        public int successNum;
        public int failedNum;
        public int canceledNum;
        public boolean canceled;
    }

    // region Storage Operation function.

    public static class StorageOperationResult implements Serializable {
        public static final String OPERATION_LIST_NODE = "LIST_NODE";
        public static final String OPERATION_ADD_NODE = "ADD_NODE";
        public static final String OPERATION_DEL_NODE = "DEL_NODE";
        public static final String OPERATION_COPY_NODE = "COPY_NODE";

        public String optCode;
        public boolean state;
        public FileInfo[] list;
        public String fromPath;
        public String toPath;
    }

    // endregion

    /**
     * Represents an external app config.
     */
    public static class ExternalApp implements Serializable {

        /**
         * 应用id
         */
        public String appId;

        /**
         * 应用包名
         */
        public String packageName;

        public String url;
    }

    /**
     * VIN车型数据库安装、卸载、下载、检查等操作状态
     *
     * @data {optCode: String, optStat: String, state: boolean, downloadState: DownloadProgressResult}
     */
    public static class VINDatabaseState implements Serializable {

        /**
         * Operation codes for optCode. OPERATION_STATE_BEGIN and OPERATION_STATE_END are the phase
         * values for optStat, matching the data shape in the class comment.
         */
        public static final String OPERATION_REMOTE_CHECK = "REMOTE_CHECK";
        public static final String OPERATION_LOCAL_CHECK = "LOCAL_CHECK";
        public static final String OPERATION_DOWNLOAD = "DOWNLOAD";
        public static final String OPERATION_INSTALL = "INSTALL";
        public static final String OPERATION_UNINSTALL = "UNINSTALL";

        public static final String OPERATION_STATE_BEGIN = "BEGIN";
        public static final String OPERATION_STATE_END = "END";

        public String optCode;
        public String optStat;
        public boolean state;
        /**
         * Nested progress holder, so a VIN database download status carries the same owner, url,
         * size and progress fields as a DownloadProgressResult.
         */
        public DownloadProgressResult downloadState;
    }

    public static class ECUDataUpdataResult implements Serializable {
        public String data;
        public int errorCode;
        public String errorText;
    }

    /**
     * Adds errorCode and errorText to the inherited local ECU data model, so one payload carries
     * both the data and any failure.
     */
    public static class EcuDataLocalResult extends EcuDataLocalModel {
        public int errorCode;
        public String errorText;

    }

    /**
     * Same pattern as EcuDataLocalResult: the inherited list-file result plus an error code and
     * text.
     */
    public static class ECUDataListFileResult extends EcuListFileResult {
        public int errorCode;
        public String errorText;
    }

    /**
     * Same pattern for the inherited user score result.
     */
    public static class ECUDataUserScoreResult extends UserScoreResult {
        public int errorCode;
        public String errorText;
    }

    /**
     * 车型信息结果
     */
    public static class VinVehicleInfo implements Serializable {
        /**
         * 车型列表
         */
        public List<VinVehicleInfoItem> items;

        /**
         * 错误码
         */
        public int errorCode;

        /**
         * VIN码
         */
        public String vin;

        /**
         * vin information item.
         */
        public static class VinVehicleInfoItem implements Serializable {
            public String packageCode;
            public String vehicleName;
            public String category;
            /**
             * Defaults to 1 when not set, and toString writes it as an unquoted number.
             */
            public int isNegation = 1;

            /**
             * Null and empty lists are answered directly: null gives the literal null and an empty
             * list gives []. Otherwise the text starts with a bracket, and each item's toString
             * followed by a comma is appended in list order.
             */
            public static String toJsonArrayString(List<VinVehicleInfoItem> items) {
                if (items == null) {
                    return "null";
                }
                if (items.size() == 0){
                  return "[]";
                }

                String jsonText = "[";
                for (VinVehicleInfoItem item : items) {
                    jsonText = androidx.activity.b_2.t(jsonText).append(item.toString()).append(",").toString();
                }
                if (jsonText.length() > 1){
                    jsonText = androidx.activity.b_2.k(jsonText, 1, 0);
                }
                return androidx.activity.b_2.m(jsonText, "]");
            }

            @Override
            public String toString() {
                // Locale.ENGLISH keeps %d in ASCII digits whatever the device locale. String
                // fields are placed inside quotes as given, so a null field appears as the quoted
                // text null.
                return String.format(Locale.ENGLISH,
                        "{\"packageCode\":\"%s\",\"vehicleName\":\"%s\",\"category\":\"%s\", \"isNegation\":%d}",
                        this.packageCode,
                        this.vehicleName,
                        this.category,
                        this.isNegation);
            }
        }

        @Override
        public String toString() {
            // vin is quoted, while items is inserted raw from toJsonArrayString. A null list
            // therefore gives "items":null and an empty one gives "items":[].
            return String.format(Locale.ENGLISH,
                    "{\"vin\":\"%s\",\"items\":%s}",
                    this.vin,
                    VinVehicleInfoItem.toJsonArrayString(this.items));
        }
    }

    public static class DataStreamPlayerState implements Serializable {
        /**
         * Operation codes for optCode. notification carries a PlayState alongside them.
         */
        public static final String OPERATION_START = "START";
        public static final String OPERATION_STOP = "STOP";
        public static final String OPERATION_PAUSE = "PAUSE";
        public static final String OPERATION_RESUME = "RESUME";
        public static final String OPERATION_FRAME = "FRAME";

        public String optCode;
        public boolean state;
        public PlayState notification;
    }

    // data stream recorder(recording) state
    public static class DataStreamRecorderState implements Serializable {
        /**
         * Operation codes for optCode. The recorder state carries only the code and a success
         * flag.
         */
        public static final String OPERATION_START = "START";
        public static final String OPERATION_STOP = "STOP";

        public String optCode;
        public boolean state;
    }

    // data stream exporter
    public static class DataStreamExporterState implements Serializable {
        /**
         * Operation codes for optCode. The exporter state also carries the export directory and
         * file paths.
         */
        public static final String OPERATION_START = "START";
        public static final String OPERATION_STOP = "STOP";

        public String optCode;
        public String exportPath;
        public String exportFilePath;
        public boolean state;
    }

    public static class PrintPdfState implements Serializable {
        public boolean state;
        public String filePath;
    }

    /* endregion */
}
