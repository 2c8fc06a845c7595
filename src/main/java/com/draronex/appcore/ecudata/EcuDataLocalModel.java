/*
 * Holds one directory listing for the local ECU data scan: the scanned directory path and the
 * files and subdirectories found in it.
 */
package com.draronex.appcore.ecudata;

import java.util.ArrayList;
import java.util.List;

public class EcuDataLocalModel {
    public List<FileEntry> files = new ArrayList<>();
    public List<DirEntry> dirs = new ArrayList<>();
    public String parentPath;

    public static final class DirEntry {
        public String name;
        public String path;
    }

    public static final class FileEntry {
        public String name;
        public String path;
        public long size;
    }
}
