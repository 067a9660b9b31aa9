/*
 * Startup screen that applies fullscreen flags and a logo, then runs a chain of asynchronous
 * steps. The steps are purchase setup, the full product load, error upload once prices arrive,
 * push registration and optional thumbnail deletion. It then opens IssueListActivity no sooner
 * than one second after onCreate. The terminating flag, set by the back button, is checked between
 * steps so the chain stops, and canDisplay prevents error dialogs after state is saved or the
 * window detaches.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.FirebaseApp;

import java.util.Date;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    private RelativeLayout layMain;
    private ImageView imgLogo;
    private MainHandler handler = new MainHandler(this);
    private boolean finished, terminating, setupPurchaseDone;
    private FirebaseApp firebaseApp;
    private long startTime;
    private boolean canDisplay = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resets the application-wide terminating and loaded flags for this launch before the
        // activity is created.
        CustomApplication.setTerminating(false);
        CustomApplication.setDataLoaded(false);
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.first);

        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        // From API 18 the immersive hide flags are added; the layout flags below need API 16, and
        // older versions fall back to the plain hide flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        else
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

        decorView.setSystemUiVisibility(uiOptions);

        // Read by startIssuesActivity to keep the screen up for a minimum time.
        startTime = (new Date()).getTime();

        layMain = findViewById(R.id.layMainMain);
        layMain.setBackgroundColor(AppConfig.getStartupColor());

        imgLogo = findViewById(R.id.imgMainLogo);
        imgLogo.setImageResource(Utils.isTablet ? R.drawable.startup_logo_tablet : R.drawable.startup_logo_phone);

        Stat.getInstance().open();
        Stat.getInstance().add(Stat.statApplicationActivate, "");

        // Phones are locked to portrait, while tablets keep any orientation.
        if (!Utils.isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setupPurchases();
    }

    /**
     * Once state is saved, later load errors no longer show a dialog.
     */
    protected void onSaveInstanceState(Bundle outState) {
        canDisplay = false;
        super.onSaveInstanceState(outState);
    }

    /**
     * Success and error both continue to loading; setupPurchaseDone makes sure loading starts at
     * most once even if both callbacks fire.
     */
    private void setupPurchases() {
        PurchaseManager.getInstance().setup(new TaskListener() {
            public void onFinished() {
                if (!terminating && !setupPurchaseDone)
                    startLoading();
                setupPurchaseDone = true;
            }

            public void onError(int errorType, String errorMsg) {
                if (!terminating && !setupPurchaseDone)
                    startLoading();
                setupPurchaseDone = true;
            }
        });
    }

    private void startLoading() {
        ProdManager.getInstance().loadFullAsync(this, new ServerTaskListener() {
            public void onLoadStepFinished(LoadStep loadStep) {
                // Of all load steps, only the prices step moves the chain on.
                if ((loadStep == LoadStep.lsPrices) && !terminating) {
                    sendErrors();
                }
            }

            // Offers retry or close. Retry reruns the whole load on the UI thread, and close marks
            // the activity finished so onBackPressed ignores later presses.
            public void onError(int errorType, String errorMsg) {
                if (!terminating && MainActivity.this.canDisplay) {
                    CustomAlert alert = new CustomAlert(MainActivity.this);
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            if (((CustomAlert) dialog).getResult() == DialogInterface.BUTTON_POSITIVE)
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        startLoading();
                                    }
                                });
                            else {
                                finished = true;
                                MainActivity.this.finish();
                            }
                        }
                    });
                    alert.showAlert(errorMsg, getString(R.string.button_retry), getString(R.string.button_close_app), null);
                }
            }

            // Arrives after onBackPressed cancelled a running load, and completes the shutdown it
            // deferred.
            public void onCanceled() {
                if (terminating) {
                    endApplication();
                }
            }
        });
    }

    private void sendStat() {
        Stat.getInstance().sendAsync(new TaskListener() {
            public void onFinished() {
                sendErrors();
            }

            public void onError(int errorType, String errorMsg) {
                sendErrors();
            }

        });
    }

    /**
     * The chain moves on to registration whether the error upload succeeds or fails.
     */
    private void sendErrors() {
        ErrorReporter.getInstance().sendAsync(new TaskListener() {
            public void onFinished() {
                if (!terminating) {
                    register();
                }
            }

            public void onError(int errorType, String errorMsg) {
                if (!terminating) {
                    register();
                }
            }
        });
    }

    private void register() {
        // Firebase is initialised only when push is enabled. A stored registration id is sent only
        // if it is non-empty and not yet marked as sent, and thumbnail deletion follows in every
        // case.
        if (AppConfig.isPushEnabled()) {
            firebaseApp = FirebaseApp.initializeApp(getApplicationContext());
            String registrationId = AppPref.getInstance().getRegistrationId();
            boolean sent = AppPref.getInstance().getRegistrationIdSent();
            if (!registrationId.equals("") && !sent) {
                ProdManager.getInstance().sendRegistrationIdAsync(this, registrationId, null);
            }
        }

        deleteThumbs();
    }

    /**
     * When the preference asks for it, thumbs of every issue manager are deleted off the UI
     * thread. The preference is cleared afterwards, and the list opens unless the user is backing
     * out.
     */
    private void deleteThumbs() {
        if (AppPref.getInstance().getDeleteThumbs()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    for (IssueManager manager : ProdManager.getInstance().getIssueList())
                        manager.deleteThumbs();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    AppPref.getInstance().setDeleteThumbs(false);
                    if (!terminating)
                        startIssuesActivity();
                }
            }.execute();
        } else
            startIssuesActivity();
    }

    // Keeps the startup screen visible for at least one second
    private void startIssuesActivity() {
        // For example, 300 ms after onCreate the delay is 700 ms, and after 1500 ms it is 0.
        long delay = Math.max(1000L - ((new Date()).getTime() - startTime), 0);
        handler.sendEmptyMessageDelayed(MainHandler.MSG_ISSUES, delay);
    }

    private void doStartIssuesActivity() {
        Intent intent = new Intent();
        intent.setClass(this, IssueListActivity.class);
        // Forwards the notification text and id from the launching intent, with the id defaulting
        // to 0.
        intent.putExtra("notification_text", getIntent().getStringExtra("notification_text"));
        intent.putExtra("notification_id", getIntent().getIntExtra("notification_id", 0));
        startActivity(intent);
        finished = true;
        MainActivity.this.finish();
    }

    /**
     * Skips the default back handling. A running load is cancelled and the shutdown finishes in
     * onCanceled; otherwise the app ends at once. The pending list message is removed first so it
     * cannot fire during shutdown.
     */
    public void onBackPressed() {
        if (!finished) {
            CustomApplication.setTerminating(true);
            terminating = true;

            handler.removeMessages(MainHandler.MSG_ISSUES);
            if (ProdManager.getInstance().isFullLoading()) {
                ProdManager.getInstance().cancelFullLoading();
            } else {
                endApplication();
            }

        }
    }

    public void onDetachedFromWindow() {
        canDisplay = false;
        super.onDetachedFromWindow();
    }

    /**
     * Stops statistics tracking and cancels every queued async task before closing the activity.
     */
    private void endApplication() {
        Stat.getInstance().activityStopped();
        AsyncTaskQueue.cancelAll();
        finished = true;
        MainActivity.this.finish();
    }

    /**
     * Delivers the delayed message that opens the issue list, skipping it if the activity is
     * terminating.
     */
    private static class MainHandler extends Handler {
        private static final int MSG_ISSUES = 1; // starts the issue list activity

        private MainActivity activity;

        public MainHandler(MainActivity activity) {
            this.activity = activity;
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ISSUES:
                    if (!activity.terminating) activity.doStartIssuesActivity();
                    break;
            }
        }

    }

}
