package com.alibaba.fastjson2.util;

import com.draronex.appcore.diagnosis.message.LinesDTO;
import com.peldatix.executor.FileSelectFilter;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Filters shared by the streams of the package, topology and vci bin code.
 */
public final class c_2 {

    /**
     * Vci firmware file names (".bin" or ".BIN").
     */
    public static final Predicate<String> d = name -> name.endsWith(".bin") || name.endsWith(".BIN");

    /**
     * Topology lines that have a name, so they can be matched by name.
     */
    public static final Predicate<LinesDTO> e = line -> !StringUtil.isNullOrEmpty(line.getName());

    public static final Predicate<LinesDTO> f = line -> !StringUtil.isNullOrEmpty(line.getName());

    /**
     * Version folders of an unpacked package ("V" + number).
     */
    public static final Predicate<File> g = FileSelectFilter.versionNumberFilter::accept;

    public static final Predicate<File> l = Objects::nonNull;

    /**
     * Only regular files count towards a package's size.
     */
    public static final Predicate<File> m = File::isFile;

    private c_2() {
    }
}
