/*
 * Keeps the favorites' thumbnail geometry and produces the thumbnail files. It is a singleton
 * whose init must run once before use: init creates the message handler and computes the thumbnail
 * size from the screen. Adding a favorite stores it in the files database and then generates its
 * thumbnail. EPub articles are loaded in a WebView and drawn into a pooled bitmap when the page
 * signals that it has loaded or after a timeout, while PDF pages are rendered on a background task
 * queue. Thumbnails are saved under a path built from the issue guid, format and index.
 */
package pl.melterel.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.melterel.template.IssueManager.EPubFormat;
import pl.melterel.template.IssueManager.IssueFormat;
import pl.melterel.template.IssueManager.PdfFormat;

public class FavoriteManager {
	private static FavoriteManager instance;
	private volatile int imageWidth;
	private volatile int imageHeight;
	private PointF pdfPageSize;
	private static final int horizontalColumnCount = 3;
	private static final int verticalColumnCount = 2;
	/**
	 * bmp, renderView, issueGuid and index hold the one EPub render in progress, and a later
	 * genImage call replaces them.
	 */
	private Bitmap bmp;
	private WebView renderView;
	private String issueGuid;
	private int index;
	private static final String TAG = "FavoriteManager";
	private static final long renderTimeout = 2000;
	private Context context;
	private FavoriteHandler handler;

	public static FavoriteManager getInstance() {
		if (instance == null) {
			instance = new FavoriteManager();
		}
		return instance;
	}

	public void init() {
		handler = new FavoriteHandler(this);
		// Fits the columns and the gaps around them into the screen width, minus the item's
		// horizontal space; the height keeps the screen's aspect ratio. For example, on a tablet
		// (2 columns) with a 1200 by 1920 screen, gap 20 and space 10: (1200 - 3*20) / 2 - 10 =
		// 560 wide, then 560 * 1920 / 1200 = 896 high, all in integer arithmetic.
		imageWidth = (Utils.screenWidth - (getColumnCount(true) + 1) * getGap())
				/ getColumnCount(true) - getHorizontalSpace();
		imageHeight = imageWidth * Utils.screenHeight / Utils.screenWidth;
	}

	private FavoriteManager() {

	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getPdfImageWidth() {
		// Scales the page to fit inside the thumbnail while keeping its aspect ratio. For example,
		// a 600 by 800 page in a 560 by 896 thumbnail gives zoom min(0.933, 1.12) = 0.933, so 560
		// by 746. setPdfPageSize must have run first.
		float zoom = Math.min(getImageWidth() / pdfPageSize.x, getImageHeight()
				/ pdfPageSize.y);
		return (int) (pdfPageSize.x * zoom);
	}

	public int getPdfImageHeight() {
		float zoom = Math.min(getImageWidth() / pdfPageSize.x, getImageHeight()
				/ pdfPageSize.y);
		return (int) (pdfPageSize.y * zoom);
	}

	public int getGap() {
		return CustomApplication.getContext().getResources().getDimensionPixelSize(Utils.isTablet
				? R.dimen.issueListTabletGap : R.dimen.issueListPhoneGap);
	}

	public int getColumnCount(boolean vertical) {
		if (Utils.isTablet) {
			return vertical ? verticalColumnCount : horizontalColumnCount;
		} else {
			return 1;
		}
	}

	public int getHorizontalSpace() {
		return CustomApplication.getContext().getResources().getDimensionPixelSize(R.dimen.favorite_item_horizontal_space);
	}

	public int getVerticalSpace() {
		return CustomApplication.getContext().getResources().getDimensionPixelSize(R.dimen.favorite_item_vertical_space);
	}

	public int getItemHeight() {
		return getImageHeight() + getVerticalSpace();
	}

	private void setPdfPageSize(PointF pageSize) {
		pdfPageSize = pageSize;
	}

	public String getPixelFilePath(String issueGuid, Format fmt, int index) {
		return String.format("%s/%s_%s_%d", ProdManager.getInstance().getFavPrevDir(),
				issueGuid, fmt, index);
	}

	private static class FavoriteHandler extends Handler {
		private FavoriteManager fm;
		private TaskListener listener;

		public FavoriteHandler(FavoriteManager fm) {
			this.fm = fm;
		}

		public void setListener(TaskListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 is the render timeout that onPageFinished schedules.
			case 1:
				fm.renderArt(listener);
				break;
			}
		}
	}

