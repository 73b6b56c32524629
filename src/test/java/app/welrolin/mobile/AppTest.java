/*
 * Checks under Robolectric that MainActivity's bridge has the WelrolinGallery plugin and the site
 * URL, and that the available, setDim and setOrientation calls answer the page and change the
 * window; each test drives its calls through a fresh Page.
 */
package app.welrolin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.ActivityInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test
	public void startBuildsTheBridgeWithThePlugin() {
		Page page = new Page();
		assertNotNull(page.activity.getBridge().getPlugin("WelrolinGallery"));
		assertEquals("https://m.videoapp.example", page.activity.getBridge().getServerUrl());
	}

	@Test
	public void availableOnAndroid10Up() throws Exception {
		// available takes no options, and Page.call sends an empty object in place of null.
		JSONObject out = new Page().call("available", null);
		assertEquals(true, out.getJSONObject("data").getBoolean("ok"));
	}

	@Test
	public void setDimOnThenOff() throws Exception {
		Page page = new Page();
		page.call("setDim", new JSONObject().put("on", true));
		// Turning dim on sets the window brightness to 0.06; turning it off gives -1, Android's
		// value for no brightness override.
		assertEquals(0.06f, page.activity.getWindow().getAttributes().screenBrightness, 0f);
		page.call("setDim", new JSONObject().put("on", false));
		assertEquals(-1f, page.activity.getWindow().getAttributes().screenBrightness, 0f);
	}

	@Test
	public void setOrientationLocksOrReleases() throws Exception {
		Page page = new Page();
		String[] modes = { "portrait", "landscape", "sideways" };
		// A mode other than portrait or landscape, here "sideways", must release the lock to
		// UNSPECIFIED while its name is still echoed back.
		int[] wanted = { ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
			ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED };
		for (int i = 0; i < modes.length; i++) {
			JSONObject out = page.call("setOrientation", new JSONObject().put("mode", modes[i]));
			assertEquals(modes[i], out.getJSONObject("data").getString("mode"));
			assertEquals(wanted[i], page.activity.getRequestedOrientation());
		}
	}
}
