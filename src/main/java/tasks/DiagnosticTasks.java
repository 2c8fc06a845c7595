package tasks;

import com.peldatix.executor.DiagnosticFunctionExecutor;

/**
 * Argument-free DiagnosticFunctionExecutor steps handed to submitInThreadPool, chosen by kind:
 * 0 gets the diagnosis path, 1 force-stops the diagnosis, 2 goes back one level.
 */
public final class DiagnosticTasks implements Runnable {
    public static final DiagnosticTasks getDiagPathTask = new DiagnosticTasks(0);
    public static final DiagnosticTasks forceStopTask = new DiagnosticTasks(1);
    public static final DiagnosticTasks diagnosticBackTask = new DiagnosticTasks(2);

    public final int kind;

    public DiagnosticTasks(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DiagnosticFunctionExecutor.getDiagPath2();
                break;
            case 1:
                DiagnosticFunctionExecutor.forceStop2();
                break;
            default:
                DiagnosticFunctionExecutor.diagnosticBack2();
        }
    }
}
