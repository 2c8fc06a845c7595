/*
 * Chooses and installs the web UI package the app shows, running once as a Runnable. run() first
 * wipes the UI directory if it looks stale, then prefers a zip from external storage. Otherwise it
 * gathers the UI embedded in assets, the installed UI recorded in the profile and, when the
 * network is ready, the latest cloud version, and picks one by version comparison. handleUiPackage
 * copies, unzips or downloads the chosen package, and OnlineUiDownloadListener calls
 * installUiPackage back after a download. workDir is set in run() and used by every later step, so
 * run() must come first.
 */
package app.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.VersionInfo;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.io.OnUnzipProgressListener;
import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.SessionState;
import com.draronex.settings.model.UIPackage;

import app.archive.FileUtils;
import app.archive.ZipUtils;
import app.download3.HttpDownloader;
import startpage.StatusInfo;
import app.storage.UiDirs;
import diag.log.DiagLog;
import netutils.CommandMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public final class UiPackageInstaller implements Runnable {
	public SessionState settings;
	public ProgressListener listener;
	/**
	 * Set at the start of run(); it is the unzip and download target and holds the
	 * UI_INSTALLING_FLAG marker.
	 */
	public String workDir;

	/**
	 * 构造函数.
	 */
	public UiPackageInstaller(SessionState settings, ProgressListener listener) {
		this.settings = settings;
		this.listener = listener;
	}

	@Override
	public void run() {
		Log.d("StartPage", "UIPackageInstallerTask start run....");

		workDir = UiDirs.getUiDir(AppContext.getContext());
		FileUtils.createDir(workDir);

		// 查看UI目录是否存在脏数据
		File[] uiDirs = new File(workDir).getParentFile().listFiles();
		// 1. UI目录中存在多个UI版本目录
		if (uiDirs != null && uiDirs.length > 1) {
			// More than one entry in workDir's parent means other version directories remain, so
			// everything is deleted and workDir is recreated.
			DiagLog.errorAlways("%s reset ui directory.(Too many ui packages)", "StartPage");
			resetUiDirectory();
		}
		// 2. UI目录中存在安装中的UI版本目录
		else if (FileUtils.fileExists(workDir + "/UI_INSTALLING_FLAG")) {
			// The marker exists only between the start of an unzip in installUiPackage and its
			// completion, so finding it here means an earlier install was cut short.
			DiagLog.errorAlways("%s reset ui directory.(Installation not completed)", "StartPage");
			resetUiDirectory();
		}
		// 3. UI目录中存在不完整的UI版本目录
		else if (!FileUtils.fileExists(workDir + "/10/manifest.json") ||
				 !FileUtils.fileExists(workDir + "/10/index.html")) {
			// A missing manifest.json or index.html under the 10 subdirectory also counts as
			// broken, which includes a freshly created, empty workDir.
			DiagLog.errorAlways("%s reset ui directory.(UI is incomplete)", "StartPage");
			resetUiDirectory();
		}

		StatusInfo externalUi = findExternalUi(AppContext.getContext());
		// An external package skips the embedded, installed and cloud candidates entirely and goes
		// straight to handleUiPackage with status 2.
		if (externalUi != null) {
			DiagLog.verbose("%s external ui exist...%s", "StartPage", externalUi.message);
			// 外部UI不会进行更新
			handleUiPackage(externalUi);
		} else {
			StatusInfo embeddedUi = null;
			StatusInfo installedUi = null;
			StatusInfo onlineUi = null;
			ArrayList<StatusInfo> uiPackages = new ArrayList<>();

			// 内置UI
			embeddedUi = findEmbeddedUi();
			if (embeddedUi != null) {
				DiagLog.verbose("%s embedded ui...%s", "StartPage", embeddedUi.message);
				uiPackages.add(embeddedUi);
			}

			// 读取已安装的UI信息
			UIPackage uiPackage = AdasProfileStore.getUiPackage(AppContext.getContext());
			if (uiPackage != null) {
				// Status 3 marks the installed UI. Its message is rebuilt in the same
				// embededui_V..._C10.zip pattern as the cloud candidate so compareStandardVersions
				// sees comparable names, and detail holds the installed directory.
				installedUi = new StatusInfo(3);
				String cloudUiVer = String.format(Locale.ENGLISH, "embededui_V%s_C10.zip", uiPackage.getVersionName());
				installedUi.message = cloudUiVer;
				installedUi.detail = uiPackage.getPath();
			}
			if (installedUi != null) {
				DiagLog.verbose("%s installed ui...%s", "StartPage", installedUi.message);
				uiPackages.add(installedUi);
			}

			// 获取最新的UI信息
			if (settings != null && settings.isNetworkReady()) {
				StateResult<VersionInfo> stateResult = CloudServices.getInstance().getPadgdSvc().getLatestUiVersion();
				// A failed or empty response leaves onlineUi null and only logs, so the choice
				// falls back to the local candidates.
				if (stateResult != null && stateResult.isSuccess() && stateResult.data != null && !TextUtils.isEmpty(stateResult.data.version)) {
					onlineUi = new StatusInfo(4);
					String cloudUiVer = String.format(Locale.ENGLISH, "embededui_V%s_C10.zip", stateResult.data.version);
					onlineUi.message = cloudUiVer;
					onlineUi.detail = stateResult.data.downloadUrl;
				} else if (stateResult == null) {
					DiagLog.errorAlways("%s online ui get error...N/A", "StartPage");
				} else {
					DiagLog.errorAlways("%s online ui get error,code=%d",
							"StartPage", stateResult.code);
				}
			}
			if (onlineUi != null) {
				DiagLog.verbose("%s online ui...%s", "StartPage", onlineUi.message);
				uiPackages.add(onlineUi);
			}

			// 在uiPackages里寻找最新的UI
			StatusInfo uiPkg = null;
			if (uiPackages.size() == 0) {
				uiPkg = null;
			} else if (uiPackages.size() == 1) {
				uiPkg = uiPackages.get(0);
			} else {
				// Each candidate replaces the pick when compareStandardVersions(candidate, pick)
				// returns true; the list order is embedded, installed, online.
				for (StatusInfo packageInfo : uiPackages) {
					if (packageInfo == null) {
						continue;
					}
					if (uiPkg == null) {
						uiPkg = packageInfo;
					} else if (AppUtils.compareStandardVersions(packageInfo.message, uiPkg.message)) {
						uiPkg = packageInfo;
					}
				}
			}
			if (uiPkg != null) {
				DiagLog.verbose("%s latest ui...%s", "StartPage", uiPkg.message);
			}
			// Installs when nothing is installed or when compareStandardVersions(pick, installed)
			// is true. A null pick goes to handleUiPackage, which just reports completion.
			// Otherwise only onComplete is sent.
			if (uiPkg == null || installedUi == null ||
					AppUtils.compareStandardVersions(uiPkg.message, installedUi.message)) {
				handleUiPackage(uiPkg);
			} else {
				DiagLog.verbose("%s latest ui no update required...%s", "StartPage", uiPkg.message);
				if (listener != null) {
					listener.onComplete();
				}
			}
		}

		Log.d("StartPage", "UIPackageInstallerTask finish run....");
	}

	/**
	 * Reports completion at once for a null package or for status 3, which is already unpacked.
	 * Other packages are dispatched on CommandMapper.toOrdinal(status).
	 */
	public void handleUiPackage(StatusInfo uiPackage) {
		// 状态3为已安装的UI，无需处理
		if (uiPackage == null || uiPackage.status == 3) {
			if (listener != null) {
				listener.onComplete();
			}
			return;
		}

		DiagLog.verbose("%s latest ui update required...%s", "StartPage", uiPackage.message);
		switch (CommandMapper.toOrdinal(uiPackage.status)) {
			// Copies the asset named by message into workDir, stores the copy's path in detail,
			// then falls through so the copy is unzipped from 0 percent.
			case 0:
				// 先从assets复制UI包
				uiPackage.detail = FileUtils.copyAssetsToDir(AppContext.getContext(), uiPackage.message, workDir);
				// fall through
			case 1:
				installUiPackage(uiPackage, 0);
				break;
			// Treats detail as a URL and downloads it into workDir. Installation continues
			// asynchronously in OnlineUiDownloadListener, which unzips starting at 50 percent.
			case 3: {
				HttpDownloader downloader = HttpDownloader.build();
				downloader.url = uiPackage.detail;
				downloader.downloadFile(workDir,
						new OnlineUiDownloadListener(this, uiPackage), false);
			}
			break;
		}
	}

	/**
	 * Unzip progress is mapped onto startPercent..100, so with startPercent 50 an unzip progress
	 * of 40 gives 50 + 50*40/100 = 70. The flag file is created first so that an interrupted
	 * install is wiped by the next run().
	 */
	public void installUiPackage(StatusInfo uiPackage, int startPercent) {
		if (!FileUtils.fileExists(workDir + "/UI_INSTALLING_FLAG")) {
			FileUtils.createFile(workDir + "/UI_INSTALLING_FLAG");
		}

		ZipUtils.unzip(uiPackage.detail,
				workDir, new OnUnzipProgressListener() {
					@Override
					public void onUnzipEntryName(String name) { }

					@Override
					public void onUnzipProgress(int progress) {
						if (listener != null) {
							listener.onProgress(6,
									startPercent + (100 - startPercent) * progress / 100);
						}
					}

					@Override
					public void onUnzipError() {
						// The archive is kept under a .err-plus-timestamp name and workDir is
						// removed, then the embedded asset UI is installed instead. With no
						// embedded UI, handleUiPackage(null) just reports completion.
						DiagLog.errorAlways("%s latest ui unzip error...%s", "StartPage", uiPackage.message);
						//	解压缩错误，移除UI安装
						FileUtils.renameFile(uiPackage.detail, uiPackage.detail + ".err" + System.currentTimeMillis());
						FileUtils.deleteDirectory(workDir);

						if (listener != null) {
							listener.onMessage("", "");
						}
						StatusInfo embeddedUi = findEmbeddedUi();	//	返回安装包中的UI
						if (embeddedUi != null) {
							DiagLog.verbose("%s restoring embedded ui...%s", "StartPage", embeddedUi.message);
						}
						handleUiPackage(embeddedUi);
					}

					@Override
					public void onUnzipCompleted() {
						// The archive and the marker are removed only after success. The newest
						// version directory's manifest.json is then parsed into a UIPackage, given
						// that directory as its path, set on the application profile and saved
						// under the AdasProfileStore class lock.
						DiagLog.verbose("%s latest ui unzip completed...%s", "StartPage", uiPackage.message);
						FileUtils.deleteFile(uiPackage.detail);
						FileUtils.deleteFile(workDir + "/UI_INSTALLING_FLAG");

						// 重新保存UI包信息
						String uiPath = UiDirs.findLatestVersionDir(workDir);
						if (!TextUtils.isEmpty(uiPath)) {
							String manifestPath = uiPath.endsWith("/") ?
									androidx.activity.b_2.t(uiPath).append("manifest.json").toString() :
									androidx.activity.b_2.t(uiPath).append("/manifest.json").toString();
							File f = new File(manifestPath);
							if (f.exists()) {
								String manifestJson = FileUtils.readAllText(f, "UTF-8");
								if (!TextUtils.isEmpty(manifestJson)) {
									try {
										UIPackage uiPackage = JSON.parseObject(manifestJson, UIPackage.class);
										if (uiPackage != null) {
											uiPackage.setPath(uiPath);

											ApplicationProfile appProfile = settings.appInfo.getProfile();
											if (appProfile != null) {
												appProfile.setUiPackage(uiPackage);
												synchronized (AdasProfileStore.class) {
													AdasProfileStore.saveProfile(AdasProfileStore.profile);
												}
											}
										}
									} catch (Exception e) {
										// A malformed manifest is only printed; completion is
										// still reported below.
										e.printStackTrace();
									}
								}
							}
						}

						if (listener != null) {
							listener.onComplete();
						}
					}
				});
	}

	/**
	 * 找到安装包中内嵌的UI包
	 */
	public StatusInfo findEmbeddedUi() {

		StatusInfo info = null;
		try {
			// Takes the first asset-root file name starting with embededui, in the order list
			// returns it; an IOException leaves the result null.
			String[] files = AppContext.getContext().getAssets().list("");
			if (files == null || files.length == 0) {
				return null;
			}

			for (String file : files) {
				if (file.startsWith("embededui")) {
					info = new StatusInfo(file);
					break;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return info;
	}

	/**
	 * Searches for zip files under the per-model UI path in external files storage. It returns
	 * null when the storage, the directory or any zip is missing. Otherwise it returns a status 2
	 * entry for the single zip, or for the file name that wins compareStandardVersions.
	 */
	private StatusInfo findExternalUi(Context context) {
		File externalFilesDir = context.getExternalFilesDir(null);
		if (externalFilesDir == null) {
			return null;
		}
		String externalUiRoot = externalFilesDir.getAbsolutePath();
		String externalUiPath = UiDirs.buildUiDir(externalUiRoot, DeviceInfo.getModel(context));
		File externalFile = new File(externalUiPath);
		StatusInfo packageInfo = null;
		if (externalFile.exists()) {
			File[] externalUIFiles = FileUtils.findFiles(externalUiPath, null, "zip");
			if (externalUIFiles != null && externalUIFiles.length != 0) {
				packageInfo = new StatusInfo(2);
				if (externalUIFiles.length == 1) {
					packageInfo.message = externalUIFiles[0].getName();
					packageInfo.detail = externalUIFiles[0].getAbsolutePath();
				} else {
					//外部UI是否有最新版本
					for (File file : externalUIFiles) {
						if (TextUtils.isEmpty(packageInfo.message)) {
							packageInfo.message = file.getName();
							packageInfo.detail = file.getAbsolutePath();
						} else if (AppUtils.compareStandardVersions(file.getName(), packageInfo.message)) {
							packageInfo.message = file.getName();
							packageInfo.detail = file.getAbsolutePath();
						}
					}
				}
			}
		}
		return packageInfo;
	}

	/**
	 * 重置UI资源的缓存目录.
	 */
	public void resetUiDirectory() {
		// 清理UI目录下的所有文件，包括版本目录和零时文件
		Context context = AppContext.getContext();
		// Deletes the whole UI root under internal files, not just workDir, then recreates
		// workDir, which run() must already have set.
		FileUtils.deleteDirectory(UiDirs.buildUiDir(context.getFilesDir().getPath(), ""));
		FileUtils.createDir(workDir);
	}
}
