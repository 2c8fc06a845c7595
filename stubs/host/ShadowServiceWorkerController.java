package host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the part of Android's WebView provider that Robolectric (the host here) lacks:
 * Cordova's SystemWebViewClient asks ServiceWorkerController for the service-worker client and
 * settings, which on a device come from the WebView package. This one keeps what it is given.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

	private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
		private ServiceWorkerClient client;

		private final ServiceWorkerWebSettings settings = new ServiceWorkerWebSettings() {
			private int cacheMode;
			private boolean contentAccess = true;
			private boolean fileAccess = true;
			private boolean blockNetworkLoads;

			@Override public void setCacheMode(int mode) { cacheMode = mode; }
			@Override public int getCacheMode() { return cacheMode; }
			@Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
			@Override public boolean getAllowContentAccess() { return contentAccess; }
			@Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
			@Override public boolean getAllowFileAccess() { return fileAccess; }
			@Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
			@Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
		};

		@Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
		@Override public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) { client = serviceWorkerClient; }
	};

	@Implementation
	protected static ServiceWorkerController getInstance() {
		return INSTANCE;
	}
}
