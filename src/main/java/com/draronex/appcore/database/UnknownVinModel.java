/*
 * Unknown-VIN row with an id, VIN, time and database version as public fields.
 */
package com.draronex.appcore.database;

import app.quaretro.ReportConstants;

public class UnknownVinModel extends ReportConstants {

    public int reg_id;

    public String vin;

    /**
     * 时间戳字段
     */
    public long time;

    /**
     * 数据库版本
     */
    public String ver;


}
