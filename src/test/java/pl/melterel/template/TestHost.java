package pl.melterel.template;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.http.client.CookieStore;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The host's part of the tests: starts the stub server, runs the app from MainActivity as the launcher
 * would, lets the main looper and the app's background tasks run, and clears the app's managers
 * after each test (their singletons outlive Robolectric's per-test application).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestHost {
	/** Starts the stub server unless it runs already (the script returns at once then). */
	public static void startServer() {
		try {
			// A nonzero exit fails the test; the script's output goes to the test log.
			if (new ProcessBuilder("bash", "stubs/server/start").inheritIO().start().waitFor() != 0)
				fail("stub server did not start");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper (and the time it waits for) until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		// A 30 s limit for the whole wait. Each round runs 50 ms of looper time, then sleeps 10 ms
		// so background threads can post.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs what the last round posted, such as the start of the next activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity the app started last, as the system would. */
	public static <T extends Activity> T next(Class<T> cls) {
		return Robolectric.buildActivity(cls, nextIntent(cls)).setup().get();
	}

	/** The intent of the activity the app started last, which must be cls. */
	static Intent nextIntent(Class<? extends Activity> cls) {
		// Takes the intent off the queue, unlike the peek in waitUntil, so each start serves one
		// next().
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		if (!cls.getName().equals(intent.getComponent().getClassName()))
			fail("started " + intent.getComponent().getClassName());
		return intent;
	}

	/** Startup through MainActivity until the issue list is started and shown. */
	public static IssueListActivity startApp() {
		return startList().get();
	}

	/** As startApp, giving the list's controller, for a test that drives the list's lifecycle. */
	public static ActivityController<IssueListActivity> startList() {
		startServer();
		// MainActivity's controller is dropped; only the intent it starts is used.
		Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(IssueListActivity.class, nextIntent(IssueListActivity.class)).setup();
	}

	/**
	 * Also forgets what would end with the process but outlives it in the sandbox: the screen Utils
	 * measured once, the server session's cookie and the application's flags, as the next test runs
	 * as another device and screen.
	 */
	@After
	public void clearApp() throws Exception {
		final boolean[] cleared = {false};
		Utils.clearApplicationAsync(new TaskListener() {
			@Override
			public void onFinished() {
				cleared[0] = true;
			}
		});
		// the cookie goes last: a download still running would wait for a reconnect without it
		waitUntil(() -> cleared[0]);
		// Reset so Utils measures the screen again for the next test's qualifiers.
		field(Utils.class, "isInitialized").set(null, false);
		field(Utils.class, "diagonalSize").set(null, 0.0);
		((CookieStore) field(FileLoadTask.class, "cookieStore").get(null)).clear();
		CustomApplication.setDataLoaded(false);
		CustomApplication.setTerminating(false);
		HomeHelper.atHome();
	}

	static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		// The fields read and written here are private.
		f.setAccessible(true);
		return f;
	}

	/** The first card (list item or tablet main item) below v showing that title. */
	public static View card(View v, String title) {
		// Phone list items and the tablet main item hold the title under different ids.
		return find(v, c -> c instanceof IssueListBaseItem
				&& (title.equals(text(c, R.id.labIssueItemTitle)) || title.equals(text(c, R.id.labIssueMainTitle))));
	}

	/** The first view, v or below it, that p accepts, or null. */
	static View find(View v, Predicate<View> p) {
		// Depth first: v before its children, children in order.
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The text of the TextView with that id below root, or null when there is none. */
	public static String text(View root, int id) {
		TextView v = root.findViewById(id);
		return v != null ? v.getText().toString() : null;
	}

	/** The latest dialog once it is the alert, and that alert's message. */
	public static String alertText() {
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomAlert);
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.labAlertText);
	}
}
