package app.vin;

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

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * VIN database updater: on message 1987 it asks the cloud for the latest VIN database version and,
 * when the installed one is older, downloads it into the work folder and hands it to the
 * installer. checkPending is set while no check is running (cleared when one is requested).
 */
public final class VinDatabaseUpdater extends ScheduleMachine {
    public DraroNexContext owner;
    public AtomicBoolean checkPending;

    public VinDatabaseUpdater(DraroNexContext ctx) {
        super("VINDBUPGR$1");
        owner = ctx;
        checkPending = new AtomicBoolean(true);
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 1987) {
            VinDatabaseManager manager = owner.vinDatabase;
            CloudServices cloudServices = CloudServices.getInstance();
            if (cloudServices.productSvc == null) {
                (cloudServices.productSvc = new ProductSvc()).useLocalService = CloudServices.testMode;
            }
            StateResult<VersionInfo> stateResult = cloudServices.productSvc.getVincodeRcVersion();
            if (null == stateResult) {
                Log.d("VINDBUpgrader", "check remote vin db,but no response,check network or server ready.");
            } else if (stateResult.code != 0) {
                Log.d("VINDBUpgrader", "check remote vin db,but response error:" + stateResult.code + ",is server ready?");
            } else if (null == stateResult.data) {
                Log.d("VINDBUpgrader", "check remote vin db,but response data empty,is server ready?");
            } else if (TextUtils.isEmpty(stateResult.data.version) || TextUtils.isEmpty(stateResult.data.downloadUrl)) {
                Log.d("VINDBUpgrader", "check remote vin db,but response data is invalid.");
            } else {
                String version = stateResult.data.version;
                if (version.contains("=")) {
                    version = version.substring(version.lastIndexOf("=") + 1);
                }
                String localVersion = manager.getDatabaseInfo().version;
                if (CommonUtils.numericVersionCompare(localVersion, version) < 0) {
                    String zipPath = manager.workDir + "/vindb.zip";
                    try {
                        HttpHelper.downloadFile(stateResult.data.downloadUrl, zipPath, null);
                        VinInstallHandler installer = manager.installHandler;
                        if (!installer.isRunning()) {
                            installer.start();
                        }
                        installer.requestInstall(zipPath, version);
                    } catch (HttpHelper.HttpException e) {
                        e.printStackTrace();
                    }
                }
            }
            checkPending.set(true);
            stop();
        }
    }
}
