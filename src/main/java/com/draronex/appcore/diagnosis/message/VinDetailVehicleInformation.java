/*
 * Parses a block of "key: value" lines into VIN, make, year and model fields, matching each
 * lowercased key against a few fixed labels.
 */
package com.draronex.appcore.diagnosis.message;

import android.text.TextUtils;

import java.util.Locale;

public class VinDetailVehicleInformation {
    public String vehicleVin;
    public String vehicleMake;
    public String vehicleYear;
    public String vehicleModel;

    public static VinDetailVehicleInformation parseFromText(String text) {
        if (TextUtils.isEmpty(text))
            return null;
        String[] lines = text.split("\n");
        // Empty text, or text with fewer than two lines, yields null.
        if (lines == null || lines.length < 2)
            return null;
        VinDetailVehicleInformation vdvi = new VinDetailVehicleInformation();

        for (int i = 0; i < lines.length; i++) {
            int pos;
            pos = lines[i].indexOf(":");
            // The line is split at its first colon, so "VIN: AB:12" keeps the value "AB:12". A
            // line that starts with a colon or has none is skipped, and a later matching line
            // overwrites an earlier one.
            if (pos > 0) {
                String key = lines[i].substring(0, pos).trim().toLowerCase(Locale.ENGLISH);
                String value = lines[i].substring(pos + 1).trim();

                if (key.equals("model") || key.equals("vehicle type")) {
                    vdvi.vehicleModel = value;
                } else if (key.equals("model year") || key.equals("vehicle year")) {
                    vdvi.vehicleYear = value;
                } else if (key.indexOf("vin") > -1) {
                    vdvi.vehicleVin = value;
                } else if (key.equals("make") || key.equals("model series") || key.equals("vehicle+ series")
                        || key.equals("vehicle series")) {
                    vdvi.vehicleMake = value;
                }
            }
        }

        return vdvi;
    }
}
