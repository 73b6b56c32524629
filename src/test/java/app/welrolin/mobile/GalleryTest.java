package app.welrolin.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	final byte[] video = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
	final byte[] photo = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 };
	Server server;
	Page page;

	@Before
	public void start() throws Exception {
		File site = Files.createTempDirectory("site").toFile();
		Files.write(new File(site, "clip.mp4").toPath(), video);
		Files.write(new File(site, "still.jpg").toPath(), photo);
		server = new Server(site, 0);
		page = new Page();
	}

	@After
	public void stop() { server.http.stop(0); }

	JSONObject save(String url, boolean image) throws Exception {
		// Every save uses the name "my/clip?.x", so assertSaved can check that the slash and
		// question mark become underscores.
		return page.call("saveVideoFromUrl", new JSONObject().put("url", url).put("image", image).put("name", "my/clip?.x"));
	}

	void assertSaved(JSONObject answer, String path, String mime, byte[] bytes) throws Exception {
		// The answer's uri is the key that the Gallery stub returned from insert, so it indexes
		// rows directly.
		Uri row = Uri.parse(answer.getJSONObject("data").getString("uri"));
		ContentValues v = page.gallery.rows.get(row);
		assertEquals(path, v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals(mime, v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals("my_clip_.x", v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		// A save that leaves the row pending fails here.
		assertEquals(0, (int) v.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
		assertArrayEquals(bytes, page.gallery.bytes(row));
	}

	String rejection(JSONObject answer) throws Exception {
		assertFalse(answer.getBoolean("success"));
		return answer.getJSONObject("error").getString("message");
	}

	@Test
	public void saveVideoFromUrlSavesVideoAndPhoto() throws Exception {
		// The image flag picks folder and MIME type: false gives Movies/Welrolin and video/mp4,
		// true gives Pictures/Welrolin and image/jpeg. Both the app host and a subdomain of the R2
		// host are accepted.
		assertSaved(save("https://m.videoapp.example:" + server.port() + "/clip.mp4", false), "Movies/Welrolin", "video/mp4", video);
		assertSaved(save("https://cdn." + WelrolinGalleryPlugin.R2_HOST + ":" + server.port() + "/still.jpg", true),
			"Pictures/Welrolin", "image/jpeg", photo);
	}

	@Test
	public void saveVideoFromUrlRejects() throws Exception {
		// Plain http and the parent domain are rejected as off-host, a link with no scheme as bad,
		// and a missing file with its HTTP status; none of these may leave a row behind.
		assertEquals("Not a Welrolin link", rejection(save("http://m.videoapp.example/clip.mp4", false)));
		assertEquals("Not a Welrolin link", rejection(save("https://videoapp.example/clip.mp4", false)));
		assertEquals("Bad link", rejection(save("m.videoapp.example/clip.mp4", false)));
		assertEquals("Could not save the video: HTTP 404",
			rejection(save("https://m.videoapp.example:" + server.port() + "/gone.mp4", false)));
		assertTrue(page.gallery.rows.isEmpty());
	}

	@Test
	public void savePhotoSavesDecodedBytes() throws Exception {
		// The photo arrives as base64 text and must be stored as the decoded bytes.
		JSONObject out = page.call("savePhoto", new JSONObject().put("data", Base64.getEncoder().encodeToString(photo)).put("name", "my/clip?.x"));
		assertSaved(out, "Pictures/Welrolin", "image/jpeg", photo);
		// An empty string counts as no photo, and text that is not base64 fails the save instead
		// of storing anything.
		assertEquals("No photo", rejection(page.call("savePhoto", new JSONObject().put("data", ""))));
		assertTrue(rejection(page.call("savePhoto", new JSONObject().put("data", "@@not base64@@"))).startsWith("Could not save the photo: "));
	}

	@Test
	public void safeNameAndAllowedHostRules() {
		// safeName turns / and ? into _ and trims outer spaces, but keeps inner ones. Null, blank
		// or an 81-character name gives the default instead.
		assertEquals("my_clip_.mp4", WelrolinGalleryPlugin.safeName("my/clip?.mp4", "d"));
		assertEquals("a b", WelrolinGalleryPlugin.safeName("  a b ", "d"));
		assertEquals("d", WelrolinGalleryPlugin.safeName(null, "d"));
		assertEquals("d", WelrolinGalleryPlugin.safeName(" ", "d"));
		assertEquals("d", WelrolinGalleryPlugin.safeName("x".repeat(81), "d"));
		// allowedHost accepts the app host, the R2 host and its subdomains, but not a name that
		// only ends with the R2 host's text, the parent domain, or null.
		assertTrue(WelrolinGalleryPlugin.allowedHost("m.videoapp.example"));
		assertTrue(WelrolinGalleryPlugin.allowedHost(WelrolinGalleryPlugin.R2_HOST));
		assertTrue(WelrolinGalleryPlugin.allowedHost("a." + WelrolinGalleryPlugin.R2_HOST));
		assertFalse(WelrolinGalleryPlugin.allowedHost("evil" + WelrolinGalleryPlugin.R2_HOST));
		assertFalse(WelrolinGalleryPlugin.allowedHost("videoapp.example"));
		assertFalse(WelrolinGalleryPlugin.allowedHost(null));
	}
}
