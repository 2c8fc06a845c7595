package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class FileMessage implements Serializable {
    public String title;
    public boolean selectAll;
    public boolean canInput;
    public boolean notifyWhenSelectFile;
    public boolean canMultiSelected;
    public String folderPath;
    public String[] mustSelectedFiles;
    public String prompt;
    public String defaultValue;
    public FileItem[] items;

    public static class FileItem implements Serializable {
        public String name;
        public boolean isFolder;
    }
}
