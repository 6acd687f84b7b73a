/*
 * Shows, on every resume, whether notification access is granted and whether a navigation
 * notification has been recorded in the default shared preferences. It offers one button to the
 * system notification-access settings and one to SettingsActivity. Static fields expose the live
 * screen and its lifecycle state to other code. The poll timer colours the maps indicator through
 * setTestColorRed, and terminate finishes the screen from any thread.
 */
package calvovio.app.gears3navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The launcher screen: shows whether notification access is on and whether a navigation
 * notification was ever seen, links to the notification-access settings and opens the settings.
 */
public class AdministrationActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the screen being
     * destroyed, so a newer screen keeps its reference.
     */
    public static AdministrationActivity instance = null;
    public static boolean started = false;
    public static boolean isActive = false;
    public static boolean isPaused = false;
    public static long startTimeMillis = 0;
    public static long lastStartMillis = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_administration);
        instance = this;
        // Both stamps start equal. The poll timer measures from startTimeMillis, as the
        // administrationScreen test shows by moving it back.
        startTimeMillis = Calendar.getInstance().getTimeInMillis();
        lastStartMillis = startTimeMillis;

        // each click is counted: the poll timer leaves the indicator alone once the link was used
        findViewById(R.id.admin_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AdministrationActivity.this);
                preferences.edit().putLong("link_click_count", preferences.getLong("link_click_count", 0) + 1).apply();
                // If no activity handles the action, startActivity throws and the exception is
                // logged. The click was already counted above.
                try {
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.admin_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AdministrationActivity.this, SettingsActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        isPaused = false;
        // Read on every resume, so coming back from the access settings shows the current state
        // without reopening the screen.
        boolean mapsNotificationDetected = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("mapsNotificationDetected", false);
        ((TextView) findViewById(R.id.admin_access_status)).setText(ServiceState.isNotificationEnabled(this) ? R.string.admin_access_on : R.string.admin_access_off);
        ((TextView) findViewById(R.id.admin_maps_status)).setText(mapsNotificationDetected ? R.string.admin_maps_seen : R.string.admin_maps_missing);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        started = false;
        // Guarded so that destroying an older screen does not clear the reference to a newer one.
        if (instance == this)
            instance = null;
    }

    // called from the poll timer's thread
    public void setTestColorRed() {
        // Views may only be changed on the UI thread, so the colour change is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.admin_maps_status)).setTextColor(Color.RED);
            }
        });
    }

    public static void terminate(Context context) {
        // Read once into a local so the posted Runnable finishes this screen even if instance is
        // cleared or replaced before it runs. With no live screen nothing happens.
        final AdministrationActivity activity = instance;
        if (activity != null) {
            Log.i("AdministrationActivity", "terminate");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }
}
