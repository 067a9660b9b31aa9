/*
 * Drives the running issue list through Robolectric, starting each test with startApp and reading
 * results back from the views, dialogs and intents it produces, apart from one issue looked up by
 * guid and one parser field altered by reflection. Each asynchronous step is followed by a
 * waitUntil on the state it should reach, so the assertions after it see settled views. openAutumn
 * is shared by the phone and tablet dialog tests, which differ only in the cover id they click,
 * since the phone card and the tablet main card use different ids. Tablet tests switch layout
 * through the xlarge qualifier on the test method.
 */
package pl.melterel.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The issue list's own screens: the issue dialog a cover click opens (a phone's full screen with a
 * toolbar, a tablet's fixed panel), the subscriptions dialog from the drawer (Play is absent here, so
 * it has no prices and no purchase), the tablet's all / my issues spinner, and the intents of the
 * privacy policy, support and share.
 */
public class IssueScreensTest extends TestHost {

	/** Clicks the cover of the card titled "Autumn Issue" (both formats, free) and returns the dialog, filled. */
	private static IssueDialog openAutumn(IssueListActivity list, int coverId) {
		// The decor view is fetched once and reused by the lambdas; the card can appear only after
		// the list loads, hence the wait before the click.
		View decor = list.getWindow().getDecorView();
		waitUntil(() -> card(decor, "Autumn Issue") != null);
		card(decor, "Autumn Issue").findViewById(coverId).performClick();
		// The cover click must leave an IssueDialog as the newest dialog; any other dialog fails
		// this cast with a ClassCastException rather than an assertion.
		IssueDialog dlg = (IssueDialog) ShadowDialog.getLatestDialog();
		// The title is filled after the dialog shows, so it is awaited before the other fields are
		// read; a matching title also proves the dialog holds this card's issue.
		waitUntil(() -> "Autumn Issue".equals(text(dlg.getWindow().getDecorView(), R.id.labIssueDialogTitle)));
		assertTrue(dlg.isShowing());
		assertEquals("September 2024", text(dlg.getWindow().getDecorView(), R.id.labIssueDialogDate));
		// Both buttons offering to get a format means neither format is downloaded yet, which the
		// tablet test relies on when it gets only the PDF.
		assertEquals(list.getString(R.string.button_get_epub), text(dlg.getWindow().getDecorView(), R.id.btnIssueDialogUni1));
		assertEquals(list.getString(R.string.button_get_pdf), text(dlg.getWindow().getDecorView(), R.id.btnIssueDialogUni2));
		assertTrue(dlg.findViewById(R.id.btnIssueDialogUni2).isShown());
		return dlg;
	}

