/*
 * Both tests begin by confirming the alert shown at first start, which opens the AuthorizeDialog,
 * and keep the activity in the list field so menuText can read the login item later. Whether the
 * account's issue is readable is judged from the "issue-epub" status in the ProdManager singleton
 * rather than from the views.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging in through the dialog the first start offers, and out through the menu; the issue list
 * then shows what the account may read.
 */
public class LoginTest extends TestHost {
	private IssueListActivity list;

	private AuthorizeDialog openFromFirstStartAlert() {
		list = startApp();
		// The positive button of the first-start alert opens the login dialog, which may appear
		// later, hence the wait.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAlertPositive).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AuthorizeDialog);
		return (AuthorizeDialog) ShadowDialog.getLatestDialog();
	}

	private static void logIn(AuthorizeDialog dlg, String email, String password) {
		((EditText) dlg.findViewById(R.id.edAuthorizeEmail)).setText(email);
		((EditText) dlg.findViewById(R.id.edAuthorizePassword)).setText(password);
		dlg.findViewById(R.id.btnAuthorizeLogin).performClick();
	}

	private static boolean accountIssueReadable() {
		// Any status other than stNotPurchased counts as readable.
		return ProdManager.getInstance().findIssueByGuid("issue-epub").getStatus() != IssueStatus.stNotPurchased;
	}

	private String menuText() {
		// The menu item is a ViewGroup whose first child is the label; its text reads login or
		// logout.
		return ((TextView) ((ViewGroup) list.findViewById(R.id.miIssueListLogin)).getChildAt(0)).getText().toString();
	}

	@Test
	public void logInUnlocksTheAccountIssueAndLogOutLocksItAgain() {
		AuthorizeDialog dlg = openFromFirstStartAlert();
		assertFalse(accountIssueReadable());
		logIn(dlg, "reader@example.com", "reader123");
		// Closing of the dialog and unlocking are awaited together, since both follow the server's
		// answer.
		waitUntil(() -> !dlg.isShowing() && accountIssueReadable());
		assertEquals(list.getString(R.string.menu_logout), menuText());

		list.findViewById(R.id.miIssueListLogin).performClick();
		// Confirming the logout alert must lock the issue again and leave the stored e-mail empty.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAlertPositive).performClick();
		waitUntil(() -> !accountIssueReadable());
		assertEquals(list.getString(R.string.menu_login), menuText());
		assertEquals("", AppPref.getInstance().getEmail());
	}

	@Test
	public void emptyFieldsSendNothingAndAWrongPasswordShowsTheServerMessage() {
		AuthorizeDialog dlg = openFromFirstStartAlert();
		logIn(dlg, "reader@example.com", "");
		Dialog empty = ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.authorize_empty), alertText());
		// A request would answer with the server's message within this time.
		long end = System.currentTimeMillis() + 1500;
		// Waiting 1.5 seconds and still finding the same alert on top shows no request was sent
		// for the empty password.
		waitUntil(() -> System.currentTimeMillis() > end);
		assertSame(empty, ShadowDialog.getLatestDialog());

		logIn(dlg, "reader@example.com", "wrong");
		// The server's answer is a new CustomAlert, distinct from the empty-field one; the login
		// dialog stays open and the menu still offers login.
		waitUntil(() -> ShadowDialog.getLatestDialog() != empty && ShadowDialog.getLatestDialog() instanceof CustomAlert);
		assertEquals("Wrong e-mail or password", alertText());
		assertTrue(dlg.isShowing());
		assertEquals(list.getString(R.string.menu_login), menuText());
	}
}
