package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The free PDF issue got and opened from the list: the document the app opened draws its real
 * pages, and a search from the reader finds exactly the pages holding the words, shown with their
 * page thumbnails.
 */
public class PdfIssueTest extends TestHost {

	/** Taps the issue's button to get it, then again to read it, as a user does. */
	private static IssueManager openPdfIssue() {
		IssueListActivity list = startApp();
		IssueManager im = ProdManager.getInstance().findIssueByGuid("issue-pdf");
		list.onButtonUniClick(im.guid, 0);
		waitUntil(() -> im.pdfFormat.getStatus() == IssueFormatStatus.fstReady);
		list.onButtonUniClick(im.guid, 0);
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(PdfViewActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		return im;
	}

	/** True when the bitmap holds white paper and more than one other colour. */
	private static boolean drawnPage(Bitmap bmp) {
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		HashSet<Integer> colours = new HashSet<>();
		for (int p : px)
			colours.add(p);
		return colours.contains(0xffffffff) && colours.size() > 2;
	}

	@Test
	public void openedIssueDrawsItsPages() {
		PdfDocument doc = openPdfIssue().pdfFormat.getDocument();
		assertEquals(3, doc.getPageCount());
		PointF size = doc.getPageSize(1);
		int w = Math.round(size.x / 2), h = Math.round(size.y / 2);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// as PageView renders a page's content
		doc.renderPage(bmp, 1, 0, 0, w, h, 0, 0);
		assertTrue(drawnPage(bmp));
	}

	@Test
	public void searchFindsExactlyThePagesHoldingTheWords() {
		IssueManager im = openPdfIssue();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchViewActivity.class);
		intent.putExtra("issueGuid", im.guid);
		intent.putIntegerArrayListExtra("indexes", im.pdfFormat.getIndexList());
		intent.putExtra("format", "PDF");
		ActivityController<SearchViewActivity> search = Robolectric.buildActivity(SearchViewActivity.class, intent).setup();
		EditText ed = search.get().findViewById(R.id.edSearch);
		ed.setText("Boats");
		ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		RecyclerView rec = search.get().findViewById(R.id.recSearch);
		waitUntil(() -> rec.getAdapter() != null && rec.getChildCount() == rec.getAdapter().getItemCount());
		List<String> pages = new ArrayList<>();
		for (int i = 0; i < rec.getChildCount(); i++) {
			View item = rec.getChildAt(i);
			pages.add(((TextView) item.findViewById(R.id.labFound)).getText().toString());
			ImageView img = item.findViewById(R.id.imgFound);
			waitUntil(() -> img.getDrawable() != null);
			assertTrue(drawnPage(((BitmapDrawable) img.getDrawable()).getBitmap()));
		}
		assertEquals(Arrays.asList("1", "2"), pages);
		search.pause().stop().destroy();
	}
}
