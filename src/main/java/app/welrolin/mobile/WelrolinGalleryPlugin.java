package app.welrolin.mobile;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.CookieManager;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The "notifications" alias maps to POST_NOTIFICATIONS. followVideo and enqueueFollow query and
 * request it by this name.
 */
@CapacitorPlugin(name = "WelrolinGallery", permissions = { @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }) })
public class WelrolinGalleryPlugin extends Plugin {
	// allowedHost accepts this host and any subdomain of it.
	static final String R2_HOST = "0123456789abcdef.r2.storage.example";

	@PluginMethod
	public void available(PluginCall call) {
		JSObject out = new JSObject();
		// Every save method rejects below API 29, because RELATIVE_PATH and IS_PENDING in write
		// need it.
		out.put("ok", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q); // MediaStore video saving
		call.resolve(out);
	}

	@PluginMethod
	public void setDim(PluginCall call) {
		// A missing or null "on" counts as off.
		final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
		// Window attributes are changed on the UI thread, and the call resolves only after they
		// are applied.
		getActivity().runOnUiThread(() -> {
			WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
			// screenBrightness runs from 0 to 1, so 0.06 is 6% of full. BRIGHTNESS_OVERRIDE_NONE
			// returns control to the system setting.
			lp.screenBrightness = on ? 0.06f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			getActivity().getWindow().setAttributes(lp);
			call.resolve();
		});
	}

	// "portrait" | "landscape" | "auto": locks the activity to a sensor orientation, or releases the lock.
	@PluginMethod
	public void setOrientation(PluginCall call) {
		final String mode = call.getString("mode", "auto");
		getActivity().runOnUiThread(() -> {
			int o;
			// Any other string, including unknown ones, releases the lock.
			if ("landscape".equals(mode)) o = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			else if ("portrait".equals(mode)) o = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			else o = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			getActivity().setRequestedOrientation(o);
			// This echoes the requested string, not the orientation actually applied.
			JSObject out = new JSObject(); out.put("mode", mode); call.resolve(out);
		});
	}

