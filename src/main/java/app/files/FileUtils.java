/*
 * Copies single files and whole directory trees, and lists the direct children of a root directory
 * as FileInfo records. On API 26 and later it uses java.nio channels and directory streams; older
 * versions fall back to app.archive.FileUtils and File.listFiles. copyDirectory walks the tree
 * depth-first and calls copyFile for each regular file, stopping at the first failure.
 * listFileInfos reads only rootDir, which the constructor sets. FileNameComparator lets callers
 * sort the returned array, which is not sorted here.
 */
package app.files;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;

import androidx.activity.b_2;

public final class FileUtils {

    public File rootDir;
    public String rootPath;

    /**
     * Only an existing regular file is rejected as root. A path that does not exist yet is
     * accepted, and listFileInfos then returns an empty array for it.
     */
    public FileUtils(final String root) throws Exception {
        rootPath = root;
        rootDir = new File(rootPath);
        if (rootDir.isFile()) {
            throw new Exception("root must be a directory.");
        }
    }

    /**
     * Returns true only when the copy call finished without an IOException. Exceptions are
     * swallowed and reported as false.
     */
    public final boolean copyFile(final File srcFile, final File destFile) {
        // From API 26, java.nio.file channels are used. Older versions go through app.archive.FileUtils and
        // count a non-empty returned path as success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileChannel in = null, out = null;
            try {
                // Missing parent directories are created first, because opening the destination
                // with CREATE does not create them.
                final File destDir = new File(destFile.getParent());
                if (!destDir.exists())
                    destDir.mkdirs();

                in = FileChannel.open(srcFile.toPath(), StandardOpenOption.READ);
                // TRUNCATE_EXISTING keeps an older, longer destination from keeping its tail bytes
                // after a shorter copy.
                out = FileChannel.open(destFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                out.transferFrom(in, 0, in.size());
                // The finally block still runs after this return, so both channels are closed on
                // success as well.
                return true;
            } catch (final IOException e) {
            } finally {
                // Errors while closing are ignored, so they never change the result already
                // chosen.
                try {
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                } catch (final IOException e) {
                }
            }
        } else {
            final String copyPath = app.archive.FileUtils.copyFile(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
            return (copyPath != null && !copyPath.isEmpty());
        }
        // Reached only on the API 26+ path, after an IOException in the copy.
        return false;
    }

    /**
     * Creates the target if needed, then copies each entry and recurses into subdirectories. It
     * returns false at the first failed file, and files already copied stay in place.
     */
    public final boolean copyDirectory(final File sourceLocation, final File targetLocation) {
        if (!targetLocation.exists())
            app.archive.FileUtils.createDir(targetLocation.getPath());

        final File[] arr = sourceLocation.listFiles();
        for (final File child : arr) {
            final File[] targetLocationChild = {new File(targetLocation.getPath() + b_2.t("/").append(child.getName()).toString())};
            if (child.isFile()) {
                if (!copyFile(child, targetLocationChild[0]))
                    return false;
            } else {
                if (!copyDirectory(child, targetLocationChild[0]))
                    return false;
            }
        }
        // Also true for an empty source directory, where the loop body never runs.
        return true;
    }

    /**
     * Lists only the direct children of rootDir, not whole subtrees. Hidden entries are dropped
     * unless showSystemHiddenFiles is true.
     */
    public final FileInfo[] listFileInfos(final boolean showSystemHiddenFiles) {
        // A missing root, or a root that is a regular file, gives an empty array rather than null.
        if (rootDir == null || !rootDir.exists() || rootDir.isFile())
            return new FileInfo[0];


        final ArrayList<FileInfo> lstFile = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DirectoryStream<Path> directoryStream = null;
            try {
                directoryStream = Files.newDirectoryStream(rootDir.toPath());
                for (final Path all : directoryStream) {
                    final File child = all.toFile();
                    // Only this API 26+ branch also skips zero-length .csv files; the older branch
                    // keeps them.
                    if (!showSystemHiddenFiles && child.isHidden())
                        continue;
                    else if (child.getName().endsWith(".csv") && child.length() == 0)
                        continue;

                    final FileInfo fileInfo = new FileInfo();
                    fileInfo.file = child.isFile();
                    fileInfo.modifiedData = child.lastModified();
                    fileInfo.name = child.getName();
                    fileInfo.path = child.getAbsolutePath();

                    // size is set only for regular files, so directories keep a null size.
                    // createdDate is never filled here.
                    if (fileInfo.file)
                        fileInfo.size = child.length();
                    lstFile.add(fileInfo);
                }
            } catch (final IOException e) {
                // After an IOException, the entries gathered before the error are still returned.
                e.printStackTrace();
            } finally {
                if (directoryStream != null) {
                    try {
                        directoryStream.close();
                    } catch (final IOException e) {
                    }
                }
            }
        }

        else {
            final File[] allFiles = rootDir.listFiles();
            for (final File child : allFiles) {
                if (!showSystemHiddenFiles && child.isHidden())
                    continue;

                final FileInfo fileInfo = new FileInfo();
                fileInfo.file = child.isFile();
                fileInfo.modifiedData = child.lastModified();
                fileInfo.name = child.getName();
                fileInfo.path = child.getAbsolutePath();

                if (fileInfo.file)
                    fileInfo.size = child.length();
                lstFile.add(fileInfo);
            }
        }

        // The array keeps the order in which the directory delivered its entries.
        final FileInfo[] files = new FileInfo[lstFile.size()];
        lstFile.toArray(files);
        lstFile.clear();

        return files;
    }

    /**
     * Raw Comparator that casts both arguments to FileInfo: directories come first, then entries
     * of the same kind are ordered by name.
     */
    public static final class FileNameComparator implements Comparator {

        public final int compare(Object o, Object o2) {
            FileInfo fi1 = (FileInfo) o;
            FileInfo fi2 = (FileInfo) o2;
            // A file compared with a directory returns 1, so the file sorts after it. For example,
            // compare(file "a", directory "b") is 1, and "b" comes first.
            if (fi1.file) {
                if (!fi2.file) {
                    return 1;
                }
            } else if (fi2.file) {
                return -1;
            }
            // Same kind: plain String.compareTo, which is case-sensitive, so "Zeta" sorts before
            // "alpha".
            return fi1.name.compareTo(fi2.name);
        }
    }
}
