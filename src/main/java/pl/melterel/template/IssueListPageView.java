/*
 * A page that shows issues in a grid inside a pull-to-refresh layout. Each size change of the
 * inner layout stores the size and posts refreshList, which picks the column count, filters the
 * issue providers by the current selection and installs a new adapter. Pulling down, or calling
 * refresh, starts a full load through ProdManager. When its prices step finishes the list is
 * rebuilt, and the finish or error callbacks clear the refreshing flag and notify the page
 * listener and the caller. A scroll position saved to a Bundle is restored at the next list
 * rebuild.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

public class IssueListPageView extends FrameLayout {
    public IssueListPageView(Context context) {
        super(context);

        init();
    }

    public IssueListPageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Values for setSelection: allIssues keeps every provider, myIssues drops those whose status
     * is stNotPurchased.
     */
    public static final int allIssues = 0;
    public static final int myIssues = 1;

    private static final String TAG = "IssueListPageView";

    private static final String KEY_SCROLL_POS = "scrollPos";

    private static final int horizontalColumnCount = 3;
    private static final int verticalColumnCount = 2;

    private int issueSelection;
    private CustomRelativeLayout layMain;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Position read back from a saved Bundle; NO_POSITION means there is nothing to restore.
     */
    private int restoredScrollPosition = RecyclerView.NO_POSITION;
    /**
     * Last size reported by layMain. Both stay 0 until the first size change, and then width <
     * height is false, so a tablet gets three columns.
     */
    private int width, height;
    private Activity activity;
    private RefreshListener refreshListener;
    /**
     * refreshing stops a second load from starting while one runs. refreshingEnabled only gates
     * the swipe gesture, not direct calls to refresh.
     */
    private boolean refreshing, refreshingEnabled;
    private IssueListItemClickListener itemClickListener;
    private ArrayList<IssueListProvider> providers = new ArrayList<>();
    private IssuesAdapter adapter;

    public void enableRefreshing() {
        refreshingEnabled = true;
    }

    public void disableRefreshing() {
        refreshingEnabled = false;
    }

    {
        // Defaults: show all issues and allow swipe refresh.
        issueSelection = allIssues;
        refreshingEnabled = true;
    }

    private void init() {
        LayoutInflater childLayoutInflater = LayoutInflater.from(getContext());
        childLayoutInflater.inflate(R.layout.issue_list_page, this);

        layMain = findViewById(R.id.layIssueMain);
        recyclerView = findViewById(R.id.recIssue);
        refreshLayout = findViewById(R.id.swrIssue);

        // The size is recorded and refreshList is posted rather than called, so the rebuild runs
        // after the current layout pass. A size change that swaps width and height therefore
        // rebuilds the grid with the new column count.
        layMain.setOnSizeChangedListener(new OnSizeChangedListener() {
            @Override
            public void sizeChanged(Object sender, int w, int h) {
                width = w;
                height = h;
            layMain.post(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });
            }
        });

        // Starts with two spans; refreshList resets the span count on every rebuild.
        layoutManager = new GridLayoutManager(getContext(), verticalColumnCount, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first cell spans the whole row and every other cell takes one span. With
                // three columns, position 0 fills row one and positions 1 to 3 share row two.
                return position == 0 ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // During a full load elsewhere, or while swipe refresh is disabled, the spinner
                // the gesture started is dismissed at once and nothing loads.
                if (ProdManager.getInstance().isFullLoading() || !refreshingEnabled)
                    refreshLayout.setRefreshing(false);
                else
                    refresh(null);
            }
        });
    }

    public void setItemClickListener(IssueListItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setSelection(int selection){
        issueSelection = selection;
    }

    public void startRefresh() {
        refreshLayout.setRefreshing(true);
    }

    public void endRefresh() {
        refreshLayout.setRefreshing(false);
    }

    public void refreshList() {
        int columnCount = getColumnCount();
        layoutManager.setSpanCount(columnCount);
        // The same list object is cleared and refilled. The old adapter also holds it, so a new
        // adapter is installed right after.
        providers.clear();
        for (IssueListProvider provider : ProdManager.getInstance().getIssueListProviders()) {
            // && binds tighter than ||: a provider is kept for allIssues, or for myIssues when its
            // status is not stNotPurchased. Any other selection value keeps nothing.
            if (issueSelection == allIssues || issueSelection == myIssues && provider.getStatus() != IssueStatus.stNotPurchased)
               providers.add(provider);
        }

        int gap = getResources().getDimensionPixelSize(Utils.isTablet ? R.dimen.issueListTabletGap : R.dimen.issueListPhoneGap);

        // A new adapter is built each time so it captures the current column count and gap for its
        // margins.
        adapter = new IssuesAdapter(providers, columnCount, gap, itemClickListener);
        // swapAdapter with true removes and recycles the existing views instead of reusing them
        // with the new adapter.
        if (recyclerView.getAdapter() != null)
            recyclerView.swapAdapter(adapter, true);
        else
            recyclerView.setAdapter(adapter);
        // The restored position is used once, so later rebuilds leave the user's scroll alone.
        if (restoredScrollPosition >= 0) {
            recyclerView.scrollToPosition(restoredScrollPosition);
            restoredScrollPosition = RecyclerView.NO_POSITION;
        }
    }

    private int getColumnCount() {
        // A tablet of 800 by 1280 pixels has width < height and gets verticalColumnCount, 2. At
        // 1280 by 800, or with equal sides, it gets 3. Phones always get 1.
        return Utils.isTablet ? width < height ? verticalColumnCount : horizontalColumnCount : 1;
    }

    /**
     * Starts a full load unless one is already running. A second call during a load does not wait
     * for it; its listener gets onFinished at once.
     */
    public void refresh(final ServerTaskListener listener) {
        if (!refreshing) {
            refreshing = true;
            if (refreshListener != null)
                refreshListener.onStart(this);
            loadFull(activity, new ServerTaskListener(listener) {
                @Override
                public void onLoadStepFinished(LoadStep step) {
                    // The list is rebuilt as soon as prices are loaded, before the whole load
                    // ends.
                    if (step == LoadStep.lsPrices) {
                        refreshList();
                        if (refreshListener != null)
                            refreshListener.onRefreshList(IssueListPageView.this);
                    }
                }

                @Override
                public void onFinished() {
                    refreshing = false;
                    refreshLayout.setRefreshing(false);
                    // Only a successful load clears the need-refresh flag; the error path leaves
                    // it unchanged.
                    AppPref.getInstance().setNeedRefresh(false);

                    if (refreshListener != null)
                        refreshListener.onFinished(IssueListPageView.this);

                    if (listener != null)
                        listener.onFinished();
                }

                @Override
                public void onError(int code, String error) {
                    refreshing = false;
                    refreshLayout.setRefreshing(false);

                    // An alert with the error message is shown before the listeners are told.
                    CustomAlert.showError(getContext(), error);

                    if (refreshListener != null)
                        refreshListener.onFinished(IssueListPageView.this);

                    if (listener != null)
                        listener.onError(code, error);
                }
            });
        } else if (listener != null)
            listener.onFinished();
    }

    private void loadFull(Activity activity, ServerTaskListener listener) {
        ProdManager.getInstance().loadFullAsync(activity, listener);
    }

    public void onSaveInstanceState(Bundle bundle) {
        // Stores the first fully visible item. That is NO_POSITION (-1) when none is, and
        // refreshList then skips the restore because it checks for >= 0.
        bundle.putInt(KEY_SCROLL_POS, layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    public void onRestoreInstanceState(Bundle bundle) {
        // getInt returns 0 for a missing key, which scrolls the next rebuild to the top.
        restoredScrollPosition = bundle.getInt(KEY_SCROLL_POS);
    }

    private static class ViewHolderMain extends RecyclerView.ViewHolder {
        public ViewHolderMain(IssueListMainItemView view) {
            super(view);
        }
    }

    private static class ViewHolderItem extends RecyclerView.ViewHolder {
        public ViewHolderItem(IssueListItemView view) {
            super(view);
        }
    }

    /**
     * Adapter over the filtered providers. On a tablet the first cell uses the large main item
     * view, and every other cell uses the plain item view.
     */
    private static class IssuesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final String TAG = "IssuesAdapter";

        private static final int VIEW_MAIN = 1;
        private static final int VIEW_ITEM = 2;

        private ArrayList<? extends IssueListData> dataSet;
        private int columnCount;
        private int gap;
        private IssueListItemClickListener listener;

        public IssuesAdapter(ArrayList<? extends IssueListData> dataSet, int columnCount, int gap, IssueListItemClickListener listener) {
            this.dataSet = dataSet;
            this.columnCount = columnCount;
            this.gap = gap;
            this.listener = listener;
        }

        @Override
        public int getItemViewType(int position) {
            // On phones every cell, the first included, is a plain item. The span lookup still
            // gives the first cell the full row, but a phone grid has only one column.
            return Utils.isTablet && position == 0 ? VIEW_MAIN : VIEW_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case VIEW_ITEM:
                    return new ViewHolderItem(new IssueListItemView(parent.getContext()));
                case VIEW_MAIN:
                    return new ViewHolderMain(new IssueListMainItemView(parent.getContext()));
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Both item views implement IssueListBaseItem, so binding and show or hide go through
            // that interface.
            IssueListBaseItem item = (IssueListBaseItem) holder.itemView;
            item.setData(dataSet.get(position));
            // Fresh layout params are built on every bind, so margins from an earlier position
            // never carry over to a recycled view.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = gap;
            if (Utils.isTablet) {
                // On a tablet the main cell gets only a bottom gap. Other cells get a right gap,
                // and the first cell of each row also gets a left gap. With 3 columns, positions
                // 1, 4 and 7 get it because (position - 1) % 3 == 0, so gaps between cells are
                // never doubled.
                if (position > 0) {
                    lp.rightMargin = gap;
                    if ((position - 1) % columnCount == 0) {
                        lp.leftMargin = gap;
                    }
                }
            } else {
                // The single phone column gets gaps on both sides.
                lp.rightMargin = gap;
                lp.leftMargin = gap;
            }
            item.setLayoutParams(lp);
            item.setClickListener(listener);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            IssueListBaseItem item = (IssueListBaseItem) holder.itemView;
            // Show and hide follow window attach and detach, so a cell scrolled off screen is told
            // through onHide.
            item.onShow();
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            IssueListBaseItem item = (IssueListBaseItem) holder.itemView;
            item.onHide();
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }
}
