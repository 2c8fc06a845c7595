package app.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩包实体名修正，及按路径列表的解压/压缩
 */
public final class FileNameFixer {

    /**
     * Upper-cases the file part of an entry name and keeps its folders, the form the "_DATA.MDB"
     * checks expect: "EN/V1.0/en_data.mdb" gives "EN/V1.0/EN_DATA.MDB".
     */
    public static String fixFileName(String entryName) {
        int index = Math.max(entryName.lastIndexOf('/'), entryName.lastIndexOf('\\'));
        return entryName.substring(0, index + 1) + entryName.substring(index + 1).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Same as ArchiveUtils.unzipFile, giving the absolute paths.
     */
    public static List<String> unzipFile(File zipFile, File destDir) throws IOException {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : ArchiveUtils.unzipFile(zipFile, destDir)) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    /**
     * Writes the files (not folders) flat into zipFile under their own names. True when all were
     * written.
     */
    public static boolean zipFiles(List<File> files, File zipFile) throws IOException {
        File parent = zipFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        boolean all = true;
        byte[] buffer = new byte[8192];
        try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                if (file == null || !file.isFile()) {
                    all = false;
                    continue;
                }
                zout.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        zout.write(buffer, 0, len);
                    }
                }
                zout.closeEntry();
            }
        }
        return all;
    }
}
