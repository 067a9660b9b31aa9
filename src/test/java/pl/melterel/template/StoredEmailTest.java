package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The logged-in e-mail AppPref keeps encrypted with a key from the device id.
 */
public class StoredEmailTest extends TestHost {

	@Test
	public void emailSurvivesAReloadAndIsStoredEncrypted() {
		AppPref.getInstance().setUdid("device-1");
		AppPref.getInstance().setEmail("reader@example.com");
		String stored = RuntimeEnvironment.getApplication().getSharedPreferences("Authorization", Context.MODE_PRIVATE)
				.getString("AuthEmail", "");
		assertFalse(stored.isEmpty() || stored.contains("reader"));

		// A new process in effect: the e-mail read next comes from the preferences, not memory.
		AppPref.clear();
		AppPref.getInstance().init();
		assertEquals("reader@example.com", AppPref.getInstance().getEmail());

		// Another device id cannot read it.
		AppPref.getInstance().setUdid("device-2");
		// A wrong key gives an empty string, not an exception.
		assertEquals("", AppPref.getInstance().getEmail());
	}
}
