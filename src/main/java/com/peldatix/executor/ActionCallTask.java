/*
 * Wraps one no-argument executor call as a Runnable, so a caller can choose an operation by number
 * and run it later or on another thread. The constructor stores the executor and the number. run
 * switches on the number, casts the stored ActionExecutor to the subclass that case needs, and
 * calls that subclass's static method with it.
 */
package com.peldatix.executor;

public final class ActionCallTask implements Runnable {

    public final int opType;
    public final ActionExecutor executor;

    public ActionCallTask(ActionExecutor executor, int opType) {
        this.opType = opType;
        this.executor = executor;
    }

    @Override
    public final void run() {
        // The stored executor must be the subclass the chosen case casts to. For example, opType 3
        // paired with an ADASManagerExecutor throws ClassCastException when run, not when the task
        // is built.
        switch (opType) {
            case 0:
                ADASManagerExecutor.runGetAdasActivationStatus((ADASManagerExecutor) executor);
                return;
            case 1:
                DiagnosticFunctionExecutor.getVoltage2((DiagnosticFunctionExecutor) executor);
                return;
            case 2:
                DiagnosticPackageExecutor.runLocalPackageList((DiagnosticPackageExecutor) executor);
                return;
            case 3:
                DiagnosticReportExecutor.invokeGetOperationRecords((DiagnosticReportExecutor) executor);
                return;
            case 4:
                EVBusinessExecutor.runVoltageRead((EVBusinessExecutor) executor);
                return;
            case 5:
                FeedbackManagerExecutor.runSelectFeedBackImg((FeedbackManagerExecutor) executor);
                return;
            case 6:
                OEMBusinessExecutor.invokeRepairList((OEMBusinessExecutor) executor);
                return;
            case 7:
                ProfileCenterExecutor.invokeGetComponentConfig((ProfileCenterExecutor) executor);
                return;
            case 8:
                Upgrade4AppExecutor.invokeCheckUpdateVersionInfo((Upgrade4AppExecutor) executor);
                return;
            // Any value other than 0 to 8, negative ones included, lands here and needs an
            // Upgrade4DiagnosisExecutor.
            default:
                Upgrade4DiagnosisExecutor.callCheckDiagnosticPackage((Upgrade4DiagnosisExecutor) executor);
        }
    }
}
