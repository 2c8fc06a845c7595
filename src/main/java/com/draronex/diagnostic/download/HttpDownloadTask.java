/*
 * Downloads each url of a DownloadParameter into the target directory through DownloadManager,
 * writing to a .tmp file that is renamed to the target after an optional MD5 check.
 * executeDownload walks the urls in order. downloadUrl reuses an existing file whose MD5 matches;
 * otherwise it builds a request whose host, block size and retries come from the current CDN
 * entry, and an HttpDownloadListener receives the callbacks. On error, a protocol failure retries
 * the same url, while a network failure advances cdnIndex to the next mirror. completeDownload
 * classifies the outcome and reports it. Instances come from a Netty Recycler pool and are cleared
 * before being returned.
 */
package com.draronex.diagnostic.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.NetworkUtils;
import com.draronex.diagnostic.framework.StringChecks;
import com.draronex.diagnostic.fwcom.servicedriver.download.CdnStrategy;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadState;

import diag.log.DiagLog;
import app.download3.DownloadCallbackAdapter;
import app.download3.DownloadException;
import app.download3.DownloadManager;
import app.download3.DownloadRequest;
import app.archive.DownloadFile;
import app.archive.FileUtils;

import io.netty.util.Recycler;
import io.netty.util.internal.StringUtil;

import java.io.File;
import java.net.ProtocolException;
import java.util.Iterator;
import java.util.List;

public final class HttpDownloadTask extends DownloadTask {
  /**
   * newObject runs only when the pool has no free instance; handle.recycle gives an instance back.
   */
  public static final Recycler<HttpDownloadTask> POOL =
      new Recycler<HttpDownloadTask>() {
        @Override
        public final HttpDownloadTask newObject(Recycler.Handle<HttpDownloadTask> handle) {
          return new HttpDownloadTask(handle);
        }
      };
  public byte[] buffer;
  public final Recycler.Handle<HttpDownloadTask> handle;
  /**
   * Listener for the url currently downloading. It is replaced on each downloadUrl call, and pause
   * reads its last progress.
   */
  public HttpDownloadListener callback = null;
  /**
   * Sorted once per run and then indexed by cdnIndex. cdnIndex resets to zero for each url and is
   * capped at the last entry when read.
   */
  public List<CdnStrategy> cdnStrategies;
  public int cdnIndex;

  public HttpDownloadTask(Recycler.Handle<HttpDownloadTask> handle) {
    super();
    this.handle = handle;
    this.cdnIndex = 0;
    this.cdnStrategies = null;
  }

  @Override
  public void pause(String url) {
    // Publishes a PAUSE notification with the latest progress before marking the task canceled, so
    // the observer hears of it even when the base call returns early.
    DownloadNotification notificationMsg = this.createNotification(url);
    notificationMsg.setState("PAUSE");
    notificationMsg.setProgress(this.callback != null ? this.callback.lastProgress : 0);
    this.notifyProgressChanged(notificationMsg);
    super.pause(url);
  }

  @Override
  public boolean isCanceled() {
    // Thread interruption also counts as cancellation, so interrupting the worker thread stops the
    // url loop.
    return super.canceled || Thread.currentThread().isInterrupted();
  }

  @Override
  public void setCanceled(boolean cancelFag) {
    this.canceled = cancelFag;
    // Cancelling pauses on the parameter's first url. Clearing the flag only resets it.
    if (cancelFag) {
      this.pauseParameter(this.parameter);
    }
  }

  @Override
  public void executeDownload() {
    String[] urlArray = super.parameter.getUrls();
    for (String url : urlArray) {
      if (this.isCanceled()) {
        // On cancel, the remaining urls are skipped after a pause on the first url.
        this.pauseParameter(super.parameter);
        break;
      }
      this.cdnIndex = 0;
      this.downloadUrl(super.parameter, url, super.parameter.isShowProgress());
    }
    // Runs whether the loop finished or broke on cancel. super.setCanceled clears the flag without
    // a pause notification, and the per-run fields are nulled before recycle, so a pooled instance
    // carries no old state.
    super.setCanceled(false);
    this.cdnIndex = 0;
    this.cdnStrategies = null;
    super.parameter = null;
    this.listener = null;
    this.buffer = null;
    this.handle.recycle(this);
  }

