/*
 * Checked exception carrying the names of dependencies that are not ready and the package whose
 * install needs them; the message is fixed, and both values are returned as stored.
 */
package app.packageinstall;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.List;

/**
 * 依赖关系未达成异常
 */

public final class DependencyNotReadyException extends Exception{

    private List<String> notReadyDependencies;
    private DiagnosticPackageInfo packageInfo;

    public DependencyNotReadyException(List<String> notReadyDependencies, DiagnosticPackageInfo packageInfo)
    {
        super("dependencies not ready");
        this.notReadyDependencies = notReadyDependencies;
        this.packageInfo = packageInfo;
    }

    public final List<String> getNotReadyDependencies() {
        return notReadyDependencies;
    }

    public final DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

}
