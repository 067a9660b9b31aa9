/*
 * Shows a chosen set of an issue's PDF pages, given as the indexes extra, and keeps position, the
 * place in that list, in step across the page view, the scrubber, saved state and the favourite
 * menu item. Page changes come from PageSlideView through onPageChanged and go on to the scrubber,
 * the statistics, the issue's saved last index and a favourite lookup, while scrubber moves call
 * back into the page view. A delayed handler message hides the bars five seconds after they are
 * shown. Without loaded data or a known issue, the screen finishes and restarts the application.
 */
package pl.melterel.template;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;

/**
 * PDF reader: the given pages of one issue in a PageSlideView, a scrubber over their thumbnails and
 * a toolbar with search and favourite. A tap on a page shows or hides the bars.
 */
public class PdfViewActivity extends AppCompatActivity implements PageSlideView.PageSlideListener,
        ScrubberView.ScrubberListener, MessageListener {

    private static final String TAG = "PdfViewActivity";

    private static final String KEY_POSITION = "position";
    /**
     * The handler message code that hides the toolbar and the scrubber bar.
     */
    private static final int msgHideBars = 1;
    private static final long barsTimeout = 5000;
    /**
     * Menu item ids, matched in onOptionsItemSelected.
     */
    private static final int miSearch = 1;
    private static final int miFavorite = 2;

    private IssueManager im;
    private ArrayList<Integer> indexes;
    /**
     * From the pdfCurrent extra; only when it is true does a page change store the issue's last
     * index.
     */
    private boolean current;
    /**
     * An index into indexes, not a page number; with indexes [4, 7, 9] and position 1, page 7 is
     * the one shown, scrubbed and favourited.
     */
    private int position;
    private boolean favorite;
    private boolean barsShown;

    private PageSlideView psv;
    private ScrubberView scrubber;
    private Toolbar toolbar;
    private ActivityHandler handler = new ActivityHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_view);

        // A full load in progress is enough; the application restarts only when the data is
        // neither loaded nor loading.
        if (!CustomApplication.isDataLoaded() && !ProdManager.getInstance().isFullLoading()) {
            restart();
            // Returns at once, since none of the fields or views below are set up.
            return;
        }

        im = ProdManager.getInstance().findIssueByGuid(getIntent().getStringExtra("issueGuid"));
        if (im == null) {
            restart();
            return;
        }

        AsyncTaskQueue.getPdfRenderInstance().renew();

        indexes = getIntent().getIntegerArrayListExtra("indexes");
        current = getIntent().getBooleanExtra("pdfCurrent", false);
        // A saved state takes precedence over the pdfShowIndex extra, so a recreated screen
        // reopens on the page last shown.
        position = savedInstanceState != null ? savedInstanceState.getInt(KEY_POSITION)
                : getIntent().getIntExtra("pdfShowIndex", 0);

        toolbar = findViewById(R.id.toolbarPdf);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leave(true);
            }
        });
        getSupportActionBar().setTitle(im.issName);

        scrubber = findViewById(R.id.scrubPdf);
        scrubber.setData(im.pdfFormat.getThumbs(), indexes);
        scrubber.setScrubberListener(this);

        psv = findViewById(R.id.psvPdf);
        psv.setPageSlideListener(this);

        // The pages are sized from the layout, so they are shown once its size is known, in a
        // posted runnable that keeps the page layout out of the current layout pass.
        final CustomRelativeLayout layMain = findViewById(R.id.layPdfMain);
        layMain.setOnSizeChangedListener(new OnSizeChangedListener() {
            @Override
            public void sizeChanged(Object sender, final int w, final int h) {
                layMain.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on every size change, so the pages are sized again and position is
                        // shown anew.
                        psv.setData(indexes, im.pdfFormat.getDocument(), w, h);
                        psv.show(position);
                    }
                });
            }
        });

        handler.setTarget(this);
        // The bars start hidden with the screen full; this has to come after the toolbar and
        // scrubber are found.
        showBars(false);

        // Only phones are locked, to portrait either way up, following the sensor.
        if (!Utils.isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private void restart() {
        finish();
        CustomApplication.restart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the list position is saved; the issue and indexes come back from the intent.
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
        AsyncTaskQueue.getPdfRenderInstance().renew();
        // If a go-home is under way this screen closes too; otherwise the favourite state is read
        // again.
        if (HomeHelper.goingHome())
            leave(false);
        else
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
        leave(false);
    }

    /**
     * Rendering is stopped before the screen closes; home also closes the screens below up to the
     * issue list.
     */
    private void leave(final boolean home) {
        psv.destroy(new OnDestroyListener() {
            @Override
            public void destroyed() {
                // The toolbar's back arrow passes true, and the system back key passes false.
                if (home)
                    HomeHelper.goHome(PdfViewActivity.this);
                else
                    finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, miSearch, Menu.NONE, R.string.reader_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The label follows favorite, which refreshFavorite sets before invalidateOptionsMenu
        // rebuilds this menu.
        menu.add(Menu.NONE, miFavorite, Menu.NONE, favorite ? R.string.reader_favorite_remove : R.string.reader_favorite_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case miSearch:
                Intent intent = new Intent(this, SearchViewActivity.class);
                intent.putExtra("issueGuid", im.guid);
                intent.putIntegerArrayListExtra("indexes", indexes);
                intent.putExtra("format", "PDF");
                startActivity(intent);
                return true;
            case miFavorite:
                TaskListener listener = new TaskListener() {
                    @Override
                    public void onFinished() {
                        refreshFavorite();
                    }
                };
                // Acts on the page at position; the callback reads the stored state again instead
                // of flipping favorite, so the label matches what was saved.
                if (favorite)
                    FavoriteManager.getInstance().removeFromFavoritesAsync(im.pdfFormat, indexes.get(position), listener);
                else
                    FavoriteManager.getInstance().addToFavoritesAsync(im.pdfFormat, indexes.get(position), null, listener);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshFavorite() {
        // The answer comes back through the listener, which stores it and rebuilds the menu so the
        // item label changes.
        FavoriteManager.getInstance().isFavoriteAsync(im.pdfFormat, indexes.get(position), new TypedTaskListener<Boolean>() {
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
        // Showing restarts the hide timer; hiding turns full screen back on.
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
    public void onPageClick() {
        showBars(!barsShown);
    }

    @Override
    public void onPageChanged(int pagerIndex) {
        // pagerIndex is a position in indexes; the scrubber and the stored last index take it as
        // it is, while the statistics log the page index it maps to.
        position = pagerIndex;
        scrubber.setIndex(pagerIndex);
        Stat.getInstance().add(Stat.statPDFPageOpened, String.valueOf(indexes.get(pagerIndex)));
        // Opened on the whole issue, the page shown is the reading position the next open starts at.
        if (current) {
            im.pdfFormat.lastIndex = pagerIndex;
            im.pdfFormat.saveAsync(null);
        }
        refreshFavorite();
    }

    @Override
    public void onMoveTo(int index) {
        psv.show(index);
    }

    @Override
    public void onMovePrev() {
        psv.movePrev();
    }

    @Override
    public void onMoveNext() {
        psv.moveNext();
    }

    @Override
    public void onSetTimer() {
        // Removing first leaves a single pending hide, so each call restarts the full five
        // seconds; a call 3 s in moves the hide from 5 s to 8 s.
        handler.removeMessages(msgHideBars);
        handler.sendEmptyMessageDelayed(msgHideBars, barsTimeout);
    }
}
