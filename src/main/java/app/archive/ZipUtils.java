/*
 * Writes files and directory trees into ZIP archives, GZIP-compresses and restores strings or
 * bytes in memory, and extracts ZIP archives from a path or a stream into a directory. The three
 * extractors share one pattern: create the target directory, check each entry's resolved path with
 * isInsideDir, and copy entry bytes in 8 KB chunks. They report entry names, percentage progress,
 * completion or error through an optional OnUnzipProgressListener. The path-based extractors take
 * their progress total from getUncompressedSize, which reads entry names as GBK. Checked
 * IOExceptions in the GZIP helpers are rethrown unchecked through sneakyThrow.
 */
package app.archive;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.io.OnUnzipProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * ZIP工具类（包含压缩、解压功能）
 */
public final class ZipUtils {

    /**
     * 将普通文件或目录（递归）写入ZipOutputStream
     *
     * @param basePath     压缩实体名前缀
     * @param dir        欲压缩的文件或目录
     * @param zout       ZipOutputStream对象
     * @param sourcePath 需从实体名中去除的路径前缀，可为null
     * @throws IOException 写入目标ZIP文件可能引起的异常（操作IO引起）
     */
    public static void addToZip(String basePath, File dir,
                                 ZipOutputStream zout, String sourcePath) throws IOException {
        // A directory becomes an entry whose name ends in "/", and that full name is the prefix
        // passed to each child, so nesting in the archive mirrors the file tree; basePath "" and
        // directory docs give "docs/", then "docs/a.txt".
        if (dir.isDirectory()) {// 若是目录
            String zipEntryName = androidx.activity.b_2.t(basePath).append(dir.getName()).append("/").toString();
            ZipEntry ent = new ZipEntry(zipEntryName);// 压缩实体对象
            zout.putNextEntry(ent);// 添加压缩实体
            File[] subFiles = dir.listFiles();// 获取目录
            for (File subFile : subFiles) {
                addToZip(zipEntryName, subFile, zout, sourcePath);// 递归调用
            }
        } else { //若为普通文件
            byte[] buffer = new byte[8192];// 缓冲区
            int length; // 循环指示标记
            String zipEntryName = androidx.activity.b_2.t(basePath).append(dir.getName()).toString();
            // Only file entries are trimmed: when the name starts with sourcePath, that prefix and
            // the one character after it are removed, so sourcePath "docs" turns "docs/a.txt" into
            // "a.txt".
            if (sourcePath != null && zipEntryName.startsWith(sourcePath)) {
                zipEntryName = zipEntryName.substring(sourcePath.length() + 1);
            }
            // The file is opened before its entry is added, so a file that cannot be opened fails
            // before any entry for it is written.
            try (FileInputStream fin = new FileInputStream(dir)) {
                ZipEntry ent = new ZipEntry(zipEntryName);// 压缩实体
                zout.putNextEntry(ent);// 添加压缩实体
                // 循环读取输入流数据并通过ZipOutputStream写入目标zip文件
                while ((length = fin.read(buffer)) != -1) {
                    zout.write(buffer, 0, length);// 写入
                }
            }
        }
    }

    /**
     * 压缩指定目录（或文件）到本机指定的压缩包文件名
     *
     * @param src          压缩文件目录（或文件）
     * @param zipName      压缩包文件名路径
     * @param hasSourceDir 为true时以源文件的上级目录作为需去除的实体名前缀
     */
    public static void zip(String src, String zipName, boolean hasSourceDir) throws IOException {
        File sourceDir = new File(src);// 压缩目录对象
        // fout is not a resource of its own; closing zout at the end of the try also closes it and
        // finishes the archive.
        FileOutputStream fout = new FileOutputStream(zipName);// 指定压缩包名路径
        try (ZipOutputStream zout = new ZipOutputStream(fout)) {
            // With hasSourceDir the source's parent path becomes the prefix to strip; otherwise
            // entry names are kept as built.
            addToZip("", sourceDir, zout, hasSourceDir?sourceDir.getParent():null);
        }
    }

