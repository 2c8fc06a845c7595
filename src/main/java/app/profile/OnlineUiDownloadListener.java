/*
 * Bridges an HTTP download of an online UI package to UiPackageInstaller. Download progress fills
 * the first half of the installer's progress scale. A finished download has its file path stored
 * in the package's detail and is installed starting from 50 percent. Errors are logged and
 * forwarded as message code 20001.
 */
package app.profile;

import app.download3.DownloadCallbackAdapter;
import startpage.StatusInfo;
import diag.log.DiagLog;

public final class OnlineUiDownloadListener extends DownloadCallbackAdapter {
	public final StatusInfo uiPackage;
	public final UiPackageInstaller installer;

	/**
	 * 构造函数.
	 *
	 * @param uiPackage 包信息.
	 */
	public OnlineUiDownloadListener(UiPackageInstaller installer, StatusInfo uiPackage) {
		this.installer = installer;
		this.uiPackage = uiPackage;
	}

	/**
	 * Always returns false, so the downloader is never asked to stop.
	 */
	@Override
	public boolean isDownloadCanceled() {
		DiagLog.verbose("%s online ui download canceled...%s", "StartPage", uiPackage.message);
		return false;
	}

	/**
	 * Halving maps 0-100 onto 0-50 with integer division, so 37 percent is reported as 18.
	 */
	@Override
	public void onDownloadProgress(int percentage, double downloadSpeed, long totalSize) {
		if (installer.listener != null) {
			// 下载占总进度的前一半
			installer.listener.onProgress(6,
					percentage / 2);
		}
	}

	@Override
	public void onDownloadCompleted(String path) {
		DiagLog.verbose("%s online ui download completed...%s", "StartPage", uiPackage.message);
		uiPackage.detail = path;
		installer.installUiPackage(uiPackage, 50);
	}

	@Override
	public void onDownloadError(Exception error) {
		DiagLog.errorAlways("%s online ui download error...%s, %s", "StartPage", uiPackage.message,
				error != null ? error.getMessage() : "");
		if (installer.listener != null) {
			installer.listener.onMessage("20001",
					error != null ? error.getMessage() : "");
		}
	}
}