	private void genImage(final IssueFormat issueFormat, final int index, WebView renderView,
						  TaskListener listener) {
		switch (issueFormat.format) {
		case fmtEPub:
			final String filePath = getPixelFilePath(issueFormat.im.guid, Format.fmtEPub, index);

			// Nothing is rendered when the thumbnail file already exists, and the listener is then
			// never called.
			if (!new File(filePath).exists()) {
				issueGuid = issueFormat.im.guid;
				this.index = index;
				this.renderView = renderView;
				handler.setListener(listener);
				bmp = BitmapBag.getInstance().getBitmap(getImageWidth(),
						getImageHeight());

				renderView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(final WebView view, String url) {
						// If the page never navigates to its loaded URL, the thumbnail is drawn
						// anyway once renderTimeout (2000 ms) passes.
						handler.sendEmptyMessageDelayed(1, renderTimeout);
					}

					@Override
					public boolean shouldOverrideUrlLoading(final WebView view, String url) {
						if (url.toLowerCase().startsWith("igz://webpageloaded")) {
							// The loaded signal cancels the pending timeout, so the page is drawn
							// once, after a 200 ms delay. Returning true keeps the WebView from
							// navigating to that URL.
							handler.removeMessages(1);
							view.postDelayed(new Runnable() {
								@Override
								public void run() {
									renderArt(listener);
								}
							}, 200);
							return true;
						}
						return false;
					}
				});

				EPubFormat epub = (EPubFormat) issueFormat;
				List<ArtData> artList = epub.getArtList();
				final String path = artList.get(index).getPath();
				renderView.loadUrl(String.format("file://%s?app=1&lazy=1", path));
			}
			break;
		case fmtPdf:
			QueueAsyncTask task = new QueueAsyncTask() {
				@Override
				protected Void doInBackground(Void... v) {
					final PdfFormat pdf = (PdfFormat) issueFormat;
					final PdfDocument doc = pdf.getDocument();

					// The page size must be set before the size getters below, which divide by it.
					setPdfPageSize(doc.getPageSize(index));
					Bitmap bitmap = BitmapBag.getInstance().getBitmap(getPdfImageWidth(), getPdfImageHeight());
					final String filePath = getPixelFilePath(issueFormat.im.guid, Format.fmtPdf, index);

					if (!new File(filePath).exists()) {
						doc.renderPage(bitmap, index, 0, 0, getPdfImageWidth(), getPdfImageHeight(),
								0, 0);
						BitmapData.saveToFile(bitmap, filePath);

					}
					// The bitmap returns to the pool whether or not the page was rendered.
					BitmapBag.getInstance().putBitmap(bitmap);
					return null;
				}

				@Override
				protected void onPostExecute(Void v) {
					if (listener != null) {
						listener.onFinished();
					}
					super.onPostExecute(v);
				}
			};
			final AsyncTaskQueue queue = AsyncTaskQueue.getPdfRenderInstance();
			queue.renew();
			queue.addTask(task, false);
			break;
		}
	}

	private void renderArt(TaskListener listener) {
		// The zoom maps the WebView's width onto the thumbnail width (for example 560 / 1080 ≈
		// 0.52), so the full page width fits in bmp.
		final float zoom = (float) getImageWidth() / renderView.getWidth();
		final Canvas canvas = new Canvas(bmp);
		canvas.scale(zoom, zoom);
		renderView.draw(canvas);
		BitmapData.saveToFileAsync(bmp, getPixelFilePath(issueGuid, Format.fmtEPub, index),
				new TaskListener() {
					@Override
					public void onFinished() {
						// bmp is returned to the pool only after the save has finished with it.
						BitmapBag.getInstance().putBitmap(bmp);
						if (listener != null) {
							handler.setListener(null);
							listener.onFinished();
						}
					}
				});
	}

	private void deleteImageAsync(IssueFormat issueFormat, int index, WebView renderView,
								  TaskListener listener) {
		final String filePath = getPixelFilePath(issueFormat.im.guid, issueFormat.format, index);
		BitmapData.deleteFileAsync(filePath, listener);
	}

	public void addToFavoritesAsync(final IssueFormat issueFormat, final int index,
									final WebView renderView, final TaskListener listener) {
		final FavoriteData fav = new FavoriteData(issueFormat.im.guid, issueFormat.format, index);
		FilesDatabase.getInstance().addFavoriteAsync(fav, new TaskListener() {
			@Override
			public void onFinished() {
				// The caller is notified as soon as the database entry is added; the thumbnail is
				// generated afterwards, with no listener.
				if (listener != null) {
					listener.onFinished();
				}
				ProdManager.getInstance().findIssueByGuid(issueGuid);
				genImage(issueFormat, index, renderView, null);
			}
		});
	}

	public void removeFromFavoritesAsync(IssueFormat issueFormat, int index, TaskListener listener) {
		final FavoriteData fav = new FavoriteData(issueFormat.im.guid, issueFormat.format, index);
		FilesDatabase.getInstance().removeFavoriteAsync(fav, listener);
	}

	/**
	 * Tells the listener whether the page or article is among the favourites.
	 */
	public void isFavoriteAsync(final IssueFormat issueFormat, final int index, final TypedTaskListener<Boolean> listener) {
		final ArrayList<FavoriteData> favorites = new ArrayList<>();
		FilesDatabase.getInstance().getFavoritesAsync(favorites, new TaskListener() {
			@Override
			public void onFinished() {
				boolean found = false;
				// An empty list, or no entry matching guid, format and index, gives false.
				for (FavoriteData f : favorites)
					if (f.issueGuid.equals(issueFormat.im.guid) && f.format == issueFormat.format && f.index == index)
						found = true;
				listener.onFinished(found);
			}
		});
	}
}
