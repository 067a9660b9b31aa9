/*
 * Shows the user's favorites in a grid and opens a reader for the one that is tapped. Setup
 * restarts the application when data is not ready; otherwise it wires the toolbar, a hidden render
 * WebView and a size listener on the root layout. Every size change stores the new width and
 * height and rebuilds the list, so the column count follows the orientation. refreshList loads the
 * favorites from the database the first time, and again after onRestart clears adapterData. A tap
 * checks the issue status, may fetch the chosen format through the render WebView, and then opens
 * the EPUB or PDF reader.
 */
package pl.melterel.template;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;

/**
 * Acts as the click listener for every grid item; each new FavoriteAdapter is given this activity.
 */
public class FavoriteViewActivity extends AppCompatActivity implements FavoriteItemView.OnFavoriteClickListener {
    private static final String TAG = "FavoriteViewActivity";

    private CustomRelativeLayout layMain;
    private RecyclerView recyclerView;
    private TextView labEmpty;
    private WebView wvRender;
    /**
     * Favorites list filled by the database. Null means it must be loaded again; each adapter
     * copies it.
     */
    private ArrayList<FavoriteData> adapterData;
    private FavoriteAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Last size reported by layMain. Both stay 0 until the first sizeChanged call.
     */
    private int width;
    private int height;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorite);

        // The return is needed: after a restart none of the views below are wired.
        if (!CustomApplication.isDataLoaded() && !ProdManager.getInstance().isFullLoading())
        {
            restart();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbarFavorite);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView labTitle = findViewById(R.id.labTitleFavorite);
        labTitle.setTypeface(Fonts.robotoMedium);
        // The toolbar title is hidden because labTitle shows it with the Roboto Medium font.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        labEmpty = findViewById(R.id.labEmptyFavorite);

        // Off-screen WebView that getIssueAsync passes to the issue format when fetching an issue.
        wvRender = findViewById(R.id.wvFavoriteRender);
        Utils.setRenderWebViewParams(wvRender);
        Utils.setRenderWebViewSize(wvRender);

        layMain = findViewById(R.id.layFavoriteMain);
        // Each layout size change updates width and height before refreshList, so getColumnCount
        // sees the new orientation.
        layMain.setOnSizeChangedListener(new OnSizeChangedListener() {
            @Override
            public void sizeChanged(Object sender, int width, int height) {
                FavoriteViewActivity.this.width = width;
                FavoriteViewActivity.this.height = height;

                refreshList();
            }
        });

        recyclerView = findViewById(R.id.recFavorite);

        // Width and height are still 0 here, so 0 < 0 is false and the landscape column count is
        // used. The first sizeChanged call corrects the span count.
        layoutManager = new GridLayoutManager(this, getColumnCount(), GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Phones are locked to portrait; tablets may rotate.
        if (!Utils.isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private void restart()
    {
        finish();
        CustomApplication.restart();
    }

    @Override
    protected void onStart() {
        Stat.getInstance().activityStarted();
        Stat.getInstance().add(Stat.statOtherOpened, "");

        super.onStart();
    }

    @Override
    protected void onStop() {
        Stat.getInstance().activityStopped();

        super.onStop();
    }

    @Override
    protected void onRestart() {
        // Renews the PDF render queue on return. Clearing adapterData makes refreshList read the
        // favorites again, so changes made in other screens appear.
        AsyncTaskQueue.getPdfRenderInstance().renew();

        if (HomeHelper.goingHome())
            finish();
        else
        {
            adapterData = null;

            refreshList();
        }

        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause, so app events see this activity as active only
        // while it is resumed.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    private void refreshList()
    {
        // The empty list is handed to getFavoritesAsync to fill; the grid is built only from its
        // onFinished callback.
        if (adapterData == null)
        {
            adapterData = new ArrayList<>();

            FilesDatabase.getInstance().getFavoritesAsync(adapterData, new TaskListener() {
                @Override
                public void onFinished() {
                    refreshListContinue();
                }
            });
        }
        else
            refreshListContinue();
    }

    /**
     * Builds a new adapter every time, because column count and gap are fixed when an adapter is
     * created.
     */
    private void refreshListContinue()
    {
        int columnCount = getColumnCount();
        layoutManager.setSpanCount(columnCount);

        adapter = new FavoriteAdapter(adapterData, columnCount, getGap(), this);

        // swapAdapter with true removes and recycles the old views, so items from the previous
        // adapter are not reused with stale margins.
        if (recyclerView.getAdapter() != null)
            recyclerView.swapAdapter(adapter, true);
        else
            recyclerView.setAdapter(adapter);

        // The empty label shows only when the list has no favorites.
        labEmpty.setVisibility(adapterData.size() > 0 ? View.GONE : View.VISIBLE);

        Utils.Busy.hide();
    }

    /**
     * Chooses an action from the issue status. Not purchased shows an info alert. Purchased asks
     * for confirmation before downloading. Downloading or preparing only informs the user.
     * Downloaded or multi-format issues first fetch the chosen format unless it is already ready.
     */
    @Override
    public void onFavoriteClick(FavoriteItemView view, final FavoriteData favoriteData) {
        final IssueManager im = favoriteData.getIssueManager();
        final IssueManager.IssueFormat issueFormat = im.getIssueFormat(favoriteData.format);

        switch (im.getStatus())
        {
            case stNotPurchased:
                CustomAlert.showInfo(this, String.format(getString(R.string.issue_unavailable), im.issName));
                break;
            case stPurchased:
                final CustomAlert alert = CustomAlert.showConfirm(this, String.format(getString(R.string.issue_need_dwonloading), im.issName));
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Only the positive button starts the download; any other way of closing
                        // the dialog does nothing.
                        if (alert.getResult() == DialogInterface.BUTTON_POSITIVE)
                        {
                            // getting stays true while the fetch runs and is reset in onFinished,
                            // just before the reader starts.
                            favoriteData.getting = true;

                            getIssueAsync(im, wvRender, favoriteData.format, new TaskListener() {
                                @Override
                                public void onFinished() {
                                    favoriteData.getting = false;

                                    startReader(favoriteData);
                                }
                            });
                        }
                    }
                });
                break;
            case stDownloading:
            case stPreparing:
                CustomAlert.showInfo(this, String.format(getString(R.string.issue_downloading), im.issName));
                break;
            case stMultiFormat:
            case stDowloaded:
                // A downloaded issue can still lack the format this favorite refers to, so it is
                // fetched first whenever it is not fstReady.
                if (issueFormat.getStatus() != IssueFormatStatus.fstReady)
                {
                    favoriteData.getting = true;
                    getIssueAsync(im, wvRender, favoriteData.format, new TaskListener() {
                        @Override
                        public void onFinished() {
                            favoriteData.getting = false;

                            startReader(favoriteData);
                        }
                    });
                }
                else
                    startReader(favoriteData);

                break;
            default:
                break;
        }
    }

    private void startReader(FavoriteData favoriteData)
    {
        // Only fmtEPub and fmtPdf start a reader; any other format does nothing.
        switch (favoriteData.format)
        {
            case fmtEPub:
                startArtActivity(favoriteData);
                break;
            case fmtPdf:
                startPdfActivity(favoriteData);
                break;
        }
    }

    /**
     * Opens the article reader with a one-element index list and show index 0, so exactly this
     * favorite's article is shown. artCurrent false is passed with the issue GUID.
     */
    private void startArtActivity(FavoriteData favoriteData) {
        Intent i = new Intent();
        i.setClass(this, ArtViewActivity.class);

        i.putExtra("artCurrent", false);
        i.putExtra("issueGuid", favoriteData.issueGuid);

        ArrayList<Integer> indexes = new ArrayList<>();
        indexes.add(favoriteData.index);

        i.putIntegerArrayListExtra("indexes", indexes);

        i.putExtra("artShowIndex", 0);

        startActivity(i);
    }

    /**
     * Same as startArtActivity, but for the PDF reader with the pdf-prefixed extras.
     */
    private void startPdfActivity(FavoriteData favoriteData) {
        Intent i = new Intent();
        i.setClass(this, PdfViewActivity.class);

        i.putExtra("pdfCurrent", false);

        i.putExtra("issueGuid", favoriteData.issueGuid);

        ArrayList<Integer> indexes = new ArrayList<>();
        indexes.add(favoriteData.index);

        i.putIntegerArrayListExtra("indexes", indexes);

        i.putExtra("pdfShowIndex", 0);

        startActivity(i);
    }

    private void getIssueAsync(final IssueManager issue, final WebView wv, final Format format, final TaskListener listener) {

        // Any format other than fmtEPub is treated as PDF, so the matching IssueFormat is taken
        // from the issue.
        Format reqFormat = format == Format.fmtEPub ? Format.fmtEPub : Format.fmtPdf;
        final IssueManager.IssueFormat issFormat = reqFormat == Format.fmtEPub ? issue.ePubFormat : issue.pdfFormat;

        issFormat.getIssueAsync(wv, new TaskListener() {
            @Override
            public void onError(int err, String errMess) {
                // Errors only show an alert; the caller's listener is told nothing, so startReader
                // is not called.
                CustomAlert.showError(FavoriteViewActivity.this, errMess);
            }

            @Override
            public void onFinished() {
                if (listener != null)
                    listener.onFinished();
            }
        });
    }

    private int getColumnCount()
    {
        // Square or wider (width >= height) counts as landscape, including the 0 by 0 state before
        // the first layout.
        boolean portrait = width < height;

        return FavoriteManager.getInstance().getColumnCount(portrait);
    }

    private int getGap() {
        return FavoriteManager.getInstance().getGap();
    }

    private static class FavoriteViewHolder extends RecyclerView.ViewHolder
    {
        public FavoriteViewHolder(FavoriteItemView itemView) {
            super(itemView);
        }
    }

    /**
     * Grid adapter that adds gap-sized margins around the item views and forwards clicks to the
     * activity.
     */
    private static class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private static final String TAG = "FavoriteAdapter";

        private ArrayList<FavoriteData> dataSet;
        private int columnCount;
        private int gap;
        private FavoriteItemView.OnFavoriteClickListener listener;

        public FavoriteAdapter(ArrayList<FavoriteData> data, int columnCount, int gap, FavoriteItemView.OnFavoriteClickListener listener)
        {
            // Copies the list, so later changes to the activity's adapterData do not reach this
            // adapter until a new one is built.
            this.dataSet = new ArrayList<>(data);
            this.columnCount = columnCount;
            this.gap = gap;
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FavoriteItemView itemView = new FavoriteItemView(parent.getContext());

            return new FavoriteViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FavoriteItemView itemView = (FavoriteItemView) holder.itemView;
            FavoriteData data = dataSet.get(position);

            itemView.setData(data, FavoriteManager.getInstance().getItemHeight());

            // New params are made on every bind because a recycled view may still carry top or
            // left margins from an earlier position.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = gap;
            params.rightMargin = gap;

            // Every item gets bottom and right gaps; only the first row adds a top gap and only
            // the first column a left gap. So every edge and every space between items is one gap
            // wide. With 3 columns, position 3 gets a left gap (3 % 3 == 0); position 4 gets
            // neither (4 >= 3, 4 % 3 == 1).
            if (position < columnCount)
                params.topMargin = gap;

            if (position % columnCount == 0)
                params.leftMargin = gap;

            itemView.setLayoutParams(params);

            itemView.setOnFavoriteClickListener(listener);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            FavoriteItemView itemView = (FavoriteItemView) holder.itemView;
            itemView.onShow();
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            FavoriteItemView itemView = (FavoriteItemView) holder.itemView;
            itemView.onHide();
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }
}
