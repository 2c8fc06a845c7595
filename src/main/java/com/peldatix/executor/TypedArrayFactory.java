/*
 * Builds arrays of a size given at call time, as an IntFunction whose kind field picks the element
 * type and where the array comes from. Eight shared instances, for kinds 0 to 7, are created once
 * as static fields and can be passed wherever an IntFunction<Object> is expected.
 */
package com.peldatix.executor;

import app.packagecache.LocalPackageCache;

import app.update.DiagnosticUpdater;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.function.IntFunction;

public final class TypedArrayFactory implements IntFunction<Object>
{
    /**
     * Kinds 0 to 2 delegate to factory methods on the executor classes, and kind 3 builds a
     * DependencySummary array. Kind 4 and above, and any negative kind, build a String array.
     */
    public final int kind;

    public TypedArrayFactory(int kind)
    {
        this.kind = kind;
    }

    /**
     * FACTORY_4 to FACTORY_7 all yield the same String array type and differ only in their kind
     * value.
     */
    public static final TypedArrayFactory FACTORY_0 = new TypedArrayFactory(0);
    public static final TypedArrayFactory FACTORY_1 = new TypedArrayFactory(1);
    public static final TypedArrayFactory FACTORY_2 = new TypedArrayFactory(2);
    public static final TypedArrayFactory FACTORY_3 = new TypedArrayFactory(3);
    public static final TypedArrayFactory FACTORY_4 = new TypedArrayFactory(4);
    public static final TypedArrayFactory FACTORY_5 = new TypedArrayFactory(5);
    public static final TypedArrayFactory FACTORY_6 = new TypedArrayFactory(6);
    public static final TypedArrayFactory FACTORY_7 = new TypedArrayFactory(7);

    @Override
    public Object apply(int size)
    {
        switch (kind)
        {
            case 0: return DiagnosticReportExecutor.createStringArray(size);
            case 1: return DiagnosticReportExecutor.createReportModelArray(size);
            case 2: return VINScanExecutor.newStringArray(size);
            // The unused reads below touch the holder classes before the array is created.
            case 3: { int noMessage = LocalPackageCache.PackageCacheHandler.NO_MESSAGE; return new DiagnosticPackageInfo.DependencySummary[size]; }
            case 4: { int msgFetch = DiagnosticUpdater.DiagnosticHandler.MSG_NETWORK_REFRESH; return new String[size]; }
            case 5: { int msgFetch = DiagnosticUpdater.DiagnosticHandler.MSG_NETWORK_REFRESH; return new String[size]; }
            case 6: { int msgFetch = DiagnosticUpdater.DiagnosticHandler.MSG_NETWORK_REFRESH; return new String[size]; }
            default: { int msgFetch = DiagnosticUpdater.DiagnosticHandler.MSG_NETWORK_REFRESH; return new String[size]; }
        }
    }
}
