package com.draronex.diagnostic.fwcom.servicedriver.dpack;

/**
 * Receives the results of the package installer.
 */
public interface IDiagnosticPackageInstallerListener {
    void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments args);

    void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments args);
}
