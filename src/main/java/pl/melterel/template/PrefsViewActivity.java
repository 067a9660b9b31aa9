/*
 * Shows the settings screen: two switches write booleans straight into the default shared
 * preferences as the user flips them, and a row opens the about dialog. onCreate only builds the
 * screen when the app's data is loaded or ProdManager is in a full load; otherwise it finishes and
 * restarts the app. The start/stop and resume/pause hooks report the screen's visible lifetime to
 * the Stat singleton and to the app-events logger.
 */
package pl.melterel.template;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.facebook.appevents.AppEventsLogger;

/**
 * Settings: the two switches AppPref reads (PREF_LOGS, PREF_STAT in the default preferences, both
 * true by default) and an entry opening AboutDialog.
 */
public class PrefsViewActivity extends AppCompatActivity {

    private static final String TAG = "PrefsViewActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.prefs);

        // Both conditions must fail to restart; the return keeps the toolbar and switches from
        // being bound on an activity that is already finishing.
        if (!CustomApplication.isDataLoaded() && !ProdManager.getInstance().isFullLoading()) {
            restart();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbarPrefs);
        setSupportActionBar(toolbar);
        // The navigation arrow acts as back by simply finishing this activity.
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setTitle(R.string.menu_settings);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        initSwitch(prefs, R.id.swPrefsLogs, "PREF_LOGS");
        initSwitch(prefs, R.id.swPrefsStat, "PREF_STAT");

        findViewById(R.id.labPrefsAbout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AboutDialog(PrefsViewActivity.this).show();
            }
        });

        // Phones are held in portrait (either way up, by sensor); tablets keep any orientation.
        if (!Utils.isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * A missing key reads as true, so a fresh install shows both switches on; each change is
     * written with commit(), which writes synchronously, so the value is stored before the
     * listener returns.
     */
    private void initSwitch(final SharedPreferences prefs, int id, final String key) {
        SwitchCompat sw = findViewById(id);
        // The state is set before the listener is attached, so loading it does not write it back.
        sw.setChecked(prefs.getBoolean(key, true));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                prefs.edit().putBoolean(key, isChecked).commit();
            }
        });
    }

    private void restart() {
        finish();
        CustomApplication.restart();
    }

    @Override
    protected void onStart() {
        // Every start counts as an activity start and logs an open event with an empty detail;
        // onStop balances it with activityStopped.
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
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause, so the logger sees the resumed span.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }
}
