/*
 * Turns GPS location callbacks into a speed string for display. onLocationChanged stores the
 * reported speed in metres per second and the fix time, then calls updateSpeedText.
 * updateSpeedText zeroes the speed when the last fix is too old and picks metric or imperial units
 * from shared preferences, seeding that preference from the device country on first use. It then
 * formats speedText and speedUnit, which callers read from the public fields. Because
 * updateSpeedText is public, calling it between fixes lets a silent GPS feed fall to 0.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

public class GpsSpeedListener implements LocationListener {

    public LocationManager locationManager;
    public Context context;
    public String speedText = "0";
    public double speedMps = 0;
    public String speedUnit = "km/h";

    public long lastFixTime;
    public double staleSpeedSeconds = 3;

    public GpsSpeedListener() {
        super();

        // Seeding lastFixTime with the construction time gives the staleness check a baseline
        // before any fix has arrived.
        lastFixTime = Calendar.getInstance().getTimeInMillis();
    }

    // set speed value from speedMps value and user preferences
    public void updateSpeedText(){

        long currentTime = Calendar.getInstance().getTimeInMillis();

        long msDifference = currentTime-lastFixTime;

        // Dividing by 1000.0 keeps the fraction, so a gap of 2700 ms becomes 2.7 s and already
        // counts as stale.
        float secondsAgo = (float)(msDifference / 1000.0);

        // If last location report is older than 2.6 seconds, set speed to 0
        if (secondsAgo>2.6){
            speedMps = 0;
        }


        SharedPreferences preferences;
        if(NLService.preferences!=null)
            preferences= NLService.preferences;
        else
            preferences = PreferenceManager.getDefaultSharedPreferences(context);


        // show speed according to country on first use
        if ( ! preferences.contains("preferences_checkbox_units")) {


            Locale locale = this.context.getResources().getConfiguration().locale;
            String country = locale.getCountry();
            boolean isImperial = false;
            if (country != null) {
                // Any other country code, including an empty one, starts in metric. The choice is
                // written only when the key is absent, so later runs keep whatever the user or the
                // watch set.
                if (country.equals("US") || country.equals("GB") || country.equals("LR") || country.equals("MM")) {
                    isImperial = true;
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("preferences_checkbox_units", isImperial);
            editor.apply();

        }

        double displayedSpeed;

        if(!preferences.getBoolean("preferences_checkbox_units", false)) {
            // Metres per second to km/h: 10 m/s * 3600 / 1000 = 36 km/h.
            displayedSpeed = (speedMps * 3600 / 1000);
            speedUnit = this.context.getString(R.string.kmh).replace(" ", "");

        } else {
            // Metres per second to mph: 10 m/s * 2.2369 ≈ 22.4 mph.
            displayedSpeed = (speedMps * 2.2369);
            speedUnit = this.context.getString(R.string.mph).replace(" ", "");
        }

        //adjust precision for low speeds
        if (displayedSpeed > 10) {
            speedText = (String.format("%.0f", displayedSpeed));
        } else {
            speedText = (String.format("%.1f", displayedSpeed));
        }


        Log.i("GpsSpeed", "onLocationChanged " + speedText);

    }



    @Override
    public void onLocationChanged(Location location) {
        speedMps = location.getSpeed();

        // The time is recorded before updateSpeedText runs, so the fresh fix is never judged
        // stale.
        lastFixTime = Calendar.getInstance().getTimeInMillis();

        updateSpeedText();

        Log.i("GpsSpeed", "onLocationChanged " + speedText);

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
