/*
 * Builds the environment in the order MainActivity needs: a WebView package, a validated network,
 * the startup and media providers, and only then the activity, whose bridge WebView is kept for
 * calls. Both call and awaitWork poll, running the main looper through idle on each round, and
 * idle is also where permission prompts get answered.
 */
package app.welrolin.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the app's web page on the app as Android would start it: MainActivity with the manifest's
 * providers and a validated network, each call posted through the WebView's androidBridge as
 * Capacitor's native-bridge.js does, and the answer read back from window.Capacitor.fromNative(...).
 * A notification permission request is answered as the user would: allow, or deny.
 */
class Page {
	final MainActivity activity;
	final Gallery gallery;
	final WebView web;
	boolean allowNotify = true;
	/**
	 * The request last answered, so each request gets exactly one reply even though idle runs many
	 * times.
	 */
	private ShadowActivity.PermissionsRequest answered;
	/**
	 * Callback id counter; the first call uses id 1.
	 */
	private int next;

	Page() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "130.0.6723.58";
		ShadowWebView.setCurrentWebViewPackage(webView);
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// The active network gets INTERNET and VALIDATED capabilities, so connectivity checks see
		// a usable network.
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		// The androidx startup provider is registered under its manifest authority, so its
		// initializers, such as WorkManager's, run before the activity starts.
		Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
		gallery = Robolectric.setupContentProvider(Gallery.class, "media");
		// setup() moves the activity through create, start and resume, so the bridge and its
		// WebView exist once this returns.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = activity.getBridge().getWebView();
	}

	/** Posts one call and waits for what the bridge hands the page: {success, data} or {success:false, error}. */
	JSONObject call(String method, JSONObject options) throws Exception {
		// Ids are strings, so the match below looks for the quoted form, e.g. "callbackId":"3".
		String id = String.valueOf(++next);
		JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", "WelrolinGallery")
			.put("methodName", method).put("options", options == null ? new JSONObject() : options);
		((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
		// Polls every 10 ms for up to 60 seconds, looking only at the latest evaluated script.
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(10)) {
			idle();
			String js = shadowOf(web).getLastEvaluatedJavascript();
			if (js != null && js.contains("\"callbackId\":\"" + id + "\""))
				return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
			if (System.currentTimeMillis() > end) throw new AssertionError("no answer to " + msg);
		}
	}

	/** Runs the main thread's queue and answers a new permission request. */
	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// No request, or the same request as on the last round, needs no answer.
		if (asked == null || asked == answered) return;
		answered = asked;
		// Granting the permission first makes a later permission check agree with the result
		// delivered below.
		if (allowNotify) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		int[] results = new int[asked.requestedPermissions.length];
		// Every permission in the request gets the same answer.
		Arrays.fill(results, allowNotify ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
	}

	/** Waits until the unique work ends and gives its state. */
	WorkInfo.State awaitWork(String name) throws Exception {
		// Polls every 50 ms for up to two minutes; the name must already have work, or get(0)
		// throws.
		for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			idle();
			WorkInfo.State s = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(name).get().get(0).getState();
			// isFinished holds for SUCCEEDED, FAILED and CANCELLED, and that state is returned.
			if (s.isFinished()) return s;
		}
		throw new AssertionError(name + " did not end");
	}
}
