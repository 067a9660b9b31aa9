package pl.melterel.template;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Buying the account issue and restoring purchases through the real billing client. Google Play is
 * absent here, so the store gives no product details and reports billing unavailable: both end
 * unpaid, and the issue stays locked.
 */
public class PurchaseTest extends TestHost {

	private static IssueStatus summerStatus() {
		return ProdManager.getInstance().findIssueByGuid("issue-epub").getStatus();
	}

	@Test
	public void buyingWithoutTheStoreLeavesTheIssueLocked() {
		IssueListActivity list = startApp();
		View card = card(list.findViewById(R.id.pagerIssue), "Summer Issue");
		assertEquals("Buy 2.99 USD", text(card, R.id.btnIssueItemUni1));
		card.findViewById(R.id.btnIssueItemUni1).performClick();
		assertEquals(list.getString(R.string.bill_noSkuDetails), alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAlertPositive).performClick();
		assertEquals(IssueStatus.stNotPurchased, summerStatus());
		assertEquals("Buy 2.99 USD", text(card, R.id.btnIssueItemUni1));
	}

	@Test
	public void restoreFromTheMenuEndsInBillingUnavailable() {
		IssueListActivity list = startApp();
		list.findViewById(R.id.miIssueListRestore).performClick();
		assertEquals(list.getString(R.string.ask_restore_purchase), alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAlertPositive).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomAlert && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(list.getString(R.string.billing_billing_unavailable), alertText());
		assertEquals(IssueStatus.stNotPurchased, summerStatus());
	}
}
