package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import java.io.Serializable;

/**
 * Package metadata of one culture (one language folder of a package): its display text,
 * description, keywords, icon, top menu, function pdf and version name.
 */
public class DiagnosticPackageCultureInfo implements Serializable {
    private String culture;
    private String text;
    private String description;
    private String[] keywords;
    private String iconPath;
    private String topMenuPath;
    private String funcPdfPath;
    private String versionName;

    /**
     * keywords are shared with the original, not duplicated.
     */
    public DiagnosticPackageCultureInfo deepCopy() {
        DiagnosticPackageCultureInfo copy = new DiagnosticPackageCultureInfo();
        copy.culture = this.culture;
        copy.text = this.text;
        copy.description = this.description;
        copy.keywords = this.keywords;
        copy.iconPath = this.iconPath;
        copy.topMenuPath = this.topMenuPath;
        copy.funcPdfPath = this.funcPdfPath;
        copy.versionName = this.versionName;
        return copy;
    }

    public String getCulture() {
        return culture;
    }

    public String getDescription() {
        return description;
    }

    public String getFuncPdfPath() {
        return funcPdfPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public String getText() {
        return text;
    }

    public String getTopMenuPath() {
        return topMenuPath;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFuncPdfPath(String funcPdfPath) {
        this.funcPdfPath = funcPdfPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTopMenuPath(String topMenuPath) {
        this.topMenuPath = topMenuPath;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
