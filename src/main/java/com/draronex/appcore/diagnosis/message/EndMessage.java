package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * data is always present, so callers fill the package name and the name to show directly.
 */
public class EndMessage implements Serializable {
    public int reportId;
    public int errorCode;
    public String errorText;
    public PackageData data = new PackageData();

    public static class PackageData implements Serializable {
        public String packageName;
        public String showName;
    }
}
