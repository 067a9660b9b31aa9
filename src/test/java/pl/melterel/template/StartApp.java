package pl.melterel.template;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start command (not a test: surefire does not pick it up by name). Runs the app in the Robolectric
 * host as the launcher would, against whatever answers for the publisher's server (start the stub
 * server first), waits for the issue list or the error alert, saves the screen to target/screen.png
 * and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Either the list is started or the error alert shows, whichever comes first.
		TestHost.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				|| ShadowDialog.getLatestDialog() != null);
		Dialog alert = ShadowDialog.getLatestDialog();
		// With an alert the list never started, so the screen to capture is MainActivity's.
		Activity shown = alert != null ? main : TestHost.next(IssueListActivity.class);
		// time for the covers to arrive
		long end = System.currentTimeMillis() + 3000;
		// waitUntil keeps running the main looper for these 3 s, so covers that arrive are bound
		// to their views; a plain sleep would leave them queued.
		TestHost.waitUntil(() -> System.currentTimeMillis() > end);
		View decor = shown.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		decor.draw(canvas);
		if (alert != null) {
			View dlg = alert.getWindow().getDecorView();
			// The dialog has its own window outside the activity's decor, so it is drawn on top,
			// centred as a dialog window is.
			canvas.translate((decor.getWidth() - dlg.getWidth()) / 2f, (decor.getHeight() - dlg.getHeight()) / 2f);
			dlg.draw(canvas);
			System.out.println("Alert:");
			print(dlg, true);
		} else {
			System.out.println("Issue list:");
			print(decor, false);
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/screen.png");
	}

	/**
	 * With all false only card titles print, skipping labels and buttons; hidden and empty texts
	 * never print.
	 */
	private static void print(View v, boolean all) {
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), all);
		else if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0
				&& (all || v.getId() == R.id.labIssueItemTitle || v.getId() == R.id.labIssueMainTitle))
			System.out.println("  " + ((TextView) v).getText());
	}
}
