package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The phone issue list: its two tabs switch the pager, and the screens that report app events
 * resume and pause without the network.
 */
public class IssueListTabsTest extends TestHost {

	@Test
	public void secondTabSwitchesThePager() {
		IssueListActivity list = startApp();
		ViewGroup tabs = list.findViewById(R.id.pagerLayoutIssue);
		ViewPager pager = list.findViewById(R.id.pagerIssue);
		assertEquals(2, tabs.getChildCount());
		assertEquals(list.getString(R.string.selection_my).toUpperCase(), ((TextView) tabs.getChildAt(1)).getText().toString());

		tabs.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(1).isSelected());
	}

	/** The list the system makes again (e.g. on a theme change) restores its tabs with working cards. */
	@Test
	public void recreatedListsCardsStillOpenTheIssueDialog() {
		ActivityController<IssueListActivity> again = startList().recreate();
		waitUntil(() -> card(again.get().getWindow().getDecorView(), "Spring Issue") != null);
		card(again.get().getWindow().getDecorView(), "Spring Issue").findViewById(R.id.imgIssueItemCover).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof IssueDialog);
		ShadowDialog.getLatestDialog().dismiss();
		again.pause().stop().destroy();
	}

	@Test
	public void favouritesResumeAndPause() {
		IssueListActivity list = startApp();
		list.findViewById(R.id.miIssueListFavorites).performClick();
		Robolectric.buildActivity(FavoriteViewActivity.class,
				Shadows.shadowOf(list).getNextStartedActivity()).setup().pause().stop().destroy();
	}
}
