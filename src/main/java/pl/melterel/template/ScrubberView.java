/*
 * A bottom scrub bar for stepping through a list of positions, with previous and next buttons and
 * a seek bar whose progress is a position in the list given to setData. Button clicks and seek
 * releases notify the ScrubberListener and then call setIndex, which keeps the button states, the
 * seek bar and the index field in step. While the user drags, a preview opens. It is a thumbnail
 * loaded asynchronously into a bitmap borrowed from BitmapBag when a sized ThumbSource is set, and
 * otherwise just the item number. The seeking flag ties a drag's progress changes to its release.
 */
package pl.melterel.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;

public class ScrubberView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "ScrubberView";

    private ImageButton btnPrev;
    private ImageButton btnNext;

    private ImageView imgPrev;
    private TextView labTitle;
    private SeekBar seek;
    private CardView cardPrev;
    private CardView cardTitle;
    private View viewShadow;

    private Bitmap bmp;

    private TypedQueueAsyncTask<Bitmap> task;

    private ScrubberListener listener;

    /**
     * Current position in the indexes list, not the item index it maps to.
     */
    private int index;
    /**
     * Number of entries in indexes. It stays 0 until setData, so before then the next button is
     * disabled.
     */
    private int count;

    /**
     * True from the first user-driven progress change until the drag is released. A thumbnail that
     * finishes loading after release does not reopen the preview cards.
     */
    private boolean seeking;

    private CardView cardBottom;

    private ThumbSource src;
    private ArrayList<Integer> indexes;

    /**
     * True when setData got a ThumbSource; otherwise the drag preview shows only a number.
     */
    private boolean showThumbs;

    public interface ScrubberListener {
        void onMoveTo(int index);
        void onMovePrev();
        void onMoveNext();
        void onSetTimer();
    }

    public ScrubberView(Context context) {
        super(context);
        init();
    }

    public ScrubberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.scrubber, this);

        btnPrev = this.findViewById(R.id.btnScrubPrev);
        btnPrev.setOnClickListener(this);

        btnNext = this.findViewById(R.id.btnScrubNext);

        btnNext.setOnClickListener(this);

        cardPrev = this.findViewById(R.id.cardScrubPrev);
        cardPrev.setVisibility(INVISIBLE);

        cardTitle = this.findViewById(R.id.cardScrubTitlePanel);
        cardTitle.setVisibility(INVISIBLE);

        labTitle = this.findViewById(R.id.labScrubTitle);

        cardBottom = this.findViewById(R.id.cardScrubBottom);
        // swallow touches so they don't reach the views below the bar
        cardBottom.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        cardBottom.setVisibility(View.INVISIBLE);

        seek = this.findViewById(R.id.seekScrub);
        seek.setOnSeekBarChangeListener(this);

        imgPrev = this.findViewById(R.id.imgScrubPrev);
        viewShadow = this.findViewById(R.id.viewScrubShadow);

        // Sets the button states before any data arrives; with count still 0, both buttons end up
        // disabled.
        setIndex(0);
    }

    /**
     * The seek bar range becomes 0 to count-1, so progress values are positions in indexes; for
     * example, five entries give a max of 4.
     */
    public void setData(ThumbSource src, ArrayList<Integer> indexes) {
        this.src = src;
        this.indexes = indexes;
        showThumbs = (src != null);
        count = indexes.size();
        seek.setMax(count - 1);
    }

    public void setScrubberListener(ScrubberListener listener) {
        this.listener = listener;
    }

    /**
     * Hiding uses GONE, so the bar then takes no layout space, unlike its INVISIBLE start state.
     */
    public void showBar(boolean show) {
        cardBottom.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View view) {
        // The listener hears about the move before setIndex updates the view. The step of one is
        // not clamped; it relies on setIndex disabling the button at either end.
        switch (view.getId()) {
            case R.id.btnScrubPrev:
                if (listener != null) listener.onMovePrev();
                if (listener != null) listener.onSetTimer();
                setIndex(index - 1);
                break;

            case R.id.btnScrubNext:
                if (listener != null) listener.onMoveNext();
                if (listener != null) listener.onSetTimer();
                setIndex(index + 1);
                break;
        }
    }

    public void setIndex(int position) {
        // Disabled buttons are dimmed to alpha 64 of 255. With count 5, position 0 disables prev
        // and position 4 disables next.
        boolean enabled = position > 0;
        btnPrev.setEnabled(enabled);
        btnPrev.setAlpha(enabled ? 255 : 64);
        enabled = position < count - 1;
        btnNext.setEnabled(enabled);
        btnNext.setAlpha(enabled ? 255 : 64);
        // Progress set from code reports fromUser false, so onProgressChanged ignores it and no
        // preview opens.
        seek.setProgress(position);
        index = position;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
        if (fromUser) {
            seeking = true;

            // Thumbnails need a ThumbSource with a positive size, since the borrowed bitmap is
            // sized from it.
            if (showThumbs && src.getWidth() > 0 && src.getHeight() > 0) {
                TypedTaskListener<Bitmap> listener = new TypedTaskListener<Bitmap>() {
                    @Override
                    public void onFinished(Bitmap result) {
                        // Hands the previous preview bitmap back to the bag before the new one
                        // takes its place.
                        ScrubberView.this.freeBitmap();

                        bmp = result;
                        imgPrev.setImageBitmap(result);
                        // If the drag ended before the load finished, the bitmap is still set but
                        // the preview cards stay hidden.
                        if (seeking) {
                            cardTitle.setVisibility(VISIBLE);
                            labTitle.setText(src.getText(indexes.get(progress)));
                            cardPrev.setVisibility(VISIBLE);
                            viewShadow.setVisibility(VISIBLE);
                        }
                    }
                };
                // Loads the thumbnail pixels of the item at this position into a bag bitmap on the
                // bitmap render queue, reporting to the listener above.
                BitmapData.loadFromFileAsync(BitmapBag.getInstance().getBitmap(src.getWidth(),
                                src.getHeight()), src.getPixelFilePath(indexes.get(progress)),
                        AsyncTaskQueue.getBitmapRenderInstance(), listener);
            } else {
                cardTitle.setVisibility(VISIBLE);
                // Without thumbnails the title shows the mapped item index plus one; for example,
                // progress 2 with indexes [0, 4, 7] shows 8.
                labTitle.setText(String.valueOf(indexes.get(progress) + 1));
                viewShadow.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Clears the image view first, so it stops drawing the bitmap that is handed back to the bag.
     */
    private void freeBitmap() {
        imgPrev.setImageBitmap(null);
        if (bmp != null) {
            BitmapBag.getInstance().putBitmap(bmp);
            bmp = null;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (task != null) {
            task.cancel();
            task = null;
        } else {
            freeBitmap();
        }
        // onMoveTo gets the seek position, a position in indexes rather than the item index it
        // maps to.
        if (listener != null) listener.onMoveTo(seekBar.getProgress());
        cardTitle.setVisibility(INVISIBLE);
        cardPrev.setVisibility(INVISIBLE);
        viewShadow.setVisibility(INVISIBLE);
        if (listener != null) listener.onSetTimer();
        // Syncs the buttons and index to where the drag ended, then clears seeking so late
        // thumbnail loads keep the cards hidden.
        setIndex(seekBar.getProgress());
        seeking = false;
    }

    public boolean isSeeking() {
        return seeking;
    }
}
