package com.draronex.diagnostic.fwcom.servicedriver.dpack;

/**
 * Result of an install or uninstall: action ("Install", "Uninstall", "UninstallBatch"), category,
 * status ("PREPARING", "PROGRESS", "COMPLETED"), the archive or install path, the package, the
 * error, the requester's user state and the counts of packages done and failed.
 */
public class DiagnosticPackageInstallerEventArguments {
    private String action;
    private String actionCategory;
    private String uri;
    private String appId;
    private DiagnosticPackageInfo packageInfo;
    private Integer errorCode;
    private String errorText;
    private String userState;
    private int total;
    private String text;
    private String actionStatus;
    private int succeeded;
    private int failed;
    private boolean partialUpdate;

    public DiagnosticPackageInstallerEventArguments() {
    }

    public DiagnosticPackageInstallerEventArguments(String action, String actionCategory, String uri, String appId,
            DiagnosticPackageInfo packageInfo, Integer errorCode, String errorText, String userState, int total,
            String text, String actionStatus, int succeeded, int failed) {
        this.action = action;
        this.actionCategory = actionCategory;
        this.uri = uri;
        this.appId = appId;
        this.packageInfo = packageInfo;
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.userState = userState;
        this.total = total;
        this.text = text;
        this.actionStatus = actionStatus;
        this.succeeded = succeeded;
        this.failed = failed;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionCategory() {
        return actionCategory;
    }

    public void setActionCategory(String actionCategory) {
        this.actionCategory = actionCategory;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public String getUserState() {
        return userState;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getActionStatus() {
        return actionStatus;
    }

    public void setActionStatus(String actionStatus) {
        this.actionStatus = actionStatus;
    }

    public int getSucceeded() {
        return succeeded;
    }

    public void setSucceeded(int succeeded) {
        this.succeeded = succeeded;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public boolean isPartialUpdate() {
        return partialUpdate;
    }

    public void setPartialUpdate(boolean partialUpdate) {
        this.partialUpdate = partialUpdate;
    }
}