	/** Download a video or photo (HTTPS, a Welrolin link) straight into the public gallery album. */
	@PluginMethod
	public void saveVideoFromUrl(PluginCall call) {
		final String source = call.getString("url");
		final boolean isImg = Boolean.TRUE.equals(call.getBoolean("image", false));
		final String name = safeName(call.getString("name"), isImg ? "photo.jpg" : "peak.mp4");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { call.reject("Needs Android 10 or newer"); return; }
		URL url;
		try {
			url = new URL(source);
			// Only https links to an allowed host are fetched. The check runs before any network
			// use.
			if (!"https".equals(url.getProtocol()) || !allowedHost(url.getHost())) {
				call.reject("Not a Welrolin link");
				return;
			}
		} catch (Exception e) {
			call.reject("Bad link");
			return;
		}
		// Off the UI thread, because the download blocks.
		getBridge().execute(() -> {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				// Only 200 counts. Any other status rejects the call with that code.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + conn.getResponseCode());
				try (InputStream in = conn.getInputStream()) {
					String outUri = write(getContext(), in, name, isImg ? "image/jpeg" : "video/mp4", !isImg);
					JSObject ret = new JSObject();
					ret.put("uri", outUri);
					call.resolve(ret);
				}
			} catch (Exception e) {
				call.reject("Could not save the video: " + e.getMessage());
			} finally {
				if (conn != null) conn.disconnect();
			}
		});
	}

	// ── Follow a video made in the background ────────────────────────────────
	// Enqueue a WorkManager job that polls the server, saves the finished video, and notifies.

	/** Ask to follow a video: "I will tell you when it is ready, keep going." Asks permission to notify at the same time. */
	@PluginMethod
	public void followVideo(PluginCall call) {
		// Android 13+ needs permission to post notifications, so ask before queueing the job.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
			// The call is saved and continues in afterNotifyAsk, whether the user grants or
			// denies.
			requestPermissionForAlias("notifications", call, "afterNotifyAsk");
			return;
		}
		enqueueFollow(call);
	}

	// This runs on deny as well. The job is still queued, and "notify" reports the outcome.
	@PermissionCallback
	private void afterNotifyAsk(PluginCall call) { enqueueFollow(call); }

	private void enqueueFollow(PluginCall call) {
		String statusUrl = call.getString("statusUrl");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { call.reject("Needs Android 10 or newer"); return; }
		try {
			URL u = new URL(statusUrl);
			// This is stricter than allowedHost. The status URL receives the WebView cookie, so
			// only the app host is accepted.
			if (!"https".equals(u.getProtocol()) || !"m.videoapp.example".equals(u.getHost())) { call.reject("Not a Welrolin link"); return; }
		} catch (Exception e) {
			call.reject("Bad link");
			return;
		}
		// The cookie is read now, because the worker has no WebView session; it may be null.
		// statusUrl.hashCode() gives one notification id per video, so following the same URL
		// again reuses it. Two different URLs can share an id. A missing startedAt starts the
		// worker's give-up clock at enqueue time.
		Data data = new Data.Builder()
			.putString("statusUrl", statusUrl)
			.putString("cookie", CookieManager.getInstance().getCookie(statusUrl))
			.putString("name", call.getString("name", "peak.mp4"))
			.putLong("startedAt", call.getLong("startedAt", System.currentTimeMillis()))
			.putInt("notifyId", statusUrl.hashCode())
			.build();
		// Needs the network, and waits for it.
		OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(VideoWorker.class)
			.setInputData(data)
			.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
			.build();
		// KEEP: following the same video twice is one job, not two.
		WorkManager.getInstance(getContext()).enqueueUniqueWork(
			"video:" + statusUrl, ExistingWorkPolicy.KEEP, req);
		JSObject ret = new JSObject();
		// Tell the caller whether a notification will be able to reach them.
		ret.put("notify", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED);
		call.resolve(ret);
	}

	/** Save a still photo (Base64 JPEG) into the public gallery album. */
	@PluginMethod
	public void savePhoto(PluginCall call) {
		final String b64 = call.getString("data");
		final String name = safeName(call.getString("name"), "photo.jpg");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { call.reject("Needs Android 10 or newer"); return; }
		// Null or empty data is rejected before any thread hop.
		if (b64 == null || b64.isEmpty()) { call.reject("No photo"); return; }
		getBridge().execute(() -> {
			try {
				// Malformed Base64 throws IllegalArgumentException, which is reported as a
				// rejection below.
				byte[] jpg = Base64.decode(b64, Base64.DEFAULT);
				String outUri = write(getContext(), new ByteArrayInputStream(jpg), name, "image/jpeg", false);
				JSObject ret = new JSObject();
				ret.put("uri", outUri);
				call.resolve(ret);
			} catch (Exception e) {
				call.reject("Could not save the photo: " + e.getMessage());
			}
		});
	}

	/** Stream an input into the shared Movies/Welrolin (video) or Pictures/Welrolin folder; returns the content Uri. */
	static String write(Context ctx, InputStream in, String name, String mime, boolean isVideo) throws Exception {
		ContentResolver resolver = ctx.getContentResolver();
		ContentValues vals = new ContentValues();
		vals.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		vals.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		vals.put(MediaStore.MediaColumns.RELATIVE_PATH,
			(isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/Welrolin");
		vals.put(MediaStore.MediaColumns.IS_PENDING, 1); // hide until fully written
		Uri collection = isVideo ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
			: MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		Uri row = resolver.insert(collection, vals);
		if (row == null) throw new Exception("gallery refused the file");
		try (OutputStream out = resolver.openOutputStream(row)) {
			if (out == null) throw new Exception("could not open the file");
			byte[] buf = new byte[65536];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		} catch (Exception e) {
			resolver.delete(row, null, null); // no half-written file left in the album
			throw e;
		}
		ContentValues done = new ContentValues();
		done.put(MediaStore.MediaColumns.IS_PENDING, 0);
		// Clearing IS_PENDING makes the finished file visible to other apps.
		resolver.update(row, done, null, null);
		return row.toString();
	}

	/** Shared with the worker: both write into the same album, the same way. */
	static String safeName(String raw, String dflt) {
		// Each character outside the set becomes '_', so "my/clip?.mp4" becomes "my_clip_.mp4".
		// Trimming happens after replacing. An empty result or one over 80 characters falls back
		// to dflt. The extension is not checked against mime.
		String n = (raw == null) ? "" : raw.replaceAll("[^A-Za-z0-9 ._-]", "_").trim();
		return (n.isEmpty() || n.length() > 80) ? dflt : n;
	}

	/** Do not become a downloader for any other site. */
	static boolean allowedHost(String host) {
		// The leading "." means "a." + R2_HOST matches, but a host that only ends in the same
		// letters without the dot does not. A null host is refused.
		return host != null && (host.equals("m.videoapp.example")
			|| host.equals(R2_HOST) || host.endsWith("." + R2_HOST));
	}
}
