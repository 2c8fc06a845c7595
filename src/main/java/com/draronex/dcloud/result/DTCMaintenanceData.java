/*
 * One DTC maintenance entry: its lamp type string and a list of URLs.
 */
package com.draronex.dcloud.result;

import java.util.List;

public class DTCMaintenanceData extends BaseResult {
    public String type;           // 灯类别,Amber:琥珀色，Flashing Amber:琥珀色闪烁,Red:红色,Green:绿色
    public List<String> urls;
}
