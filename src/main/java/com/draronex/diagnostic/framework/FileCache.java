/*
 * Stores strings, byte arrays and serialized objects as files in a cache directory, one file per
 * key, and keeps running totals of file count and bytes in CacheSizeLimiter. Each write first
 * removes the key's old file, writes the new one, then has the limiter record it and delete
 * least-recently-used files until the count and size limits hold. Reads refresh the file's use
 * time. Values that begin with a timestamp-and-duration header are checked by CacheDataUtil,
 * deleted once expired, and otherwise returned without the header. Instances are shared per
 * directory and process through a static map.
 */
package com.draronex.diagnostic.framework;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Caches strings and serializables to the filesystem.
 */
public final class FileCache {
    /**
     * Durations are in seconds, the unit the header's duration field is read in, since that field
     * is multiplied by 1000 before it is compared with milliseconds.
     */
    public static final int TIME_HOUR = 60 * 60;
    public static final int TIME_DAY = TIME_HOUR * 24;
    public CacheSizeLimiter sizeLimiter;

    /**
     * Gives "_" plus the process id, e.g. "_1234" for pid 1234, so each instances key carries the
     * process id.
     */
    public static String processSuffix() {
        int pid = android.os.Process.myPid();
        return "_" + pid;
    }

    /**
     * Fails with a RuntimeException when the directory is missing and cannot be created; otherwise
     * the limiter starts with zero totals.
     */
    public FileCache(File cacheDir, long maxSizeInBytes, int maxTotalItems) {
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new RuntimeException("can't make dirs in "
                    + cacheDir.getAbsolutePath());
        } else {
            sizeLimiter = new CacheSizeLimiter(
                    cacheDir, maxSizeInBytes, maxTotalItems);
        }
    }

    public static FileCache get(Context ctx) {
        return get(ctx, "ACache");
    }

    /**
     * Defaults to a 50,000,000-byte limit and, through Integer.MAX_VALUE, effectively no
     * item-count limit.
     */
    public static FileCache get(File cacheDir) {
    	return get(cacheDir, 50 * 1000 * 1000, Integer.MAX_VALUE);
    }
    
    public static FileCache get(Context ctx, long maxSizeInBytes, int maxTotalItems) {
        return get(new File(ctx.getCacheDir(), "ACache"), maxSizeInBytes, maxTotalItems);
    }

    public static FileCache get(Context ctx, String cacheName) {
        File file = new File(ctx.getCacheDir(), cacheName);
        return get(file, 50 * 1000 * 1000, Integer.MAX_VALUE);
    }

    /**
     * Synchronized so concurrent callers for the same directory get one instance; once an instance
     * exists, the limits passed by later calls are ignored.
     */
    public  static synchronized FileCache get(File cacheDir, long maxSizeInBytes, int maxTotalItems) {
        FileCache manager = instances.get(cacheDir.getAbsoluteFile() +  processSuffix());
        if (manager == null) {
            manager = new FileCache(cacheDir, maxSizeInBytes, maxTotalItems);
            instances.put(cacheDir.getAbsolutePath() +  processSuffix(), manager);
        }
        return manager;
    }

    public final void putAsString(String key, String value) {
        File file = sizeLimiter.fileForKey(key);
        // Removing first takes the old file's size and count out of the totals before the file is
        // overwritten.
        remove(key);
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(file), 1024);
            out.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs even if writing failed, so the file, possibly empty or partial, is still
            // counted and can trigger eviction.
            sizeLimiter.trackFile(file);
        }
    }

    public final void putBytes(String key, byte[] value) {
        File file = sizeLimiter.fileForKey(key);
        remove(key);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            sizeLimiter.trackFile(file);
        }
    }
    
    public final String getAsString(String key) {
        // Refreshes the use time before the expiry check, so even an expired file is touched just
        // before it is removed.
        File file = sizeLimiter.touchFile(key);
        if (!file.exists())
            return null;
        String readString = "";
        BufferedReader in = null;
        boolean removeFile = false;
        try {
            in = new BufferedReader(new FileReader(file));
            String currentLine;
            // readLine drops line terminators, so a stored "a\nb" reads back as "ab".
            while ((currentLine = in.readLine()) != null) {
                readString += currentLine;
            }
            if (CacheDataUtil.isExpired(readString.getBytes())) {
                // Returning here still runs the finally block, which deletes the expired file.
                removeFile = true;
                return null;
            }
            if (CacheDataUtil.hasExpiryHeader(readString.getBytes())) {
            	// 有过期信息，裁剪数据
            	readString = readString.substring(readString.indexOf(' ') + 1, readString.length());
            }
        } catch (IOException | NumberFormatException e) {
            // A header whose number fields don't parse ends in null without deleting the file.
            e.printStackTrace();
            return null;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (removeFile) {
                remove(key);
            }
        }
        return readString;
    }

    public final void putAsObject(String key, Serializable value) {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(value);
            byte[] data = baos.toByteArray();
            // Delegates to putBytes, so stored objects go through the same removal, accounting and
            // eviction as byte values.
            putBytes(key, data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                oos.close();
            } catch (IOException e) {
            }
        }
    }

    public final Object getAsObject(String key) {
        byte[] data = null;
        RandomAccessFile RAFile = null;
        boolean removeFile = false;
        try {
            File file = sizeLimiter.touchFile(key);
            if (file.exists()) {
                RAFile = new RandomAccessFile(file, "r");
                byte[] byteArray = new byte[(int) RAFile.length()];
                RAFile.read(byteArray);
                // An expired file is deleted in the finally block and data stays null, so the
                // method returns null.
                if (CacheDataUtil.isExpired(byteArray)) {
                    removeFile = true;
                } else {
                    // Cuts through the first space, so "0000000001000-60 " followed by the payload
                    // leaves only the payload bytes.
                    if (CacheDataUtil.hasExpiryHeader(byteArray))
                        byteArray = CacheDataUtil.copyRange(byteArray, CacheDataUtil.indexOfSpace(byteArray) + 1, byteArray.length);
                    data = byteArray;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (RAFile != null) {
                try {
                    RAFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (removeFile){
            	remove(key);
            }
        }
        // Deserialization failures are logged and give null instead of propagating.
        if (data != null) {
            ByteArrayInputStream bais = null;
            ObjectInputStream ois = null;
            try {
                bais = new ByteArrayInputStream(data);
                ois = new ObjectInputStream(bais);
                Object reObject = ois.readObject();
                return reObject;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    if (bais != null)
                        bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (ois != null)
                        ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    
    /**
     * @param key
     * @return true: value were removed 
     */
    public final boolean remove(String key) {
        // Looks up by hashed name, so this also removes a file written under any other key with
        // the same hashCode.
        File image = sizeLimiter.fileForKey(key);
        long size = image.length();
        // A missing file fails to delete, so the method returns false and the totals stay
        // unchanged.
        if (!image.delete())
            return false;
        // Totals change only when the file was tracked, so deleting an untracked file doesn't skew
        // them.
        if (sizeLimiter.fileTimes.remove(image) != null) {
            sizeLimiter.totalSize.addAndGet(-size);
            sizeLimiter.fileCount.addAndGet(-1);
        }
        return true;
    }

    /**
     * Tracks each cached file's last use time in a synchronized map, plus running byte and file
     * totals, and evicts the entry with the oldest time when a limit would be exceeded.
     */
    public final class CacheSizeLimiter {
        public File cacheDir;
        public final long sizeLimit;
        public final int countLimit;
        public final Map<File, Long> fileTimes = Collections
                .synchronizedMap(new HashMap<File, Long>());
        public final AtomicLong totalSize;
        public final AtomicInteger fileCount;

        public CacheSizeLimiter(File cacheDir, long sizeLimit, int countLimit) {
            this.cacheDir = cacheDir;
            this.sizeLimit = sizeLimit;
            this.countLimit = countLimit;
            totalSize = new AtomicLong();
            fileCount = new AtomicInteger();
            // A DirectoryScanTask is started on its own thread with this limiter as soon as the
            // limiter is built.
            new Thread(new DirectoryScanTask(this)).start();
        }

        /**
         * Must be called after the file is written, because its length is read here. The count
         * limit is enforced first, by evicting until one more file fits. The size limit comes
         * next: with a limit of 100, a total of 90 and a new 30-byte file, evicting an oldest
         * 40-byte file leaves 50, 50 + 30 fits, and 80 is recorded.
         */
        public void trackFile(File file) {
            int total = fileCount.get();
            while (total + 1 > countLimit) {
                long freedSize = evictOldest();
                totalSize.addAndGet(-freedSize);
                total = fileCount.addAndGet(-1);
            }
            fileCount.addAndGet(1);
            long size = file.length();
            long total2 = totalSize.get();
            while (total2 + size > sizeLimit) {
                long freedSize = evictOldest();
                // Stops when nothing is left to evict or the oldest file is empty, so a file
                // larger than the limit is still added.
                if (freedSize == 0)
                    break;
                total2 = totalSize.addAndGet(-freedSize);
            }
            totalSize.addAndGet(size);
            Long t = System.currentTimeMillis();
            // The map entry and the file's modified time get the same timestamp.
            file.setLastModified(t);
            fileTimes.put(file, t);
        }

        public final File touchFile(String key) {
            File file = fileForKey(key);
            if (file.exists()) {
                Long t = System.currentTimeMillis();
                file.setLastModified(t);
                fileTimes.put(file, t);
            }
            return file;
        }

        /**
         * Scans every entry and keeps the first one seen among equal times; returns 0 when the map
         * is empty.
         */
        public final long evictOldest() {
            if (fileTimes.isEmpty())
                return 0;
            Set<Map.Entry<File, Long>> entries = fileTimes.entrySet();
            File leastRecent = null;
            Long oldestTime = null;
            // Iterating a synchronizedMap's entry set needs the map's own lock to avoid concurrent
            // modification.
            synchronized (fileTimes) {
                for (Map.Entry<File, Long> entry : entries) {
                    if (leastRecent == null) {
                        leastRecent = entry.getKey();
                        oldestTime = entry.getValue();
                    } else {
                        Long time = entry.getValue();
                        if (time < oldestTime) {
                            leastRecent = entry.getKey();
                            oldestTime = time;
                        }
                    }
                }
            }
            // Length is read before deleting, since File.length reports 0 for a file that no
            // longer exists.
            long fileSize = leastRecent.length();
            if (leastRecent.delete()) {
                fileTimes.remove(leastRecent);
            }
            return fileSize;
        }

        public final File fileForKey(String key) {
            // The file name is the decimal hashCode of the key, e.g. "a" maps to file "97"; keys
            // with equal hashes, such as "Aa" and "BB", share one file.
            return new File(cacheDir, key.hashCode() + "");
        }
    }

    /**
     * Keyed by absolute directory path plus processSuffix, and accessed in the synchronized get.
     */
    public static HashMap<String, FileCache> instances = new HashMap<String, FileCache>();

    /**
     * Parses an optional header: 13 timestamp characters in milliseconds, a '-' at index 13, the
     * duration in seconds up to the first space, then the value.
     */
    public static final class CacheDataUtil {
		public static boolean isExpired(byte[] data){
    		boolean res = false;
    		String[] info = null;
    		if (hasExpiryHeader(data)) {
    			// 有过期信息
    			 info = new String[] {
    					new String(CacheDataUtil.copyRange(data, 0, 13)),
    					new String(CacheDataUtil.copyRange(data, 14, indexOfSpace(data)))
    			};
    		}
    		if (null != info && info.length == 2){
    			// Leading zeros are stripped before parsing, e.g. "0000000001000" becomes "1000";
    			// with duration "60" the value expires once now exceeds 1000 + 60 * 1000 = 61000.
    			while(info[0].startsWith("0"))
    				info[0] = info[0].substring(1, info[0].length());
    			Long created = Long.valueOf(info[0]);
    			Long duration = Long.valueOf(info[1]);
    			if (System.currentTimeMillis() > created + duration * 1000)
    				res = true;
    		}
    		return res;
    	}
    	
    	/**
    	 * Copies original[from, to); if to runs past the end, the tail stays zero. For example, 5
    	 * bytes from index 3 of a 6-byte array gives 3 copied bytes and then 2 zeros. Throws when
    	 * from > to.
    	 */
    	public static byte[] copyRange(byte[] original, int from, int to) {
    		int newLength = to - from;
    		if (newLength < 0)
    			throw new IllegalArgumentException(from + " > " + to);
    		byte[] copy = new byte[newLength];
    		System.arraycopy(original, from, copy, 0, Math.min(original.length - from,
    				newLength));
    		return copy;
    	}
    	public static int indexOfSpace(byte[] b) {
    		for (int i = 0; i < b.length; i++) {
    			if (b[i] == (byte) ' ')
    				return i;
    		}
    		return -1;
    	}
    	/**
    	 * Requires more than 15 bytes, '-' at index 13 and the first space after index 14, so the
    	 * duration field has at least one character.
    	 */
    	public static boolean hasExpiryHeader(byte[] b) {
    		return b != null && b.length > 15 && b[13] == (byte) '-'
    				&& indexOfSpace(b) > 14;
    	}
    }
}
