package app.welrolin.mobile;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Polls a render that the user asked for and saves it to the gallery when it is ready, then tells them.
 *
 * The status request carries the WebView's cookie for the status host.
 */
public class VideoWorker extends Worker {
	/**
	 * This is the channel id. Renaming it creates a separate channel, and settings the user
	 * changed on the old one do not carry over.
	 */
	static final String CHANNEL = "videos";
	// How long one run polls before asking to be rescheduled, and when to give up on the video entirely.
	static final long RUN_MS = 8 * 60 * 1000;
	/**
	 * GIVE_UP_MS counts from startedAt across all runs. RUN_MS bounds one run and stays under
	 * WorkManager's ten-minute limit for a single execution.
	 */
	static final long GIVE_UP_MS = 30 * 60 * 1000;

	public VideoWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	@Override
	public Result doWork() {
		Data in = getInputData();
		String statusUrl = in.getString("statusUrl");
		String cookie = in.getString("cookie");
		String name = in.getString("name");
		// Without startedAt, each run would restart the give-up clock, so this limit would never
		// trip.
		long startedAt = in.getLong("startedAt", System.currentTimeMillis());
		int notifyId = in.getInt("notifyId", 1);
		long runUntil = System.currentTimeMillis() + RUN_MS;
		try {
			while (!isStopped()) {
				// This is checked before the run budget, so an expired video fails instead of
				// being retried again.
				if (System.currentTimeMillis() - startedAt > GIVE_UP_MS)
					return failed(notifyId, "That took too long. Try fewer or shorter angles.");
				// Past this run's time budget: ask to be run again.
				if (System.currentTimeMillis() > runUntil)
					return Result.retry();
				JSONObject s = null;
				try {
					s = getJson(statusUrl, cookie);
				} catch (Lost l) {
					// Only said when the server answers 404 for the status. A bad connection is not a
					// lost video.
					return failed(notifyId, "That video was lost (the server restarted). Make it again.");
				} catch (Exception e) {
					// Could not reach it this time. Nothing is known, so nothing is told. Wait and ask again.
					s = null;
				}
				if (s != null && "ready".equals(s.optString("state"))) {
					String file = s.optString("file", name);
					// getString throws if "url" is missing. The outer catch turns that into a
					// failure notice.
					String fresh = s.getString("url");
					// A relative "url" resolves against the status URL, for example "/f/a.mp4" on
					// the status host. save checks the host again.
					Uri saved = Uri.parse(save(new URL(new URL(statusUrl), fresh), file, cookie));
					notify(notifyId, "Your video is ready", "Saved to your Welrolin album", saved);
					return Result.success();
				}
				if (s != null && "failed".equals(s.optString("state"))) {
					String why = s.optString("error", "");
					// optString returns "null" for a JSON null, which would otherwise be shown as
					// the message.
					if (why.isEmpty() || "null".equals(why)) why = "Could not combine those angles";
					return failed(notifyId, why);
				}
				// Polling every 3 s gives about 160 status requests per 8-minute run.
				Thread.sleep(3000);
			}
			return Result.retry();
		} catch (InterruptedException e) {
			// Haven't told anyone the outcome, so just ask again rather than guess one.
			return Result.retry();
		} catch (Exception e) {
			// Any other error, including a failed save, ends the job with a failure and no retry.
			return failed(notifyId, "Could not save the video: " + e.getMessage());
		}
	}

	private Result failed(int notifyId, String message) {
		notify(notifyId, "Your video wasn't made", message, null);
		return Result.failure();
	}

	private static class Lost extends Exception {}

	private static JSONObject getJson(String statusUrl, String cookie) throws Exception {
		HttpURLConnection conn = open(new URL(statusUrl), cookie);
		try {
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND) throw new Lost();
			// Any status other than 200 or 404 returns null, which means "ask again".
			if (code != HttpURLConnection.HTTP_OK) return null;
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
				return new JSONObject(buf.toString("UTF-8"));
			}
		} finally {
			conn.disconnect();
		}
	}

	/** Same allow-list as an interactive save; the cookie only goes to the app's own host. */
	private String save(URL url, String file, String cookie) throws Exception {
		if (!"https".equals(url.getProtocol()) || !WelrolinGalleryPlugin.allowedHost(url.getHost())) {
			throw new Exception("not a Welrolin link");
		}
		// Storage hosts never receive the cookie.
		HttpURLConnection conn = open(url, "m.videoapp.example".equals(url.getHost()) ? cookie : null);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + conn.getResponseCode());
			try (InputStream in = conn.getInputStream()) {
				return WelrolinGalleryPlugin.write(getApplicationContext(), in, WelrolinGalleryPlugin.safeName(file, "peak.mp4"), "video/mp4", true);
			}
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(URL url, String cookie) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
		return conn;
	}

	/**
	 * Creating a channel that already exists keeps the user's settings, so calling this before
	 * every notice is harmless.
	 */
	static void ensureChannel(Context ctx) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationChannel ch = new NotificationChannel(CHANNEL, "Finished videos",
			NotificationManager.IMPORTANCE_DEFAULT);
		ch.setDescription("When a video you made from a Peak is in your gallery");
		ctx.getSystemService(NotificationManager.class).createNotificationChannel(ch);
	}

	/** Tapping it opens the saved video, or the app when nothing was saved. */
	private void notify(int notifyId, String title, String body, Uri saved) {
		Context ctx = getApplicationContext();
		// Android 13 needs a permission to show anything at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			&& ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
		ensureChannel(ctx);
		Intent open = null;
		if (saved != null) {
			// The read grant lets the viewing app open the MediaStore row.
			open = new Intent(Intent.ACTION_VIEW).setDataAndType(saved, "video/mp4")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			// This can be null, and then the notice has no tap action.
			open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		}
		// The request code is notifyId, so each video keeps its own PendingIntent. FLAG_IMMUTABLE
		// is required from API 31.
		PendingIntent pi = open == null ? null : PendingIntent.getActivity(ctx, notifyId, open,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
			.setSmallIcon(saved != null ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
			.setContentTitle(title).setContentText(body).setAutoCancel(true).setContentIntent(pi);
		try {
			NotificationManagerCompat.from(ctx).notify(notifyId, b.build());
		} catch (SecurityException ignored) {
		}
	}
}
