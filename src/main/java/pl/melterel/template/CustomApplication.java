package pl.melterel.template;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * The application: keeps the context for the managers, initializes them before any activity, and
 * restarts from the startup screen when a screen is restored without loaded data.
 */
public class CustomApplication extends Application {
	private static Context context;
	/**
	 * These are volatile, so a change made on one thread is seen on others without locking.
	 */
	private static volatile boolean dataLoaded, terminating;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		Utils.initApplication();
	}

	public static Context getContext() {
		return context;
	}

	public static boolean isDataLoaded() {
		return dataLoaded;
	}

	public static void setDataLoaded(boolean loaded) {
		dataLoaded = loaded;
	}

	public static boolean isTerminating() {
		return terminating;
	}

	public static void setTerminating(boolean value) {
		terminating = value;
	}

	public static void restart() {
		restart(null, 0);
	}

	/**
	 * Clears the managers once their queued tasks are destroyed, initializes them again and starts
	 * the startup screen, which passes the notification on to the issue list.
	 */
	public static void restart(final String notificationText, final int notificationId) {
		Utils.clearApplicationAsync(new TaskListener() {
			@Override
			public void onFinished() {
				// The managers are set up again only after the clear has finished.
				Utils.initApplication();
				Intent intent = new Intent(context, MainActivity.class);
				// NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK
				// drops every screen left over.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("notification_text", notificationText);
				intent.putExtra("notification_id", notificationId);
				context.startActivity(intent);
			}
		});
	}
}
