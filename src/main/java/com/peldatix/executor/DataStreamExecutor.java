/*
 * Connects the JavaScript side of a Cordova plugin to the diagnostic runner's data-stream
 * features: starting and stopping the live stream, recording to .cds or CSV, CSV export, listing
 * and deleting CSV files, and playing recordings back. Most public actions pass a body method to
 * submitInThreadPool, and the body reports its outcome as a global event through retGlobalResult
 * under a code string such as DATA_STREAM_RECORDER_STATE. Recorder, exporter and csvRecorder live
 * on the running processor's context, and the .cds player lives on the plugin. Start bodies create
 * one of these only when its slot is null, and stop bodies clear the slot, so each start/stop pair
 * works on one object. Recorder and preview-player notifications come back through the listener
 * methods at the end of the class.
 */
package com.peldatix.executor;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.peldatix.JavascriptEvent;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.appcore.diagnosis.BaseProcessor;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.TextFormat;

import app.context.DiagnosticRunner;
import app.datastream.DataStreamCsvExporter;
import app.datastream.DataStreamCsvPlayer;
import app.datastream.DataStreamPlayListener;
import app.datastream.DataStreamPlayer;
import app.datastream.DataStreamPlayer2;
import app.datastream.DataStreamRecorder;
import app.datastream.PlayState;
import app.datastream.RecordListener;
import app.profile.MultiFileFilter;
import androidx.activity.b_2;
import csv.CsvRecorder;
import storage.StoragePaths;
import app.archive.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This instance is the RecordListener handed to each new CsvRecorder and the
 * DataStreamPlayListener given to the CSV preview player, so their notifications arrive in
 * onRecordListener, onRecordToMaxFinish and onDataStreamPlayNotify.
 */
