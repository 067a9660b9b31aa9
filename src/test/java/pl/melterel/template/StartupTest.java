/*
 * Exercises app startup under Robolectric against the stub server through TestHost's helpers.
 * startApp runs MainActivity until the issue list is built, and the checks then read the app's
 * singletons (ProdManager, AppPref, CustomApplication) and the files the server writes.
 * startWithServerDown stops the server with its script so that MainActivity ends in its alert, and
 * both of its callers start the server again with startServer. TestHost's after-test hook clears
 * the singletons, so each test begins from a fresh startup.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/** Startup: MainActivity loads everything from the publisher's server, then opens the list. */
public class StartupTest extends TestHost {

	@Test
	public void startupLoadsTheServersIssuesAndSendsTheStoredPushId() throws Exception {
		// The nanoTime suffix makes the token unique to this run. The check at the end reads a
		// tokens file that also keeps earlier runs' tokens, so it can only pass on this run's
		// send.
		AppPref.getInstance().setRegistrationId("push-token-" + System.nanoTime());
		IssueListActivity list = startApp();

		ArrayList<String> names = new ArrayList<>();
		for (IssueManager im : ProdManager.getInstance().getIssueList())
			names.add(im.issName);
		// The expected order is the one the stub server lists, newest date first, so it follows
		// the dates in the server's data folder.
		assertEquals("[Autumn Issue, Summer Issue, Spring Issue]", names.toString());
		waitUntil(CustomApplication::isDataLoaded);
		assertFalse(list.isFinishing());
		// every card the list shows gets its cover, also when the list opens before the download ends
		waitUntil(() -> {
			// A fresh {without, with} count on each poll. It needs no cover that is blank or
			// hidden and at least one that is shown: {1, 2} keeps waiting, {0, 3} passes, and {0,
			// 0} (no cards yet) also keeps waiting.
			int[] covers = covers(list.getWindow().getDecorView(), new int[2]);
			return covers[0] == 0 && covers[1] > 0;
		});

		waitUntil(() -> AppPref.getInstance().getRegistrationIdSent());
		// Read from the working directory, where the stub server keeps what it received.
		String tokens = new String(Files.readAllBytes(Paths.get("stubs/server/received/tokens.properties")), StandardCharsets.UTF_8);
		assertTrue(tokens.contains(AppPref.getInstance().getRegistrationId()));
	}

	/** A registration the server gives no address for ends in an error, not in a wait. */
	@Test
	public void registrationTheServerHasNoAddressForIsAnError() throws Exception {
		startApp();
		// Reflection blanks the notify address the parser kept from connect, so the registration
		// below has no address to send to.
		Object parser = field(ProdManager.class, "connectParser").get(ProdManager.getInstance());
		field(parser.getClass(), "notifyUrl").set(parser, "");
		// A one-element array so the anonymous listener can write the code back.
		int[] error = {0};
		ProdManager.getInstance().sendRegistrationIdAsync(RuntimeEnvironment.getApplication(), "push-token", new TaskListener() {
			@Override
			public void onError(int code, String text) {
				error[0] = code;
			}
		});
		// No wait precedes this check, so it holds only if onError has already run by the time
		// sendRegistrationIdAsync returns.
		assertEquals(16, error[0]);
	}

	@Test
	public void unreachableServerOffersRetryUntilItAnswers() throws Exception {
		MainActivity main = startWithServerDown();
		CustomAlert first = (CustomAlert) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.button_retry), ((TextView) first.findViewById(R.id.btnAlertPositive)).getText());
		assertEquals(main.getString(R.string.button_close_app), ((TextView) first.findViewById(R.id.btnAlertNegative)).getText());
		try {
			// a retry while the server is still down asks again
			first.findViewById(R.id.btnAlertPositive).performClick();
			// Only a new dialog object counts, meaning the failed retry showed a fresh alert
			// rather than leaving the first one.
			waitUntil(() -> ShadowDialog.getLatestDialog() != first);
		} finally {
			startServer();
		}
		// The second alert's retry, now with the server up, must lead to the issue list.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAlertPositive).performClick();
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		next(IssueListActivity.class);
	}

	@Test
	public void closeOnTheAlertEndsTheApp() throws Exception {
		MainActivity main;
		try {
			main = startWithServerDown();
		} finally {
			// The server is back before Close is tapped, so the check below shows that Close ends
			// the app even when a retry would now succeed.
			startServer();
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAlertNegative).performClick();
		waitUntil(main::isFinishing);
		// getNextStartedActivity also consumes the intent, and null means MainActivity started
		// nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Stops the stub server (the caller starts it again) and starts the app until its alert shows. */
	private static MainActivity startWithServerDown() throws Exception {
		// The script's exit code is not checked; the wait for the alert below is what shows that
		// the server is down.
		new ProcessBuilder("bash", "stubs/server/stop").inheritIO().start().waitFor();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		return main;
	}

	@Test
	public void backWhileLoadingEndsTheApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onBackPressed();
		waitUntil(main::isFinishing);
		// The check below runs only after loading has ended, so an activity start made by a load
		// that finishes late would still be caught.
		waitUntil(() -> !ProdManager.getInstance().isFullLoading());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Counts the cover views shown without (0) and with (1) a picture. */
	private static int[] covers(View v, int[] count) {
		// Only leaf views are counted. A cover that is not shown (e.g. inside a hidden card) falls
		// into slot 0, just like one without a picture.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				covers(((ViewGroup) v).getChildAt(i), count);
		else if (v.getId() == R.id.imgIssueItemCover || v.getId() == R.id.imgIssueMainCover)
			count[((ImageView) v).getDrawable() == null || !v.isShown() ? 0 : 1]++;
		return count;
	}
}
