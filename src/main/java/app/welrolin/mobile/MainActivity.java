package app.welrolin.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Register the Welrolin gallery + dim plugin before the bridge starts.
		registerPlugin(WelrolinGalleryPlugin.class);
		// super.onCreate builds the bridge, so a plugin registered after this call would not be
		// part of it.
		super.onCreate(savedInstanceState);
	}
}