    /**
     * 压缩字符串数据（适用于小数据量）
     *
     * @param src content data
     * @return compress data
     */
    public static byte[] compress(String src) {
        try {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // The GZIP stream is closed by its inner try before toByteArray, so the GZIP
                // trailer is already in out when the bytes are copied.
                try (OutputStream gzip = new GZIPOutputStream(out)) {
                    gzip.write(src.getBytes("UTF-8"));
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            // sneakyThrow rethrows the IOException unchanged without this method declaring it, and
            // the throw keeps the compiler from asking for a return.
            throw sneakyThrow(e);
        }
    }

    /**
     * 压缩字节数据（适用于小数据量）
     *
     * @param src content data
     * @return compress data
     */
    public static byte[] compress(byte[] src) {
        try {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                try (OutputStream gzip = new GZIPOutputStream(out)) {
                    // The input bytes are compressed exactly as given, with no charset step, in
                    // the same close-then-copy order as the String overload.
                    gzip.write(src);
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    /**
     * 解压缩字节数据（适用于小数据量）
     *
     * @param zippedData decompress data
     * @return content data
     */
    public static String decompress(byte[] zippedData) {
        try {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(zippedData))) {
                    byte[] buffer = new byte[1024];
                    int offset;
                    // Reads until read returns no bytes, then decodes all collected bytes as
                    // UTF-8, which matches what compress(String) encoded.
                    while ((offset = input.read(buffer)) > 0) {
                        out.write(buffer, 0, offset);
                    }
                    return out.toString("UTF-8");
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 获取压缩包解压后总字节数
     *
     * @param path 压缩包文件路径
     * @return 字节数
     */
    public static long getUncompressedSize(String path) {
        long size = 0L;
        File file = new File(path);
        if (file.exists()) {
            // Entry names are read as GBK; a missing file or an IOException yields 0, which the
            // extractors take as no known total, so they send no progress.
            try (ZipFile zipFile = new ZipFile(file, Charset.forName("GBK"))) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Directory entries are skipped, so the total counts only file data, as
                    // recorded in each entry's size field.
                    if (entry == null || entry.isDirectory())
                        continue;
                    size += entry.getSize();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return size;
    }

    /**
     * 解压文件
     *
     * @param zipfile  保存下来的文件
     * @param descDir  存放解压缩文件的文件夹
     * @param listener 解压回调接口
     * @return 解压文件是否成功
     */
    public static boolean unzip(String zipfile, String descDir, OnUnzipProgressListener listener) {
        File pathFile = new File(descDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        long sumBytes = 0;
        long cumulativeSum = 0;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipfile))) {
            int BUFFER = 8192;
            int oldProgress = 0;
            if (listener != null) {
                // The total is only needed for progress, so without a listener sumBytes stays 0
                // and the progress and completion branches never run.
                sumBytes = getUncompressedSize(zipfile);
            }
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String fileName = entry.getName();
                // Names ending in .mdb, in any letter case, go through FileNameFixer.fixFileName,
                // and both the listener and the output path use the resulting name.
                if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mdb")) {
                    fileName = FileNameFixer.fixFileName(fileName);
                }
                if (listener != null) {
                    listener.onUnzipEntryName(fileName);
                }
                //自定义文件路劲
                String finalPath = descDir + File.separator + fileName;
                // An entry whose canonical path falls outside descDir is logged and skipped;
                // closeEntry moves the stream past its data so getNextEntry can go on.
                if (!isInsideDir(descDir, finalPath)) {
                    Log.e("ZipUtils","entryName: " + fileName + " is dangerous!");
                    zin.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    new File(finalPath).mkdirs();
                } else {
                    File file = new File(finalPath);
                    // Parent directories are created first so a file entry can be written even
                    // when no entry for its directory came before it; an existing file is
                    // truncated by the FileOutputStream below.
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    // 获取文件的输出流
                    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                        int len;
                        byte[] buffer = new byte[BUFFER];
                        // 读取（字节）字节到缓冲区
                        while ((len = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            if (sumBytes != 0) {
                                if (listener != null) {
                                    cumulativeSum += len;
                                    // Percent is integer division over the whole archive: with
                                    // sumBytes 400000, the first 8192-byte chunk gives 819200 /
                                    // 400000 = 2, and onUnzipProgress fires only when this value
                                    // changes.
                                    int offset = (int)(cumulativeSum * 100 / sumBytes);
                                    if (oldProgress != offset) {
                                        listener.onUnzipProgress(offset);
                                        oldProgress = offset;
                                    }
                                }
                            }
                        }
                        out.flush();
                    } catch (Exception e) {
                        // Rethrowing sends a write failure to the outer catch, which reports
                        // onUnzipError and returns false.
                        throw e;
                    }
                }
                zin.closeEntry();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onUnzipError();
            }
            return false;
        } finally {
            // Runs on both return paths; completion is reported only when a total was known and
            // the bytes written reached it.
            if (sumBytes != 0 && cumulativeSum >= sumBytes && listener != null) {
                listener.onUnzipCompleted();
            }
        }
        return true;
    }

    /**
     * Extracts without a listener, so no total is computed and no callbacks are made.
     */
    public static boolean unzip(String zipfile, String descDir) {
        return unzip(zipfile, descDir, null);
    }

    /**
     * 文件解压（监听通道版）
     * @param zipIn zipIn流
     * @param descDir 解压目标路径
     * @param listener 解压监听器
     * @throws IOException 解压异常
     */
    public static void unzipInputStream(InputStream zipIn, String descDir, OnUnzipProgressListener listener) throws IOException {
        File pathFile = new File(descDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        // The progress base is the stream's available() count at the start, and each finished file
        // adds its compressed size; sum 1000 and a 250-byte compressed entry report 25.
        long sum = zipIn.available();
        long completedSum = 0;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(zipIn))) {
            String bufferFileName;
            int len;
            byte[] buffer;
            ZipEntry entry = zin.getNextEntry();
            while (entry != null) {
                bufferFileName = descDir + File.separator + entry.getName();
                // Here an entry outside descDir is only logged; control falls through to
                // closeEntry and the next entry.
                if (!isInsideDir(descDir, bufferFileName)) {
                    Log.e("ZipUtils","entryName: " + entry.getName() + " is dangerous!");
                } else if (entry.isDirectory()) {
                    new File(bufferFileName).mkdirs();
                } else {
                    if (listener != null) {
                        // Entry names reach the listener unchanged, without the .mdb handling of
                        // the other extractors, and only for file entries.
                        listener.onUnzipEntryName(entry.getName());
                    }
                    new File(bufferFileName).getParentFile().mkdirs();
                    // 获取文件的输出流
                    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(bufferFileName))) {
                        buffer = new byte[8192];
                        // 读取（字节）字节到缓冲区
                        while ((len = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        completedSum += entry.getCompressedSize();
                        if (listener != null && sum > 0) {
                            listener.onUnzipProgress((int)(completedSum * 100 / sum));
                        }
                    }
                }
                zin.closeEntry();
                entry = zin.getNextEntry();
            }
            // Completion is reported once after the last entry; any failure instead reports
            // onUnzipError and rethrows to the caller.
            if (listener != null) {
                listener.onUnzipCompleted();
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onUnzipError();
            }
            e.printStackTrace();
            throw e;
        }
    }

    public static boolean unzipPackage(String zipPath, String dstDir, OnUnzipProgressListener listener) {
        // Empty or null paths return false before any directory is created.
        if (TextUtils.isEmpty(zipPath) || TextUtils.isEmpty(dstDir)) {
            return false;
        }
        long sumBytes = 0;
        long cumulativeSum = 0;
        File outFile = new File(dstDir);
        if (!outFile.exists()) {
            outFile.mkdirs();
        }
        ZipFile zfile = null;
        try {
            int BUFFER = 8192;
            int oldProgress = 0;
            // ZipFile reads entries by random access with GBK names, and getUncompressedSize opens
            // the same file again for the progress total.
            zfile = new ZipFile(zipPath, Charset.forName("GBK"));
            if (listener != null) {
                sumBytes = getUncompressedSize(zipPath);
            }
            for (Enumeration<?> entries = zfile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();
                // Backslashes are turned into "/" first so the "../" test also catches names
                // written with backslash separators; isInsideDir below then checks the resolved
                // path too.
                zipEntryName = zipEntryName.replace("\\","/");
                if (zipEntryName.contains("../")) {
                    Log.e("ZipUtils","entryName: " + zipEntryName + " is dangerous!");
                    continue;
                }
                if (zipEntryName.toLowerCase(Locale.ENGLISH).endsWith(".mdb")) {
                    zipEntryName = FileNameFixer.fixFileName(zipEntryName);
                }
                if (listener != null) {
                    listener.onUnzipEntryName(zipEntryName);
                }
                String outPath = (dstDir + File.separator + zipEntryName);
                if (!isInsideDir(dstDir, outPath)) {
                    Log.e("ZipUtils","entryName: " + zipEntryName + " is dangerous!");
                    continue;
                }
                if (entry.isDirectory()) {
                    // 通过isDirectory来判断该ZipEntry是否是文件夹
                    FileUtils.createDir(outPath);
                } else {
                    FileUtils.createFile(outPath);
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = new BufferedInputStream(zfile.getInputStream(entry));
                        out = new BufferedOutputStream(new FileOutputStream(outPath));
                        int len;
                        byte[] buffer = new byte[BUFFER];
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            if (sumBytes != 0) {
                                if (listener != null) {
                                    cumulativeSum += len;
                                    // Same percentage rule as in unzip: integer percent of the
                                    // precomputed total, sent only when it changes.
                                    int offset = (int)(cumulativeSum * 100 / sumBytes);
                                    if (oldProgress != offset) {
                                        listener.onUnzipProgress(offset);
                                        oldProgress = offset;
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        throw e;
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onUnzipError();
            }
            return false;
        } finally {
            // As in unzip, completion needs a nonzero total that was fully written; the ZipFile is
            // closed afterwards, and a close failure is only printed.
            if (sumBytes != 0 && cumulativeSum >= sumBytes && listener != null) {
                listener.onUnzipCompleted();
            }
            if (zfile != null) {
                try {
                    zfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 判断路径是否位于指定目录之内
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        // Both paths are made canonical, resolving ".." and links, before they are compared; a
        // path equal to the base counts as inside.
        String base = new File(baseDir + File.separator).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        if (target.equals(base)) {
            return true;
        }
        // Appending the separator stops sibling prefixes from matching, so base /data/out does not
        // accept /data/outside/x.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.startsWith(base);
    }

    // 不声明受检异常而将其原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
