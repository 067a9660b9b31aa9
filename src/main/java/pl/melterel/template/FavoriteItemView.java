/*
 * Card view for one favorite that inflates its layout and hands the progress views and image to a
 * FavoriteItemController. It forwards data binding, show and hide calls, and cancel clicks to that
 * controller. Clicks anywhere else on the card go to the optional favorite-click listener.
 */
package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public class FavoriteItemView extends CardView implements View.OnClickListener {
	private static final String TAG = "FavoriteItemView";
	private RelativeLayout layMain;
	private TextView lab;
	private FavoriteItemController controller;
	private FavoriteData favoriteData;
	private OnFavoriteClickListener listener;

	public interface OnFavoriteClickListener {
		public void onFavoriteClick(FavoriteItemView v, FavoriteData favoriteData);
	}

	public FavoriteItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FavoriteItemView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the parent attaches the layout to the card, so the findViewById
		// calls below find its children.
		inflater.inflate(R.layout.favorite_item, this);

		layMain = findViewById(R.id.layFavoriteMain);
		lab = findViewById(R.id.labFavorite);
		RelativeLayout layProgress = findViewById(R.id.layFavoriteProgress);
		TextView labPhase = findViewById(R.id.labFavoritePhase);
		TextView labPercent = findViewById(R.id.labFavoritePercent);
		ProgressBar progressBar = findViewById(R.id.pbFavorite);
		ImageButton btnCancel = findViewById(R.id.btnFavoriteCancel);
		// The card and the cancel button share this listener; onClick tells them apart by view id.
		btnCancel.setOnClickListener(this);
		ImageView img = findViewById(R.id.imgFavorite);
		setOnClickListener(this);

		controller = new FavoriteItemController();
		controller.setUI(layProgress, labPhase, labPercent, progressBar, btnCancel, img);
	}

	public void setData(FavoriteData data, int height) {
		favoriteData = data;
		lab.setText(data.getTitle());
		// The given height becomes the main layout's height, and the width matches the parent.
		layMain.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
		controller.setData(data);
	}

	public void setOnFavoriteClickListener(OnFavoriteClickListener listener) {
		this.listener = listener;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnFavoriteCancel) {
			controller.onCancelClick();
		} else {
			if (listener != null) {
				listener.onFavoriteClick(this, favoriteData);
			}
		}
	}

	public void onShow() {
		controller.onShow();
	}

	public void onHide() {
		controller.onHide();
	}
}
