package app.archive;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 文件工具类：读写文本、复制、移动、删除、查找、大小及MD5
 */
public final class FileUtils {

    /**
     * 容量单位，按1024进位
     */
    public enum SizeUnit {
        B(1L), KB(1024L), MB(1024L * 1024L), GB(1024L * 1024L * 1024L);

        public final long bytes;

        SizeUnit(long bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * Converts a byte count to the unit, rounding down: 52,428,800 bytes in MB gives 50.
     */
    public static long ConvertSize(long size, SizeUnit unit) {
        return size / unit.bytes;
    }

    public static String calculateFileMD5(File file) {
        return calculateFileMD5(file, 8192);
    }

    /**
     * Lower-case hex MD5 of the file, read bufferSize bytes at a time. A missing or unreadable
     * file gives "".
     */
    public static String calculateFileMD5(File file, int bufferSize) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try (FileInputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[Math.max(bufferSize, 1024)];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getMD5FromString(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Size in bytes of a file, or of every file below a directory. A missing path gives 0.
     */
    public static long calculateTotalSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0L;
        }
        return sizeOf(new File(path));
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0L;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Closes quietly; null is accepted.
     */
    public static void closeCloseableObjectSecurity(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the asset into destDir under destFileName. Returns the written path, or null.
     */
    public static String copyAssetsFile(AssetManager assets, String assetName, String destDir, String destFileName) {
        if (createDir(destDir) == null) {
            return null;
        }
        String destPath = new File(destDir, destFileName).getPath();
        try (InputStream in = assets.open(assetName)) {
            return saveStream(in, destPath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the asset into dir, keeping its file name. Returns the written path, or null.
     */
    public static String copyAssetsToDir(Context context, String assetName, String dir) {
        if (TextUtils.isEmpty(assetName)) {
            return null;
        }
        return copyAssetsFile(context.getAssets(), assetName, dir, new File(assetName).getName());
    }

    /**
     * Copies a file, creating the target's folders. Returns the target path, or null.
     */
    public static String copyFile(String srcPath, String destPath) {
        File src = new File(srcPath);
        if (!src.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(src)) {
            return saveStream(in, destPath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates the folder and its parents. Returns the path when the folder exists afterwards,
     * else null.
     */
    public static String createDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.isDirectory() ? path : null;
    }

    public static boolean createFile(String path) {
        return !TextUtils.isEmpty(path) && createFile(new File(path));
    }

    /**
     * Creates the file and its parent folders. True when the file exists afterwards.
     */
    public static boolean createFile(File file) {
        if (file == null) {
            return false;
        }
        if (file.isFile()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with everything below it. A missing path counts as deleted.
     */
    public static boolean delete(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        return file.isDirectory() ? deleteDirectory(path) : file.delete();
    }

    /**
     * Deletes the folder with its contents. False when something could not be deleted.
     */
    public static boolean deleteDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            return true;
        }
        if (!dir.isDirectory()) {
            return false;
        }
        boolean deleted = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleted &= child.isDirectory() ? deleteDirectory(child.getPath()) : child.delete();
            }
        }
        return dir.delete() && deleted;
    }

    /**
     * Deletes the file; a folder given here is deleted with its contents, as clearAppCache
     * expects. A missing path counts as deleted.
     */
    public static boolean deleteFile(String path) {
        return delete(path);
    }

    /**
     * Compares the stream with the file byte by byte. closeStreams closes both afterwards.
     */
    public static boolean fileEqualsInputStream(InputStream stream, FileInputStream fileStream, boolean closeStreams) {
        try {
            byte[] a = new byte[8192];
            byte[] b = new byte[8192];
            while (true) {
                int lenA = readFully(stream, a);
                int lenB = readFully(fileStream, b);
                if (lenA != lenB) {
                    return false;
                }
                if (lenA <= 0) {
                    return true;
                }
                for (int i = 0; i < lenA; i++) {
                    if (a[i] != b[i]) {
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (closeStreams) {
                closeCloseableObjectSecurity(stream);
                closeCloseableObjectSecurity(fileStream);
            }
        }
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int len = in.read(buffer, total, buffer.length - total);
            if (len == -1) {
                break;
            }
            total += len;
        }
        return total;
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean fileExistsAndNotEmpty(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile() && new File(path).length() > 0;
    }

    /**
     * Files directly in dir whose names start with prefix and end with suffix, both ignoring case;
     * an empty prefix or suffix matches all. A missing folder gives an empty array.
     */
    public static File[] findFiles(String dir, String prefix, String suffix) {
        if (TextUtils.isEmpty(dir)) {
            return new File[0];
        }
        final String head = prefix == null ? "" : prefix.toLowerCase(Locale.ENGLISH);
        final String tail = suffix == null ? "" : suffix.toLowerCase(Locale.ENGLISH);
        File[] files = new File(dir).listFiles(file -> {
            String name = file.getName().toLowerCase(Locale.ENGLISH);
            return file.isFile() && name.startsWith(head) && name.endsWith(tail);
        });
        return files == null ? new File[0] : files;
    }

    public static String getFileName(String path) {
        return TextUtils.isEmpty(path) ? "" : new File(path).getName();
    }

    /**
     * The part after the last '/' or '\', read from the text alone.
     */
    public static String getFileNameByParsing(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(index + 1);
    }

    /**
     * Adds every file below path (folders walked, not added) to files and returns it.
     */
    public static List<File> getListFiles(String path, List<File> files) {
        if (TextUtils.isEmpty(path)) {
            return files;
        }
        File file = new File(path);
        if (file.isFile()) {
            files.add(file);
        } else {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    getListFiles(child.getPath(), files);
                }
            }
        }
        return files;
    }

    public static boolean isCfgFile(File file) {
        return file != null && file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).endsWith(".cfg");
    }

    /**
     * Free bytes on the volume holding path, or -1 when it cannot be read.
     */
    public static long queryStorageAvailableSpace(String path) {
        try {
            File file = new File(path);
            while (file != null && !file.exists()) {
                file = file.getParentFile();
            }
            if (file == null) {
                return -1L;
            }
            return new StatFs(file.getPath()).getAvailableBytes();
        } catch (Exception e) {
            e.printStackTrace();
            return -1L;
        }
    }

    /**
     * Lines of the file in UTF-8; a missing file gives an empty list.
     */
    public static ArrayList<String> readAllLine(File file) {
        ArrayList<String> lines = new ArrayList<>();
        if (file == null || !file.isFile()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    public static String readAllText(String path) {
        return TextUtils.isEmpty(path) ? "" : readAllText(new File(path), "UTF-8");
    }

    /**
     * Whole file as text in the charset (UTF-8 when empty). A missing or unreadable file gives "".
     */
    public static String readAllText(File file, String charsetName) {
        if (file == null || !file.isFile()) {
            return "";
        }
        // Read to the end rather than by length(), which is 0 for files under /sys.
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), toCharset(charsetName));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static Charset toCharset(String charsetName) {
        return TextUtils.isEmpty(charsetName) ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
    }

    public static boolean renameFile(String srcPath, String destPath) {
        return renameFile(srcPath, destPath, false);
    }

    /**
     * Moves the file or folder. An existing target is replaced only with overwrite. When the
     * rename fails (another volume), a file is copied and the source deleted.
     */
    public static boolean renameFile(String srcPath, String destPath, boolean overwrite) {
        File src = new File(srcPath);
        File dest = new File(destPath);
        if (!src.exists()) {
            return false;
        }
        if (dest.exists() && !src.getAbsolutePath().equalsIgnoreCase(dest.getAbsolutePath())) {
            if (!overwrite || !delete(destPath)) {
                return false;
            }
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (src.renameTo(dest)) {
            return true;
        }
        if (src.isFile() && copyFile(srcPath, destPath) != null) {
            return src.delete();
        }
        return false;
    }

    /**
     * Plain rename with no checks or fallback.
     */
    public static void renameFileFast(String srcPath, String destPath) {
        new File(srcPath).renameTo(new File(destPath));
    }

    /**
     * Writes the stream to path (folders created) and closes nothing. Returns path, or null.
     */
    public static String saveStream(InputStream in, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeFile(String path, String content) {
        return writeFile(path, content, false, "UTF-8", false);
    }

    public static boolean writeFile(String path, String content, boolean append) {
        return writeFile(path, content, append, "UTF-8", false);
    }

    public static boolean writeFile(String path, String content, boolean append, String charsetName) {
        return writeFile(path, content, append, charsetName, false);
    }

    /**
     * Writes the text in the charset (UTF-8 when empty), creating the parent folders. sync forces
     * the bytes to the device before returning.
     */
    public static boolean writeFile(String path, String content, boolean append, String charsetName, boolean sync) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write((content == null ? "" : content).getBytes(toCharset(charsetName)));
            out.flush();
            if (sync) {
                out.getFD().sync();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads and edits a file in 512-byte blocks through one RandomAccessFile.
     */
    public static final class BlockFile {
        public static final int BLOCK_SIZE = 512;

        public final File file;
        public long length;
        public RandomAccessFile accessFile;

        public BlockFile(String path) {
            this.file = new File(path);
        }

        /**
         * Opens the file for reading and writing. False when it is missing or cannot be opened.
         */
        public boolean start() {
            if (accessFile != null) {
                return true;
            }
            if (!file.isFile()) {
                return false;
            }
            try {
                accessFile = new RandomAccessFile(file, "rw");
                length = accessFile.length();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                accessFile = null;
                return false;
            }
        }

        public void stop() {
            closeCloseableObjectSecurity(accessFile);
            accessFile = null;
        }

        /**
         * Number of blocks; a last partial block counts as one.
         */
        public int blockCount() {
            return (int) ((length + BLOCK_SIZE - 1) / BLOCK_SIZE);
        }

        /**
         * Bytes of the block (the last may be shorter), or null outside the file or when not
         * started.
         */
        public byte[] readBlock(int index) {
            if (accessFile == null || index < 0 || index >= blockCount()) {
                return null;
            }
            long position = (long) index * BLOCK_SIZE;
            byte[] data = new byte[(int) Math.min(BLOCK_SIZE, length - position)];
            try {
                accessFile.seek(position);
                accessFile.readFully(data);
                return data;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
