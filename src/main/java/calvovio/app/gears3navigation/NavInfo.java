/*
 * Plain data filled by BitmapTextUtils.parseNotification and read when pages and messages for the
 * watch are built. Any field the notification lacked stays null.
 */
package calvovio.app.gears3navigation;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * One parsed navigation message. The text fields go to NavigationHtmlBuilder.buildHtmlPages in
 * this order: detail as distance, distanceText as eta, etaText as time, arrivalText as
 * distanceLong, durationText as clock.
 */
public class NavInfo {
    public Bitmap icon;
    public String detail; //distance to the next manoeuvre
    /**
     * Starts empty rather than null, so parseNotification can call isEmpty and equals on it
     * whatever the notification held.
     */
    public String instruction = "";
    public String distanceText; //arrival time
    public String etaText; //remaining time
    public String arrivalText; //remaining distance
    public String durationText; //left null: no parser fills it; shown after the arrival time with the "true" ETA choice
    public String speedText;
    /**
     * Four-digit duration set only when the manoeuvre is new; 0000 means off.
     */
    public String vibrate;
    public String vibratePattern;
    public String voiceText;
    public long timestamp;
    public long distanceMeters; //remaining route distance in metres
    public boolean skipIconCheck;
    public HashMap<String, String> htmlPages;
}