  /**
   * Only checks that an active network exists. Without an app context it assumes the network is
   * available.
   */
  public boolean isNetworkAvailable() {
    Context context = AppContext.getContext();
    if (context != null) {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
      NetworkInfo networkInfo = cm.getActiveNetworkInfo();
      return networkInfo != null;
    }
    return true;
  }

  /**
   * Builds a START notification with zero sizes and no error, tagged with the parameter's service
   * name and user state. It needs a non-null parameter.
   */
  public DownloadNotification createNotification(String url) {
    DownloadNotification notificationMsg = new DownloadNotification();
    notificationMsg.setUrl(url);
    notificationMsg.setCanceled(false);
    notificationMsg.setErrorCode(0);
    notificationMsg.setErrorText(null);
    notificationMsg.setHasError(false);
    notificationMsg.setServiceName(this.parameter.getServiceName());
    notificationMsg.setTotalSize(0L);
    notificationMsg.setCurrentSize(0L);
    notificationMsg.setProgress(0);
    notificationMsg.setUserState(this.parameter.getUserState());
    notificationMsg.setState("START");
    return notificationMsg;
  }

  public void downloadUrl(
      DownloadParameter parameter, String url, boolean isCurrentResume) {
    DiagLog.info("%s download url: %s", "AdvHttpDown", url);
    DownloadNotification notification = this.createNotification(url);
    notification.setPartialUpdate(parameter.isPartialUpdate());
    notification.setOriginVersion(parameter.getOriginVersion());
    notification.setDestVersion(parameter.getDestVersion());

    // A file name such as NAME.ZIP becomes NAME.zip. replaceFirst takes a regex, so the dot
    // matches any character and only the first match changes.
    String urlFileName =
        DownloadFile.getUrlFileNameEx(url).replaceFirst(".ZIP", ".zip");
    String targetPath = this.parameter.getTargetDir() + "/" + urlFileName;
    notification.setTargetPath(targetPath);
    File targetFile = new File(targetPath);
    String dbMd5 = parameter.fetchMD5();
    String tempPath = notification.getTargetPath() + ".tmp";
    File tempFile = new File(tempPath);

    String existedPath = "";
    // checkMd5 fails for an empty expected MD5, so without one an existing file is never reused.
    if ((targetFile.exists() && checkMd5(targetFile, dbMd5))) {
      existedPath = targetFile.getPath();
    } else if (tempFile.exists() && checkMd5(tempFile, dbMd5)) {
      existedPath = tempFile.getPath();
    }
    if (!TextUtils.isEmpty(existedPath)) {
      String m =
          androidx.activity.b_2.m(
              "%s download completed, file exists...", existedPath);
      DiagLog.infoAlways(m, "AdvHttpDown");
      // An existing file counts as finished: the null md5 skips a recheck, and completeDownload
      // moves the file to the target path.
      this.completeDownload(notification, url, existedPath, null);
      return;
    }

    if (this.listener != null) {
      try {
        this.listener.onDownloadStart(this, notification);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    boolean ret = false;
    // A leftover .tmp file is kept. Only a failure to create a missing temp file is reported, as
    // error 30000.
    if (!tempFile.exists()) {
      ret = !FileUtils.createFile(tempFile);
    }

    if (ret) {
      notification.setErrorCode(30000);
      notification.setErrorText("Can not create local file.");
      notification.setHasError(true);
      this.completeDownload(notification, notification.getUrl(), null, null);
      return;
    }
    // Defaults of 2048-byte blocks, five retries and one second between retries apply unless the
    // strategy lists CDN entries.
    int blockSize = 2048;
    int retryTimes = 5;
    int retryInterval = 1000;
    if (this.strategy != null && !ArrayUtil.isNullOrEmpty(this.strategy.getCdnStrategyList())) {
      if (this.cdnStrategies == null) {
        this.cdnStrategies = this.strategy.sortCdnStrategies();
      }
      // With three entries and cdnIndex 4, index is min(2,4)=2, so the last mirror is reused
      // rather than read past the list.
      int index = Math.min(this.cdnStrategies.size() - 1, this.cdnIndex);
      blockSize = this.cdnStrategies.get(index).getPacketSizeLimit();
      String mirrorDomain = this.cdnStrategies.get(index).getDomain();
      url = url.replaceAll("https?://[^/]+", mirrorDomain);
      retryTimes = this.cdnStrategies.get(index).getRetriesNumLimit();
      // The strategy gives the retry interval in seconds; it is converted to milliseconds here.
      retryInterval = 1000 * this.cdnStrategies.get(index).getRetriesInterval();
    }
    DiagLog.info("%s download url: %s", "AdvHttpDown", url);
    this.callback =
        new HttpDownloadListener(
            this, notification, url, dbMd5, isCurrentResume, this.cdnStrategies);
    DownloadRequest request = new DownloadRequest();
    request.url = url;
    request.filePath = tempPath;
    request.retryCount = retryTimes;
    request.bufferSize = blockSize;
    request.retryInterval = retryInterval;
    Context context = AppContext.getContext();
    // Starts only when the network is connected or the device is interactive. Otherwise the
    // listener's cancel path reports a PAUSE at zero percent and completeDownload is not called.
    if (NetworkUtils.isNetworkConnected(context) || DeviceInfo.isInteractive()) {
      // A cancel that arrives while the request is being built stops here, before the manager is
      // called.
      if (this.isCanceled()) {
        this.pauseParameter(this.parameter);
        return;
      }

      DownloadManager.getInstance().download(request, this.callback);
    } else {
      Log.e(
          "AdvHttpDown",
          "NETWORD ERROR,Download Canceled!!!!!!!!!!!!!!!!!!!!");
      this.callback.onDownloadCanceled(0);
    }
  }

  /**
   * Finishes one url. It decides between canceled and completed, verifies the MD5 when one is
   * given, moves the file to the target path on a clean result, marks the notification END and
   * reports it to the observer.
   */
  public void completeDownload(
      DownloadNotification notificationMsg,
      String url,
      String finalFilePath,
      String md5) {
    // Canceled when paused without a url, or paused on exactly this url
    boolean isCompleted = true;
    if (this.canceled && StringUtil.isNullOrEmpty(this.pausedUrl)) {
      isCompleted = false;
    } else if (!StringUtil.isNullOrEmpty(url)
        && this.canceled && url.equals(this.pausedUrl)) {
      isCompleted = false;
    }
    notificationMsg.setCanceled(!isCompleted);

    boolean isFileValid = true;
    // A mismatch on a successful, non-canceled result with an expected MD5 deletes the file and
    // turns the result into error 30004.
    if (!notificationMsg.isCanceled()
        && !notificationMsg.isHasError()
        && !TextUtils.isEmpty(md5)) {
      File finalFile = new File(finalFilePath);
      if (!this.checkMd5(finalFile, md5)) {
        isFileValid = false;
        notificationMsg.setErrorCode(30004);
        notificationMsg.setErrorText("MD5 error");
        notificationMsg.setHasError(true);
        FileUtils.deleteFile(finalFilePath);
        Log.e(
            "AdvHttpDown",
            "check file :" + finalFile.getName() + " md5 error!!!!");
      }
    }

    if (!notificationMsg.isCanceled() && !notificationMsg.isHasError() && isFileValid) {
      String targetPath = notificationMsg.getTargetPath();
      FileUtils.renameFileFast(finalFilePath, targetPath);
    }

    notificationMsg.setState("END");
    // Double quotes in the error text become single quotes, so bad "x" becomes bad 'x'.
    if (!TextUtils.isEmpty(notificationMsg.getErrorText())
        && notificationMsg.getErrorText().contains("\"")) {
      String errorText = notificationMsg.getErrorText().replaceAll("\"", "\'");
      notificationMsg.setErrorText(errorText);
    }

    if (this.listener != null) {
      try {
        if (notificationMsg.isHasError()) {
          // One counter moves per url, and an error outranks a cancel.
          this.failedCount++;
        } else if (notificationMsg.isCanceled()) {
          this.canceledCount++;
        } else {
          this.completedCount++;
        }
        this.listener.onDownloadCompleted(this, notificationMsg);
        // Once every url of the parameter has an outcome, for example 2 completed and 1 failed out
        // of 3, the counters reset for the next parameter.
        if (super.parameter.getUrls().length
            <= (this.failedCount + this.canceledCount + this.completedCount)) {
          this.completedCount = 0;
          this.failedCount = 0;
          this.canceledCount = 0;
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }

    FileUtils.closeCloseableObjectSecurity(null);
    FileUtils.closeCloseableObjectSecurity(null);
    FileUtils.closeCloseableObjectSecurity(null);
  }

  /**
   * Bridges DownloadManager callbacks for one url back to its task. It forwards progress, pauses
   * and completion and retries on error. Only when CDN strategies exist does it also keep a
   * DownloadLog, reported as STATE_RECORD notifications.
   */
  public static final class HttpDownloadListener extends DownloadCallbackAdapter {
    public HttpDownloadTask owner;
    public String url;
    public DownloadNotification notification;
    public boolean resume;
    public int lastProgress;
    public String md5;
    public long lastUpdateTime = 0L;
    public List<CdnStrategy> cdnStrategies;
    /**
     * Created in onDownloadReady and updated by later callbacks; it is created only when CDN
     * strategies exist.
     */
    public DownloadLog log;

    public HttpDownloadListener(
        HttpDownloadTask owner,
        DownloadNotification notification,
        String url,
        String md5,
        boolean resume,
        List<CdnStrategy> cdnStrategies) {
      super();
      this.notification = notification;
      this.url = url;
      this.owner = owner;
      this.resume = resume;
      this.lastProgress = 0;
      this.md5 = md5;
      lastUpdateTime = System.currentTimeMillis();
      this.cdnStrategies = cdnStrategies;
    }

    @Override
    public boolean isDownloadCanceled() {
      return this.owner.isCanceled();
    }

    @Override
    public void onDownloadCanceled(int percent) {
      android.util.Log.d("AdvHttpDown",
          androidx.activity.b_2.t("onDownloadCanceled:").append(StringChecks.getFileNameFromUrlSimple(this.url)).toString());
      // A cancel only produces a PAUSE notification carrying the given percent.
      DownloadNotification notification = this.owner.createNotification(this.url);
      notification.setState("PAUSE");
      notification.setProgress(percent);
      this.owner.notifyProgressChanged(notification);
    }

    @Override
    public void onDownloadCompleted(String finalFileName) {
      // When CDN strategies exist, this closes the log as a success and credits each mirror whose
      // domain prefixes the downloaded url, then hands the file to completeDownload.
      if (!ArrayUtil.isNullOrEmpty(this.cdnStrategies)) {
        this.log.DownloadEnd = System.currentTimeMillis();
        this.log.ResultMsg = "";
        this.log.Result = 1;
        String[] urls = this.owner.parameter.getUrls();
        if (urls != null && !TextUtils.isEmpty(this.log.DownloadUrl)) {
          // isPost marks a download whose url differs from the parameter's first url, such as one
          // rewritten to a mirror domain.
          this.log.isPost = !StringChecks.equals(this.log.DownloadUrl, urls[0]);
        }
        this.log.LastDownloadUrl =
            this.cdnStrategies.get(Math.min(this.cdnStrategies.size() - 1, this.owner.cdnIndex)).getDomain();
        this.log.DownloadState = DownloadState.DOWN_STATE_FINISH;
        // Bytes fetched in this session: the file size minus the resume offset, so 1000 bytes from
        // offset 400 gives 600.
        this.log.DownloadSize = this.log.FileSize - this.log.DownloadIndex;
        Iterator<CdnStrategy> iterator = this.cdnStrategies.iterator();
        while (iterator.hasNext()) {
          CdnStrategy cdnStrategy = iterator.next();
          if (this.log.DownloadUrl.startsWith(cdnStrategy.getDomain())) {
            cdnStrategy.accumulateFinishCount();
          }
        }

        this.recordLog(this.log);
      }
      this.owner.completeDownload(this.notification, this.notification.getUrl(), finalFileName, this.md5);
    }

    @Override
    public void onDownloadError(Exception error) {
      boolean noCdn = true;
      String errText = "";
      // The code defaults to 30002 and becomes 10154 when the logged result code is 300001.
      int errorCode = 30002;
      if (error != null) {
        errText = error.getMessage();
      }
      List<CdnStrategy> cdnStrategies = null;
      if (!ArrayUtil.isNullOrEmpty(this.cdnStrategies)) {
        cdnStrategies = this.cdnStrategies;
        this.log.DownloadEnd = System.currentTimeMillis();
        this.log.ResultMsg = errText;
        this.log.Result = 0;
        if (error instanceof DownloadException) {
          this.log.ResultCode = ((DownloadException) error).getCode();
        }
        this.log.DownloadState = DownloadState.DOWN_STATE_FINISH;
        this.log.DownloadSize = this.log.FileSize - this.log.DownloadIndex;
        this.recordLog(this.log);
      }
      if (this.log != null && this.log.ResultCode == 300001) {
        errorCode = 10154;
      }

      // A protocol error retries the same url; otherwise a network error moves to the next mirror.
      // Either restart builds a new listener, and this one then skips completeDownload.
      if (this.owner.downloadOnUnexpectedEnd(this.url, error, this.resume)
          || this.owner.downloadOnNetworkError(this.url, cdnStrategies, error, this.resume)) {
        noCdn = false;
      }
      if (noCdn) {
        this.notification.setIsfinish(false);
        this.notification.setErrorCode(errorCode);
        this.notification.setErrorText(errText);
        this.notification.setHasError(true);
      }

      if (noCdn) {
        this.owner.completeDownload(this.notification, this.notification.getUrl(), null, null);
      }
    }

    @Override
    public void onDownloadReady(String tempFilePath) {
      if (!ArrayUtil.isNullOrEmpty(this.cdnStrategies)) {
        DownloadNotification finalNotification = this.notification;
        DownloadLog nw = null;
        // Log creation is serialised across all tasks by a lock on the class, with a 20 ms pause
        // inside it.
        synchronized(HttpDownloadTask.class) {
          CommonUtils.sleep(20L);
          nw = new DownloadLog();
          nw.ResCode = finalNotification.getUserState();
          nw.DownloadUrl = this.url;
          finalNotification.getTargetPath();
        }

        this.log = nw;
        nw.FilePath = tempFilePath;
        this.recordLog(nw);
      }

    }

    @Override
    public void onDownloadStart(long allSize, long startPos) {
      if (!ArrayUtil.isNullOrEmpty(this.cdnStrategies)) {
        // startPos is the resume offset, later subtracted from the file size to get the bytes
        // fetched.
        this.log.FileSize = allSize;
        this.log.DownloadIndex = startPos;
        this.log.DownloadState = DownloadState.DOWN_STATE_UPDATE;
        this.recordLog(this.log);
      }

    }

    @Override
    public void onDownloadProgress(int percent, double speed, long downloadSize) {
      super.lastPercent = percent;
      // Acts only when the percent changes. The log is recorded at each multiple of 5 or after
      // more than 2 s since the last record: going from 41 to 42 within 1.5 s records nothing,
      // while reaching 45 records.
      if (this.lastProgress != percent) {
        this.owner.sendProgressNotify(this.resume, percent, this.notification);
        int shouldRecord;
        if (percent % 5 != 0) {
          long nowTime = System.currentTimeMillis();
          if (nowTime - this.lastUpdateTime <= 2000L) {
            shouldRecord = 0;
          } else {
            shouldRecord = 1;
          }
        } else {
          shouldRecord = 1;
        }

        if (!ArrayUtil.isNullOrEmpty(this.cdnStrategies) && shouldRecord != 0) {
          this.lastUpdateTime = System.currentTimeMillis();
          this.log.DownloadSpeed = (long) speed;
          this.log.DownloadSize = downloadSize;
          this.log.DownloadEnd = System.currentTimeMillis();
          this.log.DownloadState = DownloadState.DOWN_STATE_UPDATE;
          this.recordLog(this.log);
        }
      }

      this.lastProgress = percent;
    }
    /**
     * Log entries travel through the same observer channel as progress, as STATE_RECORD
     * notifications.
     */
    public void recordLog(DownloadLog log) {
      if (!ArrayUtil.isNullOrEmpty(this.cdnStrategies))
      {
        DownloadNotification recordNotification = this.owner.createNotification(this.url);
        recordNotification.setState("STATE_RECORD");
        recordNotification.setDownloadLog(log);
        this.owner.notifyProgressChanged(recordNotification);
      }

    }
  }

  /**
   * Advances to the next mirror while one remains and a network is active. With three entries,
   * failures at index 0 and 1 retry on mirrors 1 and 2, while a failure at 2 returns false, so the
   * error is reported.
   */
  private boolean downloadOnNetworkError(String url, List<CdnStrategy> cdnStrategies, Exception error, boolean resume) {
    boolean downloaded = false;
    if (this.isNetworkAvailable() && !ArrayUtil.isNullOrEmpty(cdnStrategies)) {
      ++this.cdnIndex;
      if (this.cdnIndex < cdnStrategies.size()) {
        this.downloadUrl(super.parameter, url, resume);
        downloaded = true;
      }
    }

    return downloaded;
  }

  public static boolean checkMd5(File file, String desMd5) {
    // An empty expected MD5 always fails the check. The comparison ignores case.
    if (TextUtils.isEmpty(desMd5)) {
      return false;
    }
    String md5 = FileUtils.calculateFileMD5(file, 8388608);
    boolean result = desMd5.equalsIgnoreCase(md5);
    DiagLog.infoAlways("%s check %s md5...%s", "AdvHttpDown", file.getName(), String.valueOf(result));
    return result;
  }

  /**
   * Progress is expressed as a size out of 100, so 37 percent gives current 37 and total 100. The
   * notification is reused across events and is sent only when resume is true.
   */
  private void sendProgressNotify(boolean resume, int percent, DownloadNotification notificationMsg) {
    if(notificationMsg!=null){
      notificationMsg.setProgress(percent);
      notificationMsg.setCurrentSize(percent);
      notificationMsg.setTotalSize(100L);
      notificationMsg.setErrorCode(0);
      notificationMsg.setErrorText("");
      notificationMsg.setHasError(false);
      notificationMsg.setState("PROGRESS");
      if(resume) {
        this.notifyProgressChanged(notificationMsg);
      }
    }
  }

  private boolean downloadOnUnexpectedEnd(String url, Exception error, boolean resume) {
    // Only a ProtocolException restarts the same url, and only when an active network exists.
    if (error != null && error instanceof ProtocolException) {
      boolean restarted = false;
      if (this.isNetworkAvailable()) {
        String fileName = DownloadFile.getUrlFileNameEx(url);
        DiagLog.infoAlways("%s download unexpected end of steam for %s", "AdvHttpDown", fileName);
        this.downloadUrl(super.parameter, url, resume);
        restarted = true;
      }

      return restarted;
    } else {
      return false;
    }
  }

  /**
   * Pauses on the parameter's first url. A null parameter or an empty url list does nothing.
   */
  public void pauseParameter(DownloadParameter parameter) {
    if (parameter != null) {
      String[] urlArray = parameter.getUrls();
      if (!ArrayUtil.isNullOrEmpty(urlArray)) {
        this.pause(urlArray[0]);
      }
    }
  }
}
