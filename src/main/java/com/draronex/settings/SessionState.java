/*
 * Mutable per-session fields shared between components, with no synchronisation of its own.
 * isNetworkReady trusts a true online flag as it stands. When the flag is false, it waits 500 ms,
 * asks NetworkUtils again and stores the answer. The stored answer lets later calls skip the wait
 * once the network is up. isLoggedIn and getAppVersionName derive their answers from loginResult
 * and appInfo.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.draronex.dcloud.result.LoginResult;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.NetworkUtils;
import com.draronex.settings.model.VciDevice;
import com.draronex.settings.model.X2.User;

public final class SessionState {
    public ProfileManager appInfo;
    public LoginResult loginResult;
    public boolean loginRequested;
    public boolean networkOnline;
    public boolean syncing;
    public boolean loaded;
    public VciDevice[] devices;
    public String userAccount;
    public User user;
    public String appVersion;
    public boolean enabled;
    public boolean davmConnected;
    public boolean packageManagerReady;
    /**
     * Diagnosis data kept under Vehicles instead of the Draronex directory.
     */
    public boolean draronexLayout;

    public final boolean isNetworkReady() {
        if (!networkOnline) {
            // Blocks the calling thread for 500 ms before the recheck.
            CommonUtils.sleep(500L);
            networkOnline = NetworkUtils.isNetworkConnected(AppContext.getContext());
        }
        return networkOnline;
    }

    /**
     * True while the last login gave a cloud session; SessionManager stores a failed login too,
     * which makes this false.
     */
    public final boolean isLoggedIn() {
        return loginResult != null && !TextUtils.isEmpty(loginResult.SessionID);
    }

    public final String getAppVersionName() {
        // Null when no profile or no UI package is set.
        if (appInfo == null || appInfo.getUiPackage() == null) {
            return null;
        }
        return appInfo.getUiPackage().getVersionName();
    }

}
