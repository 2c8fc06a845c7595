/*
 * Tracks a resumable download on disk: the progress record (DownloadInfo) is kept as JSON in a
 * sidecar file named after the target path plus "~", and the bytes go to the target or to a
 * ".temp" file through a shared RandomAccessFile. createOrLoad picks between load (sidecar exists)
 * and createNew, and both call resolveSaveDir, which may rewrite the target path. After that,
 * openFile or openTempFile must run before writeData, which writes at the recorded offset and
 * advances it. saveState persists or removes the sidecar, and finishTempFile moves the ".temp"
 * data into place.
 */
package app.archive;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Objects;

public final class DownloadFile {

    /**
     * Returns null when the info fails isValid; otherwise it resolves the save directory, which
     * may rewrite the info's target path, and creates that directory if it is missing.
     */
    public static DownloadFile createNew(DownloadInfo info) {
        if (!info.isValid()) {
            return null;
        }

        DownloadFile df = new DownloadFile();
        df.taskInfo = info;

        df.saveDir = resolveSaveDir(info);

        if (df.saveDir != null) {
            File file = new File(df.saveDir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        return df;
    }

    public static DownloadFile createOrLoad (DownloadInfo info) {
        if (!info.isValid()) {
            return null;
        }

        // An existing "~" file holds the saved state of an unfinished download
        File target = new File(info.getTargetPath());
        // When the target is a directory, the sidecar name is built from the URL file name the
        // same way resolveSaveDir will later build the target path, so both agree on "dir/name~".
        String taskFilePath = (target.isDirectory()
                ? target.getPath() + "/" + getUrlFileNameEx(info.getUrl())
                : info.getTargetPath()) + "~";
        File taskFile = new File(taskFilePath);
        if (taskFile.exists()) {
            return load(taskFilePath);
        } else {
            return createNew(info);
        }
    }

    public static String getUrlFileName(String url) {
        if (StringUtil.isNullOrEmpty(url)) {
            return null;
        }

        if (url.lastIndexOf("?") > 0) {
            url = url.substring(0, url.lastIndexOf("?"));
        }
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Percent-decodes the name and then trims it again to the last segment, because decoding can
     * bring back separators, e.g. "a%2Fb.zip" becomes "a/b.zip" and then "b.zip". A malformed
     * escape leaves the undecoded name in place.
     */
    public static String getUrlFileNameEx(String url) {
        String name = getUrlFileName(url);
        if (name == null) {
            return null;
        }
        try {
            name = URLDecoder.decode(name, "UTF-8");
            name = lastPathSegment(name);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return name;
    }

    private static String lastPathSegment(String name) {
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(sep + 1);
    }

    public static String getUrlTempFile(String url) {
        String fileName = getUrlFileNameEx(url);
        if (null == fileName) {
            return null;
        }
        return fileName + '~';
    }

    /**
     * Progress record; writeData advances its current size and saveState serializes it.
     */
    public DownloadInfo taskInfo;
    /**
     * Parent directory of the target file, as computed by resolveSaveDir.
     */
    public String saveDir;
    /**
     * Handle shared by openFile, openTempFile, writeData and closeFile; closeFile closes it but
     * leaves the reference set.
     */
    public RandomAccessFile randomAccessFile = null;

    /**
     * Returns the directory the download is saved to. If the target path is a
     * directory, the file name from the URL is appended to the target path.
     */
    public static String resolveSaveDir(DownloadInfo info) {
        File file = new File(info.getTargetPath());
        String parent;

        if (file.isDirectory()) {
            parent = file.getPath();
            StringBuilder sb = new StringBuilder(parent);
            sb.append("/").append(getUrlFileNameEx(info.getUrl()));
            // Side effect: the info now names a file, so a second call falls into the else branch
            // and returns the same directory.
            info.setTargetPath(sb.toString());
        } else {
            parent = file.getParent();
        }

        return parent;
    }

    /**
     * Rebuilds the object from a sidecar JSON file; returns null if the file cannot be read or the
     * parsed info has no target path.
     */
    public static DownloadFile load(String filePath) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer, 0, buffer.length);

            String jsonString = new String(buffer, "UTF-8");
            DownloadFile df = new DownloadFile();
            df.taskInfo = DownloadInfo.parseFromJson(jsonString);
            if (df.taskInfo == null || TextUtils.isEmpty(df.taskInfo.getTargetPath())) {
                return null;
            }
            df.saveDir = resolveSaveDir(df.taskInfo);

            return df;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * A finished download (current size at or above the total, including 0 of 0) deletes the
     * sidecar; otherwise the sidecar is overwritten with the info's current JSON.
     */
    public final synchronized void saveState() {
        String taskFilePath = taskInfo.getTargetPath() + "~";

        if (taskInfo.getCurrentSize() >= taskInfo.getTotalSize()) {
            File file = new File(taskFilePath);
            if (file.exists()) {
                file.delete();
            }
        } else {
            Objects.requireNonNull(taskInfo);
            String jsonString = JSON.toJSONString(taskInfo);
            FileOutputStream outputStream = null;

            try {
                byte[] jsonBytes = jsonString.getBytes("UTF-8");
                outputStream = new FileOutputStream(taskFilePath, false);
                outputStream.write(jsonBytes);
                outputStream.flush();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Creates the target if it is missing and opens it for reading and writing without truncating
     * it, so bytes written earlier are kept for resuming.
     */
    public final synchronized boolean openFile() {
        try {
            File file = new File(taskInfo.getTargetPath());
            if (!file.exists()) {
                FileUtils.createFile(file);
            }
            randomAccessFile = new RandomAccessFile(file, "rw");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public final synchronized void closeFile() {
        if (null == randomAccessFile) {
            return;
        }

        try {
            randomAccessFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens "target.temp" after deleting any old copy, so a temp download always starts from an
     * empty file.
     */
    public final synchronized boolean openTempFile() {
        try {
            if (taskInfo == null || TextUtils.isEmpty(taskInfo.getTargetPath())){
                return false;
            }
            File file = new File(taskInfo.getTargetPath() + ".temp");
            if(file.exists()){
                FileUtils.delete(file.getPath());
            }
            randomAccessFile = new RandomAccessFile(file, "rw");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public final synchronized boolean finishTempFile(){
        if (taskInfo == null || TextUtils.isEmpty(taskInfo.getTargetPath())){
            return false;
        }
        String tagPath = taskInfo.getTargetPath();
        FileUtils.renameFile(tagPath + ".temp",tagPath ,true);
        // Success means the target file exists after the rename
        return FileUtils.fileExists(tagPath);
    }

    /**
     * Returns -1 for invalid info or a length longer than the buffer, and 0 if the write fails,
     * leaving the offset unchanged. Otherwise it writes at the current size and advances it: with
     * a current size of 1000 and a length of 512, bytes 1000 to 1511 are written and the current
     * size becomes 1512.
     */
    public final synchronized int writeData(byte[] dataBuffer, int length) {
        if (!taskInfo.isValid()) {
            return -1;
        }

        if ( 0 + length > dataBuffer.length) {
            return -1;
        }

        int writeBytes = 0;
        try {
            long currentSize = taskInfo.getCurrentSize();
            randomAccessFile.seek(currentSize);
            randomAccessFile.write(dataBuffer, 0, length);

            writeBytes = length;
            currentSize += writeBytes;
            taskInfo.setCurrentSize(currentSize);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return writeBytes;
    }
}
