/*
 * Exposes file and storage operations to a Cordova web layer: resolving named storage roots to
 * paths, listing, creating, copying and deleting files or folders, and listing or clearing
 * per-device performance-test records. Each public action takes the Cordova callback and a JSON
 * argument array and hands the work to the executor's thread pool. The list, add, copy and remove
 * workers report through a broadcast STORAGE_OPERATION_RESULT event carrying an op code, the
 * paths, a success flag and any listing. The storage-path and performance-test workers answer the
 * caller's callback directly with a JSON string. Static helpers at the end let other tasks run the
 * same workers on their own thread.
 */
package com.peldatix.executor;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import app.archive.FileUtils;
import app.files.FileInfo;
import app.storage.DiagnosisDirs;
import camera.util.DiagnosisPaths;
import com.alibaba.fastjson.JSON;
import com.peldatix.JavascriptEvent;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import diag.log.DiagLog;
import paths.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 文件管理器模块
 * <p>
 * 包含功能：
 * 1、获取文件列表
 * 2、删除文件或文件夹
 * 3、插入文件或文件夹
 */
public class FileManagerExecutor extends ActionExecutor {
    public FileManagerExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    /**
     * 获取用户相关存储路径
     */
    public void getUserMaintainStorages(CallbackContext context, JSONArray array) {
        // This overload is given no callback; the worker answers the callback itself with
        // retResult once the paths are built.
        submitInThreadPool(() -> invokeGetUserMaintainStorages(array, context));
    }

    /**
     * 列出节点数据列表
     */
    public void listStorageNodes(CallbackContext context, JSONArray array) {
        // Argument 0 is the folder path and argument 1 an optional recursive flag; the outcome
        // arrives as a broadcast event built by the worker.
        submitInThreadPool(context, () -> invokeListStorageNodes(array));
    }

