/*
 * Checks CustomAlert on a plain Robolectric activity: each dialog's dismiss listener copies
 * getResult into a field, and the test presses a button or back, runs the main looper, then reads
 * that value.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's alert: callers read the button pressed from getResult in their dismiss listener.
 */
public class CustomAlertTest extends TestHost {
	/**
	 * Integer.MIN_VALUE equals none of the DialogInterface button constants, so it stands for no
	 * result yet.
	 */
	private final int[] result = {Integer.MIN_VALUE};

	private CustomAlert listen(CustomAlert alert) {
		alert.setOnDismissListener(d -> result[0] = ((CustomAlert) d).getResult());
		return alert;
	}

	@Test
	public void dismissListenerGetsTheButtonPressed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		CustomAlert confirm = listen(CustomAlert.showConfirm(activity, "Delete the issue?"));
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.btnAlertPositive).performClick();
		// Dismissal is delivered through the main looper, so it must run before the result is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(confirm.isShowing());
		assertEquals(DialogInterface.BUTTON_POSITIVE, result[0]);

		listen(CustomAlert.showConfirm(activity, "Delete the issue?")).findViewById(R.id.btnAlertNegative).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialogInterface.BUTTON_NEGATIVE, result[0]);

		// MainActivity's retry alert: two buttons, and back is not "retry".
		CustomAlert retry = listen(new CustomAlert(activity));
		// With no neutral label, the neutral button stays hidden.
		retry.showAlert("Server unreachable", "Retry", "Close app", null);
		assertEquals(View.GONE, retry.findViewById(R.id.btnAlertNeutral).getVisibility());
		retry.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(retry.isShowing());
		// result still holds the earlier negative press; back must not replace it with positive.
		assertNotEquals(DialogInterface.BUTTON_POSITIVE, result[0]);

		// showInfo shows only the positive button.
		CustomAlert info = CustomAlert.showInfo(activity, "Issue unavailable");
		assertEquals(View.VISIBLE, info.findViewById(R.id.btnAlertPositive).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.btnAlertNegative).getVisibility());
	}
}