	@Test
	public void phoneIssueDialogFillsTheScreenUnderItsToolbarAndBackClosesIt() {
		IssueListActivity list = startApp();
		IssueDialog dlg = openAutumn(list, R.id.imgIssueItemCover);
		// MATCH_PARENT in both dimensions is the phone's full-screen form, in contrast to the
		// tablet's fixed size checked below.
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dlg.getWindow().getAttributes().width);
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dlg.getWindow().getAttributes().height);
		Toolbar toolbar = dlg.findViewById(R.id.toolbarIssueDialog);
		assertEquals(list.getString(R.string.issue_dialog_title), toolbar.getTitle().toString());
		// The toolbar's navigation button is an ImageButton child without a findable id, so every
		// ImageButton child is clicked and the dialog must be closed after that.
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				toolbar.getChildAt(i).performClick();
		assertFalse(dlg.isShowing());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-xlarge")
	public void tabletIssueDialogIsAPanelWhoseButtonGetsThatFormat() {
		IssueListActivity list = startApp();
		IssueDialog dlg = openAutumn(list, R.id.imgIssueMainCover);
		// The expected size comes from the dimension resources in pixels, so it follows whatever
		// density the qualifier gives.
		assertEquals(list.getResources().getDimensionPixelSize(R.dimen.issueDialogWidth), dlg.getWindow().getAttributes().width);
		assertEquals(list.getResources().getDimensionPixelSize(R.dimen.issueDialogHeight), dlg.getWindow().getAttributes().height);
		// The tablet layout has no toolbar, so the lookup yields null.
		assertNull(dlg.findViewById(R.id.toolbarIssueDialog));

		// The second button is the PDF one, as its label checked in openAutumn shows; clicking it
		// starts the download.
		dlg.findViewById(R.id.btnIssueDialogUni2).performClick();
		IssueManager im = ProdManager.getInstance().findIssueByGuid("issue-both");
		// Once the label turns to read PDF the download is done; the EPUB must still be at
		// fstNoData and its button still offer to get it, so getting one format leaves the other
		// untouched.
		waitUntil(() -> list.getString(R.string.button_read_pdf).equals(text(dlg.getWindow().getDecorView(), R.id.btnIssueDialogUni2)));
		assertEquals(IssueFormatStatus.fstNoData, im.ePubFormat.getStatus());
		assertEquals(list.getString(R.string.button_get_epub), text(dlg.getWindow().getDecorView(), R.id.btnIssueDialogUni1));
	}

	/**
	 * The first opening loads the server's list, then asks Play for the prices: Play being absent,
	 * its alert closes the dialog. The list is kept, so the next opening shows it; its buy button
	 * has no store details to buy with.
	 */
	@Test
	public void subscriptionsListTheServersOfferButBuyNothingWithoutPlay() {
		IssueListActivity list = startApp();
		list.findViewById(R.id.miIssueListSubscription).performClick();
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first instanceof SubsDialog);
		// The billing alert is shown over the subscriptions dialog, which is why its button is
		// taken from the latest dialog next.
		assertEquals(list.getString(R.string.billing_billing_unavailable), alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAlertPositive).performClick();
		// Confirming the alert must close the subscriptions dialog beneath it, not only the alert.
		waitUntil(() -> !first.isShowing());

		list.findViewById(R.id.miIssueListSubscription).performClick();
		SubsDialog subs = (SubsDialog) ShadowDialog.getLatestDialog();
		ViewGroup items = subs.findViewById(R.id.laySubsItems);
		// Items arrive asynchronously; waiting for any and then asserting exactly one catches a
		// duplicate added on reopening.
		waitUntil(() -> items.getChildCount() > 0);
		assertEquals(1, items.getChildCount());
		assertEquals("Monthly subscription", text(items.getChildAt(0), R.id.labSubsItemName));
		// The price on the buy button comes from the server's list, since Play supplied none.
		assertEquals("4.99 USD", text(items.getChildAt(0), R.id.btnSubsItemBuy));
		assertTrue(subs.findViewById(R.id.labSubsRenew).isShown());

		// Without store details the buy click only raises an alert: the dialog stays open and
		// isPurchaseDone stays false.
		items.getChildAt(0).findViewById(R.id.btnSubsItemBuy).performClick();
		assertEquals(list.getString(R.string.bill_noSkuDetails), alertText());
		assertTrue(subs.isShowing());
		assertFalse(subs.isPurchaseDone());
	}

	/** The server's list failing (its address made to miss here) shows the error, and its alert closes the dialog. */
	@Test
	public void subscriptionsDialogShowsTheErrorAndClosesWhenTheListFails() throws Exception {
		IssueListActivity list = startApp();
		// The private connectParser of the ProdManager singleton is reached by reflection and its
		// purchaseListUrl gets a suffix, so the request for the list goes to an address that does
		// not exist.
		Object parser = field(ProdManager.class, "connectParser").get(ProdManager.getInstance());
		Field url = field(parser.getClass(), "purchaseListUrl");
		url.set(parser, url.get(parser) + "-missing");
		list.findViewById(R.id.miIssueListSubscription).performClick();
		Dialog subs = ShadowDialog.getLatestDialog();
		// The connection error shows instead of the billing alert, since the flow stops before
		// Play is asked.
		assertEquals(list.getString(R.string.error_connect), alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAlertPositive).performClick();
		waitUntil(() -> !subs.isShowing());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-xlarge")
	public void tabletSpinnerSwitchesBetweenAllAndMyIssues() {
		IssueListActivity list = startApp();
		Spinner spin = list.findViewById(R.id.spinIssue);
		RecyclerView rec = list.findViewById(R.id.recIssue);
		// Three cards are laid out under the all-issues selection before the spinner is touched.
		waitUntil(() -> rec.getChildCount() == 3);

		// Position 1 is the my-issues entry, as the label check below confirms.
		spin.setSelection(1);
		// Both the adapter count and the laid-out children must reach 2, since children can lag
		// behind the adapter.
		waitUntil(() -> rec.getAdapter().getItemCount() == 2 && rec.getChildCount() == 2);
		assertEquals(list.getString(R.string.selection_my), ((TextView) spin.getSelectedView()).getText().toString());
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rec.getChildCount(); i++) {
			// A card may use either the main or the item layout, so the title is read from
			// labIssueMainTitle and, when that is absent, from labIssueItemTitle.
			String t = text(rec.getChildAt(i), R.id.labIssueMainTitle);
			titles.add(t != null ? t : text(rec.getChildAt(i), R.id.labIssueItemTitle));
		}
		// The order is checked too: Autumn before Spring.
		assertEquals(Arrays.asList("Autumn Issue", "Spring Issue"), titles);

		spin.setSelection(0);
		// Back at position 0 the adapter returns to all three issues.
		waitUntil(() -> rec.getAdapter().getItemCount() == 3);
	}

	@Test
	public void policySupportAndShareStartTheirIntents() {
		IssueListActivity list = startApp();
		// Each click starts an activity that getNextStartedActivity takes off Robolectric's queue,
		// so the three intents are read in the order they were started.
		list.findViewById(R.id.miIssueListPolicy).performClick();
		Intent policy = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		assertEquals("https://app.publisher.example/privacy", policy.getDataString());

		list.findViewById(R.id.miIssueListSupport).performClick();
		Intent mail = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The message/rfc822 type marks the intent as an e-mail.
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[]{"support@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Support request from Magazine Reader", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body is checked by parts, the app name, the device identifier from AppPref and the
		// not-logged-in line, and the whole body is the failure message.
		assertTrue(body, body.contains("App name: Magazine Reader") && body.contains("Identifier: " + AppPref.getInstance().getUdid())
				&& body.contains(list.getString(R.string.support_not_logged_in)));

		View share = list.findViewById(R.id.btnIssueShare);
		assertTrue(share.isShown());
		share.performClick();
		Intent chooser = shadowOf(list).getNextStartedActivity();
		// Sharing is wrapped in a chooser, so the SEND intent is taken from its EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(list.getString(R.string.shareApplication), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Read the Magazine on your phone and tablet", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://app.publisher.example/app", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
