/*
 * Callbacks that a client of the diagnostic package manager implements to learn of readiness and
 * disconnection, single install and uninstall results with success flag, reason code and message,
 * package tree and package info replies with a service notification, load completion, and the
 * stages of a batch install.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

public interface IDiagnosticPackageManagerCallbacks {
    public void onPMReady();

    public void onPMDisconnect();

    public void onPMInstallCompleted(String applicationId, String installPath, boolean success, boolean disconnect, int reason, String msg);

    public void onPMUninstallCompleted(String applicationId, boolean success, int reason, String msg);

    public void onPMGetPackageTree(DiagnosticPackageMenuNode root, DiagnosticPackageServiceNotification sn);

    public void onPMGetPackageInfo(DiagnosticPackageInfo packageInfo, DiagnosticPackageServiceNotification sn);

    public void onPMGetPackageloadComplete();

    /**
     * 批量安装程序准备
     */
    public void onPMBatchInstallPreparing(DiagnosticPackageInstallerEventArguments e);

    /**
     * 批量安装程序进度
     */
    public void onPMBatchInstallProgress(DiagnosticPackageInstallerEventArguments e);

    /**
     * 批量安装程序完成
     */
    public void onPMBatchInstallCompleted(DiagnosticPackageInstallerEventArguments e);
}
