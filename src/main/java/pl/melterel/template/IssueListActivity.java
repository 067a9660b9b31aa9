/*
 * Shows the list of magazine issues and a side drawer of account and app actions. On tablets it
 * uses one IssueListPageView filtered by a spinner; on phones it uses a two-tab pager of
 * IssueListFragment pages. Issue cards, the issue dialog and the drawer items call back into the
 * activity through listener interfaces, and the handlers hand the work to the ProdManager,
 * PurchaseManager and AuthorizeManager singletons. Most finished purchases, logins and restores
 * end in refreshSubscription, which reloads whichever list is present. Issue status changes switch
 * refreshing off while any issue is downloading or preparing.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.facebook.appevents.AppEventsLogger;
import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is the single receiver for four kinds of callbacks: item clicks from issue cards
 * and the issue dialog, drawer menu clicks, issue status changes from ProdManager, and purchase
 * results from PurchaseManager.
 */
public class IssueListActivity extends AppCompatActivity implements IssueListItemClickListener, CustomMenuItemClickListener, IssueStatusChangedListener, PurchasesResultListener{

    private final static String TAG = "IssueListActivity";
    /**
     * Fragment argument key holding the page's index into selectionItems, where 0 is the "all"
     * list and 1 the "my" list.
     */
    private final static String KEY_POSITION = "position";

    private CardView cardBanner;
    private ImageView imgBanner;
    /**
     * Last size reported by layMain's size listener; setBanner treats width > height as landscape,
     * so the banner stays hidden until the first size report arrives.
     */
    private int width, height;

    private ViewPager viewPager;
    private DrawerLayout drawer;
    private Spinner spinIssues;

    private CustomMenuItem miSubscription;
    private CustomMenuItem miLogin;
    private CustomMenuItem miFavorites;
    private CustomMenuItem miPolicy;
    private CustomMenuItem miRestore;
    private CustomMenuItem miSupport;
    private CustomMenuItem miSettings;
    private RelativeLayout layDrawerContent;
    /**
     * Set by the finish override before the activity goes away, so that a late purchase error
     * shows no alert on a finishing activity.
     */
    private boolean finished;

    private ImageButton btnShare;

    private IssueDialog dlg;
    private WebView wvRender;
    private String[] selectionItems;
    /**
     * Spinner position currently applied to the tablet page view; a spinner event is compared
     * against it so that re-reporting the same position does nothing.
     */
    private int issueSelection;
    /**
     * Only one of pageView (tablet) and adapter (phone) is assigned in onCreate; methods test
     * pageView != null to pick the tablet path and otherwise use adapter.
     */
    private IssueListPageView pageView;
    private CustomRelativeLayout layMain;
    private CustomPagerAdapter adapter;
    private BroadcastReceiver mReceiver;

    /**
     * Static, so it outlives activity instances within the process: a notification id shown once
     * is never shown again by a recreated activity.
     */
    private static ArrayList<Integer> displayedIds = new ArrayList<>();

    @SuppressWarnings("Convert2Diamond")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        issueSelection = IssueListPageView.allIssues;
        super.onCreate(savedInstanceState);
        // The two layouts hold different widgets (spinner and page view, or pager and tabs), and
        // each findViewById below depends on the matching branch of Utils.isTablet.
        setContentView(Utils.isTablet ? R.layout.issue_list_tablet : R.layout.issue_list_phone);

