package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The rules the issues' data rests on: the app's database, clearing an issue, a file's size on the
 * server, and the text of an article that a search reads.
 */
public class IssueDataTest extends TestHost {

	@Test
	public void theSameIndexIsAFavouriteInEachFormatOfAnIssue() {
		FilesDatabase db = FilesDatabase.getInstance();
		// The same guid and index in two formats are stored as two favourites.
		db.addFavorite(new FavoriteData("issue-both", Format.fmtPdf, 1));
		db.addFavorite(new FavoriteData("issue-both", Format.fmtEPub, 1));
		ArrayList<FavoriteData> favorites = new ArrayList<>();
		db.getFavorites(favorites);
		assertEquals(2, favorites.size());
		// The EPUB favourite is returned second.
		assertEquals(Format.fmtEPub, favorites.get(1).format);
	}

	/** An issue the server no longer lists, downloaded in both formats, comes back as one issue. */
	@Test
	public void downloadedIssueMissingFromTheListIsAddedOnceWithBothFormats() {
		startApp();
		IssueManager autumn = ProdManager.getInstance().findIssueByGuid("issue-both");
		// Both formats are marked downloaded and saved; the list must still hold the issue only
		// once.
		autumn.ePubFormat.downloaded = autumn.pdfFormat.downloaded = true;
		FilesDatabase.getInstance().saveIssueFormat(autumn.ePubFormat);
		FilesDatabase.getInstance().saveIssueFormat(autumn.pdfFormat);

		ArrayList<IssueManager> list = new ArrayList<>();
		FilesDatabase.getInstance().getDownloadedIssues(RuntimeEnvironment.getApplication(), list);
		assertEquals(1, list.size());
		assertNotNull(list.get(0).ePubFormat);
		assertNotNull(list.get(0).pdfFormat);
	}

	@Test
	public void issuesLoadedAfterTheDatabaseIsClearedStillFinish() {
		// Loading after a clear must still reach onFinished.
		FilesDatabase.clear();
		boolean[] finished = {false};
		FilesDatabase.getInstance().loadIssuesAsync(new ArrayList<>(), new TaskListener() {
			@Override
			public void onFinished() {
				finished[0] = true;
			}
		});
		waitUntil(() -> finished[0]);
	}

	@Test
	public void clearingAnIssueWithOnlyAnEpubFinishes() {
		IssueManager im = new IssueManager();
		// pdfFormat stays null; clearing has to skip the missing format and still finish.
		im.ePubFormat = new IssueManager.EPubFormat(im);
		boolean[] finished = {false};
		im.clearAsync(new TaskListener() {
			@Override
			public void onFinished() {
				finished[0] = true;
			}
		});
		waitUntil(() -> finished[0]);
	}

	@Test
	public void sizeOfAMissingFileIsAnError() {
		startServer();
		int[] error = {0};
		FileSizeTask task = new FileSizeTask("http://app.publisher.example/missing/content.pdf", true);
		task.setTaskListener(new TypedTaskListener<Integer>() {
			@Override
			public void onError(int code, String text) {
				error[0] = code;
			}
		});
		AsyncTaskQueue.getLoadInstance().addTask(task, false);
		// Only error code 14 ends the wait.
		waitUntil(() -> error[0] == 14);
	}

	/** An unclosed tag drops the text after it rather than repeating the whole text. */
	@Test
	public void articleTextLosesItsTagsAndAnUnclosedTail() {
		assertEquals("a x c ", Utils.removeTags("a <b>x</b> c <i"));
	}
}
