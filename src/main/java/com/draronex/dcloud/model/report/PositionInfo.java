/*
 * Carries a position as five plain strings, latitude and longitude included, with no parsing or
 * checks.
 */
package com.draronex.dcloud.model.report;

import com.draronex.dcloud.parameter.BaseParameter;

public class PositionInfo extends BaseParameter {
    public String addr;
    public String aoi;
    public String lat;
    public String lon;
    public String poi;
}
