/*
 * Fetches ADAS activation status from the cloud through the ScheduleMachine's handler and
 * reconciles it with the locally cached ADAS profile. getProfile returns the cached profile at
 * once and, when the requesting flag reads false, starts the machine and posts message 0 carrying
 * the session ID, culture and pad serial. handleMessage makes the call and checks the result, then
 * either deactivates, marks the cached profile active, or builds a new profile from the first
 * part, saving through saveProfile. The requesting flag is set before posting and cleared when
 * handleMessage finishes.
 */
package app.adas;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.GetAdasStatusParameter;
import com.draronex.dcloud.result.GetAdasStatusResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ScheduleMachine;
import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.SessionState;
import com.draronex.settings.model.AdasProfile;

import java.util.concurrent.atomic.AtomicBoolean;

import app.archive.FileUtils;
import app.storage.ConfigPaths;
import widget.StringCodec;

public final class AdasManager extends ScheduleMachine {

    /**
     * Set when getProfile posts a request and cleared at the end of handleMessage; getProfile
     * posts only when it reads false.
     */
    public AtomicBoolean requesting = new AtomicBoolean(false);

    public SessionState settings;

    public AdasManager(SessionState settings) {
        super("AdasManager$1");
        this.settings = settings;
    }

    public final AdasProfile getProfile() {
        if (!requesting.get()) {
            if (!isRunning())
                start();

            // If no handler is available, nothing is posted and the flag stays false, so the next
            // call tries again.
            Handler handler = getScheduleHandlerIfAvailable();
            if (null != handler) {
                try {
                    GetAdasStatusParameter p = new GetAdasStatusParameter();
                    p.SessionID = settings.loginResult.SessionID;
                    p.CultureInfo = settings.appInfo.getUserProfile().getCulture();
                    p.PadSerialNo = settings.appInfo.getUserProfile().getSerialNo();
                    // Set before sending, so a call that arrives before handleMessage runs skips
                    // posting.
                    requesting.set(true);
                    Message msg = handler.obtainMessage(0);
                    msg.obj = p;
                    handler.sendMessageDelayed(msg, 10);
                } catch (Exception e) {
                }
            }
        }

        // Returns the cached profile, which may be null; the outcome of the posted request shows
        // only on later calls.
        return settings.appInfo.getAdasProfile();
    }

    public final void saveProfile(AdasProfile profile) {
        // Overwrites the config file with the encoded profile in UTF-8 under the AdasProfileStore
        // class lock. The cache is replaced only when the write succeeds, and exceptions leave it
        // unchanged.
        synchronized (AdasProfileStore.class) {
            try {
                String path = ConfigPaths.getAdasConfigPath(AppContext.getContext());
                String content = StringCodec.encode(profile.toString());
                if (!TextUtils.isEmpty(content) && FileUtils.writeFile(path, content, false, "UTF-8")) {
                    AdasProfileStore.cachedProfile = profile;
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        if (0 == msg.what) {
            // The do/while(false) lets each failed check break out to the flag reset below.
            do {
                GetAdasStatusParameter p = (GetAdasStatusParameter) msg.obj;
                OperatingResult r = CloudServices.getInstance().getAuthSvc().getAdasStatus(p);
                if ((null != r)) {
                    // A 404 deactivates. Any other error code, or a result that lacks a pad serial
                    // or parts, leaves the state unchanged.
                    if (404 == r.ErrorCode) {
                        settings.appInfo.deactivate();
                        break;
                    }

                    if (0 != r.ErrorCode)
                        break;

                    if (null == r.Result)
                        break;

                    if (null == ((GetAdasStatusResult) r.Result).PadSerialNo)
                        break;

                    if (null == ((GetAdasStatusResult) r.Result).Parts)
                        break;

                    if (((GetAdasStatusResult) r.Result).Parts.isEmpty())
                        break;

                    do {
                        // A status registered to a different pad is ignored.
                        if (!TextUtils.equals(((GetAdasStatusResult) r.Result).PadSerialNo, settings.appInfo.getUserProfile().getSerialNo())) {
                            Log.d("AdasManager", "the register adas's pad serial number is not equal to the current pad serial number");
                            break;
                        }

                        boolean valid = true;
                        AdasProfile profile = settings.appInfo.getAdasProfile();
                        if (null != profile) {
                            /**检测当前的配置中的数据是否有效*/
                            valid = false;

                            // The cached profile passes only if its serial matches some part. For
                            // example, with parts A and B and a profile serial of B, it is valid.
                            for (GetAdasStatusResult.AdasData adasData :
                                    ((GetAdasStatusResult) r.Result).Parts) {
                                if (TextUtils.equals(adasData.PartSerialNo, profile.getSerialNo())) {
                                    valid = true;
                                    break;
                                }
                            }

                    /**检测请求中的平板序列号与当前的是否一致*/
                            if (!TextUtils.equals(((GetAdasStatusResult) r.Result).PadSerialNo, profile.getDeviceSerialNo())) {
                                // Even when a part matches, the profile's stored pad serial must
                                // also equal the server's.
                                valid = false;
                                Log.d("AdasManager", "the register adas's serial number is not equal to the cache serial number,may be the data has modify by other!!!");
                            }

                            if (!valid) {
                                Log.d("AdasManager", "the adas's information is not valid");
                                settings.appInfo.deactivate();   
                            } else {
                                // Saving only on the change from inactive to active avoids a file
                                // write on each request.
                                if (!profile.isActivate()) {
                                    profile.setActivate(true);
                                    saveProfile(profile);
                                }
                            }
                        } else {
                            // With no cached profile, one is built from the first part, marked
                            // active, with an empty activation code.
                            profile = new AdasProfile();
                            GetAdasStatusResult.AdasData adasData = ((GetAdasStatusResult) r.Result).Parts.get(0);
                            profile.setDeviceSerialNo(((GetAdasStatusResult) r.Result).PadSerialNo);
                            profile.setSerialNo(adasData.PartSerialNo);
                            profile.setDatetime(adasData.BindDateTime);
                            profile.setActivateCode("");
                            profile.setActivate(true);
                            saveProfile(profile);
                        }
                    } while (false);

                }
            } while (false);

            // Reached on every path through the checks, so getProfile can post again.
            requesting.set(false);
        }
    }
}
