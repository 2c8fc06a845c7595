/*
 * Looks up one record in a JSON array file of LinkJsonItem entries, matching the record's path by
 * suffix and, optionally, its vehicle by suffix.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack.v1;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.List;

import app.archive.FileUtils;

public class LinkJsonFile{
    private String jsonFile="";
    public LinkJsonFile(String file){
        this.jsonFile = file;
    }
    public boolean exists(){
        return FileUtils.fileExists(jsonFile);
    }
    /**
     * Re-reads and re-parses the whole file on each call and returns the first match in file
     * order. For example, path "abc" matches an item whose path is "x/abc". Returns null for an
     * empty path, empty file text, an empty array or no match.
     */
    public LinkJsonItem getItemByPackageId(String path,String vehicle){
        if(TextUtils.isEmpty(path))
            return null;
        String s = FileUtils.readAllText(new File(jsonFile),"UTF-8");
        if(TextUtils.isEmpty(s))
            return null;
        List<LinkJsonItem> list = JSON.parseArray(s,LinkJsonItem.class);
        if(list == null || list.size() == 0)
            return null;
        LinkJsonItem ret = null;
        for (LinkJsonItem item: list) {
            if(item.getPath().endsWith(path)){
                // An empty or "null" vehicle matches any entry
                if(TextUtils.isEmpty(vehicle) || "null".equals(vehicle) || item.getVehicle().endsWith(vehicle)){
                    ret = item;
                    break;
                }
            }
        }
        list.clear();
        return ret;
    }
}
