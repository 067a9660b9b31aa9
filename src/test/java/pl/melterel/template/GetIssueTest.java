/*
 * Runs the issue list end to end: it opens the second tab, finds a card by title, presses its main
 * button and follows the card's labels and files until the button reads Read again. A TextWatcher
 * on the phase and percent labels records each step shown while the progress layout is visible, so
 * tests can assert a step occurred without catching it live. step drives the main looper one
 * message at a time where a test must act between two internal states; the other waits poll with
 * waitUntil.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Getting the free PDF issue from its card on the list: the download shows its phase and percent,
 * preparing makes the page thumbnails, Read opens the reader; cancel, delete and update.
 */
public class GetIssueTest extends TestHost {
	/**
	 * Set by openSpring and read by card and the assertions.
	 */
	private IssueListActivity list;
	/** "phase percent" each time the card's progress labels change. */
	private final List<String> shown = new ArrayList<>();

	/** The card titled so on the tab the user sees (the free issues fit on "my issues"). */
	private View card(String title) {
		// The pager keeps neighbouring pages as children; only the one whose left edge equals
		// current index times pager width is on screen, e.g. index 1 at width 480 sits at 480.
		ViewPager pager = list.findViewById(R.id.pagerIssue);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth())
				return card(pager.getChildAt(i), title);
		return null;
	}

	private static boolean visible(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private View openSpring() {
		list = startApp();
		((ViewGroup) list.findViewById(R.id.pagerLayoutIssue)).getChildAt(1).performClick();
		waitUntil(() -> card("Spring Issue") != null);
		return watch(card("Spring Issue"));
	}

	private View watch(View card) {
		// One watcher serves both labels, so a phase change and then a percent change add two
		// entries.
		final TextView phase = card.findViewById(R.id.labIssueItemPhase), percent = card.findViewById(R.id.labIssueItemPercent);
		TextWatcher w = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Entries are only recorded while the progress layout is shown, so resetting the
				// labels afterwards adds nothing.
				if (visible(card, R.id.layIssueItemProgress))
					shown.add(phase.getText() + " " + percent.getText());
			}
		};
		phase.addTextChangedListener(w);
		percent.addTextChangedListener(w);
		return card;
	}

	/**
	 * Idle means no progress layout and the main button showing the given text, e.g. button_read
	 * after a finished get.
	 */
	private static boolean idle(View card, int label) {
		return !visible(card, R.id.layIssueItemProgress) && text(card, R.id.btnIssueItemUni1).equals(card.getContext().getString(label));
	}

	/**
	 * Runs a whole get and returns only once the issue is ready to read.
	 */
	private static void get(View card) {
		card.findViewById(R.id.btnIssueItemUni1).performClick();
		waitUntil(() -> idle(card, R.string.button_read));
	}

	private static IssueManager spring() {
		return ProdManager.getInstance().findIssueByGuid("issue-pdf");
	}

	private static void confirm(String message) {
		assertEquals(message, alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAlertPositive).performClick();
	}

	/** Runs the main looper one message at a time until the condition holds. */
	private static void step(BooleanSupplier condition) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Capped at 30 seconds; when the looper is empty it yields so worker threads can post.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (main.isIdle())
				Thread.yield();
			else
				main.runOneTask();
		}
	}

	@Test
	public void getShowsProgressThenReadOpensTheReader() {
		View card = openSpring();
		card.findViewById(R.id.btnIssueItemUni1).performClick();
		waitUntil(() -> visible(card, R.id.layIssueItemProgress));
		assertEquals(list.getString(R.string.phaseDownloading), text(card, R.id.labIssueItemPhase));
		assertTrue(visible(card, R.id.btnIssueItemCancel));
		waitUntil(() -> idle(card, R.string.button_read));
		assertTrue(shown.toString(), shown.contains("Downloading 100%"));
		// 66% fits two of the three thumbnails checked below being done, 200/3 truncated.
		assertTrue(shown.toString(), shown.contains("Preparing 66%"));
		IssueManager im = spring();
		for (int i = 0; i < 3; i++)
			assertTrue(new File(im.pdfFormat.getPagePrevDir(), "paget_" + i).isFile());

		card.findViewById(R.id.btnIssueItemUni1).performClick();
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PdfViewActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("issue-pdf", reader.getStringExtra("issueGuid"));
		// The reader is asked to show pages 0 to 2, starting at page 0.
		assertEquals(Arrays.asList(0, 1, 2), reader.getIntegerArrayListExtra("indexes"));
		assertEquals(0, reader.getIntExtra("pdfShowIndex", -1));
	}

	@Test
	public void cancelDuringTheDownloadReturnsToGet() {
		View card = openSpring();
		IssueManager im = spring();
		card.findViewById(R.id.btnIssueItemUni1).performClick();
		// Until the issue's ic.xml has come in; the PDF's download is queued next.
		step(() -> ReflectionHelpers.getField(im, "iulTask") != null);
		step(() -> ReflectionHelpers.getField(im, "iulTask") == null);
		// Holding the app's buffer pool stalls the download's worker, as a slow network would.
		synchronized (ByteBufferBag.getInstance()) {
			// Still holding the pool lock, the test waits for the PDF task to exist and cancels it
			// while its worker is stalled; leaving the block releases the lock.
			step(() -> im.pdfFormat.dataFileLoadingTask != null);
			assertTrue(visible(card, R.id.btnIssueItemCancel));
			card.findViewById(R.id.btnIssueItemCancel).performClick();
		}
		waitUntil(() -> idle(card, R.string.button_get));
		// A cancelled get returns the issue to purchased and leaves no content.pdf.
		assertEquals(IssueStatus.stPurchased, im.getStatus());
		assertFalse(new File(im.getIssueDir(), "content.pdf").exists());
	}

	/** Back while one issue prepares and another waits to prepare: the waiting one is let go, ready to read. */
	@Test
	public void backWhilePreparingReleasesTheIssueWaitingItsTurn() {
		View spring = openSpring();
		IssueManager autumn = ProdManager.getInstance().findIssueByGuid("issue-both");
		// The render view reports no page loaded, so the EPUB's first thumbnail waits.
		card("Autumn Issue").findViewById(R.id.btnIssueItemUni1).performClick();
		waitUntil(() -> autumn.ePubFormat.getStatus() == IssueFormatStatus.fstPreparing);
		spring.findViewById(R.id.btnIssueItemUni1).performClick();
		// Spring cannot prepare yet, so it waits its turn in the thumbnail-generation list.
		waitUntil(() -> IssueManager.IssueFormat.waitingForThumbGen.size() == 1);
		assertEquals(IssueStatus.stPreparing, spring().getStatus());

		list.onBackPressed();
		WebView render = list.findViewById(R.id.wvIssueRender);
		// Finishing the render page lets Autumn's first thumbnail proceed once back has been
		// pressed.
		shadowOf(render).getWebViewClient().onPageFinished(render, shadowOf(render).getLastLoadedUrl());
		waitUntil(() -> autumn.ePubFormat.getStatus() == IssueFormatStatus.fstDownloaded);
		// Spring, released from the waiting list, ends downloaded rather than preparing.
		assertEquals(IssueFormatStatus.fstDownloaded, spring().pdfFormat.getStatus());
		assertEquals(IssueStatus.stDowloaded, spring().getStatus());
	}

	@Test
	public void deleteFromTheIssueDialogRemovesTheFiles() {
		View card = openSpring();
		get(card);
		File pdf = new File(spring().getIssueDir(), "content.pdf"), thumb = new File(spring().pdfFormat.getPagePrevDir(), "paget_0");
		assertTrue(pdf.isFile() && thumb.isFile());
		card.findViewById(R.id.imgIssueItemCover).performClick();
		IssueDialog dlg = (IssueDialog) ShadowDialog.getLatestDialog();
		// The delete row shows only after the dialog has loaded the issue's state.
		waitUntil(() -> dlg.findViewById(R.id.layIssueDialogDelete1).getVisibility() == View.VISIBLE);
		dlg.findViewById(R.id.layIssueDialogDelete1).performClick();
		// confirm checks the alert's text, then presses its positive button.
		confirm(list.getString(R.string.ask_delete_issue, "Spring Issue"));
		waitUntil(() -> idle(card, R.string.button_get));
		assertFalse(pdf.exists() || thumb.exists());
		// The row is made invisible, not gone, so the dialog's layout keeps its space.
		assertEquals(View.INVISIBLE, dlg.findViewById(R.id.layIssueDialogDelete1).getVisibility());
	}

	@Test
	public void aNewerFileOnTheServerOffersAnUpdateThatDownloadsAgain() {
		View card = openSpring();
		get(card);
		// The app's own record of its copy is made older than the server's file.
		IssueManager.PdfFormat pdf = spring().pdfFormat;
		// Epoch time is older than any server date, so the refresh sees an update.
		pdf.modDate = Utils.dateToUTC(new Date(0));
		FilesDatabase.getInstance().saveIssueFormat(pdf);
		// Pull to refresh: the list learns the server's dates again.
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) card.getParent().getParent();
		// The refresh listener is called directly, as a pull gesture would call it.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		// The refresh rebuilds the issue objects, so this waits for a new pdfFormat and a fresh
		// card with the update label.
		waitUntil(() -> spring() != null && spring().pdfFormat != pdf && card("Spring Issue") != null
				&& visible(card("Spring Issue"), R.id.labIssueItemCoverUpdate));
		// Cleared so entries left from the first get cannot satisfy the wait below.
		shown.clear();
		View updated = watch(card("Spring Issue"));
		updated.findViewById(R.id.labIssueItemCoverUpdate).performClick();
		confirm(list.getString(R.string.ask_update_issue, "Spring Issue"));
		waitUntil(() -> shown.contains("Downloading 100%") && idle(updated, R.string.button_read));
		assertFalse(visible(updated, R.id.labIssueItemCoverUpdate));
		// After the update the local date matches the server's, which is why the update label is
		// gone.
		assertEquals(spring().pdfFormat.serverModDate, spring().pdfFormat.modDate);
		assertTrue(new File(spring().getIssueDir(), "content.pdf").isFile());
	}
}
