/*
 * Serializable bean for one record of the link JSON file. fastjson fills it through the setters,
 * and LinkJsonFile matches records on the path and vehicle values.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack.v1;

import java.io.Serializable;

public class LinkJsonItem implements Serializable {
    private String menu;
    private String path;
    private String pdf;
    private String vehicle;

    public String getMenu() {
        return menu;
    }

    public String getPath() {
        return path;
    }

    public String getPdf() {
        return pdf;
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }
}
