/*
 * Sets up process-wide state when the application starts. It initialises the shared AppContext and
 * creates a NetworkStateManager. It fills that manager's SessionState with fixed values (disabled
 * flag, version name, profile), records the current connectivity and subscribes the manager's
 * callback to Wi-Fi changes. The filled state is then published through the settings field.
 */
package app.context;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.NetworkUtils;
import com.draronex.settings.NetworkStateManager;
import com.draronex.settings.ProfileManager;
import com.draronex.settings.SessionState;

public class EnvironmentApplication extends Application {
    public NetworkStateManager environmentBuilder;

    public SessionState settings;

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run first, because the connectivity check below reads AppContext.getContext().
        AppContext.init(this);

        NetworkStateManager builder = new NetworkStateManager(this.getApplicationContext());
        environmentBuilder = builder;

        // 构建静态环境
        SessionState staticSettings = builder.state;
        staticSettings.enabled = false;
        staticSettings.appVersion = AppUtils.getVerName(builder.context);
        AppUtils.getVersionCode(builder.context);
        builder.state.appInfo = ProfileManager.getInstance(builder.context);

        // 构建动态环境
        Log.i("EnvironmentBuilder", ">>>>>>>>>>>>>buildDynamic....................");
        builder.state.networkOnline = NetworkUtils.isNetworkConnected(AppContext.getContext());
        // Only Wi-Fi transport is requested, so builder.networkCallback hears about Wi-Fi networks
        // alone, while the initial networkOnline value comes from the broader check above.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        ((ConnectivityManager) builder.context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .registerNetworkCallback(request, builder.networkCallback);

        // settings refers to the same SessionState object as environmentBuilder.state, so later
        // changes to it are visible through either field.
        this.settings = builder.state;
    }
}
