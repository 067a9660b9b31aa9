/*
 * The same checks run in the phone and the tablet form: logsSwitchAndAbout takes the expected form
 * and first asserts Utils.isTablet matches it, so a wrong qualifier fails early. The licence text
 * is compared with the file the local server stub holds, read by a path relative to the working
 * directory.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Settings from the list's drawer: the "send error logs" switch writes what AppPref reads, and
 * About shows the app name, version and the server's licence text, in its phone or tablet form.
 */
public class PrefsViewActivityTest extends TestHost {

	private static void logsSwitchAndAbout(boolean tablet) throws Exception {
		IssueListActivity list = startApp();
		assertEquals(tablet, Utils.isTablet);
		list.findViewById(R.id.miIssueListSettings).performClick();
		PrefsViewActivity prefs = next(PrefsViewActivity.class);

		// Sending logs starts on; the click turns it off while the statistics setting stays on, so
		// the switch writes only its own preference.
		assertTrue(AppPref.getInstance().getSendLogs());
		prefs.findViewById(R.id.swPrefsLogs).performClick();
		assertFalse(AppPref.getInstance().getSendLogs());
		assertTrue(AppPref.getInstance().getSendStat());

		prefs.findViewById(R.id.labPrefsAbout).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog && about.isShowing());
		// The phone About has a toolbar and the tablet one a close button instead.
		assertNotNull(about.findViewById(tablet ? R.id.btnAboutClose : R.id.toolbarAbout));
		assertEquals("Magazine Reader 1.0 (1)", ((TextView) about.findViewById(R.id.labAboutAppName)).getText().toString());
		String lic = new String(Files.readAllBytes(Paths.get("stubs/server/data/licence.txt")), StandardCharsets.UTF_8).trim();
		assertEquals(lic, ((TextView) about.findViewById(R.id.labAboutText)).getText().toString().trim());
	}

	@Test
	public void phone() throws Exception {
		logsSwitchAndAbout(false);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-xlarge")
	public void tablet() throws Exception {
		logsSwitchAndAbout(true);
	}
}
