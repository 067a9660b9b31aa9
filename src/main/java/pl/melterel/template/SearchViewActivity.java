/*
 * Searches the text of one issue's items, either PDF pages or EPUB articles, and shows the hits as
 * a grid of thumbnails. onCreate checks that data is loaded and that the issue named by the intent
 * exists, restarting the app otherwise, and reads which item indexes to search. A search runs on
 * the PDF render queue and fills a private list in the background. That list is swapped into
 * foundIndexes on the UI thread, where refreshList rebuilds the adapter. The grid's column count
 * follows the layout size, so size changes and restored state both go through the size listener to
 * rerun or redraw the results. Clicking a hit opens the matching viewer with the whole hit list.
 */
package pl.melterel.template;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;

import pl.melterel.template.FoundItemView.OnFoundClickListener;

public class SearchViewActivity extends AppCompatActivity implements OnEditorActionListener,
        OnFoundClickListener {

    private static final String TAG = "SearchViewActivity";

    /**
     * Three columns when the layout is at least as wide as it is tall, and two when it is taller
     * than wide; see getColumnCount.
     */
    private static final int horizontalColumnCount = 3;
    private static final int verticalColumnCount = 2;

    /**
     * Bundle key for the last searched text, saved so a recreated activity can rerun the search.
     */
    private static final String KEY_SEARCH_TEXT = "searchText";

    private EditText edText;

    private RecyclerView recyclerView;

    private IssueManager im;

    private CustomRelativeLayout layMain;

    /**
     * Size of layMain from the last size change; both are zero before the first one.
     */
    private int width;
    private int height;

    /**
     * Text of the latest search, null until one runs.
     */
    private String lastSearchedText;

    /**
     * Search text restored from saved state and consumed by the first size change; showingResult
     * marks that a result grid should be on screen.
     */
    private String restoredSearchText;
    private boolean showingResult;

    /**
     * Replaced on the UI thread by the list a finished search filled on the render queue's
     * background thread, and read on the UI thread in refreshList.
     */
    private volatile ArrayList<Integer> foundIndexes = new ArrayList<>();

    /**
     * Item indexes taken from the intent; a search looks only at these.
     */
    private volatile ArrayList<Integer> indexes;

    /**
     * Hits with their titles, rebuilt on each refreshList; the adapter takes its own copy.
     */
    private ArrayList<FoundData> adapterData = new ArrayList<>();

    private FoundAdapter adapter;

    private GridLayoutManager layoutManager;

    private Format format;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);

        // Without loaded data and with no full load running, the activity finishes and restarts
        // the app instead of building the screen.
        if(!CustomApplication.isDataLoaded() && !ProdManager.getInstance().isFullLoading()) {
            restart();
        } else {
            AsyncTaskQueue.getPdfRenderInstance().renew();

            String issueGuid = this.getIntent().getStringExtra("issueGuid");

            im = ProdManager.getInstance().findIssueByGuid(issueGuid);

            if(im != null) {
                indexes = this.getIntent().getIntegerArrayListExtra("indexes");

                String format = this.getIntent().getStringExtra("format");

                // Any format extra other than EPUB is treated as PDF.
                if(format.equals("EPUB"))
                    this.format = Format.fmtEPub;
                else
                    this.format = Format.fmtPdf;

                Toolbar toolbar = findViewById(R.id.toolbarSearch);
                this.setSupportActionBar(toolbar);
                toolbar.setNavigationIcon(R.drawable.arrow_back);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

                // A saved non-null search text means results were shown before recreation; the
                // search is rerun once the layout size is known.
                if(savedInstanceState != null) {
                    restoredSearchText = savedInstanceState.getString(KEY_SEARCH_TEXT);
                    showingResult = (restoredSearchText != null);
                }

                layMain = findViewById(R.id.laySearchMain);
                // the column count depends on the layout size, so results are (re)built once it is known
                layMain.setOnSizeChangedListener(new OnSizeChangedListener() {
                    @Override
                    public void sizeChanged(Object sender, int w, int h) {
                        width = w;
                        height = h;
                        // Redraws only while results are shown. A restored search is run once and
                        // then cleared, and later size changes just rebuild the grid for the new
                        // column count.
                        if (showingResult) {
                            if (restoredSearchText != null) {
                                doSearch(restoredSearchText);
                                restoredSearchText = null;
                            } else {
                                refreshList();
                            }
                        }
                    }
                });

                edText = findViewById(R.id.edSearch);
                edText.setTypeface(Fonts.robotoRegular);
                edText.setOnEditorActionListener(this);

                recyclerView = findViewById(R.id.recSearch);
                // Width and height are still zero here, so getColumnCount gives three columns
                // until refreshList sets the span from the real size.
                layoutManager = new GridLayoutManager(this, getColumnCount(), GridLayoutManager.VERTICAL, false);

                recyclerView.setLayoutManager(layoutManager);

                // Phones are held in portrait that follows the sensor; tablets may rotate, which
                // changes the column count.
                if (!Utils.isTablet) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                restart();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves null when no search has run, so a restored activity shows no results.
        outState.putString(KEY_SEARCH_TEXT, lastSearchedText);
        super.onSaveInstanceState(outState);
    }

    private void restart() {
        finish();
        CustomApplication.restart();
    }

    private int getColumnCount() {
        // For example, 1080 by 1920 gives two columns, while 1920 by 1080 and equal sides give
        // three.
        if(width < height)
            return verticalColumnCount;
        else
            return horizontalColumnCount;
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
        // Renews the render queue as onCreate does, and closes this screen when
        // HomeHelper.goingHome reports true.
        AsyncTaskQueue.getPdfRenderInstance().renew();
        if(HomeHelper.goingHome())
            finish();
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
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;


        // Only the search action with non-empty text starts a search; the text is trimmed first
        // and the event is reported as handled.
        if(!edText.getText().toString().equals("")) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch(edText.getText().toString().trim());
                handled = true;
            }
        }

        return handled;
    }

    private void doSearch(String text) {
        // Remembered before the search runs, so saved state carries it even if the activity is
        // recreated mid-search.
        final String s = lastSearchedText = text;

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edText.getWindowToken(), 0);

        Utils.Busy.show(this, getString(R.string.busy_title_search));

        // Empties the current hits while the busy dialog is up; the new list replaces it only when
        // the task finishes.
        foundIndexes.clear();

        QueueAsyncTask task = new QueueAsyncTask() {
            // Filled on the background thread and published only in onPostExecute, so the UI
            // thread never reads a list while it is growing.
            private final ArrayList<Integer> found = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                switch(format) {
                    case fmtPdf:
                        // PDF search is handed to the document, limited to the given indexes.
                        found.addAll(im.pdfFormat.getDocument().findText(s, indexes));
                        break;
                    case fmtEPub:
                        // EPUB search checks the article at each given index in turn, so hits keep
                        // the order of indexes.
                        for(int index : indexes) {
                            ArtData data = im.ePubFormat.getArtList().get(index);
                            if(data.containsText(s))
                                found.add(index);
                        }
                        break;
                    default:
                        break;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the UI thread, so the swap and the grid rebuild both
                // happen there.
                foundIndexes = found;
                refreshList();
                super.onPostExecute(result);
            }
        };

        AsyncTaskQueue.getPdfRenderInstance().addTask(task, false);
    }

    private void refreshList() {
        // The span is reset on every build because the layout size may have changed since the last
        // one.
        int columnCount = getColumnCount();
        layoutManager.setSpanCount(columnCount);

        int gap = getResources().getDimensionPixelSize(R.dimen.issueListTabletGap);

        // Rebuilt from foundIndexes in hit order, with each hit titled by getItemTitle.
        adapterData.clear();
        for (int index : foundIndexes)
            adapterData.add(new FoundData(index, getItemTitle(index)));

        ThumbSource thumbSource;

        if(format == Format.fmtEPub)
            thumbSource = im.ePubFormat.getThumbs();
        else
            thumbSource = im.pdfFormat.getThumbs();

        // A fresh adapter each time carries the current column count and gap for its margin rules.
        adapter = new FoundAdapter(adapterData, thumbSource, columnCount,
                gap, this);

        // The first build sets the adapter; later builds swap it in, passing false so existing
        // views are not removed and recycled first.
        if(recyclerView.getAdapter() != null)
            recyclerView.swapAdapter(adapter, false);
        else
            recyclerView.setAdapter(adapter);

        // Marks results as shown so later size changes rebuild the grid, and hides the busy dialog
        // that doSearch opened.
        showingResult = true;

        Utils.Busy.hide();
    }

    private String getItemTitle(int index) {
        String title = null;
        switch(format) {
            case fmtEPub:
                title = im.ePubFormat.getArtList().get(index).getTitle();
                break;
            case fmtPdf:
                // PDF hits are titled by their 1-based page number; for example, index 4 gives 5.
                title = String.valueOf(index + 1);
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * Opens the viewer for the current format with all hits as its index list and the clicked
     * hit's position in that list; for example, hits [3, 9, 14] and a click on 9 pass 1.
     */
    @Override
    public void onClick(int index) {
        Intent intent = new Intent();

        switch(format) {
            case fmtEPub:
                intent.setClass(this, ArtViewActivity.class);
                intent.putExtra("artCurrent", false);
                intent.putExtra("issueGuid", im.guid);
                intent.putIntegerArrayListExtra("indexes", foundIndexes);
                intent.putExtra("artShowIndex", foundIndexes.indexOf(index));
                startActivity(intent);
                break;

            case fmtPdf:
                //pdf
                intent.setClass(this, PdfViewActivity.class);
                intent.putExtra("pdfCurrent", false);
                intent.putExtra("issueGuid", im.guid);
                intent.putIntegerArrayListExtra("indexes", foundIndexes);
                intent.putExtra("pdfShowIndex", foundIndexes.indexOf(index));
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * One grid entry: an item index and its title.
     */
    private static class FoundData {
        public int index;
        public String title;

        public FoundData(int index, String title) {
            this.index = index;
            this.title = title;
        }
    }

    private static class FoundViewHolder extends RecyclerView.ViewHolder {
        public FoundViewHolder(FoundItemView foundItemView) {
            super(foundItemView);
        }
    }

    private static class FoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final String TAG = "FoundAdapter";

        private ArrayList<FoundData> dataSet;

        private ThumbSource thumbSource;

        private OnFoundClickListener listener;

        private int columnCount;
        private int gap;

        public FoundAdapter(ArrayList<FoundData> data, ThumbSource thumbSource, int columnCount, int gap, OnFoundClickListener listener) {
            // Copies the list, so refreshList clearing adapterData does not change what this
            // adapter shows.
            dataSet = new ArrayList<>(data);
            this.thumbSource = thumbSource;
            this.columnCount = columnCount;
            this.gap = gap;
            this.listener = listener;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FoundItemView itemView = new FoundItemView(parent.getContext());

            return new FoundViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            FoundItemView itemView = (FoundItemView) holder.itemView;

            FoundData foundData = dataSet.get(position);

            itemView.setData(foundData.index, foundData.title, thumbSource.getPixelFilePath(foundData.index),
                    thumbSource.getWidth(), thumbSource.getHeight());

            // Every item gets the gap on its right and bottom; the first row also gets it on top
            // and the first column on the left, so each gap between items is one gap wide. For
            // example, with 3 columns, position 3 gets bottom, right and left margins but no top.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = gap;
            lp.rightMargin = gap;
            if(position < columnCount)
                lp.topMargin = gap;
            if(position % columnCount == 0)
                lp.leftMargin = gap;
            itemView.setLayoutParams(lp);

            itemView.setOnFoundClickListener(listener);
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            ((FoundItemView) holder.itemView).onShow();
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            ((FoundItemView) holder.itemView).onHide();
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }
}
