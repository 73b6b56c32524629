/*
 * A Robolectric shadow whose settings are null and that ignores the client, unlike Android's real
 * controller.
 */
package app.welrolin.mobile;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's service-worker controller, which Robolectric's Android
 * lacks: Bridge.loadWebView hands it Capacitor's client, and no service worker ever asks it.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerStub {
	@Implementation
	public static ServiceWorkerController getInstance() {
		return new ServiceWorkerController() {
			@Override
			public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

			@Override
			public void setServiceWorkerClient(ServiceWorkerClient client) {}
		};
	}
}
