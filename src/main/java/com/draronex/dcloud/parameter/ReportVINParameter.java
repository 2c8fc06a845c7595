/*
 * Session request reporting a VIN with car nameplate, series, style, model, output and picture.
 */
package com.draronex.dcloud.parameter;

public class ReportVINParameter extends SessionParameter {
    public String vin;
    public String carnameplate;

    public String carserie;
    public String carstyle;
    public String carmodel;

    public String caroutput;
    public String vinpic;
}
