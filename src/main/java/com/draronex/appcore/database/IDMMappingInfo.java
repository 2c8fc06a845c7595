/*
 * Record holding idm, packid and time as strings, on top of IdRecord.
 */
package com.draronex.appcore.database;

import app.quaretro.IdRecord;

public class IDMMappingInfo extends IdRecord {
    public String idm;
    public String packid;
    public String time;
}
