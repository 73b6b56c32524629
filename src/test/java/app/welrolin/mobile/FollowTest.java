/*
 * Exercises followVideo end to end against the local HTTPS server. Each test writes status JSON
 * into a temp site folder, asks the plugin to follow that status URL, waits for the named unique
 * work to end, and then checks the notification, the saved gallery row and the requests the server
 * logged. A NAME.then file lets a status change between the first poll and later ones.
 */
package app.welrolin.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import androidx.work.WorkManager;

import java.io.File;
import java.net.CookieHandler;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {
	final byte[] video = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
	File site;
	Server server;
	Page page;

	@Before
	public void start() throws Exception {
		site = Files.createTempDirectory("site").toFile();
		// Port 0 lets the system choose a free port, which follow reads back through
		// server.port().
		server = new Server(site, 0);
		page = new Page();
		// The cookie is set for the app host without a port; the status request to that host on
		// the server's port is later expected to carry it.
		CookieManager.getInstance().setCookie("https://m.videoapp.example", "session=s1");
		// Capacitor's process-wide cookie handler would add the cookie too; only the worker's own is checked.
		CookieHandler.setDefault(null);
	}

	@After
	public void stop() { server.http.stop(0); }

	/** Writes the status files (none: 404), follows the render, waits for its work and gives its notification. */
	Notification follow(String name, String status, String then, long startedAt) throws Exception {
		// A null status writes no file, so the server answers 404; a null then keeps the first
		// status on every poll.
		if (status != null) Files.writeString(new File(site, name).toPath(), status);
		if (then != null) Files.writeString(new File(site, name + ".then").toPath(), then);
		String url = "https://m.videoapp.example:" + server.port() + "/" + name;
		// startedAt lets a test make the render look old; the "slow" case sets it 31 minutes back.
		JSONObject out = page.call("followVideo", new JSONObject().put("statusUrl", url).put("startedAt", startedAt));
		assertTrue(out.getJSONObject("data").getBoolean("notify"));
		// The notification is read only after the work has reached a finished state.
		page.awaitWork("video:" + url);
		// Notifications are looked up by the status URL's hashCode, the id the assertions expect
		// the worker to use.
		return shadowOf(page.activity.getSystemService(NotificationManager.class)).getNotification(url.hashCode());
	}

	static String text(Notification n) {
		return n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT);
	}

	@Test
	public void readyVideoIsSavedAndOpensFromTheNotice() throws Exception {
		Files.write(new File(site, "a.mp4").toPath(), video);
		// A storage link on the R2 host, pointed at the local server's port.
		String storage = "https://" + WelrolinGalleryPlugin.R2_HOST + ":" + server.port() + "/a.mp4";
		long now = System.currentTimeMillis();
		// The first poll sees pending and a later one gets the .then file: ready, with a relative
		// url that must reach the same server.
		Notification ready = follow("r1", "{\"state\":\"pending\"}", "{\"state\":\"ready\",\"url\":\"/a.mp4\"}", now);
		assertEquals("Your video is ready / Saved to your Welrolin album", text(ready));
		// The content intent's data is the gallery row Uri, so tapping the notice opens the saved
		// video.
		Uri saved = shadowOf(ready.contentIntent).getSavedIntent().getData();
		assertEquals("Movies/Welrolin", page.gallery.rows.get(saved).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertArrayEquals(video, page.gallery.bytes(saved));
		// The first logged request is the status poll, and it must carry the app cookie; the line
		// is passed as the message so a failure shows it.
		assertTrue(server.requests.get(0), server.requests.get(0).endsWith("/r1 Cookie: [session=s1]"));
		follow("r2", "{\"state\":\"ready\",\"url\":\"" + storage + "\"}", null, now);
		// The download from the storage host must carry no cookie at all.
		assertTrue(server.requests.get(server.requests.size() - 1).matches(".*storage.*/a.mp4 Cookie: null"));
	}

	@Test
	public void failedLostAndTooLongAreToldWhy() throws Exception {
		long now = System.currentTimeMillis();
		// Every failure shares one title, with a reason taken from the server's error, a fallback
		// when error is null, a ready url off the allowed hosts, a 404 status, or pending work
		// started 31 minutes ago.
		assertEquals("Your video wasn't made / The angles do not overlap",
			text(follow("f", "{\"state\":\"failed\",\"error\":\"The angles do not overlap\"}", null, now)));
		assertEquals("Your video wasn't made / Could not combine those angles",
			text(follow("f2", "{\"state\":\"failed\",\"error\":null}", null, now)));
		assertEquals("Your video wasn't made / Could not save the video: not a Welrolin link",
			text(follow("off", "{\"state\":\"ready\",\"url\":\"https://videoapp.example/a.mp4\"}", null, now)));
		assertEquals("Your video wasn't made / That video was lost (the server restarted). Make it again.",
			text(follow("lost", null, null, now)));
		assertEquals("Your video wasn't made / That took too long. Try fewer or shorter angles.",
			text(follow("slow", "{\"state\":\"pending\"}", null, now - 31 * 60 * 1000)));
	}

	@Test
	public void statusUrlOffTheAppHostIsRejected() throws Exception {
		// The storage host passes for downloads but not as a status URL.
		JSONObject out = page.call("followVideo", new JSONObject().put("statusUrl", "https://" + WelrolinGalleryPlugin.R2_HOST + "/s"));
		assertEquals("Not a Welrolin link", out.getJSONObject("error").getString("message"));
	}

	@Test
	public void deniedPermissionStillQueuesTheWork() throws Exception {
		// Page.idle answers the permission request with a denial: the call still succeeds with
		// notify false, and the unique work exists. No status file is written and the work is not
		// awaited.
		page.allowNotify = false;
		String url = "https://m.videoapp.example:" + server.port() + "/d";
		JSONObject out = page.call("followVideo", new JSONObject().put("statusUrl", url));
		assertFalse(out.getJSONObject("data").getBoolean("notify"));
		assertEquals(1, WorkManager.getInstance(page.activity).getWorkInfosForUniqueWork("video:" + url).get().size());
	}
}