    /**
     * Builds a LIST_NODE result. state is true only when listing and sorting finish without an
     * exception, and on failure list stays unset.
     */
    private void invokeListStorageNodes(JSONArray array) {
        boolean state = false;
        String fromPath = "";
        //参数解析
        if (array != null) {
            try {
                // A missing or JSON-null argument leaves the path empty, which takes the
                // empty-listing branch below; a type error is printed and treated the same way.
                if (!array.isNull(0) && 0 < array.length()) {
                    fromPath = array.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 如果是根目录为空，就直接返回空数组
        if (TextUtils.isEmpty(fromPath)) {
            // state is set true here, so this event looks the same as the listing of an empty
            // folder.
            JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
            result.optCode = "LIST_NODE";
            result.fromPath = fromPath;
            result.list = new FileInfo[0];
            result.state = true;
            // 广播结果
            retGlobalResult("STORAGE_OPERATION_RESULT", result);
            return;
        }

        boolean recursive = false;
        try {
            // The recursive flag defaults to false when absent and is passed straight to
            // listFileInfos.
            if (array != null && !array.isNull(1) && 1 < array.length()) {
                recursive = array.getBoolean(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
        result.optCode = "LIST_NODE";
        result.fromPath = fromPath;
        try {
            app.files.FileUtils fileExplorer = new app.files.FileUtils(fromPath);
            FileInfo[] fs = fileExplorer.listFileInfos(recursive);
            // 对文件列表排序
            if (fs.length != 0) {
                // The TreeSet orders entries by FileNameComparator and keeps one entry for any
                // names that comparator ranks equal; toArray writes back into fs because fs is
                // never shorter than the set.
                TreeSet<FileInfo> set = new TreeSet<>(new app.files.FileUtils.FileNameComparator());
                set.addAll(Arrays.asList(fs));
                fs = set.toArray(fs);
            }
            result.list = fs;
            state = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        result.state = state;
        // 广播结果
        retGlobalResult("STORAGE_OPERATION_RESULT", result);
    }

    /**
     * Maps each requested storage key to a path, keeping input order so that result index i
     * answers argument i. Unsupported keys, and external storage when it isn't mounted, yield an
     * empty string. For example, ["STORAGE_INTERNAL", "UNKNOWN"] with filesDir /data/app/files
     * returns ["/data/app/files/Diagnosis", ""].
     */
    private void invokeGetUserMaintainStorages(JSONArray array, CallbackContext callbackContext) {
        //参数解析
        int length = array.length();
        String[] arguments = new String[length];
        for (int index = 0; index < length; index++) {
            String str = "";
            try {
                // JSON null entries become empty strings, which then fall to the default case and
                // map to an empty path.
                if (!array.isNull(index) && index < array.length()) {
                    str = array.getString(index);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            arguments[index] = str;
        }

        // 返回值
        String[] arrays;
        Context context = getActivity();
        // The layout setting decides whether the vehicles directory or the draronex directory is
        // the base for every diagnosis-related key below.
        boolean draroNexLayout = getApp().settings.draronexLayout;

        // With no arguments the empty array is answered as "[]".
        if (0 == length) {
            arrays = arguments;
        } else {
            // 添加存储路径，不支持的路径返回空字符串
            ArrayList<String> values = new ArrayList<>();
            for (String arg : arguments) {
                switch (arg) {
                    case "STORAGE_DATA_STREAM_RECORDS":
                        values.add(StoragePaths.getDataStreamRecordsDir(context));
                        break;
                    case "STORAGE_DATA_STREAM_CSV":
                        values.add(StoragePaths.getDataStreamCsvDir(context));
                        break;
                    case "STORAGE_DATA_STREAM_CSV_VIEW":
                        values.add(StoragePaths.getDataStreamCsvViewDir(context));
                        break;
                    case "STORAGE_REPORT_PDF":
                        values.add(DiagnosisPaths.getReportPdfDir(context));
                        break;
                    case "STORAGE_DIAGNOSIS": {
                        String diagPath = draroNexLayout ? DiagnosisDirs.getVehiclesDir(context) : DiagnosisDirs.getDraronexDir(context);
                        // replace strips every "/Vehicles" occurrence, so a base of /x/Vehicles
                        // gives /x.
                        values.add(diagPath.replace("/Vehicles", ""));
                        break;
                    }
                    case "STORAGE_APPFILE": {
                        String diagnostic = draroNexLayout ? DiagnosisDirs.getVehiclesDir(context) : DiagnosisDirs.getDraronexDir(context);
                        diagnostic = diagnostic.replace("/Vehicles", "");
                        // The result is a Diagnosis folder beside the stripped base:
                        // /root/app/Vehicles becomes /root/app, whose parent /root gives
                        // /root/Diagnosis.
                        String parentPath = new File(diagnostic).getParent();
                        String separator = File.separator;
                        if (!parentPath.endsWith(separator)) {
                            parentPath = parentPath + separator;
                        }
                        values.add(parentPath + "Diagnosis");
                        break;
                    }
                    case "STORAGE_INTERNAL":
                        String filePath = context.getFilesDir().getPath();
                        // The check avoids a doubled slash whether or not the files directory path
                        // ends with one.
                        if (filePath.endsWith("/")) {
                            values.add(filePath + "Diagnosis");
                        } else {
                            String internalPath = filePath + "/Diagnosis";
                            values.add(internalPath);
                        }
                        break;
                    case "STORAGE_EXTERNAL":
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            values.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                        } else {
                            values.add("");
                        }
                        break;
                    case "STORAGE_VEHICLES":
                        values.add(draroNexLayout ? DiagnosisDirs.getVehiclesDir(context) : DiagnosisDirs.getDraronexDir(context));
                        break;
                    default:
                        values.add("");
                }
            }

            // values has exactly one entry per argument, so the answered array has the same length
            // as the input.
            arrays = new String[values.size()];
            values.toArray(arrays);
            values.clear();
        }

        retResult(callbackContext, arrays.length > 0 ? JSON.toJSONString(arrays) : "[]");
    }

    public void addStorageNode(CallbackContext context, JSONArray array) {
        submitInThreadPool(context, () -> invokeAddStorageNode(array));
    }

    /**
     * Argument 1 chooses the kind of node. True creates an empty file, and an existing path
     * already counts as success. False creates a directory through FileUtils.createDir, which
     * succeeds when it returns a non-empty path.
     */
    private void invokeAddStorageNode(JSONArray array) {
        boolean state = false;
        String fromPath = "";
        //参数解析
        if (array != null) {
            try {
                if (!array.isNull(0) && 0 < array.length()) {
                    fromPath = array.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        boolean recursive = false;
        try {
            if (array != null && !array.isNull(1) && 1 < array.length()) {
                recursive = array.getBoolean(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
        result.optCode = "ADD_NODE";
        result.fromPath = fromPath;
        try {
            String root = new File(fromPath).getParent();
            File rootFile = new File(root);
            // Refuses to create a node whose parent path is an existing regular file; the
            // exception drops to the catch and the event reports state false.
            if (rootFile.isFile()) {
                throw new Exception("root must be a directory.");
            }

            File file = new File(fromPath);
            if (recursive) {
                if (file.exists()) {
                    state = true;
                } else {
                    try {
                        state = file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                state = !TextUtils.isEmpty(FileUtils.createDir(fromPath));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        result.state = state;
        // 广播结果
        retGlobalResult("STORAGE_OPERATION_RESULT", result);
    }

    public void copyStorageNode(CallbackContext context, JSONArray array) {
        submitInThreadPool(context, () -> invokeCopyStorageNode(array));
    }

    /**
     * Copies argument 0 to argument 1 and broadcasts a COPY_NODE result carrying both paths.
     */
    private void invokeCopyStorageNode(JSONArray array) {
        boolean state = false;
        String fromPath = "";
        //参数解析
        if (array != null) {
            try {
                if (!array.isNull(0) && 0 < array.length()) {
                    fromPath = array.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String toPath = "";
        try {
            if (array != null && !array.isNull(1) && 1 < array.length()) {
                toPath = array.getString(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
        result.optCode = "COPY_NODE";
        result.fromPath = fromPath;
        result.toPath = toPath;
        try {
            String root = new File(fromPath).getParent();
            // The explorer is rooted at the source's parent folder.
            app.files.FileUtils fileExplorer = new app.files.FileUtils(root);
            File fromFile = new File(fromPath);
            File toFile = new File(toPath);
            // Anything that is not an existing regular file goes to copyDirectory, including a
            // missing source, and that call's return value becomes the state.
            if (fromFile.isFile()) {
                state = fileExplorer.copyFile(fromFile, toFile);
            } else {
                state = fileExplorer.copyDirectory(fromFile, toFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        result.state = state;
        // 广播结果
        retGlobalResult("STORAGE_OPERATION_RESULT", result);
    }

    public void removeStorageNode(CallbackContext context, JSONArray array) {
        submitInThreadPool(context, () -> invokeRemoveStorageNode(array));
    }

    /**
     * Deletes nothing and reports false when the path is empty or doesn't exist.
     */
    private void invokeRemoveStorageNode(JSONArray array) {
        boolean state = false;
        String fromPath = "";
        //参数解析
        if (array != null) {
            try {
                if (!array.isNull(0) && 0 < array.length()) {
                    fromPath = array.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The path is logged at error level on every call, before any checks.
        DiagLog.e("Path: " + fromPath);
        JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
        result.optCode = "DEL_NODE";
        result.fromPath = fromPath;
        try {
            File fromFile = new File(fromPath);
            if (!TextUtils.isEmpty(fromPath) && fromFile.exists()) {
                String root = new File(fromPath).getParent();
                File rootFile = new File(root);
                if (rootFile.isFile()) {
                    throw new Exception("root must be a directory.");
                }

                File file = new File(fromPath);
                // Regular files are deleted directly; everything else is removed as a directory
                // tree through FileUtils.deleteDirectory.
                if (file.isFile()) {
                    state = file.delete();
                } else {
                    state = FileUtils.deleteDirectory(fromPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        result.state = state;
        // 广播结果
        retGlobalResult("STORAGE_OPERATION_RESULT", result);
    }

    /**
     * 删除性能测试
     */
    public void deletePerformanceTest(CallbackContext context, JSONArray array) {
        // The argument array is ignored; the directory to delete depends only on the device serial
        // number.
        submitInThreadPool(() -> invokeDeletePerformanceTest(context));
    }

    /**
     * 获取性能测试列表
     */
    public void getPerformanceTestList(CallbackContext context, JSONArray array) {
        submitInThreadPool(() -> invokeGetPerformanceTestList(context));
    }

    /**
     * Builds <filesDir>/Diagnosis/PerformanceTest/<serial>, adding a separator only when filesDir
     * lacks one. For filesDir /data/app/files and serial S1 the result is
     * /data/app/files/Diagnosis/PerformanceTest/S1. Returns null when the serial is empty.
     */
    private String getPerformanceDir() {
        String sn = DeviceInfo.getSerialNo(AppContext.getContext());
        if (!TextUtils.isEmpty(sn)) {
            String filesDir = AppContext.getContext().getFilesDir().getPath();
            final String separator = File.separator;
            if (!filesDir.endsWith(separator)) {
                filesDir = filesDir + separator;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(filesDir).append("Diagnosis").append(separator).append("PerformanceTest");
            return builder.append(separator).append(sn).toString();
        }
        return null;
    }

    /**
     * Accepts only folders whose whole name is a decimal number with an optional leading minus and
     * fractional part: 123, -4 and 1.5 match, while 1e3 and abc do not.
     */
    static boolean isPerformanceTestDirectory(File file) {
        return file.isDirectory() && file.getName().matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Answers a JSON array of {id, user, data} maps, one per numeric test folder, or [] when the
     * performance directory does not exist.
     */
    private void invokeGetPerformanceTestList(CallbackContext context) {
        List<Map<String, String>> list = new ArrayList<>();
        String performanceDir = getPerformanceDir();
        if (!FileUtils.fileExists(performanceDir)) {
            retResult(context, JSON.toJSONString(list));
            return;
        }
        Arrays.stream(new File(performanceDir).listFiles(FileManagerExecutor::isPerformanceTestDirectory)).forEach(file -> {
            Map<String, String> map = new HashMap<>();
            // Newlines are removed from both files so each value is a single line.
            String user = FileUtils.readAllText(file.getAbsoluteFile() + "/user.dat").replace("\n", "");
            String data = FileUtils.readAllText(file.getAbsoluteFile() + "/performance.dat").replace("\n", "");
            if (!data.isEmpty()) {
                map.put("id", file.getName());
                map.put("user", user);
                map.put("data", data);
            } else {
                // Returning from the lambda skips only this folder, so tests with an empty
                // performance.dat are left out of the list.
                return;
            }
            list.add(map);
        });
        retResult(context, JSON.toJSONString(list));
    }

    /**
     * Deletes the whole per-serial performance directory and answers "true" or "false"; false also
     * covers a directory that didn't exist.
     */
    private void invokeDeletePerformanceTest(CallbackContext context) {
        boolean state = false;
        try {
            String performanceDir = getPerformanceDir();
            if (FileUtils.fileExists(performanceDir)) {
                state = FileUtils.deleteDirectory(performanceDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        retResult(context, JSON.toJSONString(state));
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work, move and rename to
    // FileUtils.renameFile (source path, then target path).
    public static void copyFile(FileManagerExecutor executor, JSONArray args) { executor.invokeCopyStorageNode(args); }
    /**
     * These entry points run their worker on the calling thread, not the pool. optString yields an
     * empty string for a missing argument, and moveFile and renameFile make the same call.
     */
    public static void moveFile(FileManagerExecutor executor, JSONArray args) { FileUtils.renameFile(args.optString(0), args.optString(1)); }
    public static void deleteFile(FileManagerExecutor executor, JSONArray args) { executor.invokeRemoveStorageNode(args); }
    public static void renameFile(FileManagerExecutor executor, JSONArray args) { FileUtils.renameFile(args.optString(0), args.optString(1)); }
    /**
     * listFiles and clearFiles answer the given callback with the performance-test list or the
     * delete result.
     */
    public static void listFiles(FileManagerExecutor executor, CallbackContext context) { executor.invokeGetPerformanceTestList(context); }
    public static void clearFiles(FileManagerExecutor executor, CallbackContext context) { executor.invokeDeletePerformanceTest(context); }
}
