package pl.melterel.template;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

public class ArtScrollView extends RelativeLayout implements View.OnTouchListener, View.OnLongClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = ArtScrollView.class.getSimpleName();
    /**
     * Milliseconds gotoToc waits after asking the page to close its gallery before it changes
     * article.
     */
    private static final long gotoItemDelay = 50L;
    private WebView wv;
    private ArticleScrollListener listener;
    /**
     * itemIndex is a position in artList, the subset, not in the issue's full article list;
     * artCount is set to the subset size in setData.
     */
    private int itemIndex, artCount;
    private static final String[] supportedFiles = {
            "3gp", "mp4", "m4a", "aac", "ts", "flac", "mp3", "mid", "xmf", "mxmf", "rtttl", "rtx", "ota", "imy",
            "ogg", "mkv", "wav",
            "jpg", "jpeg", "gif", "giff", "png", "bmp", "webp",
            "webm", "pdf"};
    private ArrayList<String> supportedList;
    private ArtClient artClient = new ArtClient();
    private ArtChromeClient artChromeClient = new ArtChromeClient();
    private ArrayList<ArtData> artList = new ArrayList<>();
    /**
     * Non-null only while the corrupted-issue dialog is showing, so a second setView on a missing
     * file does not stack another dialog.
     */
    private CustomAlert dlgCorrupted;
    /**
     * wasJump is set when a link navigates or leaves the page, so the tap that triggered it is not
     * also reported as an article click.
     */
    private boolean galleryOpen, wasJump;
    private GestureDetector detector;
    private ArtViewActivity activity;

    public ArtScrollView(Context context) {
        super(context);
        init();
    }

    public ArtScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // In the layout editor preview, the WebView, preferences and gesture setup are skipped.
        if (isInEditMode()) return;
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setFadingEdgeLength(0);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // WebView
        wv = new WebView(getContext());
        Utils.setRenderWebViewParams(wv);

        WebSettings settings = wv.getSettings();
        // The stored text size is an ordinal into WebSettings.TextSize; fontInc and fontDec keep
        // it within 0..4, the five constants, so this lookup stays in range.
        WebSettings.TextSize ts = WebSettings.TextSize.values()[AppPref.getInstance().getTextSize()];
        settings.setTextSize(ts);

        // The same handler is installed on the WebView and on this layout, so touches on either
        // reach the gesture detector.
        wv.setOnTouchListener(this);
        wv.setOnLongClickListener(this);
        wv.setWebViewClient(artClient);
        wv.setWebChromeClient(artChromeClient);
        addView(wv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // detector
        detector = new GestureDetector(getContext(), new SimpleDetector());
        setOnTouchListener(this);
    }

    /**
     * Each entry of list is an index into the ePub's full article list, so list [3, 5] makes
     * artList[0] article 3 and artList[1] article 5; itemIndex is not reset here.
     */
    public void setData(ArtViewActivity activity, ArrayList<Integer> list) {
        this.activity = activity;
        artList.clear();
        for (Integer index : list)
            artList.add(activity.getIm().ePubFormat.getArtList().get(index));
        artCount = list.size();
    }

    public void setArticleScrollListener(ArticleScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Matches paths exactly; links to articles outside the subset give -1.
     */
    private int findIndexByPath(String path) {
        for (int i = 0; i < artList.size(); i++)
            if (artList.get(i).getPath().equals(path)) return i;
        return -1;
    }

    /**
     * Asking for the current index does nothing; an index outside artList throws in show when it
     * reads artList.
     */
    public void gotoItem(int index) {
        if (index != itemIndex) {
            show(index);
            genItemIndexChanged();
        }
    }

    public void gotoToc() {
        closeGallery();
        wv.postDelayed(new Runnable() {
            @Override
            public void run() {
                gotoItem(activity.getIm().hasCover ? 1 : 0);
            }
        }, gotoItemDelay);
    }

    private void genItemIndexChanged() {
        if (listener != null) listener.onArticleChanged(itemIndex);
    }

    /**
     * A missing file shows a single error dialog, and dismissing it clears the reference and tells
     * the listener the issue is corrupted. The "?app=1" query is later stripped by ArtClient
     * before path matching.
     */
    private void setView() {
        ArtData artData = artList.get(itemIndex);
        String path = artData.getPath();
        File f = new File(path);
        if (f.exists())
            wv.loadUrl("file://" + path + "?app=1");
        else {
            if (dlgCorrupted == null) {
                dlgCorrupted = CustomAlert.showError(getContext(), getContext().getString(R.string.issue_corrupted));
                dlgCorrupted.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dlgCorrupted = null;
                        if (listener != null) listener.onIssueCorrupted();
                    }
                });
            }
        }
    }

    public void show(int index) {
        itemIndex = index;
        setView();
        // Records a page-open statistic with the article id on every call, including repeated
        // shows of the same index.
        Stat.getInstance().add(Stat.statArticlePageOpened, artList.get(itemIndex).getId());
    }

    public void movePrev() {
        // Paging is ignored while the page's gallery is open.
        if (itemIndex > 0 && !galleryOpen) gotoItem(itemIndex - 1);
    }

    public void moveNext() {
        if (itemIndex < artCount - 1 && !galleryOpen) gotoItem(itemIndex + 1);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        return onTouchEvent(event);
    }

    private class SimpleDetector extends GestureDetector.SimpleOnGestureListener {
        private final int flingDist = getResources()
                .getDimensionPixelSize(R.dimen.flingDist);
        private static final float horFactor = 1.4f;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // A fling counts only when the horizontal travel exceeds 1.4 times the vertical travel
            // and reaches flingDist; for example dx 200 and dy 100 passes the ratio (200 > 140),
            // while dy 150 fails it (200 < 210).
            if ((Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY()
                    - e1.getY()) * horFactor)
                    && (Math.abs(e2.getX() - e1.getX()) >= flingDist)) {
                // Negative velocityX is a right-to-left swipe, which moves to the next article.
                if (velocityX < 0)
                    moveNext();
                else
                    movePrev();
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The first confirmed tap after a link jump only clears the flag.
            if (!wasJump) {
                if (listener != null && !galleryOpen)
                    listener.onArticleClick();
            } else
                wasJump = false;
            return true;
        }
    }

    public void fontDec() {
        // Clamped at 0, and fontInc clamps at 4, so repeated presses at either end just store the
        // same value again.
        int i = Math.max(AppPref.getInstance().getTextSize() - 1, 0);
        wv.getSettings().setTextSize(WebSettings.TextSize.values()[i]);
        AppPref.getInstance().setTextSize(i);
    }

    public void fontInc() {
        int i = Math.min(AppPref.getInstance().getTextSize() + 1, 4);
        wv.getSettings().setTextSize(WebSettings.TextSize.values()[i]);
        AppPref.getInstance().setTextSize(i);
    }

    public void fontDefault() {
        wv.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        AppPref.getInstance().setTextSize(WebSettings.TextSize.NORMAL.ordinal());
    }

    public void closeGallery() {
        if (galleryOpen) {
            // The flag is cleared at once rather than waiting for the page's galleryclosed
            // callback.
            wv.loadUrl("javascript:REpub.closeGallery()");
            galleryOpen = false;
        }
    }

    public boolean isGalleryOpen() {
        return galleryOpen;
    }

    public boolean getWasJump() {
        return wasJump;
    }

    public void clearWasJump() {
        wasJump = false;
    }

    public void clear() {
        wv.clearView();
    }

    private class ArtClient extends WebViewClient {

        private static final String TAG = "ArtClient";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("file://")) {
                url = url.substring("file://".length());
                int p = url.indexOf("#");
                if (p >= 0) url = url.substring(0, p);
                int q = url.indexOf("?");
                if (q >= 0) url = url.substring(0, q);

                int i = findIndexByPath(url);
                if (i >= 0 && listener != null) {
                    itemIndex = i;
                    listener.onArticleChanged(itemIndex);
                }
                wasJump = true;
                return false;
            } else if (url.toLowerCase().startsWith("igz://")) {
                String cmd = url.toLowerCase().substring("igz://".length());
                if (cmd.startsWith("galleryopened")) {
                    galleryOpen = true;
                    if (listener != null) listener.onGalleryOpened();
                } else if (cmd.startsWith("galleryclosed")) {
                    galleryOpen = false;
                    if (listener != null) listener.onGalleryClosed();
                } else if (cmd.startsWith("loadexternal")) {
                    // take the address from the original url so its case is kept
                    String webUrl = URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1));

                    // ACTION_VIEW hands the decoded address to whatever app handles it.
                    Intent viewerIntent = new Intent(Intent.ACTION_VIEW);
                    viewerIntent.setData(Uri.parse(webUrl));
                    getContext().startActivity(viewerIntent);

                    wasJump = true;
                }
                return true;
            } else {
                // Any other scheme never loads in the WebView: PDFs go to the activity and the
                // rest to an outside app.
                if (isPdf(url)) {
                    activity.openPdfFromUrl(url);
                    wasJump = true;
                } else {
                    Intent viewerIntent = new Intent(Intent.ACTION_VIEW);
                    viewerIntent.setData(Uri.parse(url));
                    getContext().startActivity(viewerIntent);

                    wasJump = true;
                }
                return true;
            }
        }

        private boolean isPdf(String url) {
            // Case-insensitive test on a .pdf ending or a datatype=pdf query part anywhere in the
            // URL.
            return url.toLowerCase().endsWith(".pdf") || url.toLowerCase().contains("datatype=pdf");
        }
    }

    private class ArtChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning false leaves page console messages to the default handling.
            return false;
        }

    }

    @Override
    public boolean onLongClick(View v) {
        // Consumes every long press on the page.
        return true;
    }

    /**
     * onArticleChanged fires both on paging and when an in-page file link lands on an article in
     * the subset.
     */
    public interface ArticleScrollListener {
        void onArticleChanged(int index);

        void onArticleClick();

        void onGalleryOpened();

        void onGalleryClosed();

        void onIssueCorrupted();
    }
}
