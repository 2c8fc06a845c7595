/*
 * Turns vehicle-scan packets from the diagnostic service into saved reports, on-screen scan data,
 * or replies that carry data held by the app. onDavmMessage is the single entry point and branches
 * on the flag f. Each report path reads the packet body with a ByteReader in a fixed field order,
 * so every read must match the sender's layout exactly. Built reports pass through prepareReport,
 * which filters and validates them, and then saveReport, which stores them and publishes them
 * through the context's diagnostic message. Requests that need a user answer wait in
 * pendingRequest until onUserInput sends them back with the user's key, while feedback requests
 * copy data held on the DiagnosisContext into the reply and then clear it.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import app.archive.ArchiveUtils;
import app.dummy.DavmDummyServiceClient;
import diag.log.DiagLog;
import app.vci.PacketFrame;
import reportstore.ReportStore;
import service.ServiceHolder;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.diagnosis.message.DtcDatastreamAllBean;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.appcore.diagnosis.message.VinDetailVehicleInformation;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.dcloud.model.report.BatteryModuleInfo;
import com.draronex.dcloud.model.report.RepairShopInfo;
import com.draronex.dcloud.model.report.ScanModuleInfo;
import com.draronex.dcloud.model.report.VehicleEcuInfo;
import com.draronex.dcloud.model.report.VehicleFaultInfo;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Dispatches vehicle-scan packets by flag. It builds and saves V1, V2 and full-fault reports,
 * shows scan data, and answers the WriteEcuInfo, WriteDatastream, WriteTroubleCode and
 * AddFreezeFrame feedback requests from the shared DiagnosisContext messages.
 */
public final class VehicleScanReportHandler extends BaseProcessor {

    /**
     * The last request passed to onDavmMessage; onUserInput stamps the user's key on it and sends
     * it back. onStart and onStop clear it, so onUserInput relies on a request having arrived
     * since the last start.
     */
    public PacketFrame pendingRequest;

    public VehicleScanReportHandler(DiagnosisContext context) {
        super(context, 20, false);
    }

    @Override
    public final void onStart(int argument) {
        // Drops any request left from an earlier run, so a frame from that run cannot be resent by
        // later input.
        this.pendingRequest = null;
    }

