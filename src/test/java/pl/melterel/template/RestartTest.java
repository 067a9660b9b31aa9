package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The issue list restored by the system after the process was lost has no data: it closes and the
 * app starts again from MainActivity, carrying the notification that opened it on to the list,
 * which shows its text once.
 */
public class RestartTest extends TestHost {
	/**
	 * Must match the alert label exactly, since timesShown compares against it with equals.
	 */
	private static final String TEXT = "The winter issue is out";

	/**
	 * ShadowDialog keeps every dialog shown in the test, even closed ones, so a second showing of
	 * the same text counts 2.
	 */
	private static int timesShown() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof CustomAlert && TEXT.equals(((TextView) d.findViewById(R.id.labAlertText)).getText().toString()))
				n++;
		return n;
	}

	@Test
	public void restoredListRestartsAndShowsTheNotificationOnce() {
		startServer();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueListActivity.class)
				.putExtra("notification_text", TEXT).putExtra("notification_id", 14);
		// A screen that finishes in onCreate gets no onStart from the system, only onDestroy.
		ActivityController<IssueListActivity> restored = Robolectric.buildActivity(IssueListActivity.class, intent).create();
		// With no data the restored list finishes in onCreate; the system then only destroys it.
		assertTrue(restored.get().isFinishing());
		restored.destroy();
		// The list hands over to MainActivity on the way out.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		next(MainActivity.class);
		// MainActivity then starts the list once loading is done, carrying the notification extras
		// on.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		IssueListActivity list = next(IssueListActivity.class);
		assertEquals(1, timesShown());

		// The list made again (e.g. on rotation) does not show it a second time.
		Robolectric.buildActivity(IssueListActivity.class, list.getIntent()).setup();
		assertEquals(1, timesShown());
	}
}
