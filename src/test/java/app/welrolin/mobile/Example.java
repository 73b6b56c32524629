/*
 * Drives one scripted session in a fixed order: the server and cookie are in place before the
 * first call, followed status URLs are collected during the replay, and only after every call has
 * answered does it wait on their work. The gallery and notification output therefore shows
 * finished renders.
 */
package app.welrolin.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.webkit.CookieManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: MainActivity as Android starts it, and the web page played from a calls
 * file (-Dcalls, one {"methodName": …, "options": {…}} a line) against the site stand-in serving
 * -Dserve on -Dport, signed in with -Dcookie; -Ddeny answers the notification permission with no.
 * For each call it prints the answer that the page gets, then the window's brightness and requested
 * orientation; at the end the gallery's rows and, once each followed video's work has ended, the
 * notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		// Integer.getInteger gives null when -Dport is absent, and unboxing that into Server's int
		// parameter throws NullPointerException, so -Dport is required; 0 picks a free port.
		Server server = new Server(new File(System.getProperty("serve", "example/site")), Integer.getInteger("port"));
		Page page = new Page();
		// Boolean.getBoolean is true only for -Ddeny=true, so notifications are allowed by
		// default.
		page.allowNotify = !Boolean.getBoolean("deny");
		// The cookie is set for the app origin before any call, so requests made for the page can
		// carry it.
		CookieManager.getInstance().setCookie("https://m.videoapp.example", System.getProperty("cookie", "session=signed-in"));
		List<String> followed = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// Blank lines are skipped; any other line must be a JSON object, or the run stops with
			// a JSONException.
			if (line.isBlank()) continue;
			JSONObject call = new JSONObject(line);
			// A line without options gives null here, and Page.call replaces null with an empty
			// object.
			JSONObject answer = page.call(call.getString("methodName"), call.optJSONObject("options"));
			WindowManager.LayoutParams window = page.activity.getWindow().getAttributes();
			// A resolved call with no data prints "resolved" in its place.
			System.out.println(line + "\n  -> " + (answer.getBoolean("success") ? answer.optString("data", "resolved")
				: "rejected: " + answer.getJSONObject("error").getString("message"))
				+ "\n  window: brightness " + window.screenBrightness + ", orientation " + page.activity.getRequestedOrientation());
			// Only successful followVideo calls are recorded, and their work is named "video:"
			// plus the statusUrl, the name awaitWork looks up below.
			if (answer.getBoolean("success") && "followVideo".equals(call.getString("methodName")))
				followed.add(call.getJSONObject("options").getString("statusUrl"));
		}
		// Each wait can run up to two minutes before it fails.
		for (String statusUrl : followed)
			System.out.println("work video:" + statusUrl + " " + page.awaitWork("video:" + statusUrl));
		for (Map.Entry<Uri, ContentValues> e : page.gallery.rows.entrySet()) {
			ContentValues row = e.getValue();
			System.out.println("gallery: " + row.get(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + row.get(MediaStore.MediaColumns.DISPLAY_NAME)
				+ " " + row.get(MediaStore.MediaColumns.MIME_TYPE) + " pending " + row.get(MediaStore.MediaColumns.IS_PENDING)
				+ ", " + page.gallery.bytes(e.getKey()).length + " bytes");
		}
		for (Notification n : shadowOf(page.activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
			// A notification without a contentIntent prints "nothing"; otherwise the tap intent's
			// data URI, such as a saved gallery row, is printed, or its component when it has no
			// data.
			Intent tap = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
			System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT)
				+ "\n  tap opens: " + (tap == null ? "nothing" : tap.getData() != null ? tap.getData() : tap.getComponent()));
		}
		// The server is stopped only if no earlier step threw.
		server.http.stop(0);
	}
}
