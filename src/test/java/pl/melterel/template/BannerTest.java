package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The banners loaded at startup: the list shows the one for its orientation (the stub's horizontal
 * banner is 8:1, the vertical one 3:1), and a tap opens the banner page.
 */
public class BannerTest extends TestHost {

	private static float shownRatio(IssueListActivity list) {
		ImageView img = list.findViewById(R.id.imgIssueBanner);
		waitUntil(() -> img.getDrawable() != null);
		Drawable d = img.getDrawable();
		return d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
	}

	@Test
	public void portraitListShowsTheVerticalBannerAndItsTapOpensThePage() {
		IssueListActivity list = startApp();
		assertEquals(3f, shownRatio(list), 0.2f);

		list.findViewById(R.id.imgIssueBanner).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDlg);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeListShowsTheHorizontalBanner() {
		assertEquals(8f, shownRatio(startApp()), 0.2f);
	}
}
