/*
 * Holds one process-wide set of cloud service clients, reached through getInstance. Each getter
 * creates its client on first use, copies the class-wide testMode into the client's
 * useLocalService flag, caches it in a field and returns that same object on later calls. testMode
 * comes from DiagConfig once, when the class is initialised, so every client built here gets the
 * same setting.
 */
package com.draronex.dcloud.service;

import diag.log.DiagConfig;

public final class CloudServices {
    /**
     * Read a single time during class initialisation, so a test file that appears or vanishes
     * later does not change clients created afterwards.
     */
    public static final boolean testMode = DiagConfig.getInstance().hasTestFile;
    /**
     * volatile lets the unlocked first check in getInstance see a fully constructed object written
     * by another thread.
     */
    public static volatile CloudServices instance;
    public EcuSvc ecuSvc;
    public LogSvc logSvc;
    public OssSvc ossSvc;
    public ZooSvc zooSvc;
    public CallSvc callSvc;
    public AuthAsmxSvc authAsmxSvc;
    public UtilsSvc utilsSvc;
    public PadgdSvc padgdSvc;
    public ProductSvc productSvc;
    public UpgradeSvc upgradeSvc;
    public AuthSvc authSvc;
    public AuthSvc2 authSvc2;
    public MiscSvc miscSvc;
    public GatewayService gatewayService;

    public static CloudServices getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test keeps two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (CloudServices.class) {
                if (instance == null) {
                    instance = new CloudServices();
                }
            }
        }

        return instance;
    }

    public final AuthSvc getAuthSvc() {
        // The flag is set on the local variable before the field is assigned, so this thread never
        // stores a client that still has the default flag.
        if (this.authSvc == null) {
            AuthSvc svc = new AuthSvc();
            svc.useLocalService = testMode;
            this.authSvc = svc;
        }

        return this.authSvc;
    }

    public final AuthSvc2 getAuthSvc2() {
        if (this.authSvc2 == null) {
            AuthSvc2 svc = new AuthSvc2();
            svc.useLocalService = testMode;
            this.authSvc2 = svc;
        }

        return this.authSvc2;
    }

    public final CallSvc getCallSvc() {
        if (this.callSvc == null) {
            CallSvc svc = new CallSvc();
            svc.useLocalService = testMode;
            callSvc = svc;
        }

        return this.callSvc;
    }

    public final EcuSvc getEcuSvc() {
        if (this.ecuSvc == null) {
            EcuSvc svc = new EcuSvc();
            svc.useLocalService = testMode;
            this.ecuSvc = svc;
        }

        return this.ecuSvc;
    }

    public final LogSvc getLogSvc() {
        if (this.logSvc == null) {
            LogSvc svc = new LogSvc();
            svc.useLocalService = testMode;
            this.logSvc = svc;
        }

        return this.logSvc;
    }

    public final MiscSvc getMiscSvc() {
        if (this.miscSvc == null) {
            MiscSvc svc = new MiscSvc();
            svc.useLocalService = testMode;
            this.miscSvc = svc;
        }

        return this.miscSvc;
    }

    public final OssSvc getOssSvc() {
        if (this.ossSvc == null) {
            OssSvc svc = new OssSvc();
            svc.useLocalService = testMode;
            this.ossSvc = svc;
        }

        return this.ossSvc;
    }

    public final PadgdSvc getPadgdSvc() {
        if (this.padgdSvc == null) {
            PadgdSvc svc = new PadgdSvc();
            svc.useLocalService = testMode;
            this.padgdSvc = svc;
        }

        return this.padgdSvc;
    }

    public final UpgradeSvc getUpgradeSvc() {
        if (this.upgradeSvc == null) {
            UpgradeSvc svc = new UpgradeSvc();
            svc.useLocalService = testMode;
            this.upgradeSvc = svc;
        }

        return this.upgradeSvc;
    }

    public final ZooSvc getZooSvc() {
        if (this.zooSvc == null) {
            ZooSvc svc = new ZooSvc();
            svc.useLocalService = testMode;
            this.zooSvc = svc;
        }

        return this.zooSvc;
    }
}
