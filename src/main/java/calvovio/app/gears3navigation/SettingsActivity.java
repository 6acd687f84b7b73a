/*
 * Shows the preferences from R.xml.preferences and publishes itself as instance while alive, so
 * other code can reach the open screen. Its only logic ticks the speed box once the location
 * permission is granted.
 */
package calvovio.app.gears3navigation;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

/**
 * The preference screen over the settings in the default shared preferences. WatchSettingsParser
 * asks it for the location permission (request code 8) when the watch switches speed on.
 */
public class SettingsActivity extends PreferenceActivity {

    public static SettingsActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded so that destroying an older screen does not clear a newer one.
        if (instance == this)
            instance = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the watch asked for speed: tick the box once the location permission is granted
        if (requestCode == 8 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i("GpsSpeed", "permission granted - speed box ticked");
            ((CheckBoxPreference) findPreference("preferences_checkbox_speed")).setChecked(true);
        }
    }
}
