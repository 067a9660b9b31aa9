package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The banners loaded at startup: the portrait list shows the vertical one (the stub's is 3:1, the
 * horizontal one 8:1), and a tap opens the banner page.
 */
public class BannerTest extends TestHost {

	@Test
	public void portraitListShowsTheVerticalBannerAndItsTapOpensThePage() {
		IssueListActivity list = startApp();
		ImageView img = list.findViewById(R.id.imgIssueBanner);
		waitUntil(() -> img.getDrawable() != null);
		Drawable d = img.getDrawable();
		// A tolerance of 0.2 around 3 tells the vertical 3:1 banner apart from the 8:1 horizontal
		// one.
		assertEquals(3f, d.getIntrinsicWidth() / (float) d.getIntrinsicHeight(), 0.2f);

		img.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDlg);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
