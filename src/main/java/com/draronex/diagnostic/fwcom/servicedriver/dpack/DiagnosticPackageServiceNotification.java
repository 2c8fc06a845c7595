package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import com.draronex.diagnostic.framework.ServiceInvokeNotification;

/**
 * Notification of the package service: the package info of a lookup, the menu tree of a tree
 * request, or the event arguments of an install or uninstall.
 */
public class DiagnosticPackageServiceNotification extends ServiceInvokeNotification {
    private DiagnosticPackageInfo packageInfo;
    private DiagnosticPackageMenuNode tree;
    private DiagnosticPackageInstallerEventArguments eventArguments;

    public static DiagnosticPackageServiceNotification newInstance() {
        DiagnosticPackageServiceNotification notification = new DiagnosticPackageServiceNotification();
        notification.recycle();
        return notification;
    }

    @Override
    public void onRecycle() {
        this.packageInfo = null;
        this.tree = null;
        this.eventArguments = null;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public DiagnosticPackageMenuNode getTree() {
        return tree;
    }

    public void setTree(DiagnosticPackageMenuNode tree) {
        this.tree = tree;
    }

    public DiagnosticPackageInstallerEventArguments getEventArguments() {
        return eventArguments;
    }

    public void setEventArguments(DiagnosticPackageInstallerEventArguments eventArguments) {
        this.eventArguments = eventArguments;
    }
}
