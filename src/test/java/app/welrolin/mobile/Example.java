package app.welrolin.mobile;

import android.view.WindowManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: MainActivity as Android starts it, and the web page played from a calls
 * file (-Dcalls, one {"methodName": …, "options": {…}} a line). For each call it prints the answer
 * that the page gets, then the window's brightness and requested orientation.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		Page page = new Page();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.isBlank()) continue;
			JSONObject call = new JSONObject(line);
			JSONObject answer = page.call(call.getString("methodName"), call.optJSONObject("options"));
			WindowManager.LayoutParams window = page.activity.getWindow().getAttributes();
			System.out.println(line + "\n  -> " + (answer.getBoolean("success") ? answer.optString("data", "resolved")
				: "rejected: " + answer.getJSONObject("error").getString("message"))
				+ "\n  window: brightness " + window.screenBrightness + ", orientation " + page.activity.getRequestedOrientation());
		}
	}
}
