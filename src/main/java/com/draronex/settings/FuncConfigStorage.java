/*
 * Reports which named diagnosis functions the server enabled, using the list that
 * ClientConfigStorage writes as encoded JSON. supportedFunctions caches that list, and each method
 * first makes sure it is loaded. All methods are static synchronized on the class, the same lock
 * ClientConfigStorage takes while replacing the file and the cache. queryFunctionSupport maps
 * requested names to 0 or 1 bytes. syncModelProfileFunctions copies selected memberships into
 * flags on the stored model profile and saves the profile only when a flag changed.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import app.archive.FileUtils;
import app.storage.ConfigPaths;
import widget.StringCodec;
import com.draronex.settings.model.ModelProfile;
import com.draronex.settings.model.X2.DiagnosisFunction;

import java.io.File;

public final class FuncConfigStorage {
    public static String[] supportedFunctions;

    /**
     * Result has one byte per requested name, in order. For example, ["FUNC_ADAS",
     * "JUDGEFUNCSUPPORT", "X"] against a list of ["FUNC_ADAS"] gives [1, 1, 0].
     */
    public static synchronized byte[] queryFunctionSupport(String[] functions) {
        loadSupportedFunctions();
        byte[] result = new byte[functions.length];
        // With no list loaded or an empty list, every entry is 0, including JUDGEFUNCSUPPORT.
        if (supportedFunctions == null || supportedFunctions.length == 0) {
            for (int i = 0; i < functions.length; i++) {
                result[i] = 0;
            }
            return result;
        }
        for (int i2 = 0; i2 < functions.length; i2++) {
            // JUDGEFUNCSUPPORT is reported as 1 whenever a non-empty list is loaded.
            if ("JUDGEFUNCSUPPORT".equals(functions[i2])) {
                result[i2] = 1;
            } else {
                result[i2] = (byte) (ArrayUtil.contains(supportedFunctions, functions[i2]) ? 1 : 0);
            }
        }
        return result;
    }

    /**
     * Returns the cache when set. An empty file, an empty decode or an exception gives null and
     * leaves the cache null, so the next call tries the file again.
     */
    public static synchronized String[] loadSupportedFunctions() {
        try {
            if (supportedFunctions != null) {
                return supportedFunctions;
            }
            String content = FileUtils.readAllText(new File(ConfigPaths.getFuncConfigPath(AppContext.getContext())), "UTF-8");
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            String json = StringCodec.decode(content);
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            supportedFunctions = JSON.parseObject(json, new TypeReference<String[]>() {
            });
            return supportedFunctions;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false only when the profile has no model profile; otherwise true, whether or not
     * anything changed.
     */
    public static synchronized boolean syncModelProfileFunctions() {
        loadSupportedFunctions();
        ApplicationProfile appInfo = AdasProfileStore.loadProfile(AppContext.getContext(), false);
        ModelProfile modelInfo = appInfo.getModelProfile();
        if (modelInfo == null) {
            return false;
        }
        boolean modified = false;
        // Each flag below is 1 when the named function is in the list and 0 otherwise, and it is
        // written only when it differs from the stored value.
        boolean supportAdas = ArrayUtil.contains(supportedFunctions, DiagnosisFunction.FUNC_ADAS.name());
        if (modelInfo.getSuptAdasFunction() != (supportAdas ? 1 : 0)) {
            modelInfo.setSuptAdasFunction(supportAdas ? 1 : 0);
            modified = true;
        }
        boolean supportProfile = ArrayUtil.contains(supportedFunctions, DiagnosisFunction.APP_TOPO.name());
        if (modelInfo.getSuptTopoFunction() != (supportProfile ? 1 : 0)) {
            modelInfo.setSuptTopoFunction(supportProfile ? 1 : 0);
            modified = true;
        }
        boolean supportKC100CH = ArrayUtil.contains(supportedFunctions, DiagnosisFunction.IMMO_KC100.name());
        if (modelInfo.getSuptKC100Device() != (supportKC100CH ? 1 : 0)) {
            modelInfo.setSuptKC100Device(supportKC100CH ? 1 : 0);
            modified = true;
        }
        boolean supportKC501CH = ArrayUtil.contains(supportedFunctions, DiagnosisFunction.IMMO_KC501.name());
        if (modelInfo.getSuptKC501Device() != (supportKC501CH ? 1 : 0)) {
            modelInfo.setSuptKC501Device(supportKC501CH ? 1 : 0);
            modified = true;
        }
        // The programming flag is 1 when either the offline or the online programming function is
        // listed.
        boolean supportProgramming = ArrayUtil.contains(supportedFunctions, DiagnosisFunction.FUNC_OFFLINE_PROGRAMMING.name()) || ArrayUtil.contains(supportedFunctions, DiagnosisFunction.FUNC_ONLINE_PROGRAMMING.name());
        if (modelInfo.getSuptProgramming() != (supportProgramming ? 1 : 0)) {
            modelInfo.setSuptProgramming(supportProgramming ? 1 : 0);
            modified = true;
        }
        boolean supportImmoRecord = ArrayUtil.contains(supportedFunctions, DiagnosisFunction.IMMO_FBI_RECORD.name());
        if (modelInfo.getSuptImmoRecord() != (supportImmoRecord ? 1 : 0)) {
            modelInfo.setSuptImmoRecord(supportImmoRecord ? 1 : 0);
            modified = true;
        }
        boolean supportReportMerge = ArrayUtil.contains(supportedFunctions, DiagnosisFunction.FUNC_PRESCAN_REPORT.name());
        if (modelInfo.getSuptReportMergeFunction() != (supportReportMerge ? 1 : 0)) {
            modelInfo.setSuptReportMergeFunction(supportReportMerge ? 1 : 0);
            modified = true;
        }
        if (modified) {
            // The profile is saved at most once, and only when at least one flag changed.
            AdasProfileStore.saveProfile(appInfo);
        }
        return true;
    }
}
