package com.alibaba.fastjson2.schema;

import com.draronex.diagnostic.framework.CommonUtils;

import java.io.File;
import java.util.List;
import java.util.function.Function;

/**
 * Mappings shared by the streams of the package installer, the executors and the start page.
 */
public final class a_2 {

    /**
     * Unpacked path to its file.
     */
    public static final Function<String, File> B = File::new;

    /**
     * Culture to the prefix its language files carry.
     */
    public static final Function<String, String> C = CommonUtils::reverseCulture;

    /**
     * Sort key of a collection file row [index, name, modified, size]: the modified time
     * ("yyyy-MM-dd HH:mm:ss"), so rows sort oldest first.
     */
    public static final Function<List<?>, String> r = row -> (String) row.get(2);

    public static final Function<String, String> u = String::trim;

    /**
     * Reports a failed boot stage; the later stages are skipped.
     */
    public static final Function<Throwable, Void> v = throwable -> {
        throwable.printStackTrace();
        return null;
    };

    private a_2() {
    }
}
