/*
 * Collects download log entries through parse, then toString builds the request body. That body is
 * an org.json object with CultureInfo, Ticket and DownloadRecord, where DownloadRecord is the list
 * turned into fastjson text, compressed by ZipUtils and Base64-encoded.
 */
package com.draronex.dcloud.parameter;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.archive.ZipUtils;
import codec.Base64Utils;

public class ReportDownloadLogsParameter extends BaseParameter {
    public String Ticket;
    public String CultureInfo;

    /**
     * Stays null until the first parse call creates it.
     */
    private List<DownloadLog> DownloadLogs;

    public List<DownloadLog> getDownloadLogs() {
        return DownloadLogs;
    }

    /**
     * Adds one entry and creates the list on first use, so entries keep the order in which they
     * were added.
     */
    public void parse(DownloadLog downloadLog) {
        if (this.DownloadLogs == null) {
            this.DownloadLogs = new ArrayList<>();
        }
        this.DownloadLogs.add(downloadLog);
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // org.json put drops the key when the value is null, so a missing CultureInfo or
            // Ticket leaves that key out.
            json.put("CultureInfo", CultureInfo);
            json.put("Ticket", Ticket);
            json.put("DownloadRecord", Base64Utils.encodeBase64String(ZipUtils.compress(JSON.toJSONString(this.DownloadLogs))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
