/*
 * Shows the articles of one issue whose indexes arrive in the intent, keeps the article scroller,
 * the thumbnail scrubber and the toolbar menu in step, and hides the bars on a timer. onCreate
 * restarts the application instead when the data is not ready or the issue guid is unknown. Every
 * article change goes through onArticleChanged, which stores position, moves the scrubber, saves
 * the reading position when the whole issue is open and rechecks the favourite state. That check
 * ends in invalidateOptionsMenu, so the menu is rebuilt from the favorite field. The bars hide
 * when msgHideBars reaches handleMessage through the handler, and onSetTimer restarts that delay.
 */
package pl.melterel.template;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;

/**
 * EPUB reader: the given articles of one issue in an ArtScrollView, a scrubber over their
 * thumbnails and a toolbar with search, favourite, contents and text size. A tap on an article
 * shows or hides the bars.
 */
public class ArtViewActivity extends AppCompatActivity implements ArtScrollView.ArticleScrollListener,
        ScrubberView.ScrubberListener, MessageListener {

    private static final String TAG = "ArtViewActivity";

    /**
     * Bundle key for position; onCreate prefers the saved value over the intent's start index, so
     * a recreated activity stays on the same article.
     */
    private static final String KEY_POSITION = "position";
    /**
     * What of the delayed message the handler sends back to handleMessage; it arrives barsTimeout
     * milliseconds after the last onSetTimer call.
     */
    private static final int msgHideBars = 1;
    private static final long barsTimeout = 5000;
    /**
     * Menu item ids, shared by onCreateOptionsMenu and the switch in onOptionsItemSelected, so
     * they must stay distinct.
     */
    private static final int miSearch = 1;
    private static final int miFavorite = 2;
    private static final int miToc = 3;
    private static final int miFontDec = 4;
    private static final int miFontInc = 5;
    private static final int miFontDefault = 6;

    private IssueManager im;
    /**
     * Article indexes shown; position is used as an index into this list, so indexes.get(position)
     * is the article passed to the favourite calls.
     */
    private ArrayList<Integer> indexes;
    /**
     * True when opened on the whole issue; it enables the contents item and the saving of the
     * reading position.
     */
    private boolean current;
    private int position;
    /**
     * Last result of the asynchronous favourite check; it picks the item's label and whether a tap
     * adds or removes.
     */
    private boolean favorite;
    private boolean barsShown;

    private ArtScrollView asv;
    private ScrubberView scrubber;
    private Toolbar toolbar;
    private WebView wvRender;
    /**
     * Delivers the delayed hide message back to this activity once setTarget is called in
     * onCreate.
     */
    private ActivityHandler handler = new ActivityHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.art_view);

        // Returning right after restart leaves the views and fields unset, so no later step of
        // onCreate runs.
        if (!CustomApplication.isDataLoaded() && !ProdManager.getInstance().isFullLoading()) {
            restart();
            return;
        }

        im = ProdManager.getInstance().findIssueByGuid(getIntent().getStringExtra("issueGuid"));
        if (im == null) {
            restart();
            return;
        }

        indexes = getIntent().getIntegerArrayListExtra("indexes");
        current = getIntent().getBooleanExtra("artCurrent", false);
        // Defaults to the first entry of indexes when the intent gives no start index.
        position = savedInstanceState != null ? savedInstanceState.getInt(KEY_POSITION)
                : getIntent().getIntExtra("artShowIndex", 0);

        toolbar = findViewById(R.id.toolbarArt);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                asv.clear();
                HomeHelper.goHome(ArtViewActivity.this);
            }
        });
        getSupportActionBar().setTitle(im.issName);

        // off-screen view the favourite pictures of articles are drawn from
        wvRender = findViewById(R.id.wvArtRender);
        Utils.setRenderWebViewParams(wvRender);
        Utils.setRenderWebViewSize(wvRender);

        scrubber = findViewById(R.id.scrubArt);
        // The scrubber gets the thumbnails of the whole issue together with the indexes, which
        // select the ones it shows.
        scrubber.setData(im.ePubFormat.getThumbs(), indexes);
        scrubber.setScrubberListener(this);

        asv = findViewById(R.id.asvArt);
        asv.setData(this, indexes);
        asv.setArticleScrollListener(this);
        // onArticleChanged is called directly so the scrubber, the saved position and the
        // favourite state match the first article shown.
        asv.show(position);
        onArticleChanged(position);

        // Set before any hide message can be posted; showBars(true) posts one through onSetTimer.
        handler.setTarget(this);
        // Starts with the bars hidden and the screen in full-screen mode.
        showBars(false);

        if (!Utils.isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private void restart() {
        // finish comes first so this reader is not left on the stack when the application
        // restarts.
        finish();
        CustomApplication.restart();
    }

    public IssueManager getIm() {
        return im;
    }

    public void openPdfFromUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_POSITION, position);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        Stat.getInstance().activityStarted();
        super.onStart();
    }

    @Override
    protected void onStop() {
        Stat.getInstance().activityStopped();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        // When HomeHelper reports a return home, this reader closes as well; otherwise the
        // favourite state is read again, as it may have changed while the activity was stopped.
        if (HomeHelper.goingHome()) {
            asv.clear();
            finish();
        } else
            refreshFavorite();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open picture gallery of the article.
        if (asv.isGalleryOpen())
            asv.closeGallery();
        else {
            asv.clear();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Built again after each invalidateOptionsMenu, so the favourite label follows the
        // favorite field.
        menu.add(Menu.NONE, miSearch, Menu.NONE, R.string.reader_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, miFavorite, Menu.NONE, favorite ? R.string.reader_favorite_remove : R.string.reader_favorite_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The contents are an article of the whole issue, so they are offered only when all are shown.
        if (current)
            menu.add(Menu.NONE, miToc, Menu.NONE, R.string.reader_toc)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The text size items have no show-as-action flag, so they stay in the overflow menu.
        menu.add(Menu.NONE, miFontDec, Menu.NONE, R.string.reader_font_dec);
        menu.add(Menu.NONE, miFontInc, Menu.NONE, R.string.reader_font_inc);
        menu.add(Menu.NONE, miFontDefault, Menu.NONE, R.string.reader_font_default);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case miSearch:
                // Search gets the same issue and article indexes, marked as the EPUB format.
                Intent intent = new Intent(this, SearchViewActivity.class);
                intent.putExtra("issueGuid", im.guid);
                intent.putIntegerArrayListExtra("indexes", indexes);
                intent.putExtra("format", "EPUB");
                startActivity(intent);
                return true;
            case miFavorite:
                // After adding or removing, the state is read back from FavoriteManager rather
                // than flipped here.
                TaskListener listener = new TaskListener() {
                    @Override
                    public void onFinished() {
                        refreshFavorite();
                    }
                };
                if (favorite)
                    FavoriteManager.getInstance().removeFromFavoritesAsync(im.ePubFormat, indexes.get(position), listener);
                else
                    FavoriteManager.getInstance().addToFavoritesAsync(im.ePubFormat, indexes.get(position), wvRender, listener);
                return true;
            case miToc:
                asv.gotoToc();
                return true;
            case miFontDec:
                asv.fontDec();
                return true;
            case miFontInc:
                asv.fontInc();
                return true;
            case miFontDefault:
                asv.fontDefault();
                return true;
        }
        // Ids not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void refreshFavorite() {
        // Reads the article at the current position; the menu is rebuilt only when the answer
        // arrives.
        FavoriteManager.getInstance().isFavoriteAsync(im.ePubFormat, indexes.get(position), new TypedTaskListener<Boolean>() {
            @Override
            public void onFinished(Boolean result) {
                favorite = result;
                invalidateOptionsMenu();
            }
        });
    }

    private void showBars(boolean show) {
        barsShown = show;
        toolbar.setVisibility(show ? View.VISIBLE : View.GONE);
        scrubber.showBar(show);
        // Showing starts the hide timer; hiding returns to full screen.
        if (show)
            onSetTimer();
        else
            Utils.setFullScreenOn(this);
    }

    @Override
    public void handleMessage(Message message) {
        // The bars stay while the scrubber is dragged.
        if (message.what == msgHideBars && !scrubber.isSeeking())
            showBars(false);
    }

    @Override
    public void onArticleChanged(int index) {
        // The posted runnable reads the field when it runs, so after several quick changes the
        // scrubber gets the latest article.
        position = index;
        // Posted, as a scrubber button moves the bar itself after its call has changed the article.
        scrubber.post(new Runnable() {
            @Override
            public void run() {
                scrubber.setIndex(position);
            }
        });
        // Opened on the whole issue, the article shown is the reading position the next open starts at.
        if (current) {
            im.ePubFormat.lastIndex = index;
            im.ePubFormat.saveAsync(null);
        }
        // Each change rechecks the favourite state, since it is kept per article.
        refreshFavorite();
    }

    @Override
    public void onArticleClick() {
        showBars(!barsShown);
    }

    @Override
    public void onGalleryOpened() {
        showBars(false);
    }

    @Override
    public void onGalleryClosed() {
    }

    @Override
    public void onIssueCorrupted() {
        finish();
    }

    @Override
    public void onMoveTo(int index) {
        // Scrubber requests are forwarded to the article scroller, which then reports back through
        // onArticleChanged.
        asv.gotoItem(index);
    }

    @Override
    public void onMovePrev() {
        asv.movePrev();
    }

    @Override
    public void onMoveNext() {
        asv.moveNext();
    }

    @Override
    public void onSetTimer() {
        // Removing the pending message first makes the timeout count from the last call: calls at
        // 0 s and 3 s hide the bars at 8 s.
        handler.removeMessages(msgHideBars);
        handler.sendEmptyMessageDelayed(msgHideBars, barsTimeout);
    }
}
