/*
 * Binds one favorite's progress row and thumbnail to the status reported by the favorite's im
 * object. setUI and setData must both run before onShow, because status and progress updates read
 * the views and im directly. onShow starts an asynchronous thumbnail load and registers the inner
 * listener, so status, progress and cancel events update the row; onHide returns any displayed
 * thumbnail to the bitmap pool and unregisters. The progress row is shown or collapsed by changing
 * its height, not its visibility.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FavoriteItemController {
	private final String TAG = "FavoriteItemController";
	private RelativeLayout layProgress;
	private TextView labPhase;
	private TextView labPercent;
	private ProgressBar progressBar;
	private ImageButton btnCancel;
	private ImageView img;
	private FavoriteData favoriteData;
	private IssueManager im;
	/**
	 * A single instance is kept so that onHide removes exactly the listener that onShow added.
	 */
	private FavoriteDataListener listener = new FavoriteDataListener();
	private Bitmap bmp;
	/**
	 * Cleared by onHide; a thumbnail load that finishes after that hands its bitmap back to the
	 * pool instead of displaying it.
	 */
	private boolean showing;

	private class FavoriteDataListener implements IssueListDataListener {
		public void onStatusChanged() {
			setStatus();
		}

		public void onProgressChanged() {
			setProgress();
		}

		public void onCanceled() {
			hideProgress();
		}
	}

	public FavoriteItemController() {

	}

	public void setUI(RelativeLayout layProgress, TextView labPhase, TextView labPercent,
			ProgressBar progressBar, ImageButton btnCancel, ImageView img) {
		this.layProgress = layProgress;
		this.labPhase = labPhase;
		this.labPercent = labPercent;
		this.progressBar = progressBar;
		this.btnCancel = btnCancel;
		this.img = img;
	}

	public void setData(FavoriteData data) {
		favoriteData = data;
		im = favoriteData.getIssueManager();
	}

	private void setStatus() {
		// The row shows only while downloading or preparing and only while the favorite is still
		// being fetched. While preparing, the cancel button is INVISIBLE, so it is hidden but
		// still takes its space in the layout.
		switch (im.getStatus()) {
		case stDownloading:
			if (favoriteData.getting) {
				progressBar.setIndeterminate(false);
				showProgress();
				labPhase.setText(im.getPhase());
				btnCancel.setVisibility(View.VISIBLE);
			} else {
				hideProgress();
			}
			break;
		case stPreparing:
			if (favoriteData.getting) {
				progressBar.setIndeterminate(false);
				showProgress();
				labPhase.setText(im.getPhase());
				btnCancel.setVisibility(View.INVISIBLE);
			} else {
				hideProgress();
			}
			break;
		default:
			hideProgress();
			break;
		}
	}

	private void showProgress() {
		layProgress.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		layProgress.requestLayout();
		setProgress();
	}

	private void setProgress() {
		final int progress = im.getProgress();
		progressBar.setProgress(progress);
		// For example, a progress of 42 is shown as 42%.
		labPercent.setText(String.format("%d%%", progress));
	}

	private void hideProgress() {
		// A height of 0 collapses the row; requestLayout is needed for the changed params to take
		// effect.
		layProgress.getLayoutParams().height = 0;
		layProgress.requestLayout();
	}

	public void onShow() {
		final String savedPath = favoriteData.getPixelFilePath();
		showing = true;
		// The bitmap is taken from the shared pool at the favorite's image size and becomes the
		// load target; it is kept in bmp, for onHide to return, only once its load has ended.
		Bitmap target = BitmapBag.getInstance().getBitmap(favoriteData.getImageWidth(),
				favoriteData.getImageHeight());
		BitmapData.loadFromFileAsync(target, favoriteData.getPixelFilePath(),
				AsyncTaskQueue.getFoundRenderInstance(), new TypedTaskListener<Bitmap>() {
					@Override
					public void onFinished(Bitmap obj) {
						// savedPath no longer matches when setData has bound another favorite
						// since the load began. In that case, or after onHide, a non-null bitmap
						// goes back to the pool.
						if (savedPath.equals(favoriteData.getPixelFilePath()) && showing) {
							bmp = obj;
							img.setImageBitmap(bmp);
						} else if (obj != null) {
							BitmapBag.getInstance().putBitmap(obj);
						}
					}
				});
		im.addListener(listener);
		// Applies the current status at once, since the listener only reports later changes.
		setStatus();
	}

	public void onHide() {
		if (bmp != null) {
			// The image view is cleared before the bitmap goes back to the pool, so it never draws
			// a bitmap that may be handed out again.
			img.setImageBitmap(null);
			BitmapBag.getInstance().putBitmap(bmp);
			bmp = null;
		}
		im.removeListener(listener);
		hideProgress();
		showing = false;
	}

	public void onCancelClick() {
		im.cancelLoading();
		// With getting false, later status events collapse the row instead of showing it.
		favoriteData.getting = false;
	}
}
