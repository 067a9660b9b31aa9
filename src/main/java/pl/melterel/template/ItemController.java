/*
 * Binds one row of the issue list to an IssueListData item and keeps it in step with that item's
 * status. setUI must run first to store the views, and setData then fills the text. onShow applies
 * the status, subscribes to data changes and requests a scaled cover bitmap. onHide undoes all
 * three, and clear adds a progress reset. Status changes switch the row between a progress panel
 * and its buttons with update/delete controls. Clicks are routed to an IssueListItemClickListener
 * by comparing the clicked view with the stored views.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

class ItemController {
    private static final String TAG = "ItemController";

    private RelativeLayout layProgress, layUpdate1, layUpdate2, layDelete1, layDelete2;
    private ImageView imgCover;
    private View viewCover;
    private TextView labTitle, labDate, labText, labCoverUpdate, labPhase, labPercent, labUpdate1, labDelete1;
    private Button btnUni1, btnUni2, btnSubscribe;
    private ImageButton btnCancel;
    private CardView cardCover;
    private ProgressBar pbProgress;
    /**
     * Replaced by each setData call; the cover callback in onShow compares against it to detect
     * that the row was rebound to other data.
     */
    public volatile IssueListData itemData;
    /**
     * One listener instance for the row's lifetime, so onHide's removeListener removes the same
     * object onShow added.
     */
    private IssueListDataListener dataListener = new ItemListener();
    private int coverWidth, coverHeight;
    private IssueListItemClickListener listener;
    /**
     * Cover bitmap currently displayed; the row holds it until onHide hands it back to BitmapBag.
     */
    private volatile Bitmap bmp;
    /**
     * reduceText makes labText show 3 lines during progress and 4 otherwise; showing is true only
     * between onShow and onHide and gates the cover callback.
     */
    private boolean reduceText, showing;

    /**
     * btnSubscribe, labCoverUpdate and the four update/delete layouts may be null, and every later
     * use checks for null; the remaining views are used unchecked.
     */
    public void setUI(CardView cardCover, ImageView imgCover, View viewCover, TextView labCoverUpdate,
                      TextView labDate, TextView labTitle, final TextView labText, Button btnUni1,
                      Button btnUni2, Button btnSubscribe, RelativeLayout layProgress,
                      TextView labPhase, TextView labPercent, ProgressBar pbProgress,
                      ImageButton btnCancel, RelativeLayout layUpdate1, RelativeLayout layUpdate2,
                      RelativeLayout layDelete1, RelativeLayout layDelete2,
                      int coverWidth, int coverHeight, boolean reduceText) {
        this.cardCover = cardCover;
        this.imgCover = imgCover;
        this.viewCover = viewCover;
        this.labCoverUpdate = labCoverUpdate;
        this.labDate = labDate;
        this.labTitle = labTitle;
        this.labText = labText;
        this.btnUni1 = btnUni1;
        this.btnUni2 = btnUni2;
        this.btnSubscribe = btnSubscribe;
        this.layProgress = layProgress;
        this.labPhase = labPhase;
        this.labPercent = labPercent;
        this.pbProgress = pbProgress;
        this.btnCancel = btnCancel;
        this.layUpdate1 = layUpdate1;
        this.layUpdate2 = layUpdate2;
        // labUpdate1 is looked up inside layUpdate1, so it exists only when that layout does;
        // showUpdateDelete touches it under the same check.
        if (layUpdate1 != null)
            this.labUpdate1 = layUpdate1.findViewById(R.id.labIssueDialogUpdate1);
        this.layDelete1 = layDelete1;
        this.layDelete2 = layDelete2;
        if (layDelete1 != null)
            this.labDelete1 = layDelete1.findViewById(R.id.labIssueDialogDelete1);
        this.coverWidth = coverWidth;
        this.coverHeight = coverHeight;
        this.reduceText = reduceText;

        // Starts the cover at the full box size so the row reserves that space before any bitmap
        // arrives; onShow may shrink it to the bitmap.
        imgCover.getLayoutParams().width = coverWidth;
        imgCover.getLayoutParams().height = coverHeight;
        imgCover.requestLayout();
    }

    /**
     * Sets only text and button labels; status-dependent visibility and the cover are applied
     * later by onShow.
     */
    public void setData(IssueListData data) {
        itemData = data;

        labDate.setText(data.getDate());
        labTitle.setText(data.getTitle());
        labText.setText(data.getText());
        btnUni1.setText(getUniButton1Label());
        btnUni2.setText(getUniButton2Label());
        // The size depends on the format count and on whether layUpdate1 exists; see
        // getUniButtonTextSize.
        btnUni1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getUniButtonTextSize());
        btnUni2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getUniButtonTextSize());
    }

    private void showProgress() {
        // The bar is reset and given a 0..100 range before the item's current progress is applied.
        pbProgress.setProgress(0);
        pbProgress.setMax(100);
        setProgress(itemData.getProgress());
        labPhase.setText(itemData.getPhase());
        if (reduceText)
            labText.setMaxLines(3);
        btnUni1.setVisibility(View.INVISIBLE);
        btnUni2.setVisibility(View.INVISIBLE);
        if (btnSubscribe != null)
            btnSubscribe.setVisibility(View.INVISIBLE);
        layProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        if (reduceText)
            labText.setMaxLines(4);
        btnUni1.setVisibility(View.VISIBLE);
        // The second button appears only for multi-format items that are not in the not-purchased
        // state.
        btnUni2.setVisibility(itemData.isMultiFormat() && (itemData.getStatus() != IssueStatus.stNotPurchased) ? View.VISIBLE : View.INVISIBLE);
        if (btnSubscribe != null)
            btnSubscribe.setVisibility(AppConfig.isSubscriptionEnabled() ? View.VISIBLE : View.INVISIBLE);
        layProgress.setVisibility(View.INVISIBLE);
        // Resets the bar, the percent label and the phase text so the next download starts at 0%
        // in the downloading phase.
        setProgress(0);
        labPhase.setText(labPhase.getContext().getString(R.string.phaseDownloading));
    }

    private void showUpdateDelete() {
        // Multi-format rows hide absent second-format controls with INVISIBLE and keep their
        // space; single-format rows use GONE to collapse them.
        int s = itemData.isMultiFormat() ? View.INVISIBLE : View.GONE;
        if (layUpdate1 != null) {
            layUpdate1.setVisibility(itemData.getFirstFormat().hasUpdate() ? View.VISIBLE : View.INVISIBLE);
            // The label names the EPUB format only when a second format exists.
            labUpdate1.setText(itemData.isMultiFormat() ? R.string.download_update_epub : R.string.download_update);
        }
        if (layUpdate2 != null)
            layUpdate2.setVisibility((itemData.isMultiFormat() && itemData.getPdfFormat().hasUpdate()) ? View.VISIBLE : s);

        if (layDelete1 != null) {
            IssueFormatStatus formatStatus1 = itemData.getFirstFormat().getStatus();
            // Deleting is offered only for a first format whose status is ready or downloaded.
            layDelete1.setVisibility((formatStatus1 == IssueFormatStatus.fstReady) || (formatStatus1 == IssueFormatStatus.fstDownloaded) ? View.VISIBLE : View.INVISIBLE);
            labDelete1.setText(itemData.isMultiFormat() ? R.string.delete_epub : R.string.delete_issue);
        }
        if (layDelete2 != null)
            if (itemData.isMultiFormat()) {
                IssueFormatStatus formatStatus2 = itemData.getPdfFormat().getStatus();
                layDelete2.setVisibility((formatStatus2 == IssueFormatStatus.fstReady) || (formatStatus2 == IssueFormatStatus.fstDownloaded) ? View.VISIBLE : s);
            } else
                layDelete2.setVisibility(s);
    }

    private void hideUpdateDelete() {
        if (layUpdate1 != null)
            layUpdate1.setVisibility(View.INVISIBLE);
        if (layUpdate2 != null)
            layUpdate2.setVisibility(View.INVISIBLE);
        if (layDelete1 != null)
            layDelete1.setVisibility(View.INVISIBLE);
        if (layDelete2 != null)
            layDelete2.setVisibility(View.INVISIBLE);
    }

    /**
     * Downloading and preparing both show the progress panel and hide update/delete, but only
     * downloading shows the cancel button; every other status restores the buttons.
     */
    private void setStatus() {
        switch (itemData.getStatus()) {
            case stDownloading:
                pbProgress.setIndeterminate(false);
                showProgress();
                labPhase.setText(itemData.getPhase());
                btnCancel.setVisibility(View.VISIBLE);
                hideUpdateDelete();
                break;
            case stPreparing:
                pbProgress.setIndeterminate(false);
                showProgress();
                labPhase.setText(itemData.getPhase());
                btnCancel.setVisibility(View.INVISIBLE);
                hideUpdateDelete();
                break;

            default:
                hideProgress();
                showUpdateDelete();
        }
        // Labels and sizes are recomputed because the status just applied changes which resource
        // they use.
        btnUni1.setText(getUniButton1Label());
        btnUni2.setText(getUniButton2Label());
        btnUni1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getUniButtonTextSize());
        btnUni2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getUniButtonTextSize());
        if (labCoverUpdate != null)
            labCoverUpdate.setVisibility(hasUpdate() ? View.VISIBLE : View.INVISIBLE);


    }

    /**
     * True when either the EPUB or the PDF format reports an update; a null format counts as
     * having none.
     */
    private boolean hasUpdate() {
        return (itemData.getEPubFormat() != null && itemData.getEPubFormat().hasUpdate())
                || (itemData.getPdfFormat() != null && itemData.getPdfFormat().hasUpdate());
    }

    private void setProgress(int progress) {
        pbProgress.setProgress(progress);
        // The percent sign is doubled for String.format, so 42 becomes "42%".
        labPercent.setText(String.format("%d%%", progress));
    }

    /**
     * Calls setData first, since it reads itemData immediately. showing is set before the preview
     * request so the callback can check it.
     */
    public void onShow() {
        showing = true;

        setStatus();
        itemData.addListener(dataListener);

        // Captures the item bound now; if setData rebinds the row before the bitmap arrives, the
        // comparison below fails.
        final IssueListData saveData = itemData;
        itemData.genScaledPreview(coverWidth, coverHeight, new GenScaledPreviewListener() {
            public void onFinished(Bitmap bmp) {
                // A stale or hidden row does not show the bitmap and returns it to BitmapBag
                // instead. With a 200x240 box, a 180x260 bitmap gets a 180x240 view.
                if ((saveData == itemData) && showing) {
                    ItemController.this.bmp = bmp;
                    if (bmp != null) {
                        imgCover.getLayoutParams().width = Math.min(bmp.getWidth(), coverWidth);
                        imgCover.getLayoutParams().height = Math.min(bmp.getHeight(), coverHeight);
                        cardCover.setVisibility(View.VISIBLE);
                    }
                    // A null result is also set, which clears the image, but the card's visibility
                    // is left unchanged.
                    imgCover.setImageBitmap(bmp);
                    imgCover.requestLayout();
                } else if (bmp != null) {
                    BitmapBag.getInstance().putBitmap(bmp);
                }
            }
        });
    }

    /**
     * Releases the bitmap only if one was shown, restoring the full box size and hiding the card.
     * Setting showing to false makes any later cover callback discard its bitmap.
     */
    public void onHide() {
        if (bmp != null) {
            imgCover.setImageBitmap(null);
            imgCover.getLayoutParams().width = coverWidth;
            imgCover.getLayoutParams().height = coverHeight;
            imgCover.requestLayout();
            cardCover.setVisibility(View.INVISIBLE);
            BitmapBag.getInstance().putBitmap(bmp);
            bmp = null;
        }

        if (itemData != null) {
            itemData.removeListener(dataListener);
        }

        showing = false;
    }

    /**
     * hideProgress reads itemData, so the row must have had data set before clear is called.
     */
    public void clear() {
        onHide();
        hideProgress();
    }

    public void setClickListener(IssueListItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing without a listener. Index 1 means the first format and index 2 the PDF format;
     * any view not listed falls through to a card click.
     */
    public void onClick(View o) {
        if (listener == null) return;

        String id = itemData.getId();
        if (o == imgCover || o == viewCover) {
            listener.onCoverClick(id);
        } else if (o == labCoverUpdate) {
            // The cover badge acts only for downloaded or multi-format items, preferring the EPUB
            // update over the PDF one.
            if ((itemData.getStatus() == IssueStatus.stDowloaded) || (itemData.getStatus() == IssueStatus.stMultiFormat)) {
                if (itemData.getEPubFormat() != null && itemData.getEPubFormat().hasUpdate())
                    listener.onButtonUpdateClick(id, 1);
                else
                if (itemData.getPdfFormat() != null && itemData.getPdfFormat().hasUpdate())
                    listener.onButtonUpdateClick(id, 2);
            }
        } else if (o == btnUni1) {
            listener.onButtonUniClick(id, 1);
        } else if (o == btnUni2) {
            listener.onButtonUniClick(id, 2);
        } else if (o == btnSubscribe) {
            listener.onButtonSubscribeClick(id);
        } else if (o == btnCancel) {
            listener.onButtonCancelClick(id);
        } else if (o == layUpdate1) {
            listener.onButtonUpdateClick(id, 1);
        } else if (o == layUpdate2) {
            listener.onButtonUpdateClick(id, 2);
        } else if (o == layDelete1) {
            listener.onButtonDeleteClick(id, 1);
        } else if (o == layDelete2) {
            listener.onButtonDeleteClick(id, 2);
        } else {
            listener.onCardClick(id);
        }
    }

    /**
     * A not-purchased item with a non-empty price gets the buy-with-price text with the price in
     * upper case. Otherwise the status resource is used, and 0 yields an empty label.
     */
    private String getUniButton1Label() {
        String label = "";
        if ((itemData.getStatus() == IssueStatus.stNotPurchased) && (!itemData.getPrice().equals("")))
            label = String.format(btnUni1.getContext().getString(R.string.button_buy_price), itemData.getPrice().toUpperCase());
        else {
            int resId = getUniButton1ResourceId();
            if (resId != 0)
                label = btnUni1.getContext().getString(resId);
        }
        return label;
    }

    private String getUniButton2Label() {
        String label = "";
        int resId = getUniButton2ResourceId();
        if (resId != 0)
            label = btnUni2.getContext().getString(resId);
        return label;
    }

    /**
     * Picks the first button's string resource from the issue status and, for multi-format items,
     * from the first format's status. Any other combination leaves the switches and returns 0.
     */
    private int getUniButton1ResourceId() {
        switch (itemData.getStatus()) {
            case stPurchased:
            case stPreparing:
            case stDownloading:
                return R.string.button_get;

            case stNotPurchased:
                return R.string.button_buy;

            case stDowloaded:
                return R.string.button_read;

            case stMultiFormat:
                switch (itemData.getFirstFormat().getStatus()) {
                    case fstNoData:
                    case fstDownloading:
                    case fstPreparing:
                        return R.string.button_get_epub;

                    case fstReady:
                    case fstDownloaded:
                        return R.string.button_read_epub;
                }
        }
        return 0;
    }

    /**
     * Only multi-format items get a second-button label, chosen from the PDF format's status; all
     * others return 0, giving an empty label.
     */
    private int getUniButton2ResourceId() {
        switch (itemData.getStatus()) {
            case stMultiFormat:
                switch (itemData.getPdfFormat().getStatus()) {
                    case fstNoData:
                    case fstDownloading:
                    case fstPreparing:
                        return R.string.button_get_pdf;

                    case fstReady:
                    case fstDownloaded:
                        return R.string.button_read_pdf;
                }
        }
        return 0;
    }

    /**
     * Multi-format rows without layUpdate1 use the tablet or phone multi-format size, and all
     * other rows use the single-format size. The pixel result matches the COMPLEX_UNIT_PX unit
     * used by callers.
     */
    private int getUniButtonTextSize() {
        int resId = itemData.isMultiFormat() && (layUpdate1 == null) ?
                (Utils.isTablet ? R.dimen.button_size_multi_format_tablet : R.dimen.button_size_multi_format_phone) :
                R.dimen.button_size_single_format;
        return btnUni1.getContext().getResources().getDimensionPixelSize(resId);
    }

    /**
     * Registered on itemData only between onShow and onHide, so data events update just the rows
     * that are showing.
     */
    private class ItemListener implements IssueListDataListener {
        public void onStatusChanged() {
            setStatus();
        }

        public void onProgressChanged() {
            setProgress(itemData.getProgress());
        }

        /**
         * Only restores the buttons; the update/delete controls keep whatever visibility they had.
         */
        public void onCanceled() {
            hideProgress();
        }

    }
}
