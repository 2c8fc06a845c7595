package app.archive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * GZIP压缩/解压及ZIP解压（返回解压出的文件）
 */
public final class ArchiveUtils {

    public static byte[] compressForGzip(String src) {
        return ZipUtils.compress(src);
    }

    public static byte[] compressForGzip(byte[] src) {
        return ZipUtils.compress(src);
    }

    /**
     * Gunzips the bytes and decodes them as UTF-8.
     */
    public static String decompressForGzip(byte[] zippedData) {
        return ZipUtils.decompress(zippedData);
    }

    public static List<File> unzipFile(String zipPath, String destDir) throws IOException {
        return unzipFile(new File(zipPath), new File(destDir));
    }

    /**
     * Extracts every entry below destDir and returns the files and folders written, in archive
     * order. Entries that would land outside destDir are skipped; ".mdb" names go through
     * FileNameFixer like ZipUtils does.
     */
    public static List<File> unzipFile(File zipFile, File destDir) throws IOException {
        ArrayList<File> extracted = new ArrayList<>();
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        String base = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                if (name.toLowerCase(Locale.ENGLISH).endsWith(".mdb")) {
                    name = FileNameFixer.fixFileName(name);
                }
                File target = new File(destDir, name);
                if (!target.getCanonicalPath().startsWith(base)) {
                    zin.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                        int len;
                        while ((len = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                }
                extracted.add(target);
                zin.closeEntry();
            }
        }
        return extracted;
    }
}
