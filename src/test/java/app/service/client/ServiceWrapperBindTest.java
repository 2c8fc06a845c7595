package app.service.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.draronex.diagnostic.download.DownloadService;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.IClient;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceWrapperNotify;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A client binds to the download service through the wrapper, which registers it there. */
@RunWith(RobolectricTestRunner.class)
public class ServiceWrapperBindTest {
	private static final String ACTION = "draronex.service.action.DOWNLOAD";
	private final List<String> events = new ArrayList<>();

	@Test
	public void aWrapperUnboundByItsCallerBindsAndRegistersAgain() {
		Application app = RuntimeEnvironment.getApplication();
		DownloadService service = Robolectric.setupService(DownloadService.class);
		Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(app, DownloadService.class), service.onBind(intent));
		ServiceWrapper<Serializable, ServiceInvokeNotification> wrapper =
				new ServiceWrapper<>(client(), app, listener(), ACTION, null);

		assertTrue(wrapper.bind());
		shadowOf(Looper.getMainLooper()).idle();
		wrapper.unbind();
		assertTrue(wrapper.bind());
		shadowOf(Looper.getMainLooper()).idle();
		// a disconnect then reports the unbinding once
		wrapper.onServiceDisconnected(null);
		wrapper.onServiceDisconnected(null);

		assertEquals(Arrays.asList("bound", "bound", "unbound"), events);
	}

	private IServiceWrapperNotify listener() {
		return new IServiceWrapperNotify() {
			@Override
			public void onServiceBund(ServiceWrapper<? extends Serializable, ? extends ServiceInvokeNotification> w) {
				events.add("bound");
			}

			@Override
			public void onServiceUnbund(ServiceWrapper<? extends Serializable, ? extends ServiceInvokeNotification> w) {
				events.add("unbound");
			}
		};
	}

	private static IClient<ServiceInvokeNotification> client() {
		return new IClient<ServiceInvokeNotification>() {
			@Override
			public long getId() {
				return 7L;
			}

			@Override
			public String getName() {
				return "DownloadServiceClient";
			}

			@Override
			public String getNotifyAction() {
				return "draronex.notify.DOWNLOAD";
			}

			@Override
			public void serviceNotify(ServiceInvokeNotification data) {
			}
		};
	}
}
