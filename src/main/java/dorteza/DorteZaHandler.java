/*
 * Runs a vehicle database upgrade as a scheduled machine. On message 1987 it prepares the local
 * vehicle db and asks the product service for the latest vehicle search db version. If the local
 * version compares lower, it downloads the db file and records the new version. A missing, failed
 * or incomplete response is only logged and skips the download. When handling returns normally it
 * sets the finished flag and stops the machine, whether or not a download happened.
 */
package dorteza;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.VersionInfo;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.dcloud.service.ProductSvc;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.ScheduleMachine;
import com.draronex.diagnostic.fwcom.net.HttpHelper;

import app.context.DraroNexContext;
import app.archive.FileUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DorteZaHandler extends ScheduleMachine {
    public DraroNexContext owner;
    public AtomicBoolean finished;

    public DorteZaHandler(DraroNexContext ctx) {
        super("VDBUPGR$1");
        owner = ctx;
        // The flag starts as true; handleMessage sets it true again once a check ends.
        finished = new AtomicBoolean(true);
    }

    @Override
    public final void handleMessage(Message msg) {
        // Messages with any other code are ignored and leave the machine running.
        if (msg.what == 1987) {
            // check the version on the remote server and download
            // the vehicle db when the local version is older
            owner.vehicleDatabase.prepareVehicleDb();
            CloudServices cloudServices = CloudServices.getInstance();
            // The product service is created on first use on the shared CloudServices instance; in
            // test mode it uses the local service.
            if (cloudServices.productSvc == null) {
                (cloudServices.productSvc = new ProductSvc()).useLocalService = CloudServices.testMode;
            }
            StateResult<VersionInfo> stateResult = cloudServices.productSvc.getVsearchDbVersion();
            // Each failed or empty response is logged under the same tag and falls through to the
            // finish steps below.
            if (null == stateResult) {
                Log.d("VDBUpgrader", "check remote vehicle db,but no response,check network or server ready.");
            } else if (stateResult.code != 0) {
                Log.d("VDBUpgrader", "check remote vehicle db,but response error:" + stateResult.code + ",is server ready?");
            } else if (null == stateResult.data) {
                Log.d("VDBUpgrader", "check remote vehicle db,but response data empty,is server ready?");
            } else {
                if (TextUtils.isEmpty(stateResult.data.version) || TextUtils.isEmpty(stateResult.data.downloadUrl)) {
                    Log.d("VDBUpgrader", "check remote vehicle db,but response data is invalid.");
                } else {
                    String version = stateResult.data.version;
                    {
                        // Only the text after the last '=' is kept, so "ver=3.2.1" becomes "3.2.1"
                        // before it is compared and saved.
                        if (version.contains("=")) {
                            int n = version.lastIndexOf("=");
                            version = version.substring(n + 1);
                        }
                    }
                    File versionFile = new File(owner.vehicleDatabase.getVersionFilePath());
                    // Without a version file, the local version is the empty string.
                    String localVersion = !versionFile.exists() ? "" : FileUtils.readAllText(versionFile, "UTF-8");
                    int result = CommonUtils.numericVersionCompare(localVersion, version);
                    if (result < 0) {
                        //download vdb
                        try {
                            // The version is written only after the download returns. A failed
                            // download therefore leaves the old version recorded, and later checks
                            // compare against that.
                            HttpHelper.downloadFile(stateResult.data.downloadUrl, owner.vehicleDatabase.getVehicleDbPath(), null);
                            //save new version
                            owner.vehicleDatabase.writeVersion(version);
                        } catch (HttpHelper.HttpException e) {
                            // A download error is only printed; the handler still marks itself
                            // finished and stops.
                            e.printStackTrace();
                        }
                    }

                }
            }
            finished.set(true);
            stop();
        }
    }


}
