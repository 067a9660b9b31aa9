package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/**
 * A crash caught by the handler the app installs is kept in a log file and sent at the next start,
 * unless the user turned crash logs off (PREF_LOGS).
 */
public class CrashLogTest extends TestHost {

	/** Crashes with a marker that the received log will hold, then starts the app. */
	private static String crashAndStart() {
		String marker = "crash-" + UUID.randomUUID();
		// Calls the installed handler directly, so the crash is logged without the test thread
		// dying.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException(marker));
		startApp();
		return marker;
	}

	private static int received(String marker) throws Exception {
		int n = 0;
		// listFiles gives null when the directory is missing; that counts as nothing received.
		File[] logs = new File("stubs/server/received/crashlogs").listFiles();
		for (File f : logs != null ? logs : new File[0])
			if (new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(marker))
				n++;
		return n;
	}

	@Test
	public void crashLogIsSentOnceAtTheNextStart() throws Exception {
		String marker = crashAndStart();
		assertEquals(1, received(marker));

		// A log already sent is not sent again.
		Utils.clearApplicationAsync(null);
		waitUntil(() -> !ProdManager.isInitialized());
		Utils.initApplication();
		startApp();
		assertEquals(1, received(marker));
	}

	@Test
	public void crashLogIsNotSentWithLogsOff() throws Exception {
		// Written with commit before the crash, so the handler already sees logs switched off.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREF_LOGS", false).commit();
		assertFalse(received(crashAndStart()) > 0);
	}
}
