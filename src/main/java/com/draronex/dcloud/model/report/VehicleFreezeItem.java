/*
 * Pairs one trouble code string with an array of data stream readings.
 */
package com.draronex.dcloud.model.report;

public class VehicleFreezeItem {
    public String DtcCode;
    public VehicleDataStream[] DataStreams;
}
