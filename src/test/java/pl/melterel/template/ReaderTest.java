/*
 * Native graphics mode and a fixed 360 by 720 dp screen make the readers draw real pixels, so
 * pages are compared as screenshots taken by shot. Each test opens a reader through openPdf or
 * openArt, which click the card's first button once to get the issue and again to open it, then
 * take the started activity with next. Menu actions go through item and menu, which find a toolbar
 * entry by its title string, and progress reads the scrub bar. Issues live in the ProdManager
 * singleton, so a download or favourite made in one step is seen by the next.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The readers as the app reaches them: an issue is got and opened from its card in the issue list,
 * then searched and kept among the favourites from the reader.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class ReaderTest extends TestHost {
	@Test
	public void pdfReaderShowsPagesSlidesAndResumesWhereLeft() {
		IssueListActivity list = startApp();
		PdfViewActivity reader = openPdf(list, "Spring Issue");
		Bitmap first = shot(reader);
		View toolbar = reader.findViewById(R.id.toolbarPdf);
		// The toolbar starts hidden; a tap in the middle of the screen must show it.
		assertFalse(toolbar.isShown());
		tap(reader);
		assertTrue(toolbar.isShown());

		reader.findViewById(R.id.btnScrubNext).performClick();
		waitUntil(() -> progress(reader) == 1);
		// The next page must draw differently from the first, proving the shown page changed.
		assertFalse(shot(reader).sameAs(first));

		reader.onBackPressed();
		waitUntil(reader::isFinishing);
		// Reopening the same issue must start at scrub position 1, where the reader was left.
		assertEquals(1, progress(openPdf(list, "Spring Issue")));
	}

	/** Back as soon as the reader is shown, while its first pages render, still closes it. */
	@Test
	public void pdfReaderClosesOnBackRightAfterItOpens() {
		IssueListActivity list = startApp();
		// Five quick open-and-back rounds give the back press several chances to land while the
		// first pages still render.
		for (int i = 0; i < 5; i++) {
			PdfViewActivity reader = openPdf(list, "Spring Issue");
			reader.onBackPressed();
			waitUntil(reader::isFinishing);
		}
	}

	@Test
	public void epubReaderShowsArticlesAndGoesToContents() {
		IssueListActivity list = startApp();
		ArtViewActivity reader = openArt(list, "Autumn Issue");
		// The article WebView's last loaded URL tells which article is shown.
		assertTrue(shownUrl(reader).endsWith("/art1.xhtml?app=1"));

		reader.findViewById(R.id.btnScrubNext).performClick();
		waitUntil(() -> shownUrl(reader).endsWith("/art2.xhtml?app=1"));
		assertEquals(1, progress(reader));

		// The contents action returns to the first article and the scrub bar to 0.
		menu(reader, R.id.toolbarArt, R.string.reader_toc);
		waitUntil(() -> shownUrl(reader).endsWith("/art1.xhtml?app=1"));
		assertEquals(0, progress(reader));
	}

	@Test
	public void searchFromReaderOpensMatchOnItsPage() {
		IssueListActivity list = startApp();
		PdfViewActivity reader = openPdf(list, "Spring Issue");
		reader.findViewById(R.id.btnScrubNext).performClick();
		waitUntil(() -> progress(reader) == 1);
		// The second page's screenshot is kept to compare with the page the search result opens.
		Bitmap page2 = shot(reader);

		menu(reader, R.id.toolbarPdf, R.string.reader_search);
		SearchViewActivity search = next(SearchViewActivity.class);
		EditText ed = search.findViewById(R.id.edSearch);
		ed.setText("harbour");
		ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		RecyclerView rec = search.findViewById(R.id.recSearch);
		// "harbour" must match one page only; its label reads "2" while the scrub bar showed 1 for
		// that page.
		waitUntil(() -> rec.getChildCount() == 1);
		assertEquals("2", ((TextView) rec.getChildAt(0).findViewById(R.id.labFound)).getText().toString());

		rec.getChildAt(0).performClick();
		// The result click opens a new reader whose screen must equal the saved page exactly.
		assertTrue(shot(next(PdfViewActivity.class)).sameAs(page2));
	}

	@Test
	public void favouritePageIsListedWithPictureOpensAndIsRemoved() {
		IssueListActivity list = startApp();
		PdfViewActivity reader = openPdf(list, "Spring Issue");
		reader.findViewById(R.id.btnScrubNext).performClick();
		waitUntil(() -> progress(reader) == 1);
		Bitmap page2 = shot(reader);
		// Adding the favourite swaps the toolbar entry to remove; waiting for it ensures the add
		// took effect before back is pressed.
		menu(reader, R.id.toolbarPdf, R.string.reader_favorite_add);
		waitUntil(() -> item(reader, R.id.toolbarPdf, R.string.reader_favorite_remove) != null);
		reader.onBackPressed();

		FavoriteViewActivity favorites = openFavorites(list);
		RecyclerView rec = favorites.findViewById(R.id.recFavorite);
		// The favourite's picture loads later, so the wait needs both a bitmap and dark text
		// pixels in it.
		waitUntil(() -> rec.getChildCount() == 1 && picture(rec.getChildAt(0)) != null
				&& hasText(picture(rec.getChildAt(0))));
		assertEquals("2", ((TextView) rec.getChildAt(0).findViewById(R.id.labFavorite)).getText().toString());

		rec.getChildAt(0).performClick();
		waitUntil(() -> shadowOf(favorites).peekNextStartedActivity() != null);
		PdfViewActivity opened = next(PdfViewActivity.class);
		assertTrue(shot(opened).sameAs(page2));
		waitUntil(() -> item(opened, R.id.toolbarPdf, R.string.reader_favorite_remove) != null);
		// Removing from the reopened page swaps the entry back to add, after which a newly opened
		// favourites list must be empty.
		menu(opened, R.id.toolbarPdf, R.string.reader_favorite_remove);
		waitUntil(() -> item(opened, R.id.toolbarPdf, R.string.reader_favorite_add) != null);
		opened.onBackPressed();
		favorites.finish();

		FavoriteViewActivity again = openFavorites(list);
		// The empty label is awaited before the count, as it shows only once the list has loaded.
		waitUntil(() -> again.findViewById(R.id.labEmptyFavorite).isShown());
		assertEquals(0, ((RecyclerView) again.findViewById(R.id.recFavorite)).getChildCount());
	}

	/** Gets the issue (unless ready) by its card's first button and opens it with the same button. */
	private static PdfViewActivity openPdf(IssueListActivity list, String title) {
		IssueManager im = issue(title);
		// The ready flag lets a later call for an issue already got skip the download, as the
		// resume and search tests do.
		if (!im.pdfFormat.ready) {
			uniButton(list, title).performClick();
			waitUntil(() -> im.pdfFormat.ready);
		}
		uniButton(list, title).performClick();
		// peek leaves the intent queued for next to take and start.
		waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		return next(PdfViewActivity.class);
	}

	/** As openPdf for the EPUB (the first button of an issue with both formats); the host has the
	 * render view the thumbnails are drawn from report each page loaded. */
	private static ArtViewActivity openArt(IssueListActivity list, String title) {
		IssueManager im = issue(title);
		shadowOf((WebView) list.findViewById(R.id.wvIssueRender)).performSuccessfulPageLoadClientCallbacks();
		uniButton(list, title).performClick();
		waitUntil(() -> im.ePubFormat.ready);
		uniButton(list, title).performClick();
		waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		return next(ArtViewActivity.class);
	}

	private static FavoriteViewActivity openFavorites(IssueListActivity list) {
		list.findViewById(R.id.miIssueListFavorites).performClick();
		return next(FavoriteViewActivity.class);
	}

	private static IssueManager issue(String title) {
		for (IssueManager im : ProdManager.getInstance().getIssueList())
			if (im.issName.equals(title))
				return im;
		// An unknown title fails the test at once rather than with a null pointer later.
		throw new AssertionError("no issue " + title);
	}

	private static View uniButton(Activity list, String title) {
		// Only shown TextViews count, so a hidden copy of the title in another tab or layout is
		// passed over.
		View lab = find(list.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
				&& ((TextView) v).getText().toString().equals(title));
		assertNotNull(title + " not listed", lab);
		// Climbs from the label through its parents, searching each for the phone or tablet first
		// button, so the button of the nearest enclosing card is returned.
		for (ViewParent p = lab.getParent(); p instanceof View; p = p.getParent()) {
			View b = find((View) p, v -> v.getId() == R.id.btnIssueItemUni1 || v.getId() == R.id.btnIssueMainUni1);
			if (b != null)
				return b;
		}
		throw new AssertionError("no button for " + title);
	}

	private static MenuItem item(Activity a, int toolbarId, int title) {
		// Entries are matched by title text, which is how the add and remove favourite entries are
		// told apart.
		Menu menu = ((Toolbar) a.findViewById(toolbarId)).getMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(a.getString(title)))
				return menu.getItem(i);
		// Returning null rather than failing lets callers wait for an entry to appear.
		return null;
	}

	private static void menu(Activity a, int toolbarId, int title) {
		MenuItem item = item(a, toolbarId, title);
		assertNotNull(a.getString(title) + " not in the toolbar", item);
		((Toolbar) a.findViewById(toolbarId)).getMenu().performIdentifierAction(item.getItemId(), 0);
	}

	private static int progress(Activity reader) {
		return ((SeekBar) reader.findViewById(R.id.seekScrub)).getProgress();
	}

	private static String shownUrl(ArtViewActivity reader) {
		return shadowOf((WebView) ((ViewGroup) reader.findViewById(R.id.asvArt)).getChildAt(0)).getLastLoadedUrl();
	}

	private static Bitmap picture(View favorite) {
		ImageView img = favorite.findViewById(R.id.imgFavorite);
		return img.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) img.getDrawable()).getBitmap() : null;
	}

	/** A tap in the middle of the screen, as the finger gives it. */
	private static void tap(Activity a) {
		View root = a.getWindow().getDecorView();
		// Half the width and height is the centre; down and up 50 ms apart at one point make a
		// short tap.
		float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling the main looper for 500 ms lets handlers posted with a delay up to then run
		// before the caller asserts.
		shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The screen once the page shown is drawn with its text and has stayed the same a while. */
	private static Bitmap shot(Activity a) {
		Bitmap[] last = {null};
		int[] same = {0};
		waitUntil(() -> {
			View v = a.getWindow().getDecorView();
			Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			// The counter grows only while each capture equals the previous one and has text; any
			// change or a blank page resets it to 0.
			same[0] = last[0] != null && b.sameAs(last[0]) && hasText(b) ? same[0] + 1 : 0;
			last[0] = b;
			// Ten equal captures in a row are taken as a settled page; the last one is returned.
			return same[0] == 10;
		});
		return last[0];
	}

	/** Whether some pixel is dark, as the letters of a page are. */
	private static boolean hasText(Bitmap b) {
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if ((b.getPixel(x, y) & 0xff) < 0x60)
					return true;
		return false;
	}
}
