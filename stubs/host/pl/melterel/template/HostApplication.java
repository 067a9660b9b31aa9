package pl.melterel.template;

import android.provider.Settings;

import java.util.Random;

/**
 * Stand-in for the device's part under the Robolectric host: a device has an ANDROID_ID, which the
 * app takes as its udid, and Robolectric's has none. Each run is a new device; the app itself is the
 * unchanged CustomApplication.
 */
public class HostApplication extends CustomApplication {
	@Override
	public void onCreate() {
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
		super.onCreate();
	}
}
