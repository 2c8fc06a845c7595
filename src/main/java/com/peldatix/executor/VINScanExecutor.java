package com.peldatix.executor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.peldatix.JavascriptEvent;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.appcore.backup.vin.UnknownVinBackups;
import com.draronex.appcore.database.OBDModel;
import com.draronex.appcore.database.SubsystemCount;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.appcore.vsearch.VehicleModel;
import com.draronex.dcloud.parameter.ReportVINParameter;
import com.draronex.dcloud.result.BooleanResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.SystemModel;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.FileCache;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.settings.model.UserProfile;

import app.vin.VinDatabaseFileLookup;
import app.vin.VinDatabaseManager;
import app.vin.VehicleDbHandlerContext;
import app.vin.VinInstallHandler;
import app.vin.VinPieceFileFilter;
import app.archive.FileUtils;
import app.context.DiagnosticRunner;
import app.quaretro.DummyServiceBase;
import app.quaretro.ObdDatabase;
import app.media.JsonHelper;
import image.ImageCompressor;
import sequential.BackupPaths;
import dorteza.VdbDatabaseHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VINScanExecutor extends ActionExecutor {

    public VINScanExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    public void getSystems(final CallbackContext callbackContext, JSONArray param) {
        this.submitInThreadPool(new Runnable() {
            public void run() {
                VINScanExecutor.this.getSystemsInternal(callbackContext);
            }
        });
    }

    private void getSystemsInternal(CallbackContext callbackContext) {
        int prot = 0;
        String languaeType = getCulture();
        String path = DummyServiceBase.extractDatabase(this.getActivity());
        if (TextUtils.isEmpty(path)) {
            StateResult<List<SystemModel>> empty = new StateResult<>();
            empty.code = 1;
            empty.msg = "no data";
            this.retResult(callbackContext, JSON.toJSONString(empty));
            return;
        }
        String data = "";

        ObdDatabase obdDatabase = new ObdDatabase(languaeType, path);

        ArrayList<String> systems = new ArrayList<>();
        if (obdDatabase.database != null) {
            StringBuilder str = new StringBuilder();
            str.append("select distinct system from ").append(obdDatabase.tableName).append(" WHERE prot = ").append(prot);
            String sql = str.toString();
            str.delete(0, str.length());

            Cursor cursor = null;
            try {
                cursor = obdDatabase.database.rawQuery(sql, null);
                while (cursor.getCount() > 0 && cursor.moveToNext()) {
                    data = cursor.getString(0);
                    if (!TextUtils.isEmpty(data)) {
                        systems.add(data);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        StateResult<List<SystemModel>> result = new StateResult<>();
        if (systems.isEmpty()) {
            result.code = 1;
            result.msg = "no data";
        } else {
            List<SystemModel> systemModels = new ArrayList<>();
            for (String system : systems) {
                SystemModel model = new SystemModel();
                model.name = system;
                model.title = system;
                List<String> subSystems = new ArrayList<>();
                if (obdDatabase.database != null && obdDatabase.database.isOpen()) {
                    StringBuilder str = new StringBuilder();
                    str.append("select distinct subSystem from ");
                    str.append(obdDatabase.tableName);
                    str.append(" where system=\"");
                    str.append(system);
                    str.append("\"");
                    str.append(" AND prot = ").append(prot);
                    String sql = str.toString();
                    str.delete(0, str.length());

                    Cursor cursor = null;
                    try {
                        cursor = obdDatabase.database.rawQuery(sql, null);
                        while (cursor.moveToNext()) {
                            data = cursor.getString(0);
                            if (!TextUtils.isEmpty(data)) {
                                subSystems.add(data);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                for (String subSystem : subSystems) {
                    SystemModel.InfoListModel infoListModel = new SystemModel.InfoListModel();
                    infoListModel.text = subSystem;
                    model.infoList.add(infoListModel);
                }
                systemModels.add(model);
            }
            result.data = systemModels;
        }
        if (obdDatabase.database != null) {
            obdDatabase.database.close();
            obdDatabase.database = null;
        }
        this.retResult(callbackContext, JSON.toJSONString(result));
    }

    public void getRecordsBySubSytem(final CallbackContext callbackContext, final JSONArray args) {
        this.submitInThreadPool(new Runnable() {
            public void run() {
                VINScanExecutor.this.getRecordsBySubSytemInternal(args, callbackContext);
            }
        });
    }

    private void getRecordsBySubSytemInternal(JSONArray param, CallbackContext callbackContext) {
        try {
            JsonHelper helper = JsonHelper.Holder.INSTANCE;
            JSONObject firstObject = helper.getFirstObject(param);
            int prot = helper.getIntField(firstObject, "prot");
            int pageIndex = helper.getIntField(firstObject, "pageIndex");
            int pageSize = helper.getIntField(firstObject, "pageSize");
            String subSystem = helper.getStringField(firstObject, "data");
            String languaeType = getCulture();
            String path = DummyServiceBase.extractDatabase(this.getActivity());
            ObdDatabase db = new ObdDatabase(languaeType, path);
            List<OBDModel> result = db.queryBySubSystem(subSystem, prot, pageIndex, pageSize);
            if (db.database != null) {
                db.database.close();
                db.database = null;
            }
            StateResult<List<OBDModel>> ret = new StateResult<>();
            ret.data = result;
            String json = JSON.toJSONString(ret);
            this.retResult(callbackContext, json);
        } catch (Exception e) {
            e.printStackTrace();
            StateResult<List<OBDModel>> ret = new StateResult<>();
            ret.code = 1;
            ret.msg = e.getMessage();
            this.retResult(callbackContext, JSON.toJSONString(ret));
        }
    }

    public void getRecordsByProtocolCodes(final CallbackContext callbackContext, final JSONArray args) {
        this.submitInThreadPool(new Runnable() {
            public void run() {
                VINScanExecutor.this.getRecordsByProtocolCodesInternal(args, callbackContext);
            }
        });
    }

    private void getRecordsByProtocolCodesInternal(JSONArray param, CallbackContext callbackContext) {
        JsonHelper helper;
        try {
            helper = JsonHelper.Holder.INSTANCE;
            JSONObject obj = helper.getFirstObject(param);
            int prot = helper.getIntField(obj, "prot");
            String[] codes = helper.getStringArray(obj, "codes");
            int pageIndex = helper.getIntField(obj, "pageIndex");
            int pageSize = helper.getIntField(obj, "pageSize");
            String languaeType = getCulture();
            String path = DummyServiceBase.extractDatabase(this.getActivity());
            ObdDatabase db = new ObdDatabase(languaeType, path);
            List<OBDModel> result = db.queryByCodes(codes, prot, pageIndex, pageSize);
            if (db.database != null) {
                db.database.close();
                db.database = null;
            }
            StateResult<List<OBDModel>> ret = new StateResult<>();
            ret.data = result;
            String json = JSON.toJSONString(ret);
            this.retResult(callbackContext, json);
        } catch (Exception e) {
            e.printStackTrace();
            StateResult<List<OBDModel>> ret = new StateResult<>();
            ret.code = 1;
            ret.msg = e.getMessage();
            this.retResult(callbackContext, JSON.toJSONString(ret));
        }
    }


    public void getSubsystemCount(final CallbackContext callbackContext, final JSONArray args) {
        String languaeType = getCulture();
        String path = DummyServiceBase.extractDatabase(this.getActivity());
        ObdDatabase db = new ObdDatabase(languaeType, path);
        ArrayList<SubsystemCount> res = null;
        if (db.database != null) {
            String sql = "select system,subSystem,count(subSystem) as num from " + db.tableName + " ";
            if (!TextUtils.isEmpty("")) {
                sql += " where system='" + "" + "' ";
            }
            sql += " group by subSystem;";
            Cursor cursor = db.database.rawQuery(sql, null);
            res = new ArrayList<>();
            while (cursor.moveToNext()) {
                SubsystemCount count = SubsystemCount.parseFromCursor(cursor);
                if (count != null && count.validate()) {
                    res.add(count);
                }
            }
            cursor.close();
            db.database.close();
            db.database = null;
        }
        StateResult<List<SubsystemCount>> stateResult = new StateResult<>();
        stateResult.data = res;
        String json = JSON.toJSONString(stateResult);
        this.retResult(callbackContext, json);
    }

    public void findVehicleByVin(final CallbackContext callbackContext, final JSONArray args) {
        this.submitInThreadPool(new Runnable() {
            public void run() {
                VINScanExecutor.this.findVehicleByVinInternal(args, callbackContext);
            }
        });
    }

    private void findVehicleByVinInternal(JSONArray args, CallbackContext callbackContext) {
        String vin = "";
        if (args != null && !args.isNull(0) && args.length() > 0) {
            try {
                vin = args.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        UserProfile profile = BaseApplicationPlugin.draroNexContext.getUserProfile();
        VehicleDbHandlerContext vdbTask;
        VinDatabaseFileLookup vinDbTask;
        vdbTask = BaseApplicationPlugin.draroNexContext.vinDatabase.getDatabaseInfo();
        synchronized (vdbTask) {
            if (TextUtils.isEmpty((String) vdbTask.rootDir)) {
                vinDbTask = null;
            } else {
                if (vdbTask.handler == null) {
                    vdbTask.handler = new VinDatabaseFileLookup(vdbTask);
                }
                vinDbTask = (VinDatabaseFileLookup) vdbTask.handler;
            }
        }
        String piecejson = readPieceText(vinDbTask, vin);

        JavascriptEvent.VinVehicleInfo vinVehicleInfo = new JavascriptEvent.VinVehicleInfo();
        vinVehicleInfo.vin = vin;
        vinVehicleInfo.items = null;

        if (!TextUtils.isEmpty(piecejson)) {
            String[] piecejsons = piecejson.split(",");

            VdbDatabaseHolder vdbProvider = (VdbDatabaseHolder) BaseApplicationPlugin.draroNexContext.vehicleDatabase.handler;
            if (!vdbProvider.isRunning()) {
                vdbProvider.start();
            }

            List<String> codes = null;
            if (piecejsons != null && piecejsons.length != 0) {
                codes = new ArrayList();

                for (int i = 0; i < piecejsons.length; ++i) {
                    String pieceText = piecejsons[i];
                    String codeNo = null;
                    if (!TextUtils.isEmpty(pieceText)) {
                        Cursor cursor = vdbProvider.database.rawQuery("select codeNo from vinsearch where searchText='" + pieceText + "';", null);
                        if (cursor.moveToFirst()) {
                            codeNo = cursor.getString(cursor.getColumnIndex("codeNo"));
                            if (!TextUtils.isEmpty(codeNo) && codeNo.contains("\u0000")) {
                                codeNo = codeNo.replace("\u0000", "");
                            }
                        }
                        cursor.close();
                    }

                    if (!TextUtils.isEmpty(codeNo)) {
                        codes.add(codeNo);
                    }
                }
            }

            List<VehicleModel> vehicles = null;
            if (codes != null && codes.size() != 0) {
                vehicles = new ArrayList();

                for (int i = 0; i < codes.size(); ++i) {
                    Cursor vcr = vdbProvider.database.rawQuery("select * from vehicles where codeNo = '" + (String) codes.get(i) + "'", null);
                    if (vcr.moveToFirst()) {
                        VehicleModel vm = new VehicleModel();
                        vm.codeNo = vcr.getString(vcr.getColumnIndex("codeNo"));
                        vm.categoryName = vcr.getString(vcr.getColumnIndex("categoryName"));
                        vm.cn = vcr.getString(vcr.getColumnIndex("cn"));
                        vm.tw = vcr.getString(vcr.getColumnIndex("tw"));
                        vm.en = vcr.getString(vcr.getColumnIndex("en"));
                        vehicles.add(vm);
                    }
                    vcr.close();
                }
            }

            vdbProvider.stop();
            if (vehicles != null && vehicles.size() > 0) {
                vinVehicleInfo.items = new ArrayList();

                //在获取缓存中的套餐
                List<String> list;
                FileCache mCache = FileCache.get(AppContext.getContext());
                String str = mCache.getAsString("RemotePackageCodeCache");
                if (TextUtils.isEmpty(str)) {
                    list = new ArrayList<>();
                } else {
                    String[] strings = (String[]) Arrays.stream(str.split(","))
                            .map(com.alibaba.fastjson2.schema.a_2.u)
                            .toArray(String[]::new);
                    list = Arrays.asList(strings);
                }

                Iterator<VehicleModel> vehicleIterator = vehicles.iterator();

                while (vehicleIterator.hasNext()) {
                    VehicleModel vehicle = vehicleIterator.next();
                    JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem item = new JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem();
                    item.packageCode = vehicle.codeNo.startsWith("PS_") ? vehicle.codeNo.replace("PS_", "DG_") : vehicle.codeNo;
                    item.category = vehicle.categoryName;
                    item.vehicleName = vehicle.getVehicleName(profile.getCulture());
                    boolean installed;
                    if (!TextUtils.isEmpty(str) && str.contains(item.packageCode + ",")) {
                        installed = false;
                        item.isNegation = 0;
                    } else {
                        installed = BaseApplicationPlugin.draroNexContext.packageManager.findPackage(item.packageCode, profile.getCulture()) != null;
                        if (installed) {
                            item.isNegation = 0;
                        }
                    }
                    if (list.contains(item.packageCode) || installed) {
                        vinVehicleInfo.items.add(item);
                    }
                }
            }
        }

        retResult(callbackContext, vinVehicleInfo.toString());
        if (!ArrayUtil.isNullOrEmpty(vinVehicleInfo.items) || TextUtils.isEmpty(vin) || TextUtils.isEmpty(vdbTask.version)) {
            return;
        }

        BackupPaths.backup(new UnknownVinBackups(vin, vdbTask.version), true);
    }

    /**
     * Finds the piece file matching the VIN in the VIN database folders and returns its text.
     * Returns null for an empty VIN and an empty string when nothing matches.
     */
    private String readPieceText(VinDatabaseFileLookup lookup, String vin) {
        if (TextUtils.isEmpty(vin)) {
            return null;
        }
        if (vin.contains("/") || vin.contains("\\") || vin.contains("..")) {
            return "";
        }
        if (lookup == null || vin.length() < 3) {
            return "";
        }
        String dir = lookup.dbContext.rootDir + "/" + vin.substring(0, 3);
        if (!lookup.exists(dir)) {
            return "";
        }
        String best = "";
        while (true) {
            String dirPath = dir.endsWith("/") ? dir : dir + "/";
            File folder = new File(dirPath);
            File[] files;
            String[] paths;
            if (folder.exists() && (files = folder.listFiles(new VinPieceFileFilter())) != null && files.length != 0) {
                paths = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    paths[i] = files[i].getAbsolutePath();
                }
            } else {
                paths = null;
            }
            int prefixLength = dirPath.length();
            // Entries are named "<offset>_<text>": collect the text lengths per VIN offset
            HashMap<Integer, List<Integer>> lengthsByOffset;
            if (paths != null && paths.length != 0) {
                lengthsByOffset = new HashMap<>();
                for (int i = 0; i < paths.length; i++) {
                    String[] parts = paths[i].substring(prefixLength).split("_");
                    int offset = Integer.valueOf(parts[0]);
                    int length = parts[1].length();
                    if (lengthsByOffset.containsKey(offset)) {
                        if (!lengthsByOffset.get(offset).contains(length)) {
                            lengthsByOffset.get(offset).add(length);
                        }
                    } else {
                        List<Integer> lengths = new ArrayList<>();
                        lengths.add(length);
                        lengthsByOffset.put(offset, lengths);
                    }
                }
            } else {
                lengthsByOffset = null;
            }
            boolean found = false;
            if (lengthsByOffset != null && lengthsByOffset.keySet().size() > 0) {
                Iterator<Integer> iterator = lengthsByOffset.keySet().iterator();
                while (!found && iterator.hasNext()) {
                    int offset = iterator.next();
                    if (offset > vin.length()) {
                        continue;
                    }
                    for (Integer length : lengthsByOffset.get(offset)) {
                        int end = length + offset;
                        String candidate = dir + "/" + offset + "_"
                                + (vin.length() > end ? vin.substring(offset, end) : vin.substring(offset));
                        if (lookup.exists(candidate) && candidate.length() > best.length()) {
                            found = true;
                            best = candidate;
                        }
                    }
                }
            }
            if (lengthsByOffset != null) {
                lengthsByOffset.clear();
            }
            if (found) {
                dir = best;
            }
            if (!found) {
                if (!TextUtils.isEmpty(best)) {
                    dir = best;
                }
                // Walk up the folders until one holds a piece file
                String piecePath = dir + "/piece.xda";
                while (!lookup.exists(piecePath)) {
                    int lastSlash = dir.lastIndexOf('/');
                    if (lastSlash <= 0) {
                        return "";
                    }
                    dir = dir.substring(0, lastSlash);
                    piecePath = dir + "/piece.xda";
                }
                return FileUtils.readAllText(new File(piecePath), "UTF-8");
            }
        }
    }

    public void uploadVin(final CallbackContext callbackContext, final JSONArray args) {
        this.submitInThreadPool(callbackContext, new Runnable() {
            public void run() {
                VINScanExecutor.this.uploadVinInternal(args);
            }
        });
    }

    private void uploadVinInternal(JSONArray args) {
        JavascriptEvent.UploadVinResult result;
        if (!BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            result = new JavascriptEvent.UploadVinResult(10001);
            retGlobalResult("UPLOAD_VIN_RESULT", result);
        } else {
            String json = "";

            try {
                if (args != null && !args.isNull(0) && args.length() > 0) {
                    json = args.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(json)) {
                result = new JavascriptEvent.UploadVinResult(20107);
                retGlobalResult("UPLOAD_VIN_RESULT", result);
            } else {
                ReportVINParameter request = JSON.parseObject(json, ReportVINParameter.class);
                if (request == null) {
                    result = new JavascriptEvent.UploadVinResult(20107);
                    retGlobalResult("UPLOAD_VIN_RESULT", result);
                } else if (!BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
                    result = new JavascriptEvent.UploadVinResult(20004);
                    retGlobalResult("UPLOAD_VIN_RESULT", result);
                } else {
                    if (!TextUtils.isEmpty(request.vinpic) && FileUtils.fileExists(request.vinpic)) {
                        try {
                            String imagePath = request.vinpic;
                            ImageCompressor compressor = new ImageCompressor(this.getActivity());
                            compressor.quality = 80;
                            compressor.compressFormat = Bitmap.CompressFormat.JPEG;
                            File file = new File(imagePath);
                            file = compressor.compressImage(file);
                            request.vinpic = file.getAbsolutePath();
                            String relativePath = CloudServices.getInstance().getOssSvc().uploadVinPic(BaseApplicationPlugin.draroNexContext.loginManager.getSessionID(), request.vinpic);
                            FileUtils.deleteFile(request.vinpic);
                            if (TextUtils.isEmpty(relativePath)) {
                                result = new JavascriptEvent.UploadVinResult(20004);
                                retGlobalResult("UPLOAD_VIN_RESULT", result);
                                return;
                            }

                            request.vinpic = relativePath;
                        } catch (IOException e) {
                            result = new JavascriptEvent.UploadVinResult(20004);
                            retGlobalResult("UPLOAD_VIN_RESULT", result);
                            return;
                        }
                    }

                    request.CultureInfo = BaseApplicationPlugin.draroNexContext.getUserProfile().getCulture();
                    request.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
                    StateResult response = CloudServices.getInstance().getAuthSvc().reportVIN(request);
                    if (response != null && response.isSuccess() && ((BooleanResult) response.data).IsOK) {
                        retGlobalResult("UPLOAD_VIN_RESULT", new JavascriptEvent.UploadVinResult(0));
                    } else {
                        retGlobalResult("UPLOAD_VIN_RESULT", new JavascriptEvent.UploadVinResult(20002));
                    }
                }
            }
        }
    }

    public void installEmbededVinDatabase(final CallbackContext callbackContext, final JSONArray args) {
        this.submitInThreadPool(callbackContext, new Runnable() {
            public void run() {
                VINScanExecutor.this.installEmbededVinDatabaseInternal();
            }
        });
    }

    private void installEmbededVinDatabaseInternal() {
        VinDatabaseManager dbManager = BaseApplicationPlugin.draroNexContext.vinDatabase;
        Context context = getApp().getApplicationContext();
        String target = "";
        boolean exportFailed = false;
        if (!TextUtils.isEmpty("vindb")) {
            VehicleDbHandlerContext installed = dbManager.getDatabaseInfo();
            // Export the bundled database only when none or an older version is installed
            if (installed == null || compareVersions("5.6.0", installed.version) > 0) {
                String zipPath = dbManager.workDir + "/vindb.zip";
                InputStream stream = null;
                try {
                    stream = context.getAssets().open("vindb");
                    target = VinDatabaseManager.saveToFile(stream, zipPath);
                    exportFailed = TextUtils.isEmpty(target);
                    stream.close();
                } catch (IOException e1) {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    target = "";
                    exportFailed = true;
                } catch (Throwable e1) {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    throw e1;
                }
            }
        }
        JavascriptEvent.VINDatabaseState e = new JavascriptEvent.VINDatabaseState();
        e.optCode = "INSTALL";
        if (TextUtils.isEmpty(target)) {
            e.optStat = "END";
            e.state = !exportFailed;
        } else {
            VinInstallHandler installTask = dbManager.installHandler;
            if (installTask.listener == null) {
                installTask.listener = this.getPlugin();
            }
            installTask.start();
            if (!installTask.requestInstall(target, "5.6.0")) {
                e.optStat = "END";
                e.state = false;
            } else {
                e.optStat = "BEGIN";
                e.state = true;
            }
        }

        retGlobalResult("VIN_DATABASE_STATE", e);
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            try {
                int va = i < pa.length ? Integer.parseInt(pa[i]) : 0;
                int vb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
                if (va != vb) {
                    return va < vb ? -1 : 1;
                }
            } catch (NumberFormatException e) {
                return a.compareTo(b);
            }
        }
        return 0;
    }

    public void startScanVin(final CallbackContext callbackContext, final JSONArray args) {
        this.submitInThreadPool(callbackContext, new Runnable() {
            public void run() {
                VINScanExecutor.this.startScanVinInternal();
            }
        });
    }

    private void startScanVinInternal() {
        DiagnosticRunner scanVinTask = BaseApplicationPlugin.draroNexContext.diagnosisRunner;
        DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
        packageInfo.setApplicationId("LXH_VINSCAN");
        packageInfo.setDescription("This is a virtual package for scanning vin of vehicle.");
        packageInfo.setSelectedCulture(scanVinTask.settings.getUserProfile().getCulture());
        packageInfo.setSchema("SchemaV1");
        packageInfo.setVersionCode(1);
        packageInfo.setVersionName("V1.09");
        packageInfo.setText("VINSCAN");
        scanVinTask.diagnosisState.packageInfo = packageInfo;
        boolean selfTestStart = scanVinTask.reconnectAndStart();
        if (scanVinTask.vciDevice.currentChannel == null) {
            EndMessage msg = new EndMessage();
            msg.errorCode = 10111;
            msg.errorText = "R.text.ConnectVCI";
            msg.reportId = -1;
            scanVinTask.diagnosisState.getDiagnosticMessage().setAppId(packageInfo.getApplicationId());
            scanVinTask.diagnosisState.getDiagnosticMessage().setBody(JSON.toJSONString(msg));
            scanVinTask.diagnosisState.getDiagnosticMessage().setCode(14);
            scanVinTask.dispatchMessage(scanVinTask.diagnosisState.getDiagnosticMessage());
        }

        retGlobalResult("VIN_SCAN_BEGIN_STATE", selfTestStart ? 1 : 0);
    }

    public void stopScanVin(final CallbackContext callbackContext, final JSONArray args) {
        this.submitInThreadPool(callbackContext, new Runnable() {
            public void run() {
                VINScanExecutor.this.stopScanVinInternal(callbackContext);
            }
        });
    }

    private void stopScanVinInternal(CallbackContext callbackContext) {
        DiagnosticRunner scanVinTask = BaseApplicationPlugin.draroNexContext.diagnosisRunner;
        boolean result = scanVinTask.clearSelfTestPackage();
        retResult(callbackContext, result ? "1" : "0");
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static String[] newStringArray(int size) { return new String[size]; }
    public static void invokeUploadVin(VINScanExecutor executor, JSONArray args) { executor.uploadVinInternal(args); }
    public static void queryScanState(VINScanExecutor executor, CallbackContext callback) { executor.getSystemsInternal(callback); }
    public static void cancelScan(VINScanExecutor executor, CallbackContext callback) { executor.stopScanVinInternal(callback); }
    public static void scanVin(VINScanExecutor executor, JSONArray args, CallbackContext callback) { executor.getRecordsBySubSytemInternal(args, callback); }
    public static void parseVin(VINScanExecutor executor, JSONArray args, CallbackContext callback) { executor.getRecordsByProtocolCodesInternal(args, callback); }
    public static void submitVin(VINScanExecutor executor, JSONArray args, CallbackContext callback) { executor.findVehicleByVinInternal(args, callback); }
    public static void startScan(VINScanExecutor executor) { executor.startScanVinInternal(); }
    public static void stopScan(VINScanExecutor executor) { executor.installEmbededVinDatabaseInternal(); }
}