public class DataStreamExecutor extends ActionExecutor
        implements RecordListener, DataStreamPlayListener {

    public DataStreamExecutor(CordovaInterface cordovaInterface) {
        super(cordovaInterface);
    }

    /**
     * The .cds player is stored on the plugin rather than in a field here; the pause, resume,
     * start and stop play bodies all reach it through this getter and setPlayer.
     */
    private DataStreamPlayer getPlayer() {
        return getPlugin().getDataStreamPlayer();
    }

    private void setPlayer(DataStreamPlayer player) {
        getPlugin().setDataStreamPlayer(player);
    }

    //开始数据流
    public void startDataStream(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> startDataStreamBody());
    }

    /**
     * Only acts while the runner has a current diagnosis task; otherwise the request is dropped
     * and, unlike the record and export bodies, no event is sent either way.
     */
    private static void startDataStreamBody() {
        DiagnosticRunner manager = BaseApplicationPlugin.draroNexContext.diagnosisRunner;
        if (manager.diagnosisState.currentTask != null) {
            // user input code -102: start the data stream
            UserInput userInput = new UserInput(-102, null);
            manager.controller.handleInput(userInput);
        }
    }

    //结束数据流
    public void stopDataStream(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> stopDataStreamBody());
    }

    /**
     * Mirrors startDataStreamBody with input -101; a stop with no current task is a silent no-op.
     */
    private static void stopDataStreamBody() {
        DiagnosticRunner manager = BaseApplicationPlugin.draroNexContext.diagnosisRunner;
        if (manager.diagnosisState.currentTask != null) {
            // user input code -101: stop the data stream
            UserInput userInput = new UserInput(-101, null);
            manager.controller.handleInput(userInput);
        }
    }

    // 开始数据记录
    @Deprecated  // 废弃
    public void startDataStreamRecord(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> startDataStreamRecordBody());
    }

    /**
     * Reuses a recorder already on the processor context, or creates one whose file is
     * <processorName>_<epoch millis>.cds in the record folder. The reported state stays false
     * unless a running controller is found.
     */
    private void startDataStreamRecordBody() {
        boolean bResult = false;
        DiagnosticRunner manager = BaseApplicationPlugin.draroNexContext.diagnosisRunner;
        if(manager.controller != null && manager.controller.isRunning()) {
            BaseProcessor processor = manager.controller;
            if(processor.isRunning()) {
                if (processor.context.recorder == null) {
                    String recordFileName = processor.context.getProcessorName() + "_" + System.currentTimeMillis() + ".cds";
                    String recordFileFullPath = StoragePaths.getRecordFolder(processor.context.context) + "/" + recordFileName;
                    DataStreamRecorder recorder = new DataStreamRecorder(recordFileFullPath);
                    processor.context.recorder = recorder;
                }
                // start() is called even when the recorder already existed, so repeated START
                // requests reuse the same recorder object, and its boolean becomes the reported
                // state.
                bResult = processor.context.recorder.start();
            }
        }
        //返回数据
        JavascriptEvent.DataStreamRecorderState dataStreamRecorderState = new JavascriptEvent.DataStreamRecorderState();
        dataStreamRecorderState.optCode = "START";
        dataStreamRecorderState.state = bResult;
        retGlobalResult("DATA_STREAM_RECORDER_STATE", dataStreamRecorderState);
    }


    //停止数据记录
    @Deprecated // 废弃
    public void stopDataStreamRecord(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> stopDataStreamRecordBody());
    }

    /**
     * Stops the recorder and then detaches it from the context, so the next start builds a new
     * file name. The STOP event reports true even when nothing was recording.
     */
    private void stopDataStreamRecordBody() {
        DiagnosticRunner manager = BaseApplicationPlugin.draroNexContext.diagnosisRunner;
        if(manager.controller != null && manager.controller.isRunning()) {
            BaseProcessor processor = manager.controller;
            if(processor.isRunning() && processor.context.recorder != null) {
                processor.context.recorder.stop();
                processor.context.recorder = null;
            }
        }
        //返回数据
        JavascriptEvent.DataStreamRecorderState dataStreamRecorderState = new JavascriptEvent.DataStreamRecorderState();
        dataStreamRecorderState.optCode = "STOP";
        dataStreamRecorderState.state = true;
        retGlobalResult("DATA_STREAM_RECORDER_STATE", dataStreamRecorderState);
    }

    // 开始数据导出
    public void startDataStreamExport(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> startDataStreamExportBody(args));
    }

    /**
     * The export file is named <processorName>_<yyyyMMddHHmmss>.csv in the export folder and is
     * created only when the context has no exporter yet.
     */
    private void startDataStreamExportBody(JSONArray args) {
        String name = "";
        try {
            // A null args array, a JSON null in slot 0 or an empty array all keep the default;
            // org.json's isNull also answers true for an index past the end.
            boolean b = args == null || args.isNull(0) || args.length() <= 0;
            name = b ? name : args.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        boolean bResult = false;
        DiagnosticRunner manager = BaseApplicationPlugin.draroNexContext.diagnosisRunner;
        if(manager.controller != null && manager.controller.isRunning()) {
            BaseProcessor processor = manager.controller;
            if(processor.isRunning()) {
                if (processor.context.exporter == null) {
                    String curTimeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                    String exportFileName = processor.context.getProcessorName() + "_" + curTimeStr + ".csv";
                    String exportFileFullPath = StoragePaths.getExportFolder(AppContext.getContext()) + "/" + exportFileName;
                    DataStreamCsvExporter exporter = new DataStreamCsvExporter(exportFileFullPath);
                    processor.context.exporter = exporter;
                }

                bResult = processor.context.exporter.start();
            }
        }
        //返回数据
        JavascriptEvent.DataStreamExporterState dataStreamExporterState = new JavascriptEvent.DataStreamExporterState();
        dataStreamExporterState.optCode = "START";
        dataStreamExporterState.state = bResult;
        // The START event carries the export folder, while the STOP event carries the full file
        // path of the exporter that was stopped.
        dataStreamExporterState.exportPath = StoragePaths.getExportFolder(AppContext.getContext());
        retGlobalResult("DATA_STREAM_EXPORTER_STATE", dataStreamExporterState);
    }


    //停止数据流导出
    public void stopDataStreamExport(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> stopDataStreamExportBody());
    }

    /**
     * exportPath stays "" when no running controller or no exporter is found, and the STOP event
     * is still sent with state true.
     */
    private void stopDataStreamExportBody() {
        String exportPath = "";
        DiagnosticRunner manager = BaseApplicationPlugin.draroNexContext.diagnosisRunner;
        if(manager.controller != null && manager.controller.isRunning()) {
            BaseProcessor processor = manager.controller;
            if(processor.isRunning() && processor.context.exporter != null) {
                DataStreamCsvExporter exporter = processor.context.exporter;
                exportPath = exporter.path;
                exporter.stop();
                processor.context.exporter = null;
            }
        }
        //返回数据
        JavascriptEvent.DataStreamExporterState dataStreamExporterState = new JavascriptEvent.DataStreamExporterState();
        dataStreamExporterState.optCode = "STOP";
        dataStreamExporterState.state = true;
        dataStreamExporterState.exportPath = exportPath;
        retGlobalResult("DATA_STREAM_EXPORTER_STATE", dataStreamExporterState);
    }


    // 开始数据记录控制.csv
    public void startDataStreamRecordCsv(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> startDataStreamRecordCsvBody(args));
    }

    /**
     * Starts CSV recording. args[0] is a time limit passed to the CsvRecorder, defaulting to 0.
     * The recorder is created only when the context slot is empty, and its file name is
     * <processorName>_<yy-MM-dd HH-mm-ss>.csv. The reply state is true only if a worker thread was
     * already alive or one was started here.
     */
    private void startDataStreamRecordCsvBody(JSONArray args) {
        long timeLimit = 0;
        try {
            boolean b = args == null || args.isNull(0) || args.length() <= 0;
            timeLimit = b ? timeLimit : args.getLong(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        boolean isRecording = false;
        DiagnosticRunner manager = BaseApplicationPlugin.draroNexContext.diagnosisRunner;
        if (manager.controller != null && manager.controller.isRunning()) {
            BaseProcessor processor = manager.controller;
            if (processor.isRunning()) {
                if (processor.context.csvRecorder == null) {
                    String fileName =  processor.context.getProcessorName() + "_" + TextFormat.getDateFormat("yy-MM-dd HH-mm-ss").format(new Date()) + ".csv";
                    CsvRecorder csvRecorder = new CsvRecorder(timeLimit, fileName, this);
                    processor.context.csvRecorder = csvRecorder;
                }
                /// 开始数据流采集
                processor.context.setCanDataStreamRecord(true);
                Log.d("V1Processor", "startDataStream-->setCanDataStreamRecord=true");
                CsvRecorder csvRecorder = processor.context.csvRecorder;
                // When the thread from an earlier start is still alive, no new writer is opened
                // and no second thread is started; the reply still reports true.
                isRecording = csvRecorder.t != null && csvRecorder.t.isAlive();
                // try once more when the file could not be created or is missing
                if (!FileUtils.createFile(csvRecorder.filePath) || !FileUtils.fileExists(csvRecorder.filePath)) {
                    FileUtils.createFile(csvRecorder.filePath);
                }
                boolean opened = false;
                try {
                    if (!isRecording) {
                        // FileWriter without the append flag truncates any content already at
                        // filePath. If opening throws, opened stays false and the reply reports
                        // false.
                        csvRecorder.fileWriter = new FileWriter(csvRecorder.filePath);
                        csvRecorder.writer = new BufferedWriter(csvRecorder.fileWriter);
                        opened = true;
                    }
                } catch (Exception e) {
                    Log.e("CsvRecord", "start: ", e);
                }
                // All flags are set before the worker thread starts, so its first pass already
                // sees recording on and stopped off. needHeader makes the header row go out first,
                // and rowCount restarts at 0 for this file. The timer task is posted last.
                if (opened) {
                    csvRecorder.needHeader.set(true);
                    csvRecorder.rowCount.set(0);
                    csvRecorder.recording.set(true);
                    csvRecorder.ready.set(true);
                    csvRecorder.stopped.set(false);
                    csvRecorder.t = new Thread(csvRecorder);
                    csvRecorder.t.start();
                    // The ticker runs on the recorder's handler; the stop body removes every
                    // pending callback from that handler.
                    csvRecorder.handler.post(csvRecorder.ticker);
                    isRecording = true;
                }
            }
        }

        JavascriptEvent.DataStreamRecorderState dataRecorderState = new JavascriptEvent.DataStreamRecorderState();
        dataRecorderState.optCode = "START";
        dataRecorderState.state = isRecording;
        retGlobalResult("DATA_STREAM_RECORDER_STATE", dataRecorderState);
    }

    //停止数据记录.csv
    public void stopDataStreamRecordCsv(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> stopDataStreamRecordCsvBody(args));
    }

    /**
     * Stops CSV recording and optionally renames the file to args[0]. Writers are closed and the
     * handler is cleared before stopped is set, and only after the bounded wait are the column map
     * and listener cleared and the rename attempted.
     */
    private void stopDataStreamRecordCsvBody(JSONArray args) {
        String newName = "";
        try {
            boolean b = args == null || args.isNull(0) || args.length() <= 0;
            newName = b ? newName : args.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DiagnosticRunner manager = BaseApplicationPlugin.draroNexContext.diagnosisRunner;
        if (manager.controller != null && manager.controller.isRunning()) {
            BaseProcessor processor = manager.controller;
            if (processor.isRunning() && processor.context.csvRecorder != null) {
                CsvRecorder csvRecorder = processor.context.csvRecorder;

                FileUtils.closeCloseableObjectSecurity(csvRecorder.writer);
                FileUtils.closeCloseableObjectSecurity(csvRecorder.fileWriter);
                csvRecorder.needHeader.set(false);
                csvRecorder.messageIndex = 0;
                // A null token removes every pending callback and message, including the posted
                // ticker.
                csvRecorder.handler.removeCallbacksAndMessages(null);
                csvRecorder.stopped.set(true);

                // wait up to one second for the worker thread to finish
                long start = System.currentTimeMillis();
                // Busy-waits without sleeping and exits as soon as t is null, the thread is no
                // longer alive or 1000 ms have passed; a timeout is not reported.
                while (csvRecorder.t != null
                        && csvRecorder.t.isAlive()
                        && (System.currentTimeMillis() - start) < 1000) {
                }
                csvRecorder.columnIndexes.clear();
                csvRecorder.listener = null;

                if (!TextUtils.isEmpty(newName)) {
                    if (!newName.endsWith(".csv")) {
                        newName = b_2.m(newName,".csv");
                    }
                    // When the current path already ends with the requested name, no rename is
                    // attempted.
                    if (!csvRecorder.filePath.endsWith(newName)) {
                        File newFile = new File(csvRecorder.filePath);
                        String dirPath = newFile.getParentFile().getPath();
                        String resultFullPath = b_2.q(new StringBuilder().append(dirPath), File.separator, newName);
                        // isInsideFolder rejects a name that resolves outside the recorder's
                        // directory: with dir /a/csv and name ../x.csv the target is canonically
                        // /a/x.csv, which does not start with /a/csv/. If the check or the rename
                        // fails, filePath keeps the old path.
                        if (isInsideFolder(dirPath, resultFullPath)) {
                            boolean bRename = FileUtils.renameFile(csvRecorder.filePath, resultFullPath);
                            if (bRename) {
                                csvRecorder.filePath = resultFullPath;
                            }
                        }
                        Log.d("CsvRecord", "Data recording close!");
                    }
                } else {
                    Log.d("CsvRecord", "Data recording close!");
                }
                // Clearing the slot makes the next start create a new recorder with a new
                // timestamped name.
                processor.context.csvRecorder = null;
            }
        }

        //返回数据
        JavascriptEvent.DataStreamRecorderState dataRecorderState = new JavascriptEvent.DataStreamRecorderState();
        dataRecorderState.optCode = "STOP";
        dataRecorderState.state = true;
        retGlobalResult("DATA_STREAM_RECORDER_STATE", dataRecorderState);
    }

    public void enterCsvPage(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> enterCsvPageBody());
    }

    private static void enterCsvPageBody() {

    }

    public void getCSVDataList(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> getCsvDataListBody());
    }

    /**
     * Lists the CSV folder. A missing folder, or a path that is not a directory, still produces a
     * CSV_FILE_LIST event, with an empty csvDataList.
     */
    private void getCsvDataListBody() {
        String exportFolder = StoragePaths.getCsvFolder(AppContext.getContext());
        File csvFolder = new File(exportFolder);
        ArrayList<String> arrayList = new ArrayList<>();
        if (csvFolder.isDirectory()) {
            // the filter collects the matching files into arrayList
            csvFolder.listFiles(new MultiFileFilter(arrayList, 1));
        }

        JSONObject json = new JSONObject();
        // fastjson writes the ArrayList<String> as a JSON array of the collected names.
        json.put("csvDataList", arrayList);

        retGlobalResult("CSV_FILE_LIST",json.toString());
    }

    public void deleteCsvFilePaths(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> deleteCsvFilePathsBody(args, callbackContext));
    }

    /**
     * args[0] must be a JSON array of paths, and each path is deleted only if it resolves inside
     * the CSV folder. Afterwards getCSVDataList queues a second pool task that sends the refreshed
     * list. A JSONException skips the rest of the loop and the refresh.
     */
    private void deleteCsvFilePathsBody(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONArray paths = args.getJSONArray(0);
            String csvFolder = StoragePaths.getCsvFolder(AppContext.getContext());
            for (int i = 0; i < paths.length(); i++) {
                String path = paths.getString(i);
                if (isInsideFolder(csvFolder, path)) {
                    FileUtils.deleteFile(path);
                }
            }
            getCSVDataList(callbackContext, args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve '..' and symbolic links before the prefix test. The trailing
     * separator keeps siblings out: /data/csv2/a.csv does not start with /data/csv/. The folder
     * itself is also rejected, because /data/csv lacks the trailing separator. Any IOException
     * yields false.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // 预览.CSV
    private void previewDataStreamRecordCsv(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> previewDataStreamRecordCsvBody(args));
    }

    /**
     * args 1 参数: path
     */
    private void previewDataStreamRecordCsvBody(JSONArray args) {
        String path = "";
        try {
            boolean b = args == null || args.isNull(0) || args.length() <= 0;
            path = b ? path : args.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (player != null && player.isRunning()) {
            player.stop();
        }
        player = new DataStreamCsvPlayer(path, DataStreamExecutor.this);
        player.start();
    }

    /**
     * Written by previewDataStreamRecordCsvBody and read by onDataStreamPlayNotify for its frames.
     */
    public DataStreamCsvPlayer player = null;
    //预览数据流记录
    @Override
    public void onDataStreamPlayNotify(PlayState playState) {
        try {
            org.json.JSONObject jsonObject = new org.json.JSONObject();
            jsonObject.put("code", "DATA_STREAM_RECORDER_STATE_PREVIEW_NOTIFY");
            ArrayList<CDSMessage> frames = player.frames;
            if(ArrayUtil.isNullOrEmpty(frames)) {
                return;
            }

            CDSMessage first = frames.get(0);
            JSONArray dataArray = new JSONArray();
            for(int i = 0; i < first.items.length; ++i) {
                org.json.JSONObject data = new org.json.JSONObject();
                data.put("id", i);
                data.put("name", first.items[i].name);
                data.put("unit", first.items[i].unit);

                JSONArray values = new JSONArray();
                for (int j = 0; j < frames.size(); ++j) {
                    CDSMessage frame = frames.get(j);
                    CDSMessage.CDSItem item = frame.items[i];

                    org.json.JSONObject value = new org.json.JSONObject();
                    value.put("value", item.value);
                    value.put("createTime", item.createTime);

                    values.put(value);
                }
                data.put("values", values);
                dataArray.put(data);
            }

            jsonObject.put("data", dataArray);
            // The single-argument retGlobalResult sends the whole JSON string, with its code field
            // inside, as the event.
            retGlobalResult(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //暂停播放cds
    @Deprecated
    public void pauseDataStreamPlay(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> pauseDataStreamPlayBody());
    }

    /**
     * The paused flag is set only while the player is running, but the reply is true whenever a
     * player exists; only a missing player gives false.
     */
    private void pauseDataStreamPlayBody() {
        JavascriptEvent.DataStreamPlayerState dataStreamPlayerState = new JavascriptEvent.DataStreamPlayerState();
        dataStreamPlayerState.optCode = "PAUSE";
        if (getPlayer() == null) {
            dataStreamPlayerState.state = false;
        } else {
            DataStreamPlayer player = getPlayer();
            if (player.isRunning()) {
                player.paused.set(true);
            }
            dataStreamPlayerState.state = true;
        }
        retGlobalResult("DATA_STREAM_PLAYER_STATE", dataStreamPlayerState);
    }


    //恢复播放cds
    @Deprecated
    public void resumeDataStreamPlay(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> resumeDataStreamPlayBody());
    }

    /**
     * resume() is called on any existing player regardless of its running state; only a missing
     * player gives false.
     */
    private void resumeDataStreamPlayBody() {
        JavascriptEvent.DataStreamPlayerState dataStreamPlayerState = new JavascriptEvent.DataStreamPlayerState();
        dataStreamPlayerState.optCode = "RESUME";
        if (getPlayer() == null) {
            dataStreamPlayerState.state = false;
        } else {
            DataStreamPlayer player = getPlayer();
            player.resume();
            dataStreamPlayerState.state = true;
        }
        retGlobalResult("DATA_STREAM_PLAYER_STATE", dataStreamPlayerState);
    }


    //开始播放cds  弃用
    @Deprecated
    public void startDataStreamPlay(CallbackContext callbackContext, JSONArray args) {
        // Replies no-result at once and parses args on the calling thread. args[0] is the path and
        // args[1] the open mode. A .cds path replaces the plugin's player and starts it in the
        // pool. Any other path is converted only when the mode is non-empty and not "open"
        // (case-insensitive): "export" converts, while "" or "OPEN" does nothing.
        retNoResult(callbackContext);
        String path = "";
        try {
            boolean b = args == null || args.isNull(0) || args.length() <= 0;
            path = b ? path : args.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String open = "";
        try {
            // Index 1 is read only when the array has at least two entries; otherwise open stays
            // "".
            boolean b = args == null || args.isNull(1) || 1 >= args.length();
            open = b ? open : args.getString(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //判断是否是Cds格式 否则是Csv格式
        if (path.endsWith(".cds")) {
            if (getPlayer() != null) {
                // keepAlive is cleared on the old player before stop() is called and the slot is
                // emptied.
                getPlayer().keepAlive = false;
                getPlayer().stop();
                setPlayer(null);
            }
            setPlayer(new DataStreamPlayer(path, getPlugin()));
            //使用线程池
            submitInThreadPool(() -> startPlayerBody());
        } else if(!TextUtils.isEmpty(open)
                && !open.equalsIgnoreCase("open")) {
            /// 使用新的播放器播放
            String playPath = path;
            playerEx = new DataStreamPlayer2(playPath, playState -> startDataStreamPlayBody(playPath, playState));
            playerEx.start();
        }
    }

    /**
     * Set by startDataStreamPlay; startDataStreamPlayBody reads its frames and stops it once the
     * CSV has been written.
     */
    public DataStreamPlayer2 playerEx = null;

    @Override
    public void onRecordListener(String path, String recordTime, int frameCount) {
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("path", path);
            json.put("recordTime", recordTime);
            json.put("frameCount", frameCount);
            org.json.JSONObject jsonObject = new org.json.JSONObject();
            jsonObject.put("code", "DATA_STREAM_RECORDER_STATE_NOTIFY");
            jsonObject.put("data", json);
            if (TextUtils.isEmpty(path)) {
                Log.d(TAG, "onRecordListener:" + path);
            }
            retGlobalResult(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRecordToMaxFinish(String path) {
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("path", path);
            org.json.JSONObject jsonObject = new org.json.JSONObject();
            jsonObject.put("code", "DATA_STREAM_RECORDER_STATE_LIMIT");
            jsonObject.put("data", json);
            retGlobalResult(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //停止播放cds
    @Deprecated
    public void stopDataStreamPlay(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> stopDataStreamPlayBody());
    }

    /**
     * Only a missing player produces a reply here, with state false; with a player, stop() is
     * called and no event is sent from this method.
     */
    private void stopDataStreamPlayBody() {
        if (getPlayer() == null) {
            JavascriptEvent.DataStreamPlayerState dataStreamPlayerState = new JavascriptEvent.DataStreamPlayerState();
            dataStreamPlayerState.optCode = "STOP";
            dataStreamPlayerState.state = false;
            retGlobalResult("DATA_STREAM_PLAYER_STATE", dataStreamPlayerState);
            return;
        }
        getPlayer().stop();
    }

    private void startPlayerBody() {
        getPlayer().start();
    }

    /**
     * Acts only on the START play state and ignores every other state. The output goes to the CSV
     * folder under the input's file name with its last extension removed, so trip.1.cds becomes
     * trip.1, and ".csv" is passed alongside it.
     */
    private void startDataStreamPlayBody(String filePath, PlayState playState) {

        if(playState.getState().equals("START")) {
            String name = new File(filePath).getName();
            name = name.substring(0, name.lastIndexOf("."));
            String result = b_2.r(new StringBuilder().append(StoragePaths.getCsvFolder(this.getActivity())), File.separator, name, ".csv");

            boolean isOk = true;
            FileWriter fileWriter = null;
            BufferedWriter writer = null;
            File file = new File(result);
            try {
                if(!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if(!file.exists()) {
                    file.createNewFile();
                }
                fileWriter = new FileWriter(file);
                writer = new BufferedWriter(fileWriter);

                //head
                //获取头信息
                CDSMessage head = playerEx.frames.get(0);
                // Column 0 is left blank in the header and holds each frame's createTime in data
                // rows. Columns 1..n hold the first frame's items as name(unit), and columnIndexes
                // maps each hexid to its column. For example, items RPM(rpm) and Speed(km/h) give
                // rowLength 3 and hexids mapped to 1 and 2.
                int rowLength = head.items.length + 1;
                String[] rowStrs = new String[rowLength];
                Map<Object, Integer> columnIndexes = new HashMap<>();
                for(int i = 0; i < rowLength; ++i) {
                    if(i == 0) {
                        rowStrs[i] = "";
                        continue;
                    }
                    rowStrs[i] = head.items[i - 1].name + "(" + head.items[i - 1].unit + ")";
                    // If two items share a hexid, the later column wins in the map, so the earlier
                    // column stays empty in every data row.
                    columnIndexes.put(head.items[i - 1].hexid, i);
                }
                writer.write(b_2.s(rowStrs));
                writer.newLine();

                for(int i = 0; i < playerEx.frames.size(); ++i) {
                    String[] frameStr = new String[rowLength];
                    CDSMessage frame = playerEx.frames.get(i);
                    frameStr[0] = String.valueOf(frame.createTime);
                    /// 获取数值数据
                    for(CDSMessage.CDSItem item : frame.items) {
                        // Items whose hexid was not in the first frame are skipped; items missing
                        // from a frame leave that slot null.
                        if(!columnIndexes.containsKey(item.hexid)) {
                            continue;
                        }

                        frameStr[columnIndexes.get(item.hexid)] = item.value;
                    }
                    writer.write(b_2.s(frameStr));
                    writer.newLine();
                }
                writer.flush();

            } catch (Exception e) {
                e.printStackTrace();
                isOk = false;
            } finally {
                // Both writers are closed whether writing succeeded or failed; a failure only
                // clears isOk.
                FileUtils.closeCloseableObjectSecurity(fileWriter);
                FileUtils.closeCloseableObjectSecurity(writer);
            }

            // The player is stopped after the file is written, whatever the outcome, and the event
            // carries the CSV path, or "" on failure.
            playerEx.stop();

            retGlobalResult("DATA_STREAM_EXPORT_STATE", isOk ? result : "");
        }
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void selectStreamItems(DataStreamExecutor executor, JSONArray args) { executor.startDataStreamExportBody(args); }
    public static void updateStreamItems(DataStreamExecutor executor, JSONArray args) { executor.startDataStreamRecordCsvBody(args); }
    public static void recordStreamItems(DataStreamExecutor executor, JSONArray args) { executor.stopDataStreamRecordCsvBody(args); }
    public static void loadStreamItems(DataStreamExecutor executor, JSONArray args) { executor.previewDataStreamRecordCsvBody(args); }
    /**
     * startStream and stopStream ignore the executor argument because their bodies are static.
     */
    public static void startStream(DataStreamExecutor executor) { startDataStreamBody(); }
    public static void stopStream(DataStreamExecutor executor) { stopDataStreamBody(); }
    public static void pauseStream(DataStreamExecutor executor) { executor.pauseDataStreamPlayBody(); }
    public static void resumeStream(DataStreamExecutor executor) { executor.resumeDataStreamPlayBody(); }
    public static void refreshStream(DataStreamExecutor executor) { executor.getCsvDataListBody(); }
    public static void clearStream(DataStreamExecutor executor) { executor.stopDataStreamPlayBody(); }
    public static void saveStream(DataStreamExecutor executor) { executor.stopDataStreamRecordBody(); }
    public static void closeStream(DataStreamExecutor executor) { executor.stopDataStreamExportBody(); }
}
