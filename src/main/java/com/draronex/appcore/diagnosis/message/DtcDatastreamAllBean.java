/*
 * Holds one diagnostic report (vehicle identity fields, per-module ECU info, trouble codes and
 * live data items, plus freeze-frame groups kept apart from the modules) and turns it into JSON
 * text by hand. Each toJson opens an object and writes its string fields through fastjson's
 * JSON.toJSONString, with null replaced by an empty string. It then walks each child array and
 * appends the children's own toJson output, joined by commas. DtcCdsAllBean.covertTo reshapes a
 * report into a per-module trouble-code tree in which each code carries the freeze-frame items
 * whose code matches it. That tree has its own toJson.
 */
package com.draronex.appcore.diagnosis.message;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class DtcDatastreamAllBean implements Serializable {
    public String title; //功能名称
    public String vin;
    public String vehicleName;  //车辆的品牌名称
    public String modelName;    //车辆的车型名称
    public String mileage;      //发动机工作时间或里程数
    public String diagPath;
    public String serialNum;
    /**
     * Freeze frames are not nested under modules; covertTo links them to trouble codes only by
     * equal code strings.
     */
    public FreezonData[] freezonData; //冻结帧数据
    public ModuleData[] moduleData;

    /**
     * Keys are written in a fixed order that differs from field order: title, vin, mileage,
     * modelName, vehicleName, diagPath, serialNum, moduleData, freezonData. Null strings become ""
     * so every key is always present, and JSON.toJSONString supplies the quotes and escaping.
     */
    public String toJson(){
        StringBuilder data = new StringBuilder("{");
        data.append("\"title\":").append(JSON.toJSONString(null==title?"":title));
        data.append(",\"vin\":").append(JSON.toJSONString(null==vin?"":vin));
        data.append(",\"mileage\":").append(JSON.toJSONString(null==mileage?"":mileage));
        data.append(",\"modelName\":").append(JSON.toJSONString(null==modelName?"":modelName));
        data.append(",\"vehicleName\":").append(JSON.toJSONString(null==vehicleName?"":vehicleName));
        data.append(",\"diagPath\":").append(JSON.toJSONString(null==diagPath?"":diagPath));
        data.append(",\"serialNum\":").append(JSON.toJSONString(null==serialNum?"":serialNum));
        // A null array and an empty one both come out as [].
        data.append(",\"moduleData\":[");
        if(null!=moduleData){
            for(int i=0; i<moduleData.length; i++){
                data.append(moduleData[i].toJson());
                // The comma goes after every element but the last, so two modules give [m0,m1]
                // with no trailing comma.
                if(i<moduleData.length-1){
                    data.append(",");
                }
            }
        }
        data.append("]");
        data.append(",\"freezonData\":[");
        if(null!=freezonData){
            for(int i=0; i<freezonData.length; i++){
                data.append(freezonData[i].toJson());
                if(i<freezonData.length-1){
                    data.append(",");
                }
            }
        }
        data.append("]");
        data.append("}");
        return data.toString();
    }

    /**
     * One diagnosed module. Its JSON always carries the three arrays ecu, troubleCode and
     * dataStream, each written as [] when null.
     */
    public static class ModuleData implements Serializable {
        public String name;
        public ECUInfo[] ecu;
        public TroubleCode[] troubleCode;
        public DataStream[] dataStream;

        /**
         * Nested output comes from each child's own toJson, so a change to a child's format shows
         * up inside every module entry.
         */
        public String toJson(){
            StringBuilder data = new StringBuilder("{");
            data.append("\"name\":").append(JSON.toJSONString(null==name?"":name));
            data.append(",\"ecu\":[");
            if(null!=ecu){
                for(int i=0; i<ecu.length; i++){
                    data.append(ecu[i].toJson());
                    if(i<ecu.length-1){
                        data.append(",");
                    }
                }
            }
            data.append("]");

            data.append(",\"troubleCode\":[");
            if(null!=troubleCode){
                for(int i=0; i<troubleCode.length; i++){
                    data.append(troubleCode[i].toJson());
                    if(i<troubleCode.length-1){
                        data.append(",");
                    }
                }
            }
            data.append("]");

            data.append(",\"dataStream\":[");
            if(null!=dataStream){
                for(int i=0; i<dataStream.length; i++){
                    data.append(dataStream[i].toJson());
                    if(i<dataStream.length-1){
                        data.append(",");
                    }
                }
            }
            data.append("]");

            data.append("}");
            return data.toString();
        }
    }

    /**
     * A single name/value line of ECU information; both parts are written as JSON strings.
     */
    public static class ECUInfo implements Serializable {
        public String name;
        public String value;

        public String toJson(){
            return "{\"name\":"+JSON.toJSONString(null==name?"":name)+
                    ",\"value\":"+JSON.toJSONString(null==value?"":value)+
                    "}";
        }
    }

    public static class TroubleCode implements Serializable { //故障码
        public String code;     //故障码
        public String text;     //故障码描述
        public String state;    //故障码状态
        /**
         * Writes code, text and state in that order; a null value becomes "".
         */
        public String toJson(){
            return "{\"code\":"+JSON.toJSONString(null==code?"":code)+
                    ",\"text\":"+JSON.toJSONString(null==text?"":text)+
                    ",\"state\":"+JSON.toJSONString(null==state?"":state)+
                    "}";
        }
    }

    public static class DataStream implements Serializable { //数据流
        public String name;  //项目名称
        public String text;  //项目描述
        public String unit;    //项目单位
        /**
         * max and min are held and written as JSON strings, not numbers, so their text passes
         * through unchanged.
         */
        public String max;  //项目值最大值
        public String min;  //项目值最小值
        public String toJson(){
            return "{\"name\":"+JSON.toJSONString(null==name?"":name)+
                    ",\"text\":"+JSON.toJSONString(null==text?"":text)+
                    ",\"unit\":"+JSON.toJSONString(null==unit?"":unit)+
                    ",\"max\":"+JSON.toJSONString(null==max?"":max)+
                    ",\"min\":"+JSON.toJSONString(null==min?"":min)+
                    "}";
        }
    }

    public static class FreezonData implements Serializable { //冻结帧
        public boolean isNoTrouble;     //是否具有故障码
        public Freezon[] freezon;       //故障码与帧数据对应关系
        public String toJson(){
            StringBuilder data = new StringBuilder("{");
            // isNoTrouble is written under the key noTrouble as a bare true or false, not as a
            // quoted string.
            data.append("\"noTrouble\":").append(isNoTrouble?"true":"false");
            data.append(",\"freezon\":[");
            if(null!=freezon){
                for(int i=0; i<freezon.length; i++){
                    data.append(freezon[i].toJson());
                    if(i<freezon.length-1){
                        data.append(",");
                    }
                }
            }
            data.append("]");
            data.append("}");
            return data.toString();
        }
    }

    /**
     * Pairs one trouble code with its frame items; code is the key covertTo matches against
     * TroubleCode.code.
     */
    public static class Freezon implements Serializable {
        public String code;                     //故障码
        public FrozenDataStream[] dataStream;   //帧数据
        public String toJson(){
            StringBuilder data = new StringBuilder("{");
            data.append("\"code\":").append(JSON.toJSONString(null==code?"":code));
            data.append(",\"dataStream\":[");
            if(null!=dataStream){
                for(int i=0; i<dataStream.length; i++){
                    data.append(dataStream[i].toJson());
                    if(i<dataStream.length-1){
                        data.append(",");
                    }
                }
            }
            data.append("]");
            data.append("}");
            return data.toString();
        }
    }

    public static class FrozenDataStream implements Serializable {  //冻结帧数据流
        public String name;  //冻结帧项目名称
        public String value;  //冻结帧项目内容
        public String unit;    //冻结帧项目单位
        public String toJson(){
            return "{\"name\":"+JSON.toJSONString(null==name?"":name)+
                    ",\"value\":"+JSON.toJSONString(null==value?"":value)+
                    ",\"unit\":"+JSON.toJSONString(null==unit?"":unit)+
                    "}";
        }
    }

    /**
     * Reduced form of a report that keeps only the title and modules. The vin, vehicle, mileage,
     * path and serial fields are not carried over, and freeze frames live under each trouble code
     * instead of beside the modules.
     */
    public static class DtcCdsAllBean implements Serializable {
        public String title; //功能名称
        public ModuleDataInner[] moduleData;

        /**
         * Produces {"title":...,"moduleData":[...]} with the same null-to-"" and comma rules as
         * the outer toJson.
         */
        public String toJson(){
            StringBuilder data = new StringBuilder("{");
            data.append("\"title\":").append(JSON.toJSONString(null==title?"":title));
            data.append(",\"moduleData\":[");
            if(null!=moduleData){
                for(int i=0; i<moduleData.length; i++){
                    data.append(moduleData[i].toJson());
                    if(i<moduleData.length-1){
                        data.append(",");
                    }
                }
            }
            data.append("]");
            data.append("}");
            return data.toString();
        }

        /**
         * Builds a new tree from bean without changing it. A null bean yields an object with every
         * field null, whose toJson is {"title":"","moduleData":[]}.
         */
        public static DtcCdsAllBean covertTo(DtcDatastreamAllBean bean){
            DtcCdsAllBean covert = new DtcCdsAllBean();
            if(null==bean){
                return covert;
            }
            covert.title = bean.title;
            // With no modules, only the title is copied and moduleData stays null.
            if(null==bean.moduleData||bean.moduleData.length<=0){
                return covert;
            }
            covert.moduleData = new ModuleDataInner[bean.moduleData.length];
            for(int i=0; i<bean.moduleData.length; i++){
                covert.moduleData[i] = new ModuleDataInner();
                covert.moduleData[i].name = bean.moduleData[i].name;
                // A module without trouble codes keeps its name, but its troubleCode stays null,
                // which serializes as [].
                if(null==bean.moduleData[i].troubleCode||bean.moduleData[i].troubleCode.length<=0){
                    continue;
                }
                covert.moduleData[i].troubleCode = new TroubleCodeInner[bean.moduleData[i].troubleCode.length];
                for(int j=0; j<bean.moduleData[i].troubleCode.length; j++){
                    covert.moduleData[i].troubleCode[j] = new TroubleCodeInner();
                    covert.moduleData[i].troubleCode[j].code = bean.moduleData[i].troubleCode[j].code;
                    covert.moduleData[i].troubleCode[j].text = bean.moduleData[i].troubleCode[j].text;
                    covert.moduleData[i].troubleCode[j].state = bean.moduleData[i].troubleCode[j].state;

                    // With no freeze-frame groups, codes are copied with dataStream left null.
                    if(null==bean.freezonData||bean.freezonData.length<=0){
                        continue;
                    }
                    // The search runs group by group (k), then entry by entry (m), and the first
                    // entry with an equal code and a non-empty dataStream wins. Example: if code A
                    // matches an entry with no items in group 0 and one with three items in group
                    // 1, it gets those three items.
                    boolean found = false;
                    for(int k=0;k<bean.freezonData.length&&!found; k++){
                        if(null==bean.freezonData[k].freezon||bean.freezonData[k].freezon.length<=0){
                            continue;
                        }
                        for(int m=0; m<bean.freezonData[k].freezon.length; m++){
                            if(!TextUtils.equals(bean.moduleData[i].troubleCode[j].code,bean.freezonData[k].freezon[m].code)){
                                continue;
                            }
                            // A matching entry with no items does not stop the search; later
                            // entries and groups are still tried.
                            if(null==bean.freezonData[k].freezon[m].dataStream||bean.freezonData[k].freezon[m].dataStream.length<=0){
                                continue;
                            }
                            // Items are copied field by field into new inner objects, so the
                            // result shares only the String values with bean.
                            covert.moduleData[i].troubleCode[j].dataStream = new FrozenDataStreamInner[bean.freezonData[k].freezon[m].dataStream.length];
                            for(int n=0; n<bean.freezonData[k].freezon[m].dataStream.length; n++){
                                covert.moduleData[i].troubleCode[j].dataStream[n] = new FrozenDataStreamInner();
                                covert.moduleData[i].troubleCode[j].dataStream[n].name = bean.freezonData[k].freezon[m].dataStream[n].name;
                                covert.moduleData[i].troubleCode[j].dataStream[n].value = bean.freezonData[k].freezon[m].dataStream[n].value;
                                covert.moduleData[i].troubleCode[j].dataStream[n].unit = bean.freezonData[k].freezon[m].dataStream[n].unit;
                            }
                            found = true; //跳过已找到的数据
                            // break leaves the entry loop and found ends the group loop, so later
                            // matches for this code are ignored. Each code is searched afresh, so
                            // one frame entry can feed several codes that have the same code
                            // string.
                            break;
                        }
                    }
                }
            }
            return covert;
        }

        /**
         * Module node of the reduced tree; troubleCode is null when the source module had none.
         */
        public static class ModuleDataInner implements Serializable {
            public String name;
            public TroubleCodeInner[] troubleCode;

            public String toJson(){
                StringBuilder data = new StringBuilder("{");
                data.append("\"name\":").append(JSON.toJSONString(null==name?"":name));
                data.append(",\"troubleCode\":[");
                if(null!=troubleCode){
                    for(int i=0; i<troubleCode.length; i++){
                        data.append(troubleCode[i].toJson());
                        if(i<troubleCode.length-1){
                            data.append(",");
                        }
                    }
                }
                data.append("]");
                data.append("}");
                return data.toString();
            }
        }

        public static class TroubleCodeInner implements Serializable { //故障码
            public String code;     //故障码
            public String text;     //故障码描述
            public String state;    //故障码状态
            public FrozenDataStreamInner[] dataStream; //数据流

            /**
             * dataStream is null when no freeze-frame entry matched this code, and it then
             * serializes as [].
             */
            public String toJson(){
                StringBuilder data = new StringBuilder("{");
                data.append("\"code\":").append(JSON.toJSONString(null==code?"":code));
                data.append(",\"text\":").append(JSON.toJSONString(null==text?"":text));
                data.append(",\"state\":").append(JSON.toJSONString(null==state?"":state));
                data.append(",\"dataStream\":[");
                if(null!=dataStream){
                    for(int i=0; i<dataStream.length; i++){
                        data.append(dataStream[i].toJson());
                        if(i<dataStream.length-1){
                            data.append(",");
                        }
                    }
                }
                data.append("]");
                data.append("}");
                return data.toString();
            }
        }

        public static class FrozenDataStreamInner implements Serializable {  //冻结帧数据流
            public String name;  //冻结帧项目名称
            public String value;  //冻结帧项目内容
            public String unit;    //冻结帧项目单位

            /**
             * Uses the same field order and null handling as FrozenDataStream.toJson.
             */
            public String toJson(){
                return "{\"name\":"+JSON.toJSONString(null==name?"":name)+
                        ",\"value\":"+JSON.toJSONString(null==value?"":value)+
                        ",\"unit\":"+JSON.toJSONString(null==unit?"":unit)+
                        "}";
            }
        }
    }
}