    @Override
    public final void onStop(int argument) {
        // Clearing it here too limits pendingRequest to a single start–stop span.
        this.pendingRequest = null;
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame request, DAVMNotification error) {
        // Stored before any branch runs, so paths that return without sending (flags 1, 4, 5, 6
        // and the sync-mode pre-scan) can still be answered later through onUserInput.
        this.pendingRequest = request;
        int f = androidx.activity.b_2.e(request);
        // Flags 0 and 2, flag 3 outside sync mode 2, and any unlisted flag break out to the single
        // sendMessage at the end. The other cases return early and either reply inside their
        // helpers or leave the reply to onUserInput.
        switch (f) {
            case 2: {
                DiagLog.info("%s FLAG %d => COLLECT_PARTIAL_VEHICLE_SCANNING_DATA => CVehicleData::Save", "PT_VEH", f);
                // Only logged; the final send echoes the request back unchanged.
                break;
            }
            case 3: {
                DiagLog.info("%s FLAG %d => COLLECT_PRE_SCAN_VEHICLE_SCANNING_DATA => CVehicleData::PreScan", "PT_VEH", f);

                // In sync mode 2 the pre-scan data is turned into a report and the request is
                // answered at once by a UserInput carrying this processorId, so onUserInput
                // accepts it without waiting for the user. In any other mode the pre-scan request
                // is only echoed back.
                if (context.scanDataSyncMode == 2) {
                    // 反馈前检测
                    buildV1Report(f, request);

                    // direct process next task
                    this.onUserInput(new UserInput(processorId, 1, null));
                    // Returning here skips the final send, which onUserInput has already made.
                    return;
                }
                break;
            }
            case 1: {
                DiagLog.info("%s FLAG %d => COLLECT_ALL_VEHICLE_SCANNING_DATA => CVehicleData::Show", "PT_VEH", f);

                buildV1Report(f, request);
                // No send here: buildV1Report replies only when the report is not valid. Otherwise
                // the request waits in pendingRequest for onUserInput.
                return;
            }
            case 5: {
                DiagLog.info("%s FLAG %d => SHOW_FULL_SYSTEM_FAULT_REPORT => CVehicleData::ShowNew", "PT_VEH", f);

                // The flag-5 body holds VIN, model, uint32 mileage, vehicle name, diagnosis path
                // and year, then a uint16 module count, with each module's name and its trouble
                // codes. Path and year come in the reverse order to buildV2Report, so the two
                // layouts must be kept apart.
                ReportTempData reportTempData = new ReportTempData();
                ByteReader reader = new ByteReader();
                reader.data = request.getBody();
                reader.position = request.getBodyIndex();
                reportTempData.setVehicleVin(reader.readUtf8String());
                reportTempData.setVehicleModel(reader.readUtf8String());
                // Mileage arrives as an unsigned 32-bit integer and is stored as a float, which
                // holds whole numbers exactly only up to 16,777,216.
                reportTempData.setMileage((float) reader.readUInt32());
                reportTempData.setVehicleName(reader.readUtf8String());
                reportTempData.setDiagPath(reader.readUtf8String());
                reportTempData.setVehicleYear(reader.readUtf8String());
                // Report type 1 is set before saving; buildV2Report sets the same type for
                // sub-flag 3.
                reportTempData.setReportType(1);
                try {
                    // The packet's vehicle name wins. An empty one falls back to the context's
                    // name, and any exception from that lookup leaves an empty report name.
                    reportTempData.setReportName(TextUtils.isEmpty(reportTempData.getVehicleName()) ? context.getVehicleName() : reportTempData.getVehicleName());
                } catch (Exception e) {
                    reportTempData.setReportName("");
                }

                // Here the module count comes from the body, whereas buildV1Report, buildV2Report
                // and showScanData take it from the header arguments.
                int moduleCount = reader.readUInt16();
                ScanModuleInfo[] vehicleModules = new ScanModuleInfo[moduleCount];
                for (int moduleIndex = 0; moduleIndex < moduleCount; ++moduleIndex) {
                    vehicleModules[moduleIndex] = new ScanModuleInfo();
                    ScanModuleInfo vehicleModule = vehicleModules[moduleIndex];
                    vehicleModule.ModuleName = reader.readUtf8String();
                    int faultCount = reader.readUInt16();
                    // The state is 2 when the module lists any fault and 1 when it lists none. For
                    // example, a module sending 3 codes gets 2, and one sending 0 gets 1 and an
                    // empty TroubleCodes array.
                    vehicleModule.ModuleDTCState = faultCount > 0 ? 2 : 1;
                    vehicleModule.TroubleCodes = new VehicleFaultInfo[faultCount];
                    for (int faultIndex = 0; faultIndex < faultCount; ++faultIndex) {
                        vehicleModule.TroubleCodes[faultIndex] = new VehicleFaultInfo();
                        vehicleModule.TroubleCodes[faultIndex].Code = reader.readUtf8String();
                        vehicleModule.TroubleCodes[faultIndex].Text = reader.readUtf8String();
                        vehicleModule.TroubleCodes[faultIndex].Stat = reader.readUtf8String();
                    }
                }
                reportTempData.setScanModules(vehicleModules);
                // This path calls saveReport directly and skips prepareReport. The report is
                // therefore stored even with no modules, and without a repair-shop record or unit
                // setting; no reply is sent here.
                saveReport(reportTempData);
                return;
            }
            case 4: {
                DiagLog.info("%s FLAG %d => SHOW_VEHICLE_SCANNING_DATA => CVehicleData::ShowScan", "PT_VEH", f);
                // showScanData publishes the data for display and sends nothing, so the request is
                // left for onUserInput.
                showScanData(request);
                return;
            }
            case 6: {
                DiagLog.info("%s FLAG %d => GENERATE_DIAGNOSIS_REPORT_V2 => CVehicleData::ShowReportV2", "PT_VEH", f);

                // buildV2Report replies only when the report is rejected; a saved report leaves
                // the request in pendingRequest.
                buildV2Report(request);
                return;
            }
            case 0: {
                // For flag 0, the sub-flag picks which context-held data is written back into this
                // request's body before the final send.
                int subFlag = request.getHeader().getArguments().getSubFlag();
                CommonUtils.reverseCulture(Locale.getDefault().toLanguageTag());
                if (context.getUserProfile() != null) {
                    context.getUserProfile().getCulture();
                }
                switch (subFlag) {
                    case 2: {
                        DiagLog.info("%s FLAG 0 => FEEDBACK_VEHICLE_SCANNING_DATA => CVehicleData::WriteEcuInfo", "PT_VEH");

                        // Each version item becomes name, 0, value, 0 in UTF-8, with null fields
                        // written as empty strings, and the item count goes into the header first.
                        // For example, name "SW" and value "1.2" give 2+1+3+1 = 7 bytes.
                        int infoCount = (context.versionMessage != null && context.versionMessage.items != null) ? context.versionMessage.items.length : 0;  // 获取版本数量
                        request.getHeader().getArguments().setItemCount(infoCount);  // 保存版本数量到请求头
                        List<byte[]> tempList = new ArrayList<>();
                        int totalSize = 0;
                        try {
                            for (int itemIndex = 0; itemIndex < infoCount; itemIndex++) {
                                byte[] infoNameBuff = (context.versionMessage.items[itemIndex].name == null ? "" : context.versionMessage.items[itemIndex].name).getBytes("UTF-8");  // 版本名称部分
                                byte[] infoValueBuff = (context.versionMessage.items[itemIndex].value == null ? "" : context.versionMessage.items[itemIndex].value).getBytes("UTF-8");  // 版本值部分
                                // Sized for both texts plus two terminators, so the zero bytes
                                // written at offset always fit.
                                byte[] subBuff = new byte[infoNameBuff.length + 1 + infoValueBuff.length + 1];
                                totalSize += subBuff.length;
                                int offset = 0;
                                // Each text is copied only when non-empty, but its 0 terminator is
                                // written in every case, so an empty field still keeps its slot.
                                if (infoNameBuff.length > 0) {
                                    System.arraycopy(infoNameBuff, 0, subBuff, offset, infoNameBuff.length);  // 版本名称部分
                                    offset += infoNameBuff.length;
                                }
                                subBuff[offset] = 0;
                                offset++;
                                if (infoValueBuff.length > 0) {
                                    System.arraycopy(infoValueBuff, 0, subBuff, offset, infoValueBuff.length);  // 版本值部分
                                    offset += infoValueBuff.length;
                                }
                                subBuff[offset] = 0;
                                tempList.add(subBuff);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            // If encoding fails, the header count is reset to 0 and the collected
                            // items are dropped, so the header does not announce items the body
                            // lacks.
                            request.getHeader().getArguments().setItemCount(0);
                            tempList.clear();
                        }
                        // With no items, the body is left as received rather than replaced by an
                        // empty array. Otherwise all items are joined back to back into one buffer
                        // of totalSize bytes.
                        if (tempList.size() > 0) {
                            byte[] buff = new byte[totalSize];
                            int offset = 0;
                            for (byte[] item : tempList) {
                                System.arraycopy(item, 0, buff, offset, item.length);
                                offset += item.length;
                            }
                            request.setBody(buff);
                        }
                        // Clearing the message means each version list is sent once; a later
                        // request with no new data carries an item count of 0.
                        context.versionMessage = null;
                        break;
                    }
                    case 1: {
                        DiagLog.info("%s FLAG 0 => FEEDBACK_VEHICLE_SCANNING_DATA => CVehicleData::WriteDatastream", "PT_VEH");

                        // Each stream becomes five UTF-8 fields (name, value, unit, max, min),
                        // each followed by a 0 byte, with null fields left empty. For example,
                        // "RPM", "800", "rpm" and no max or min give 3+1+3+1+3+1+0+1+0+1 = 14
                        // bytes.
                        int streamCount = (context.cdsMessage != null && context.cdsMessage.items != null) ? context.cdsMessage.items.length : 0;  // 获取数据流数量
                        request.getHeader().getArguments().setItemCount(streamCount);  // 保存数据流数量到请求头
                        List<byte[]> tempList = new ArrayList<>();
                        int totalSize = 0;

                        // Unlike the version and trouble-code cases, the try sits inside the loop,
                        // and a failure breaks out at once, leaving the count at 0 and the body as
                        // received.
                        for (int streamIndex = 0; streamIndex < streamCount; streamIndex++) {
                            byte[] nameBytes = new byte[0];
                            byte[] valueBytes = new byte[0];
                            byte[] unitBytes = new byte[0];
                            byte[] maxBytes = new byte[0];
                            byte[] minBytes = new byte[0];

                            try {
                                if (context.cdsMessage.items[streamIndex].name != null) {
                                    nameBytes = context.cdsMessage.items[streamIndex].name.getBytes("UTF-8");
                                }
                                if (context.cdsMessage.items[streamIndex].value != null) {
                                    valueBytes = context.cdsMessage.items[streamIndex].value.getBytes("UTF-8");
                                }
                                if (context.cdsMessage.items[streamIndex].unit != null) {
                                    unitBytes = context.cdsMessage.items[streamIndex].unit.getBytes("UTF-8");
                                }
                                if (context.cdsMessage.items[streamIndex].max != null) {
                                    maxBytes = context.cdsMessage.items[streamIndex].max.getBytes("UTF-8");
                                }
                                if (context.cdsMessage.items[streamIndex].min != null) {
                                    minBytes = context.cdsMessage.items[streamIndex].min.getBytes("UTF-8");
                                }

                                // Five terminators are always counted, so every encoded stream is
                                // at least 5 bytes long.
                                byte[] dataStreamBytes = new byte[nameBytes.length + 1 + valueBytes.length + 1 + unitBytes.length + 1 + maxBytes.length + 1 + minBytes.length + 1];
                                totalSize += dataStreamBytes.length;

                                int offset = 0;
                                if (nameBytes.length > 0) {
                                    System.arraycopy(nameBytes, 0, dataStreamBytes, offset, nameBytes.length);  // 数据流中的名称部分
                                    offset += nameBytes.length;
                                }
                                dataStreamBytes[offset++] = 0;

                                if (valueBytes.length > 0) {
                                    System.arraycopy(valueBytes, 0, dataStreamBytes, offset, valueBytes.length);  // 数据流中的值部分
                                    offset += valueBytes.length;
                                }
                                dataStreamBytes[offset++] = 0;

                                if (unitBytes.length > 0) {
                                    System.arraycopy(unitBytes, 0, dataStreamBytes, offset, unitBytes.length);  // 数据流中的单位部分
                                    offset += unitBytes.length;
                                }
                                dataStreamBytes[offset++] = 0;

                                if (maxBytes.length > 0) {
                                    System.arraycopy(maxBytes, 0, dataStreamBytes, offset, maxBytes.length);  // 数据流中的最大值部分
                                    offset += maxBytes.length;
                                }
                                dataStreamBytes[offset++] = 0;

                                if (minBytes.length > 0) {
                                    System.arraycopy(minBytes, 0, dataStreamBytes, offset, minBytes.length);  // 数据流中的最小值部分
                                    offset += minBytes.length;
                                }
                                // The last terminator fills the final slot, so offset needs no
                                // further increment.
                                dataStreamBytes[offset] = 0;

                                // Add the constructed dataStreamBytes to the list
                                tempList.add(dataStreamBytes);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();

                                // Reset stream count to 0 and clear temporary list if an exception occurs
                                request.getHeader().getArguments().setItemCount(0);
                                tempList.clear();
                                break; // Exit loop on error
                            }
                        }
                        if (tempList.size() > 0) {
                            byte[] buff = new byte[totalSize];
                            int offset = 0;
                            for (byte[] item : tempList) {
                                System.arraycopy(item, 0, buff, offset, item.length);
                                offset += item.length;
                            }
                            request.setBody(buff);
                        }
                        // As with versions, the data-stream message is consumed by this reply.
                        context.cdsMessage = null;
                        break;
                    }
                    case 0: {
                        DiagLog.info("%s FLAG 0 => FEEDBACK_VEHICLE_SCANNING_DATA => CVehicleData::WriteTroubleCode", "PT_VEH");

                        // Each trouble code becomes its name, text and state, each in UTF-8 and
                        // 0-terminated. For example, "P0300", "Misfire" and "Active" take 6+8+7 =
                        // 21 bytes.
                        int dtcCount = (context.dtcMessage != null && context.dtcMessage.items != null) ? context.dtcMessage.items.length : 0;  // 获取故障码数量
                        request.getHeader().getArguments().setItemCount(dtcCount);  // 保存故障码数量到请求头
                        List<byte[]> tempList = new ArrayList<>();
                        int totalSize = 0;
                        try {
                            for (int index = 0; index < dtcCount; index++) {
                                byte[] nameBuff = (context.dtcMessage.items[index].name == null ? "" : context.dtcMessage.items[index].name).getBytes("UTF-8");  // 故障码名称部分
                                byte[] textBuff = (context.dtcMessage.items[index].text == null ? "" : context.dtcMessage.items[index].text).getBytes("UTF-8");  // 故障码描述部分
                                byte[] stateBuff = (context.dtcMessage.items[index].state == null ? "" : context.dtcMessage.items[index].state).getBytes("UTF-8");  // 故障码状态部分
                                byte[] subBuff = new byte[nameBuff.length + 1 + textBuff.length + 1 + stateBuff.length + 1];
                                totalSize += subBuff.length;
                                int offset = 0;
                                if (nameBuff.length > 0) {
                                    System.arraycopy(nameBuff, 0, subBuff, offset, nameBuff.length);  // 故障码名称部分
                                    offset += nameBuff.length;
                                }
                                subBuff[offset] = 0;
                                offset++;
                                if (textBuff.length > 0) {
                                    System.arraycopy(textBuff, 0, subBuff, offset, textBuff.length);  // 故障码描述部分
                                    offset += textBuff.length;
                                }
                                subBuff[offset] = 0;
                                offset++;
                                if (stateBuff.length > 0) {
                                    System.arraycopy(stateBuff, 0, subBuff, offset, stateBuff.length);  // 故障码状态部分
                                    offset += stateBuff.length;
                                }
                                subBuff[offset] = 0;
                                tempList.add(subBuff);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            request.getHeader().getArguments().setItemCount(0);
                            tempList.clear();
                        }
                        if (tempList.size() > 0) {
                            byte[] buff = new byte[totalSize];
                            int offset = 0;
                            for (byte[] item : tempList) {
                                System.arraycopy(item, 0, buff, offset, item.length);
                                offset += item.length;
                            }
                            request.setBody(buff);
                        }
                        // The trouble-code message is consumed by this reply, so it is sent only
                        // once.
                        context.dtcMessage = null;
                        break;
                    }
                    case 3: {
                        DiagLog.info("%s FLAG 0 => FEEDBACK_VEHICLE_SCANNING_DATA => CVehicleData::AddFreezeFrame", "PT_VEH");

                        // 冻结帧数据以 0 结尾写入请求体
                        byte[] freezeBuff = null;
                        try {
                            // A null freeze-frame text is sent as a single 0 byte. Otherwise the
                            // body is the UTF-8 text plus one 0 byte; for example, "ABC" gives 4
                            // bytes.
                            byte[] dataBuff = (context.freezeFrameData != null ? context.freezeFrameData : "").getBytes("UTF-8");
                            freezeBuff = new byte[dataBuff.length + 1];
                            int offset = 0;
                            if (dataBuff.length > 0) {
                                System.arraycopy(dataBuff, 0, freezeBuff, offset, dataBuff.length);
                                offset += dataBuff.length;
                            }
                            freezeBuff[offset] = 0;
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            freezeBuff = new byte[]{0};
                        } finally {
                            // The finally block sets the body on both paths, so the single 0 byte
                            // from the catch is also sent. Unlike the list cases, no header item
                            // count is set here.
                            request.setBody(freezeBuff);
                        }
                        // The freeze-frame text is consumed, so a later request without new data
                        // sends only the 0 byte.
                        context.freezeFrameData = null;
                        break;
                    }
                    default: {
                        // Unknown sub-flags change nothing, and the request is echoed as received.
                        DiagLog.info("%s FLAG 0 => FEEDBACK_VEHICLE_SCANNING_DATA => CVehicleData::Unknown", "PT_VEH");
                        break;
                    }
                }
                break;
            }
        }
        // The shared reply point for every case that breaks out of the switch.
        this.sendMessage(request);
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame request, DummyDAVMNotification error) {
        // onDavmMessage reads neither the client nor the notification, so the dummy path passes
        // nulls and otherwise behaves the same.
        this.onDavmMessage(null, request, null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        // Accepts input addressed to this processor or to type 101. Any other input returns false
        // and leaves pendingRequest untouched.
        if (this.processorId == userInput.getPtType() || userInput.getPtType() == 101) {
            // pendingRequest must have been set by a request since onStart. Nothing clears it
            // here, so a later matching input sends the same request again with the new key.
            this.pendingRequest.getHeader().getArguments().setUserKey(userInput.getKey());
            this.sendMessage(this.pendingRequest);
            return true;
        }
        return false;
    }

    public final boolean prepareReport(ReportTempData reportTempData) {
        boolean isValidData = false;
        // System-fault reports are accepted without filtering, even if they hold no modules.
        if (reportTempData.isSystemFaultReport()) {
            DiagLog.info("%s V2 report is SYSTEM_FAULT, filter report data is no need...", "PT_VEH");
            isValidData = true;
        } else {
            // Removes modules, including null entries, that carry none of data streams, ECU info,
            // trouble codes or freeze items. This path requires getVehicleModules() to be
            // non-null.
            for (Iterator<ReportTempData.VehicleModuleInfo> itor = reportTempData.getVehicleModules().iterator(); itor.hasNext(); ) {
                ReportTempData.VehicleModuleInfo module = itor.next();
                boolean hasData = (module != null) && (
                        !ArrayUtil.isNullOrEmpty(module.dataStreams) ||
                                !ArrayUtil.isNullOrEmpty(module.ecuInfos) ||
                                !ArrayUtil.isNullOrEmpty(module.troubleCodes) ||
                                !ArrayUtil.isNullOrEmpty(module.freezeItems));
                if (!hasData) {
                    itor.remove();
                }
            }

            // The report is valid when anything remains: scan modules, vehicle modules, battery
            // modules or a non-empty TPMS module. For example, a V1 report whose modules were all
            // filtered out and that has no TPMS data is rejected.
            if (!(ArrayUtil.isNullOrEmpty(reportTempData.getScanModules()) &&
                    ArrayUtil.isNullOrEmpty(reportTempData.getVehicleModules()) &&
                    ArrayUtil.isNullOrEmpty(reportTempData.getBatteryModules()) &&
                    (reportTempData.getTpmsModule() == null || reportTempData.getTpmsModule().isEmpty()))) {
                isValidData = true;
            }
        }

        if (!isValidData) {
            return false;
        }

        // Only accepted reports get an empty repair-shop record and a unit code before saving.
        reportTempData.setRepairShopInfo(new RepairShopInfo());
        int unit = 0;
        // Unit codes are 0 for Metric and for any empty or unrecognised value, 1 for British and 2
        // for American. getUserProfile() must be non-null here.
        String mUnit = context.getUserProfile().getUnit();
        if (!TextUtils.isEmpty(mUnit)) {
            switch (mUnit) {
                case "Metric":
                    unit = 0;
                    break;
                case "American":
                    unit = 2;
                    break;
                case "British":
                    unit = 1;
                    break;
            }
        }
        reportTempData.setUnit(unit);
        saveReport(reportTempData);
        return true;
    }

    /**
     * Stores the report, then publishes a record holding the decoded detail and the stored model's
     * fields under code 1013, and notifies the context.
     */
    public final void saveReport(ReportTempData reportTempData) {
        // the report store is shared, so the model is created under the holder's lock
        ServiceHolder holder = this.context.reportService.holder;
        DiagnosticReportModel model;
        synchronized (holder) {
            model = ((ReportStore) holder.store).createModel(reportTempData);
        }
        // Trace references come from the context at save time, not from the report data.
        model.traceGuid = context.traceGuid;
        model.traceFile = context.traceFilePath;

        ReportDetailRecord reportDetailRecord = new ReportDetailRecord();
        // content is a gzip-compressed JSON form of the report; when it is null or empty, the
        // record goes out without detail.
        if (model.content != null && model.content.length > 0) {
            reportDetailRecord.detail = JSON.parseObject(ArchiveUtils.decompressForGzip(model.content), ReportTempData.class);
        }

        // master keeps the model's fields but with content set to null, since detail already
        // carries the same data decoded, so the body holds no compressed blob.
        reportDetailRecord.master = model.copy();
        reportDetailRecord.master.content = null;
        reportDetailRecord.improveDiagLogBackups();
        // Body and code are set before notifyMessageArrived, so listeners see this report's
        // values.
        this.context.getDiagnosticMessage().setBody(reportDetailRecord.getBody());
        this.context.getDiagnosticMessage().setCode(1013);
        this.context.notifyMessageArrived();
    }

    /**
     * Parses a V1 scan packet into a report. f is the flag; a value of 3 adds a model field after
     * the VIN and changes the reply rule at the end.
     */
    public final void buildV1Report(int f, PacketFrame packetFrame) {
        ByteReader reader = new ByteReader();
        reader.reset(packetFrame.getBody(), packetFrame.getBodyIndex());

        ReportTempData reportTempData = new ReportTempData();
        reportTempData.setVehicleVin(reader.readUtf8String());
        // An empty VIN falls back to the one in context.vinInfo, when that is present.
        if (TextUtils.isEmpty(reportTempData.getVehicleVin())) {
            VinDetailVehicleInformation vi = context.vinInfo;
            if (vi != null) {
                reportTempData.setVehicleVin(vi.vehicleVin);
            }
        }
        // Only pre-scan packets (flag 3) carry a model string; reading one for flag 1 would shift
        // every later field.
        if (f == 3) {
            reportTempData.setVehicleModel(reader.readUtf8String());
        }

        reportTempData.setMileage((float) reader.readUInt32());
        reportTempData.setVehicleName(reader.readUtf8String());
        reportTempData.setDiagPath(reader.readUtf8String());
        try {
            reportTempData.setReportName(TextUtils.isEmpty(reportTempData.getVehicleName()) ? context.getVehicleName() : reportTempData.getVehicleName());
        } catch (Exception ex) {
            reportTempData.setReportName("");
        }

        // The module count comes from the header arguments. The body holds that many modules, each
        // a name followed by ECU info, trouble codes and data streams.
        int infoCount = packetFrame.getHeader().getArguments().getModuleCount();  // 获取系统模块信息数量
        reportTempData.setVehicleModules(new ArrayList<>());
        for (int itemIndex = 0; itemIndex < infoCount; ++itemIndex) {
            ReportTempData.VehicleModuleInfo moduleInfo = new ReportTempData.VehicleModuleInfo();
            moduleInfo.moduleName = reader.readUtf8String();
            this.readEcuInfos(reader, moduleInfo);
            this.readTroubleCodes(reader, moduleInfo);
            this.readDataStreams(reader, moduleInfo);
            // V1 modules carry no inline freeze items; the list starts empty and may be filled
            // from the @Freeze section below.
            moduleInfo.freezeItems = new ArrayList<>();

            // A module with an empty name continues the previous one: it fills only the lists the
            // previous module lacks and is not added itself. For example, "Engine" with 2 ECU
            // items and no codes, followed by a nameless module with 3 codes, becomes one "Engine"
            // module holding both. A nameless first module is kept as is.
            if (TextUtils.isEmpty(moduleInfo.moduleName) && reportTempData.getVehicleModules().size() > 0) {
                ReportTempData.VehicleModuleInfo lastModule = reportTempData.getVehicleModules().get(reportTempData.getVehicleModules().size() - 1);
                if (ArrayUtil.isNullOrEmpty(lastModule.ecuInfos))
                    lastModule.ecuInfos = moduleInfo.ecuInfos;
                if (ArrayUtil.isNullOrEmpty(lastModule.troubleCodes))
                    lastModule.troubleCodes = moduleInfo.troubleCodes;
                if (ArrayUtil.isNullOrEmpty(lastModule.dataStreams))
                    lastModule.dataStreams = moduleInfo.dataStreams;
            } else {
                reportTempData.getVehicleModules().add(moduleInfo);
            }
        }

        //判断是否有内容是冻结帧
        String flageStr = reader.readUtf8String();
        // The freeze section is present only when the next string is "@Freeze". Otherwise that
        // string has still been consumed, and the TPMS marker is read next.
        if (TextUtils.equals("@Freeze", flageStr)) {
            // One block is read per header module, matched by index counting down from moduleCount
            // - 1 to 0. Each block has a leading byte that is read and ignored, then a uint16
            // freeze-item count.
            while (--infoCount >= 0) {
                reader.readByte();
                int freezeItemNum = reader.readUInt16();
                ReportTempData.VehicleModuleInfo curModule;
                if (freezeItemNum > 0 && !ArrayUtil.isNullOrEmpty(reportTempData.getVehicleModules())) {
                    // If merging left fewer modules than the header count, a block whose index is
                    // past the list end is still parsed into a throwaway module, which keeps the
                    // reader aligned. With 3 header modules and 2 kept, the first block (index 2)
                    // is discarded and the next two go to modules 1 and 0.
                    curModule = infoCount < reportTempData.getVehicleModules().size() ? reportTempData.getVehicleModules().get(infoCount) : new ReportTempData.VehicleModuleInfo();
                    // Any freeze items a module already had are replaced by this block.
                    curModule.freezeItems = new ArrayList<>();
                    for (int freezeIndex = 0; freezeIndex < freezeItemNum; freezeIndex++) {
                        ReportTempData.FreezeItem freezeItem = new ReportTempData.FreezeItem();
                        freezeItem.dtcCode = reader.readUtf8String();
                        freezeItem.dataStreams = new ArrayList<>();
                        int streamCount = reader.readUInt16();
                        for (int streamIndex = 0; streamIndex < streamCount; streamIndex++) {
                            ReportTempData.DataStreamItem obj = new ReportTempData.DataStreamItem();
                            obj.name = reader.readUtf8String();
                            obj.text = reader.readUtf8String();
                            obj.unit = reader.readUtf8String();
                            freezeItem.dataStreams.add(obj);
                        }
                        curModule.freezeItems.add(freezeItem);
                    }
                }
            }
        }

        //TPMS
        String TPMSflag = reader.readUtf8String();
        // TPMS data follows only after the "@TPMSData" marker; the run parameters come from the
        // context rather than the packet.
        if (TextUtils.equals("@TPMSData", TPMSflag)) {
            ReportTempData.TpmsModuleInfo tpms = new ReportTempData.TpmsModuleInfo();
            tpms.tpmsSerial = reader.readUtf8String();
            tpms.tpmsCode = reader.readUtf8String();
            tpms.tpmsVersion = reader.readUtf8String();
            tpms.runParam = context.tpmsRunParam;

            // 轮胎模块信息数量
            int moduleCount = reader.readUInt16();
            // Each tire record is six strings: position, active ID, OBD ID, pressure, temperature
            // and battery.
            tpms.tires = new ReportTempData.TpmsTireInfo[moduleCount];
            for (int moduleIdx = 0; moduleIdx < moduleCount; moduleIdx++) {
                tpms.tires[moduleIdx] = new ReportTempData.TpmsTireInfo();
                tpms.tires[moduleIdx].TirePos = reader.readUtf8String();
                tpms.tires[moduleIdx].ActiveId = reader.readUtf8String();
                tpms.tires[moduleIdx].OBDId = reader.readUtf8String();
                tpms.tires[moduleIdx].PressureValue = reader.readUtf8String();
                tpms.tires[moduleIdx].TemperatureValue = reader.readUtf8String();
                tpms.tires[moduleIdx].BatteryValue = reader.readUtf8String();
            }

            // A non-empty TPMS module is attached and switches the report type to 2; an empty one
            // is dropped.
            if (!tpms.isEmpty()) {
                reportTempData.setTpmsModule(tpms);
                reportTempData.setReportType(2);
            }
        }

        // Only an invalid report sends the request here, except a pre-scan in sync mode 2, which
        // onUserInput answers; a saved one waits for onUserInput.
        if (!this.prepareReport(reportTempData)) {
            DiagLog.debugAlways("%s V1 report data is not valid, skip...", "PT_VEH");
            if (!(f == 3 && context.scanDataSyncMode == 2)) {
                this.sendMessage(packetFrame);
            }
        }
    }

    /**
     * Parses a V2 report packet. It differs from V1 by a year field, per-module type and state
     * bytes, inline freeze items, an unmarked TPMS section and trailing battery JSON.
     */
    public final void buildV2Report(PacketFrame packetFrame) {
        ByteReader reader = new ByteReader();
        reader.reset(packetFrame.getBody(), packetFrame.getBodyIndex());

        ReportTempData reportTempData = new ReportTempData();

        // The sub-flag sets the report type: 1 and 2 give 10, 3 gives 1, 4 gives 3 and anything
        // else gives 0. Non-empty TPMS data later overrides it with 2.
        int scanFlag = packetFrame.getHeader().getArguments().getSubFlag();
        switch (scanFlag) {
            case 1:
            case 2: {
                reportTempData.setReportType(10);
                DiagLog.info("%s V2 report 4 PRE_OR_POST_SCAN...", "PT_VEH");
                break;
            }
            case 3: {
                reportTempData.setReportType(1);
                DiagLog.info("%s V2 report 4 SYSTEM_FAULT...", "PT_VEH");
                break;
            }
            case 4: {
                reportTempData.setReportType(3);
                DiagLog.info("%s V2 report 4 BATTERY_PACK_TEST...", "PT_VEH");
                break;
            }
            default: {
                reportTempData.setReportType(0);
                DiagLog.info("%s V2 report 4 DIAGNOSIS...", "PT_VEH");
                break;
            }
        }

        reportTempData.setVehicleVin(reader.readUtf8String());
        reportTempData.setVehicleModel(reader.readUtf8String());
        reportTempData.setMileage((float) reader.readUInt32());
        reportTempData.setVehicleName(reader.readUtf8String());
        // Year comes before diagnosis path here, the reverse of the flag-5 layout.
        reportTempData.setVehicleYear(reader.readUtf8String());
        reportTempData.setDiagPath(reader.readUtf8String());
        try {
            reportTempData.setReportName(TextUtils.isEmpty(reportTempData.getVehicleName()) ? context.getVehicleName() : reportTempData.getVehicleName());
        } catch (Exception ex) {
            reportTempData.setReportName("");
        }

        int infoCount = packetFrame.getHeader().getArguments().getModuleCount();  // 获取系统模块信息数量
        reportTempData.setVehicleModules(new ArrayList<>());
        for (int itemIndex = 0; itemIndex < infoCount; ++itemIndex) {
            ReportTempData.VehicleModuleInfo moduleInfo = new ReportTempData.VehicleModuleInfo();
            moduleInfo.moduleName = reader.readUtf8String();
            // Type and DTC state are single bytes, copied unchanged into the scan-module summary
            // below.
            moduleInfo.moduleType = reader.readByte();
            moduleInfo.moduleDTCState = reader.readByte();
            this.readEcuInfos(reader, moduleInfo);
            this.readTroubleCodes(reader, moduleInfo);
            this.readDataStreams(reader, moduleInfo);
            //Freeze item
            moduleInfo.freezeItems = new ArrayList<>();
            // Each freeze item is a DTC code and a uint16 count of streams, each stream being
            // name, text and unit.
            int freezeItemNum = reader.readUInt16();
            for (int freezeIndex = 0; freezeIndex < freezeItemNum; freezeIndex++) {
                ReportTempData.FreezeItem freezeItem = new ReportTempData.FreezeItem();
                freezeItem.dtcCode = reader.readUtf8String();
                freezeItem.dataStreams = new ArrayList<>();
                int streamCount = reader.readUInt16();
                for (int streamIndex = 0; streamIndex < streamCount; streamIndex++) {
                    ReportTempData.DataStreamItem obj = new ReportTempData.DataStreamItem();
                    obj.name = reader.readUtf8String();
                    obj.text = reader.readUtf8String();
                    obj.unit = reader.readUtf8String();
                    freezeItem.dataStreams.add(obj);
                }
                moduleInfo.freezeItems.add(freezeItem);
            }

            // The same merge of nameless modules as in buildV1Report, extended to freeze items.
            if (TextUtils.isEmpty(moduleInfo.moduleName) && reportTempData.getVehicleModules().size() > 0) {
                ReportTempData.VehicleModuleInfo lastModule = reportTempData.getVehicleModules().get(reportTempData.getVehicleModules().size() - 1);
                if (ArrayUtil.isNullOrEmpty(lastModule.ecuInfos))
                    lastModule.ecuInfos = moduleInfo.ecuInfos;
                if (ArrayUtil.isNullOrEmpty(lastModule.troubleCodes))
                    lastModule.troubleCodes = moduleInfo.troubleCodes;
                if (ArrayUtil.isNullOrEmpty(lastModule.dataStreams))
                    lastModule.dataStreams = moduleInfo.dataStreams;
                if (ArrayUtil.isNullOrEmpty(lastModule.freezeItems))
                    lastModule.freezeItems = moduleInfo.freezeItems;
            } else {
                reportTempData.getVehicleModules().add(moduleInfo);
            }
        }

        //模块
        if (!ArrayUtil.isNullOrEmpty(reportTempData.getVehicleModules())) {
            // Builds one scan-module summary per kept module, in the same order, copying name,
            // type, state and trouble codes into an array. A module without codes gets an empty
            // array, not null.
            int module_size = reportTempData.getVehicleModules().size();
            reportTempData.setScanModules(new ScanModuleInfo[module_size]);
            for (int i = 0; i < module_size; i++) {
                ScanModuleInfo[] scanModules = reportTempData.getScanModules();
                ReportTempData.VehicleModuleInfo module = reportTempData.getVehicleModules().get(i);
                ScanModuleInfo info = new ScanModuleInfo();
                info.ModuleName = module.moduleName;
                info.ModuleType = module.moduleType;
                info.ModuleDTCState = module.moduleDTCState;
                if (ArrayUtil.isNullOrEmpty(module.troubleCodes)) {
                    info.TroubleCodes = new VehicleFaultInfo[0];
                } else {
                    info.TroubleCodes = new VehicleFaultInfo[module.troubleCodes.size()];
                    for (int codeIndex = 0; codeIndex < module.troubleCodes.size(); codeIndex++) {
                        info.TroubleCodes[codeIndex] = module.troubleCodes.get(codeIndex);
                    }
                }
                scanModules[i] = info;
            }
        }
        //TPMSData
        ReportTempData.TpmsModuleInfo tpms = new ReportTempData.TpmsModuleInfo();
        // The TPMS section has no marker in V2 and is always read, so serial, code, version and
        // tire count must always be present in the packet.
        tpms.tpmsSerial = reader.readUtf8String();
        tpms.tpmsCode = reader.readUtf8String();
        tpms.tpmsVersion = reader.readUtf8String();
        tpms.runParam = context.tpmsRunParam;

        // 轮胎模块信息数量
        int moduleCount = reader.readUInt16();
        tpms.tires = new ReportTempData.TpmsTireInfo[moduleCount];
        for (int moduleIdx = 0; moduleIdx < moduleCount; moduleIdx++) {
            tpms.tires[moduleIdx] = new ReportTempData.TpmsTireInfo();
            tpms.tires[moduleIdx].TirePos = reader.readUtf8String();
            tpms.tires[moduleIdx].ActiveId = reader.readUtf8String();
            tpms.tires[moduleIdx].OBDId = reader.readUtf8String();
            tpms.tires[moduleIdx].PressureValue = reader.readUtf8String();
            tpms.tires[moduleIdx].TemperatureValue = reader.readUtf8String();
            tpms.tires[moduleIdx].BatteryValue = reader.readUtf8String();
        }

        // As in V1, only a non-empty TPMS module is attached, and it forces report type 2.
        if (!tpms.isEmpty()) {
            reportTempData.setTpmsModule(tpms);
            reportTempData.setReportType(2);
        }

        //bat model
        reportTempData.setBatteryModules(new ArrayList<>());
        // The battery section is a uint16 count followed by that many JSON strings, each parsed
        // into a BatteryModuleInfo.
        try {
            infoCount = reader.readUInt16();  //模块信息长度
            for (int i = 0; i < infoCount; i++) {
                // A string that fails to parse is logged with its index and skipped, so one bad
                // entry does not lose the others. This inner catch also takes any read failure for
                // an item.
                try {
                    String batdata = reader.readUtf8String();
                    BatteryModuleInfo bmi = JSON.parseObject(batdata, BatteryModuleInfo.class);
                    reportTempData.getBatteryModules().add(bmi);
                } catch (Exception ex) {
                    DiagLog.errorAlways("%s.BatteryModuleDataParseError...%d|%d", "PT_VEH", i, infoCount);
                }
            }
        } catch (IndexOutOfBoundsException ibe) {
            // Only an IndexOutOfBoundsException while reading the count reaches here. The list
            // then stays empty, which prepareReport treats as no battery data.
            DiagLog.errorAlways("%s.BatteryModuleCountParseError...OOB", "PT_VEH");
        }
        // Unlike buildV1Report there is no sync-mode exception: a rejected V2 report is always
        // sent back at once.
        if (!this.prepareReport(reportTempData)) {
            DiagLog.debugAlways("%s V2 report data is not valid, skip...", "PT_VEH");
            this.sendMessage(packetFrame);
        }
    }

    /**
     * Decodes the full scan into a DtcDatastreamAllBean for display, converts it and publishes the
     * JSON under code 101. It stores nothing and sends no reply.
     */
    public final void showScanData(PacketFrame request) {
        DtcDatastreamAllBean allBean = new DtcDatastreamAllBean();
        allBean.title = request.getHeader().getTitle();  // 获取消息头中的title

        int moduleCount = 0;  // 模块数量

        ByteReader reader = new ByteReader();
        reader.reset(request.getBody(), request.getBodyIndex());
        allBean.vin = reader.readUtf8String();
        allBean.modelName = reader.readUtf8String();
        // Mileage becomes its decimal string; for example, a value of 123456 becomes "123456".
        allBean.mileage = String.valueOf(reader.readUInt32());
        allBean.vehicleName = reader.readUtf8String();
        allBean.diagPath = reader.readUtf8String();
        // The serial number comes from the user profile, which must be non-null here.
        allBean.serialNum = context.getUserProfile().getSerialNo();

        // As in buildV1Report, the header gives the module count; unlike it, the body always
        // includes the model string.
        moduleCount = request.getHeader().getArguments().getModuleCount();  // 获取系统模块信息数量
        // 构建每一个模块信息
        if (moduleCount > 0) {
            // Arrays are created only for positive counts, so a count of 0 leaves moduleData and
            // the per-module arrays null rather than empty.
            allBean.moduleData = new DtcDatastreamAllBean.ModuleData[moduleCount];  // 创建模块信息数组
        }
        for (int itemIndex = 0; itemIndex < moduleCount; ++itemIndex) {
            allBean.moduleData[itemIndex] = new DtcDatastreamAllBean.ModuleData();

            // 模块名称
            allBean.moduleData[itemIndex].name = reader.readUtf8String();

            //ECU信息的长度(ECU信息部分)
            int ecuInfoSizes = reader.readUInt16() & 0xFFFF;
            // The 0xFFFF mask bounds each count to 0–65535. A positive count allocates the array
            // that the loop then fills.
            if (ecuInfoSizes > 0) {  // 检查是否有ECU信息
                allBean.moduleData[itemIndex].ecu = new DtcDatastreamAllBean.ECUInfo[ecuInfoSizes];  // 创建ECU数组
            }
            // 读取ECU信息
            for (int ecuInfoIndex = 0; ecuInfoIndex < ecuInfoSizes; ecuInfoIndex++) {
                allBean.moduleData[itemIndex].ecu[ecuInfoIndex] = new DtcDatastreamAllBean.ECUInfo();

                // ECU信息的名字
                allBean.moduleData[itemIndex].ecu[ecuInfoIndex].name = reader.readUtf8String();

                // ECU信息的值
                allBean.moduleData[itemIndex].ecu[ecuInfoIndex].value = reader.readUtf8String();
            }

            // 故障码的个数（故障码部分）
            int trbeinfoSize = reader.readUInt16() & 0xFFFF;
            if (trbeinfoSize > 0) {  // 检查是否有故障码信息
                allBean.moduleData[itemIndex].troubleCode = new DtcDatastreamAllBean.TroubleCode[trbeinfoSize];  // 创建故障码数组
            }
            // 读取故障码信息
            for (int trbeinfoIndex = 0; trbeinfoIndex < trbeinfoSize; trbeinfoIndex++) {
                allBean.moduleData[itemIndex].troubleCode[trbeinfoIndex] = new DtcDatastreamAllBean.TroubleCode();

                // 故障码的名字
                allBean.moduleData[itemIndex].troubleCode[trbeinfoIndex].code = reader.readUtf8String();

                // 故障码的描述
                allBean.moduleData[itemIndex].troubleCode[trbeinfoIndex].text = reader.readUtf8String();

                // 故障码的状态
                allBean.moduleData[itemIndex].troubleCode[trbeinfoIndex].state = reader.readUtf8String();
            }

            // 数据流的个数（数据流部分）
            int datastreamSize = 0xFFFF & reader.readUInt16();
            if (datastreamSize > 0) {  // 检查是否有数据流信息
                allBean.moduleData[itemIndex].dataStream = new DtcDatastreamAllBean.DataStream[datastreamSize];  // 创建数据流数组
            }
            // 读取数据流信息
            for (int datastreamIndex = 0; datastreamIndex < datastreamSize; datastreamIndex++) {
                allBean.moduleData[itemIndex].dataStream[datastreamIndex] = new DtcDatastreamAllBean.DataStream();

                // 数据流的名字
                String name = reader.readUtf8String();

                // 数据流的值
                String text = reader.readUtf8String();

                // 数据流的单位
                String unit = reader.readUtf8String();

                // 数据流的最大值
                String max = reader.readUtf8String();

                // 数据流的最小值
                String min = reader.readUtf8String();

                // Unlike readDataStreams, a present value is kept and the range is appended. Value
                // 12.5 with min 10 and max 15 shows "12.5|[10,15]", and with only min it shows
                // "12.5|10". With no value, the range alone is shown, e.g. "[10,15]".
                if (!TextUtils.isEmpty(text)) {
                    if (!TextUtils.isEmpty(min) && !TextUtils.isEmpty(max)) {
                        text = String.format(Locale.ENGLISH, "%s|[%s,%s]", text, min, max);
                    } else if (!TextUtils.isEmpty(min)) {
                        text = String.format(Locale.ENGLISH, "%s|%s", text, min);
                    } else if (!TextUtils.isEmpty(max)) {
                        text = String.format(Locale.ENGLISH, "%s|%s", text, max);
                    }
                } else if (!TextUtils.isEmpty(min) && !TextUtils.isEmpty(max)) {
                    text = String.format(Locale.ENGLISH, "[%s,%s]", min, max);
                } else if (!TextUtils.isEmpty(min)) {
                    text = String.format(Locale.ENGLISH, "%s", min);
                } else if (!TextUtils.isEmpty(max)) {
                    text = String.format(Locale.ENGLISH, "%s", max);
                }

                // max and min are also stored separately, so the display keeps the raw limits even
                // when text already contains them.
                allBean.moduleData[itemIndex].dataStream[datastreamIndex].name = name;
                allBean.moduleData[itemIndex].dataStream[datastreamIndex].text = text;
                allBean.moduleData[itemIndex].dataStream[datastreamIndex].unit = unit;
                allBean.moduleData[itemIndex].dataStream[datastreamIndex].max = max;
                allBean.moduleData[itemIndex].dataStream[datastreamIndex].min = min;
            }
        }
        // 构建冻结帧（冻结帧标志部分）
        String flagStr = reader.readUtf8String();
        // The freeze section has one block per module, matched in forward order here, unlike the
        // count-down matching in buildV1Report. With "@Freeze" and a module count of 0,
        // freezonData stays null.
        if ("@Freeze".equals(flagStr)) {
            if (moduleCount > 0) {
                allBean.freezonData = new DtcDatastreamAllBean.FreezonData[moduleCount];
            }
            for (int itor = 0; itor < moduleCount; itor++) {
                allBean.freezonData[itor] = new DtcDatastreamAllBean.FreezonData();

                // 冻结帧是否有故障码
                allBean.freezonData[itor].isNoTrouble = reader.readByte() != 0;

                // 冻结帧的个数（冻结帧部分）
                int freezonSize = reader.readUInt16() & 0xFFFF;
                // isNoTrouble is true for any non-zero leading byte. Each block then holds a
                // uint16 count of freeze frames, each a code and its own uint16 count of name,
                // value and unit triples.
                if (freezonSize > 0) {  // 检查是否有冻结帧信息
                    allBean.freezonData[itor].freezon = new DtcDatastreamAllBean.Freezon[freezonSize];  // 创建冻结帧数组
                }
                // 读取冻结帧信息
                for (int freezonIndex = 0; freezonIndex < freezonSize; freezonIndex++) {
                    allBean.freezonData[itor].freezon[freezonIndex] = new DtcDatastreamAllBean.Freezon();

                    // 故障码的名字
                    allBean.freezonData[itor].freezon[freezonIndex].code = reader.readUtf8String();

                    // 数据流的个数（数据流部分）
                    int frozenDataStreamSize = reader.readUInt16() & 0xFFFF;
                    if (frozenDataStreamSize > 0) {  // 检查是否有数据流信息
                        allBean.freezonData[itor].freezon[freezonIndex].dataStream = new DtcDatastreamAllBean.FrozenDataStream[frozenDataStreamSize];  // 创建数据流数组
                    }
                    // 读取冻结帧的数据流
                    for (int frozenDataStreamIndex = 0; frozenDataStreamIndex < frozenDataStreamSize; frozenDataStreamIndex++) {
                        allBean.freezonData[itor].freezon[freezonIndex].dataStream[frozenDataStreamIndex] = new DtcDatastreamAllBean.FrozenDataStream();

                        // 数据流的名字
                        allBean.freezonData[itor].freezon[freezonIndex].dataStream[frozenDataStreamIndex].name = reader.readUtf8String();

                        // 数据流的值
                        allBean.freezonData[itor].freezon[freezonIndex].dataStream[frozenDataStreamIndex].value = reader.readUtf8String();

                        // 数据流的单位
                        allBean.freezonData[itor].freezon[freezonIndex].dataStream[frozenDataStreamIndex].unit = reader.readUtf8String();
                    }
                }
            }
        }

        // The display bean is converted before publishing; code 101 marks scan data on the shared
        // diagnostic message.
        DtcDatastreamAllBean.DtcCdsAllBean covert = DtcDatastreamAllBean.DtcCdsAllBean.covertTo(allBean);

        this.context.getDiagnosticMessage().setBody(covert.toJson());
        this.context.getDiagnosticMessage().setCode(101);
        this.context.notifyMessageArrived();
    }

    /**
     * Each reader helper replaces the module's list, then reads a uint16 count and that many
     * entries, advancing the shared reader. Here each ECU entry is a name and a value.
     */
    public final void readEcuInfos(ByteReader reader, ReportTempData.VehicleModuleInfo moduleInfo) {

        moduleInfo.ecuInfos = new ArrayList<>();
        int ecuCount = reader.readUInt16();
        for (int ecuIndex = 0; ecuIndex < ecuCount; ecuIndex++) {
            VehicleEcuInfo obj = new VehicleEcuInfo();
            obj.Name = reader.readUtf8String();
            obj.Value = reader.readUtf8String();
            moduleInfo.ecuInfos.add(obj);
        }
    }

    /**
     * Each trouble code is three strings in order: code, text and status.
     */
    public final void readTroubleCodes(ByteReader reader, ReportTempData.VehicleModuleInfo moduleInfo) {

        moduleInfo.troubleCodes = new ArrayList<>();
        int codeCount = reader.readUInt16();
        for (int codeIndex = 0; codeIndex < codeCount; codeIndex++) {
            VehicleFaultInfo obj = new VehicleFaultInfo();
            obj.Code = reader.readUtf8String();
            obj.Text = reader.readUtf8String();
            obj.Stat = reader.readUtf8String();
            moduleInfo.troubleCodes.add(obj);
        }
    }

    /**
     * Each stream is five strings: name, text, unit, max and min. An empty text is filled from the
     * range: min 10 and max 15 give "[10,15]", and only min 10 gives "10". A non-empty text is
     * kept as is.
     */
    public final void readDataStreams(ByteReader reader, ReportTempData.VehicleModuleInfo moduleInfo) {

        moduleInfo.dataStreams = new ArrayList<>();
        int streamCount = reader.readUInt16();
        for (int streamIndex = 0; streamIndex < streamCount; streamIndex++) {
            String name = reader.readUtf8String();
            String text = reader.readUtf8String();
            String unit = reader.readUtf8String();
            String max = reader.readUtf8String();
            String min = reader.readUtf8String();
            if (TextUtils.isEmpty(text)) {
                if (!TextUtils.isEmpty(min) && !TextUtils.isEmpty(max)) {
                    text = String.format(Locale.ENGLISH, "[%s,%s]", min, max);
                } else if (!TextUtils.isEmpty(min)) {
                    text = String.format(Locale.ENGLISH, "%s", min);
                } else if (!TextUtils.isEmpty(max)) {
                    text = String.format(Locale.ENGLISH, "%s", max);
                }
            }

            ReportTempData.DataStreamItem obj = new ReportTempData.DataStreamItem();
            obj.max = max;
            obj.min = min;
            obj.name = name;
            obj.text = text;
            obj.unit = unit;

            moduleInfo.dataStreams.add(obj);
        }
    }
}