        // Check if the application has restarted
        if (!CustomApplication.isDataLoaded() && !ProdManager.getInstance().isFullLoading()) {
            //noinspection ConstantConditions
            finish();
            // Runs after finish() and forwards the notification extras of this intent to the
            // restart. In this branch no field is initialised and no listener is registered, so
            // onStatusChanged is never called with both pageView and adapter null.
            CustomApplication.restart(getIntent().getStringExtra("notification_text"),
                    getIntent().getIntExtra("notification_id", 0));
        } else {
            Toolbar toolbar = this.findViewById(R.id.toolbarIssue);
            setSupportActionBar(toolbar);

            toolbar.setNavigationIcon(R.drawable.slide_menu);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // drawer is assigned further down in onCreate, but this listener runs only on
                    // a user tap, after onCreate has completed.
                    drawer.openDrawer(layDrawerContent);
                }
            });

            // On tablets the title is left unset here.
            if (!Utils.isTablet) getSupportActionBar().setTitle(AppConfig.getPaperTitle());

            // Init selection items
            selectionItems = new String[]{getString(R.string.selection_all), getString(R.string.selection_my)};

            // Init spinner or tabs
            if (Utils.isTablet) {
                spinIssues = findViewById(R.id.spinIssue);
                spinIssues.setAdapter(new IssueSelectionAdapter(this, selectionItems));
                spinIssues.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                        // The spinner also reports its initial selection once it is laid out; this
                        // comparison skips it when it equals the current issueSelection.
                        if (position != issueSelection) {
                            Log.d(TAG, String.format("issueSelection: %d position: %d", issueSelection, position));
                            issueSelection = position;
                            // The listener already runs on the UI thread, so runOnUiThread runs
                            // the block at once rather than posting it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pageView.setSelection(position);
                                    pageView.refreshList();
                                }
                            });
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // setDropDownVerticalOffset exists only from API 16, so older systems keep the
                // default drop-down position.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    spinIssues.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.issueDropDownHorizontalOffset));
                }

                pageView = findViewById(R.id.pvIssue);
                pageView.setItemClickListener(this);
                pageView.setRefreshListener(new RefreshListener() {
                    @Override
                    public void onRefreshList(IssueListPageView pageView) {

                    }

                    @Override
                    public void onStart(IssueListPageView pageView) {
                        // The spinner is locked while the page view refreshes, so the filter
                        // cannot change in the middle of a load, and it is unlocked again in
                        // onFinished.
                        spinIssues.setEnabled(false);
                    }

                    @Override
                    public void onFinished(IssueListPageView pageView) {
                        spinIssues.setEnabled(true);
                    }
                });
                pageView.setActivity(this);
            } else {
                viewPager = findViewById(R.id.pagerIssue);// Init adapter
                // CustomPagerAdapter reads selectionItems in its constructor, so it must be
                // created after selectionItems is filled above.
                adapter = new CustomPagerAdapter(getSupportFragmentManager(), this);
                viewPager.setAdapter(adapter);

                SlidingTabLayout tabLayout = findViewById(R.id.pagerLayoutIssue);
                tabLayout.setDistributeEvenly(true);
                tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.black54));
                // The tab layout takes its tab titles from the adapter's getPageTitle.
                tabLayout.setViewPager(viewPager);
            }
            drawer = findViewById(R.id.drawerIssue);

            layDrawerContent = findViewById(R.id.layDrawerContent);
            // An empty click listener makes the drawer panel clickable, so taps on its blank areas
            // are consumed by the panel instead of reaching the views underneath.
            layDrawerContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            btnShare = findViewById(R.id.btnIssueShare);
            // INVISIBLE rather than GONE keeps the button's space in the toolbar layout when
            // sharing is off.
            btnShare.setVisibility(ProdManager.getInstance().isSharingEnabled() ? View.VISIBLE : View.INVISIBLE);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareApplication();
                }
            });

            layMain = findViewById(R.id.layIssueMain);
            // wvRender and the banner views are assigned later in onCreate; this callback only
            // fires after layout, when they are set. Each size change re-lays out the render view
            // and rebuilds the banner for the new orientation.
            layMain.setOnSizeChangedListener(new OnSizeChangedListener() {
                @Override
                public void sizeChanged(Object sender, int w, int h) {
                    width = w;
                    height = h;
                    wvRender.requestLayout();
                    setBanner();
                }
            });

            cardBanner = findViewById(R.id.cardIssueBanner);
            // Starts hidden; only setBanner makes it visible once a decoded image is available.
            cardBanner.setVisibility(View.GONE);

            imgBanner = findViewById(R.id.imgIssueBanner);
            imgBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty tap URL makes the banner inert. Otherwise the URL opens in a web
                    // dialog, and subscriptions are refreshed when that dialog closes.
                    if (ProdManager.getInstance().getBannerTapUrl().length() > 0) {
                        WebDlg dlg = new WebDlg(IssueListActivity.this);
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                refreshSubscription();
                            }
                        });
                        dlg.show(ProdManager.getInstance().getBannerTapUrl());
                    }
                }
            });

            wvRender = findViewById(R.id.wvIssueRender);
            Utils.setRenderWebViewParams(wvRender);

            if (Utils.isTablet) {
                // Tablet render box: s = shorter screen side minus the margin, l = longer side
                // minus the margin, width = s*s/l and height = s. For example, on a 1600x2560
                // screen with a 40 px margin, s = 1560 and l = 2520, giving a width of 965
                // (integer division) and a height of 1560: a portrait-shaped page that fits the
                // landscape height.
                int screenWidth = Math.min(Utils.screenWidth, Utils.screenHeight) - getResources().getDimensionPixelSize(R.dimen.screenMargin);
                int screenHeight = Math.max(Utils.screenWidth, Utils.screenHeight) - getResources().getDimensionPixelSize(R.dimen.screenMargin);
                wvRender.getLayoutParams().width = (screenWidth * screenWidth) / screenHeight;
                wvRender.getLayoutParams().height = screenWidth;
            } else {
                // On phones the render view takes the full screen size.
                wvRender.getLayoutParams().width = Utils.screenWidth;
                wvRender.getLayoutParams().height = Utils.screenHeight;
            }
            wvRender.requestLayout();

            miSubscription = findViewById(R.id.miIssueListSubscription);
            miSubscription.setClickListener(this);
            // Subscription and login items are shown only when the app config enables them; the
            // other items are always visible.
            miSubscription.setVisibility(AppConfig.isSubscriptionEnabled() ? View.VISIBLE : View.GONE);
            miLogin = findViewById(R.id.miIssueListLogin);
            miLogin.setClickListener(this);
            miLogin.setVisibility(AppConfig.isLoginEnabled() ? View.VISIBLE : View.GONE);
            miFavorites = findViewById(R.id.miIssueListFavorites);
            miFavorites.setClickListener(this);
            miPolicy = findViewById(R.id.miIssueListPolicy);
            miPolicy.setClickListener(this);
            miRestore = findViewById(R.id.miIssueListRestore);
            miRestore.setClickListener(this);
            miSupport = findViewById(R.id.miIssueListSupport);
            miSupport.setClickListener(this);
            miSettings = findViewById(R.id.miIssueListSettings);
            miSettings.setClickListener(this);
            // Needs miLogin assigned above; it labels the item login or logout from the stored
            // email.
            setMenuLoginText();

            // Clear need refresh
            AppPref.getInstance().setNeedRefresh(false);

            // Subscribe to status changing
            addIssueStateListener();

            if (!Utils.isTablet) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); // На телефонах может повернуть.

            // Purchase results from the billing flow are delivered to onPurchasesFinished and
            // onPurchasesError.
            PurchaseManager.getInstance().setPurchasesUpdatedListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The app events logger is activated on each resume and deactivated on the matching pause.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onRestart() {
        // Called on every return from the stopped state, before the superclass restart.
        HomeHelper.atHome();
        super.onRestart();
    }

    /**
     * ProdManager holds one issue status listener; this activity registers itself here, and
     * removeIssueStateListener clears the slot by passing null.
     */
    private void addIssueStateListener() {
        //noinspection ConstantConditions
        ProdManager.getInstance().setIssueStatusListener(this);
    }

    private void removeIssueStateListener() {
        //noinspection ConstantConditions
        ProdManager.getInstance().setIssueStatusListener(null);
    }

    /**
     * Scans every issue on any status change, not just the sender. For example, if one issue among
     * ten is stDownloading, refreshing is disabled; once none is downloading or preparing, it is
     * enabled again.
     */
    @Override
    public void onStatusChanged(IssueManager sender, IssueStatus oldStatus) {
        // Определяем, есть ли хоть один загружающийся или подготавливающийся номер
        boolean busy = false;
        for (final IssueManager im : ProdManager.getInstance().getIssueList()) {
            if (im.getStatus() == IssueStatus.stDownloading || im.getStatus() == IssueStatus.stPreparing) {
                busy = true;
                break;
            }
        }
        if (busy) {
            if (pageView != null) pageView.disableRefreshing();
            else adapter.disableRefreshing();
        } else {
            if (pageView != null) pageView.enableRefreshing();
            else adapter.enableRefreshing();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the tablet page view is saved here; phone pages save their own state through
        // IssueListFragment.
        if (pageView != null) pageView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (pageView != null) pageView.onRestoreInstanceState(savedInstanceState);
    }

    private void setMenuLoginText() {
        String email = AppPref.getInstance().getEmail();
        // An empty stored email means logged out, so the item offers login; any other value offers
        // logout.
        miLogin.setText(getString(email.equals("") ? R.string.menu_login : R.string.menu_logout));
    }

    private void subscribe() {
        SubsDialog dlg = new SubsDialog(this);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The subscription list is refreshed only if the dialog reports a completed
                // purchase; simply closing the dialog changes nothing.
                if (dlg.isPurchaseDone()) refreshSubscription();
            }
        });
        dlg.setActivity(this);
        dlg.show();
    }

    /**
     * Two paths depending on the stored email. With no email, an authorize dialog opens; its
     * argument is the negation of the login-user-only config. With an email, the user confirms
     * logout, the network is checked, and deauthorization runs behind a busy indicator.
     */
    private void login() {
        String email = AppPref.getInstance().getEmail();
        if (email.equals("")) {
            AuthorizeDialog dlg = new AuthorizeDialog(IssueListActivity.this);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (dlg.isLoggedIn()) {
                        setMenuLoginText();
                        refreshSubscription();
                    }
                }
            });
            dlg.showDialog(!AppConfig.isLoginUserOnly());
        } else {
            CustomAlert.showConfirm(IssueListActivity.this, getString(R.string.ask_logout)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (((CustomAlert) dialog).getResult() == DialogInterface.BUTTON_POSITIVE) {
                        //noinspection VariableNotUsedInsideIf
                        if (Utils.hasConnection(IssueListActivity.this)) {
                            Utils.Busy.show(IssueListActivity.this, getString(R.string.busy_logout));
                            // The email is read again at confirmation time rather than taken from
                            // the outer variable.
                            String email = AppPref.getInstance().getEmail();
                            AuthorizeManager.getInstance().deAuthorizeAsync(email, new TaskListener() {
                                @Override
                                public void onFinished() {
                                    // onFinished does not hide the busy indicator itself;
                                    // refreshSubscription shows it again and hides it when its own
                                    // request finishes or fails.
                                    setMenuLoginText();
                                    refreshSubscription();
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Utils.Busy.hide();
                                    CustomAlert.showError(IssueListActivity.this, errorMessage);
                                }
                            });
                        } else {
                            CustomAlert.showError(IssueListActivity.this, getString(R.string.error_no_network));
                        }
                    }
                }
            });
        }
    }

    private void favorites() {
        Intent intent = new Intent();
        intent.setClass(this, FavoriteViewActivity.class);
        startActivity(intent);
    }

    private void policy() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(AppConfig.getPrivacyPolicyUrl()));
        startActivity(intent);
    }

    /**
     * Asks for confirmation, checks the network, then restores purchases; on success the
     * subscription state and lists are reloaded, and on failure the error text is shown.
     */
    private void restore() {
        CustomAlert.showConfirm(IssueListActivity.this, getString(R.string.ask_restore_purchase)).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (((CustomAlert) dialog).getResult() == DialogInterface.BUTTON_POSITIVE) {
                    //noinspection VariableNotUsedInsideIf
                    if (Utils.hasConnection(IssueListActivity.this)) {
                        PurchaseManager.getInstance().restorePurchaseAsync(IssueListActivity.this, true, new TaskListener() {
                            @Override
                            public void onFinished() {
                                refreshSubscription();
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Utils.Busy.hide();
                                CustomAlert.showError(IssueListActivity.this, errorMessage);
                            }
                        });
                    } else {
                        CustomAlert.showError(IssueListActivity.this, getString(R.string.error_no_network));
                    }
                }
            }
        });
    }

    /**
     * Builds a pre-filled support email. The message/rfc822 type restricts the chooser to email
     * handlers. The body lists the current date in GMT, app name, full version, OS release,
     * manufacturer and model, the device UDID and the login state, followed by a prompt for the
     * user's description.
     */
    private void support() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppConfig.getSupportEmail()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_from) + " " + AppConfig.getAppName());
        StringBuilder str = new StringBuilder(500);
        str.append(getString(R.string.support_intro));
        str.append("\n" + getString(R.string.support_date) + ": " + new Date().toGMTString());
        str.append("\n" + getString(R.string.support_program_name) + ": " + AppConfig.getAppName());
        str.append("\n" + getString(R.string.support_program_version) + ": " + Utils.getFullVersion(this));
        str.append("\n" + getString(R.string.support_system_version) + ": " + Build.VERSION.RELEASE);
        str.append("\n" + getString(R.string.support_device) + ": " + Build.MANUFACTURER + " " + Build.MODEL);
        str.append("\n" + getString(R.string.support_indentifier) + ": " + AppPref.getInstance().getUdid());
        str.append("\n");
        String email = AppPref.getInstance().getEmail();
        str.append(email.equals("") ? getString(R.string.support_not_logged_in) : getString(R.string.support_user) + ": " + email);
        str.append("\n\n" + getString(R.string.support_description) + ":");
        str.append("\n" + getString(R.string.support_fill));
        emailIntent.putExtra(Intent.EXTRA_TEXT, str.toString());
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            CustomAlert.showError(IssueListActivity.this, getString(R.string.cant_send_email));
        }
    }

    private void settings() {
        Intent intent = new Intent();
        intent.setClass(this, PrefsViewActivity.class);
        startAppActivity(intent);
    }

    private void shareApplication() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, ProdManager.getInstance().getApplicationShareText());
        i.putExtra(Intent.EXTRA_TEXT, ProdManager.getInstance().getApplicationShareUrl());
        // The chooser is always shown, even if only one app can handle plain text.
        startActivity(Intent.createChooser(i, getString(R.string.shareApplication)));
    }

    @Override
    public void onCardClick(String guid) {
    }

    /**
     * fstOld is captured before any work starts. For an issue that is not purchased, the issue is
     * bought if its SKU details are loaded. For purchased, downloaded or multi-format issues, a
     * ready format opens the reader; otherwise the format is fetched into wvRender. After
     * fetching, the reader opens only if the format was fstDownloaded before the click; any other
     * earlier status just completes the fetch. Other issue statuses do nothing.
     */
    @Override
    public void onButtonUniClick(String guid, int issueFormat) {
        IssueManager im = ProdManager.getInstance().findIssueByGuid(guid);
        final IssueManager.IssueFormat format = getIssueFormatFromButton(im, issueFormat);
        final IssueFormatStatus fstOld = format.getStatus();
        switch (im.getStatus()) {
            case stNotPurchased:
                if (im.skuDetails != null) {
                    PurchaseManager.getInstance().buyIssueAsync(im.skuDetails, this, new TaskListener() {
                        @Override
                        public void onFinished() {
                            refreshSubscription();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Utils.Busy.hide();
                            CustomAlert.showError(IssueListActivity.this, errorMessage);
                        }
                    });
                } else {
                    CustomAlert.showError(IssueListActivity.this, getString(R.string.bill_noSkuDetails));
                }
                break;
            case stPurchased:
            case stDowloaded:
            case stMultiFormat:
                if (format.getStatus() == IssueFormatStatus.fstReady) {
                    startReader(format);
                } else {
                    getIssueAsync(im, wvRender, format.format, new TaskListener() {
                        @Override
                        public void onFinished() {
                            if (fstOld == IssueFormatStatus.fstDownloaded) startReader(format);
                        }
                    });
                }
                break;
        }
    }

    /**
     * A single-format issue always returns its only format, whatever the button asked for.
     * Otherwise 1 selects ePub and any other value selects PDF; for example, 0 on a two-format
     * issue gives pdfFormat.
     */
    private IssueManager.IssueFormat getIssueFormatFromButton(IssueManager im, int formatRequested) {
        return im.hasSingleFormat() ? im.getOnlyIssueFormat() : (formatRequested == 1 ? im.ePubFormat : im.pdfFormat);
    }

    @Override
    public void onButtonSubscribeClick(String guid) {
        subscribe();
    }

    @Override
    public void onButtonCancelClick(String guid) {
        IssueManager im = ProdManager.getInstance().findIssueByGuid(guid);
        // The issue is looked up by guid each time, so the click acts on ProdManager's current
        // issue object.
        im.cancelLoading();
    }

    @Override
    public void onCoverClick(String guid) {
        IssueManager im = ProdManager.getInstance().findIssueByGuid(guid);
        // The dialog is kept in the field so that startReader can dismiss it before launching a
        // reader. Its buttons are routed back to this activity's handlers.
        dlg = new IssueDialog(IssueListActivity.this);
        dlg.setClickListener(IssueListActivity.this);
        dlg.show(im.getListProvider());
    }

    @Override
    public void onButtonUpdateClick(String guid, int issueFormat) {
        final IssueManager im = ProdManager.getInstance().findIssueByGuid(guid);
        final IssueManager.IssueFormat format = getIssueFormatFromButton(im, issueFormat);
        // The question text depends on the format (whole issue, ePub or PDF) and is formatted with
        // the issue name.
        CustomAlert.showConfirm(IssueListActivity.this,
                String.format(getString(im.hasSingleFormat() ? R.string.ask_update_issue : (format.format == Format.fmtEPub ? R.string.ask_update_epub : R.string.ask_update_pdf)), im.issName)).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (((CustomAlert) dialog).getResult() == DialogInterface.BUTTON_POSITIVE) {
                    int resId = (im.hasSingleFormat() ? R.string.busy_title_delete_issue :
                            (format.format == Format.fmtEPub ? R.string.busy_title_delete_epub :
                                    R.string.busy_title_delete_pdf));
                    //noinspection ConstantConditions
                    Utils.Busy.show(IssueListActivity.this, getString(resId));
                    // Update is delete-then-fetch: after the format is deleted, the busy indicator
                    // is hidden and the same format is downloaded again with no completion
                    // listener, so no reader opens afterwards.
                    format.deleteAsync(new TaskListener() {
                        @Override
                        public void onFinished() {
                            Utils.Busy.hide();
                            getIssueAsync(im, wvRender, format.format, null);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onButtonDeleteClick(String guid, int issueFormat) {
        final IssueManager im = ProdManager.getInstance().findIssueByGuid(guid);
        final IssueManager.IssueFormat format = getIssueFormatFromButton(im, issueFormat);
        // Same confirmation and busy flow as onButtonUpdateClick, but the format is only deleted
        // and not downloaded again.
        CustomAlert.showConfirm(IssueListActivity.this,
                String.format(getString(im.hasSingleFormat() ? R.string.ask_delete_issue : (format.format == Format.fmtEPub ? R.string.ask_delete_epub : R.string.ask_delete_pdf)), im.issName)).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (((CustomAlert) dialog).getResult() == DialogInterface.BUTTON_POSITIVE) {
                    int resId = im.hasSingleFormat() ? R.string.busy_title_delete_issue : (format.format == Format.fmtEPub ? R.string.busy_title_delete_epub : R.string.busy_title_delete_pdf);
                    Utils.Busy.show(IssueListActivity.this, getString(resId));
                    format.deleteAsync(new TaskListener() {
                        @Override
                        public void onFinished() {
                            Utils.Busy.hide();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onMenuItemClick(View view) {
        // Dispatches on the clicked view's id. The drawer is closed after any click, including ids
        // that match no case.
        switch (view.getId()) {
            case R.id.miIssueListSubscription:
                subscribe();
                break;
            case R.id.miIssueListLogin:
                login();
                break;
            case R.id.miIssueListFavorites:
                favorites();
                break;
            case R.id.miIssueListPolicy:
                policy();
                break;
            case R.id.miIssueListRestore:
                restore();
                break;
            case R.id.miIssueListSupport:
                support();
                break;
            case R.id.miIssueListSettings:
                settings();
                break;
        }
        drawer.closeDrawer(layDrawerContent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer and consumes the event; all other keys go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawer.isDrawerOpen(layDrawerContent)) drawer.closeDrawer(layDrawerContent);
            else drawer.openDrawer(layDrawerContent);
            return true;
        } else return super.onKeyDown(keyCode, event);
    }

    /**
     * Picks the format object from the Format value: ePub, or PDF for anything else. On an error
     * the message is shown and the caller's listener is not called, so follow-up steps such as
     * opening the reader run only after success. listener may be null.
     */
    private void getIssueAsync(IssueManager im, WebView view, Format f, final TaskListener listener) {
        IssueManager.IssueFormat format = f == Format.fmtEPub ? im.ePubFormat : im.pdfFormat;
        format.getIssueAsync(view, new TaskListener() {
            @Override
            public void onFinished() {
                if (listener != null) listener.onFinished();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                CustomAlert.showError(IssueListActivity.this, errorMessage);
            }
        });
    }

    private void startReader(IssueManager.IssueFormat format) {
        // A still-open issue dialog is dismissed first, so it does not stay above the reader.
        if (dlg != null) {
            dlg.dismiss();
            dlg = null;
        }

        // Open reader for the format
        switch (format.format) {
            case fmtEPub:
                startArtActivity(format.im);
                break;
            case fmtPdf:
                startPdfActivity(format.im);
                break;
        }
    }

    private void startAppActivity(Intent intent) {
        startActivity(intent);
    }

    /**
     * IssueManager.current is set before launch so the reader can reach the issue. The intent is
     * built first, but the last-read index is added only after loadAsync completes, so it reflects
     * the loaded state.
     */
    private void startArtActivity(final IssueManager im) {
        IssueManager.current = im;

        final Intent intent = new Intent();
        intent.setClass(this, ArtViewActivity.class);
        intent.putExtra("artCurrent", true);
        intent.putExtra("issueGuid", im.guid);
        intent.putIntegerArrayListExtra("indexes", im.ePubFormat.getIndexList());

        im.ePubFormat.loadAsync(new TaskListener() {
            @Override
            public void onFinished() {
                intent.putExtra("artShowIndex", im.ePubFormat.lastIndex);
                startAppActivity(intent);
            }
        });
    }

    /**
     * Mirrors startArtActivity for PDF: current issue, guid and page index list first, then the
     * last PDF index after loading.
     */
    private void startPdfActivity(final IssueManager im) {
        IssueManager.current = im;

        final Intent intent = new Intent();
        intent.setClass(this, PdfViewActivity.class);
        intent.putExtra("pdfCurrent", true);
        intent.putExtra("issueGuid", im.guid);
        intent.putIntegerArrayListExtra("indexes", im.pdfFormat.getIndexList());

        im.pdfFormat.loadAsync(new TaskListener() {
            @Override
            public void onFinished() {
                intent.putExtra("pdfShowIndex", im.pdfFormat.lastIndex);
                startAppActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        Stat.getInstance().activityStarted();
        // The timeline event, with an empty argument, is recorded on each start.
        Stat.getInstance().add(Stat.statTimelineOpened, "");
        // Show dialog for first login after installation
        if (AppPref.getInstance().getFirstStart()) {
            if (AppConfig.isLoginEnabled()) {
                final CustomAlert dlg = CustomAlert.showCustom(this, getString(R.string.first_message_login), getString(R.string.button_first_login), getString(R.string.button_first_skip));
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (dlg.getResult() == DialogInterface.BUTTON_POSITIVE) login();
                    }
                });
            }
            AppPref.getInstance().setFirstStart(false);
        }

        // Check message Intents
        String notificationText = getIntent().getStringExtra("notification_text");
        // The extras come from the launching intent. A missing id reads as 0, so every
        // notification without an id shares id 0, and only the first of them is shown in this
        // process.
        final int notificationId = getIntent().getIntExtra("notification_id", 0);
        if (notificationText != null && !displayedIds.contains(notificationId)) {
            CustomAlert.showInfo(this, notificationText);
            displayedIds.add(notificationId);
        }

        // The superclass onStart is called last, after the stats and dialogs above.
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the status listener so ProdManager no longer calls into this activity after it is
        // destroyed.
        removeIssueStateListener();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back here ends the session, not just the screen: the app is marked terminating, all
        // ProdManager work and queued async tasks are cancelled, and the activity finishes.
        CustomApplication.setTerminating(true);
        ProdManager.getInstance().cancelAll();
        removeIssueStateListener();
        AsyncTaskQueue.cancelAll();
        this.finish();
    }

    /**
     * Shows a busy indicator and refreshes subscriptions from the server. On success it reloads
     * the lists: passing null as the caller makes the phone adapter skip no page, so every live
     * tab reloads. On failure it hides the indicator and shows the error.
     */
    private void refreshSubscription() {
        Utils.Busy.show(IssueListActivity.this, getString(R.string.busy_title_refresh_subscritption));
        ProdManager.getInstance().refreshSubscriptionsAsync(new ServerTaskListener() {
            @Override
            public void onFinished() {
                Utils.Busy.hide();
                if (adapter != null) adapter.refreshList(null);
                if (pageView != null) pageView.refreshList();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Utils.Busy.hide();
                CustomAlert.showError(IssueListActivity.this, errorMessage);
            }
        });
    }

    private void setBanner() {
        // The banner must be loaded for the current orientation; otherwise image stays null and
        // the card is hidden at the end.
        boolean landscape = width > height;
        Bitmap image = null;
        BannerData banner = ProdManager.getInstance().getBannerData();
        if (banner != null && banner.getLoaded(landscape)) {
            // Деление на 2 должно быть степенью двойки, если нет - уменьшаем. 2, 4, 8, и т.д.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cardBanner.getLayoutParams();
            int currentWidth = width - lp.leftMargin - lp.rightMargin;
            float ratio;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the image bounds, so nothing is decoded into memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(ProdManager.getInstance().getBannerData().getPath(landscape), options);
            ratio = options.outWidth / (float) currentWidth;
            options.inJustDecodeBounds = false;
            // inSampleSize is the largest power of two not above ratio. For example, a 2048 px
            // image in a 700 px slot gives ratio 2.93, log2 1.55, floor 1, so 2: the image decodes
            // at 1024 px and is scaled to 700 below. A ratio under 2 gives 1. A ratio under 1
            // gives 0 after the int cast, and the decoder treats values below 1 as 1.
            options.inSampleSize = (int)Math.pow( 2, Math.floor(Math.log(ratio)/Math.log(2)) );
            image = BitmapFactory.decodeFile(ProdManager.getInstance().getBannerData().getPath(landscape), options);
            if(image != null) {
                ratio = currentWidth / (float) image.getWidth();
                // The decoded bitmap is scaled to exactly the available width, with its height in
                // proportion; the image view is then sized to match.
                Bitmap scaled = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * ratio), (int) (image.getHeight() * ratio), true);
                imgBanner.setImageBitmap(scaled);
                imgBanner.getLayoutParams().width = scaled.getWidth();
                imgBanner.getLayoutParams().height = scaled.getHeight();
                cardBanner.setVisibility(View.VISIBLE);
                cardBanner.requestLayout();
                // createScaledBitmap can return the same bitmap when the size is unchanged, so the
                // source is recycled only when a new bitmap was made.
                if (image != scaled) image.recycle();
            }
        }
        // Else - hide
        if(image == null) {
            // Covers both no loaded banner and a failed decode: the old bitmap is released from
            // the view and the card is hidden.
            imgBanner.setImageBitmap(null);
            cardBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPurchasesFinished(int resultCode, List<Purchase> purchases) {
        // Only result code 0 triggers a subscription refresh; other codes are ignored here.
        if (resultCode == 0) refreshSubscription();
    }

    @Override
    public void onPurchasesError(int errorCode, String errorMessage) {
        if (!finished) CustomAlert.showError(this, errorMessage);
    }

    @Override
    public void finish() {
        // The flag is set before the superclass finish, so any later callback sees it.
        finished = true;
        super.finish();
    }

    /**
     * One tab page on phones. Its selection index comes from the arguments, while listeners and
     * the activity are set by the pager's adapter. A fragment recreated by the system has no
     * listeners until they are set again.
     */
    public static class IssueListFragment extends Fragment {
        /**
         * Null until onCreateView runs; the setters and the adapter check for that before using
         * it.
         */
        private IssueListPageView root;
        private IssueListItemClickListener listener;
        private RefreshListener refreshListener;
        private int selection;
        private Activity activity;

        public IssueListFragment(){
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments, selection keeps its default of 0.
            if (getArguments() != null) selection = getArguments().getInt(KEY_POSITION);
        }

        // A restored fragment has its view before it gets these, so the view gets them too.
        public void setRefreshListener(RefreshListener refreshListener) {
            this.refreshListener = refreshListener;
            if (root != null) root.setRefreshListener(refreshListener);
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
            if (root != null) root.setActivity(activity);
        }

        public void setItemClickListener(IssueListItemClickListener listener) {
            this.listener = listener;
            if (root != null) root.setItemClickListener(listener);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Listeners set before the view existed are applied here from the stored fields; any
            // still unset are passed as null.
            root = new IssueListPageView(getContext());
            root.setSelection(selection);
            root.setRefreshListener(refreshListener);
            root.setItemClickListener(listener);
            root.setActivity(activity);
            return root;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // The page view writes its state into the fragment's own bundle.
            if (root != null) root.onSaveInstanceState(outState);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            // Restores only when the system passed saved state, which is absent on a first
            // creation.
            if (root != null && savedInstanceState != null) root.onRestoreInstanceState(savedInstanceState);
        }

        public IssueListPageView getRootView() {
            return root;
        }
    }

    /**
     * A non-static inner class: it reads the activity's selectionItems and passes the activity
     * itself as the item click listener. fragments is indexed by page position, and a slot stays
     * null until that page is instantiated.
     */
    private class CustomPagerAdapter extends FragmentPagerAdapter {

        private Activity activity;
        private IssueListFragment[] fragments;

        public CustomPagerAdapter(FragmentManager fm, Activity activity) {
            super(fm);
            fragments = new IssueListFragment[selectionItems.length];
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates the page with only its position argument; all wiring happens in
            // instantiateItem.
            IssueListFragment fragment = new IssueListFragment();
            Bundle args = new Bundle();
            args.putInt(KEY_POSITION, position);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Fragments restored by the FragmentManager never pass through getItem, so each fragment,
         * new or restored, is wired and recorded here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            IssueListFragment fragment = (IssueListFragment) super.instantiateItem(container, position);
            // Relays each page's refresh events to the other pages, so all tabs show the same
            // refresh state.
            fragment.setRefreshListener(new RefreshListener(){
                @Override
                public void onStart(IssueListPageView sender) {
                    startRefresh(sender);
                }

                @Override
                public void onRefreshList(IssueListPageView sender) {
                    refreshList(sender);
                }

                @Override
                public void onFinished(IssueListPageView sender) {
                    endRefresh(sender);
                }
            });
            fragment.setItemClickListener(IssueListActivity.this);
            fragment.setActivity(activity);
            // A later instantiation of the same position replaces the recorded fragment.
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return selectionItems.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are the selection labels in upper case.
            return selectionItems[position].toUpperCase();
        }

        /**
         * Reloads every live page except caller; a null caller reloads all of them.
         */
        public void refreshList(IssueListPageView caller){
            for(IssueListFragment f: fragments)
                if (f != null && f.getRootView() != null && f.getRootView() != caller)
                    f.getRootView().refreshList();
        }

        private int downCounter;
        /**
         * Counts the live pages first, then decrements once per page finish; the outer onFinished
         * fires when the count reaches 0. For two live pages, 2 becomes 1, then 0, and the
         * callback runs. Errors are passed through directly and do not count down. With no live
         * page, no callback fires.
         */
        public void refresh(final ServerTaskListener listener) {
            downCounter = 0;
            for(IssueListFragment f: fragments)
                if (f != null && f.getRootView() != null) downCounter++;
            for(final IssueListFragment f: fragments)
                if (f != null && f.getRootView() != null)
                    f.getRootView().refresh(new ServerTaskListener(listener) {
                        @Override
                        public void onFinished() {
                            downCounter--;
                            if (downCounter == 0 && listener != null) listener.onFinished();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (listener != null) listener.onError(errorCode, errorMessage);
                        }
                    });
        }

        /**
         * Puts every other live page into its refreshing state when one page starts; endRefresh
         * below clears it the same way.
         */
        public void startRefresh(IssueListPageView caller) {
            for(IssueListFragment f: fragments)
                if (f != null && f.getRootView() != null && f.getRootView() != caller)
                    f.getRootView().startRefresh();
        }

        public void endRefresh(IssueListPageView caller) {
            for(IssueListFragment f: fragments)
                if (f != null && f.getRootView() != null && f.getRootView() != caller)
                    f.getRootView().endRefresh();
        }

        /**
         * Unlike the relays above, these apply to every live page, including any that is
         * refreshing.
         */
        public void enableRefreshing() {
            for(IssueListFragment f: fragments)
                if (f != null && f.getRootView() != null) f.getRootView().enableRefreshing();
        }

        public void disableRefreshing() {
            for(IssueListFragment f: fragments)
                if (f != null && f.getRootView() != null) f.getRootView().disableRefreshing();
        }
    }

    /**
     * Resource id 0 is passed because both views are built by hand below. The closed spinner shows
     * medium text and the drop-down rows regular text, and a recycled view is reused when one is
     * given.
     */
    private static class IssueSelectionAdapter extends ArrayAdapter<String> {
        public IssueSelectionAdapter(Context context, String[] selection) {
            super(context, 0, selection);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v;
            if (convertView != null) v = (TextView) convertView;
            else v = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, null);
            v.setTypeface(Fonts.robotoMedium);
            v.setText(getItem(position));
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v;
            if (convertView != null) v = (TextView) convertView;
            else v = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.spinner_drop_item, null);
            v.setTypeface(Fonts.robotoRegular);
            v.setText(getItem(position));
            return v;
        }
    }
}
