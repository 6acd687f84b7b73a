/*
 * Turns a navigation app's notification into a NavInfo. The title, text and sub text extras are
 * read, and the sub text is split on a locale-specific separator. Each part is then classed as
 * arrival marker, distance, clock time or remaining time, and the large icon becomes a bitmap. The
 * locale words and the distance pattern are static and are built by updateLocale, lazily on the
 * first parse. A shared NavigationSession remembers the last instruction, so only a new manoeuvre
 * sets vibration and voice text. The other helpers format times, normalise whitespace, scale
 * bitmaps and encode them as Base64.
 */
package calvovio.app.gears3navigation;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a navigation app's ongoing notification into a NavInfo and holds the text and
 * picture helpers for the watch page.
 */
public class BitmapTextUtils {
    /**
     * Starts non-null so parsing works before any navigation has begun. Replacing it clears
     * lastInstruction, so the first manoeuvre of a new session always counts as new.
     */
    public static NavigationSession navigationSession = new NavigationSession();

    // Locale-dependent words, loaded from res/values/navigation_texts.xml by updateLocale
    private static String separator;
    private static String etaMarker;
    private static String[] units;
    private static Pattern distancePattern;
    /**
     * Indexed in step with units: entry i is the number of metres in one units[i], so both arrays
     * must keep the same order.
     */
    private static final double[] UNIT_METRES = {1000, 1609.344, 0.3048, 1}; //km, mi, ft, m
    /**
     * Any clock time such as 9:05 or 14:32 inside a part.
     */
    private static final Pattern CLOCK_PATTERN = Pattern.compile("\\d{1,2}:\\d{2}");

    public static void updateLocale(Context context) {
        try {
            separator = context.getString(R.string.parse_separator);
            etaMarker = context.getString(R.string.parse_eta_marker);
            // Longer units first, so "km" and "mi" are not read as "m"
            units = new String[]{context.getString(R.string.parse_unit_km), context.getString(R.string.parse_unit_mi),
                    context.getString(R.string.parse_unit_ft), context.getString(R.string.parse_unit_m)};
            // Builds an alternation of the quoted unit words, e.g. km|mi|ft|m for those words.
            // Quoting keeps any regex characters in a translation literal.
            StringBuilder alternatives = new StringBuilder();
            for (String unit : units) {
                alternatives.append(alternatives.length() > 0 ? "|" : "").append(Pattern.quote(unit));
            }
            // A number with either decimal mark, then a unit that ends the word ("12 min" is no distance)
            distancePattern = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*(" + alternatives + ")(?!\\p{L})", Pattern.CASE_INSENSITIVE);
            Log.i("BitmapTextUtils", "texts loaded for " + Locale.getDefault());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Title: distance to the next manoeuvre. Text: the instruction. Sub text, e.g.
     * "12 min · 3.4 km · 14:32 ETA": remaining time, remaining distance and arrival time.
     */
    public static NavInfo parseNotification(Context context, StatusBarNotification sbn) {
        // Lazy first load, so parsing works even if updateLocale has not been called yet.
        if (distancePattern == null) {
            updateLocale(context);
        }
        NavInfo info = new NavInfo();
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        info.timestamp = sbn.getPostTime();
        info.icon = largeIcon(context, notification);

        if (extras != null) {
            info.detail = text(extras, Notification.EXTRA_TITLE);
            String instruction = text(extras, Notification.EXTRA_TEXT);
            info.instruction = instruction != null ? instruction : "";
            String subText = text(extras, Notification.EXTRA_SUB_TEXT);

            if (subText != null) {
                // Parts are tested in order: arrival marker first, then distance, then clock time,
                // and the first part left over is the remaining time. With the sub text above and
                // ETA as the marker, 12 min goes to etaText. 3.4 km goes to arrivalText with
                // distanceMeters 3400, and 14:32 ETA goes to distanceText as 14:32.
                for (String part : subText.split(Pattern.quote(separator))) {
                    part = trimText(part);
                    Matcher distance = distancePattern.matcher(part);
                    if (part.isEmpty()) {
                        continue;
                    } else if (part.toLowerCase().contains(etaMarker.toLowerCase())) {
                        // The marker is removed without regard to case, and the rest, the clock
                        // time, is kept.
                        info.distanceText = trimText(part.replaceAll("(?i)" + Pattern.quote(etaMarker), ""));
                    } else if (distance.find()) {
                        info.arrivalText = part;
                        info.distanceMeters = toMetres(distance.group(1), distance.group(2));
                    } else if (CLOCK_PATTERN.matcher(part).find()) {
                        info.distanceText = part;
                    } else if (info.etaText == null) {
                        info.etaText = part;
                    }
                }
            }
        }

        // A new manoeuvre vibrates and, when voice output is on, is spoken
        NavigationSession session = navigationSession;
        // An empty instruction or a repeat of the last one leaves vibrate and voiceText null, so a
        // mere distance update neither buzzes nor speaks.
        if (session != null && !info.instruction.isEmpty() && !info.instruction.equals(session.lastInstruction)) {
            session.lastInstruction = info.instruction;

            // Uses the running service's preferences and falls back to the default shared
            // preferences when the service has none.
            SharedPreferences prefs = NLService.preferences;
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // -1 is off, 0 short, 1 long, 2 longest
            String vibDuration = prefs.getString("preferences_listpref_vibduration", "0");
            // The values 0, 1 and 2 give 0200, 0500 and 1000. -1 or any other value gives 0000.
            info.vibrate = vibDuration.equals("0") ? "0200" : vibDuration.equals("1") ? "0500" : vibDuration.equals("2") ? "1000" : "0000";

            if (prefs.getBoolean("preferences_checkbox_voiceoutput", false)) {
                info.voiceText = info.instruction;
            }
        }

        Log.i("parseNotification", formatTime(info.timestamp) + " " + info.detail + " | " + info.instruction + " | " + info.distanceText + " | " + info.etaText + " | " + info.arrivalText + " | " + info.distanceMeters + "m vibrate:" + info.vibrate);
        return info;
    }

    private static String text(Bundle extras, String key) {
        // A missing key gives null. A present value has whitespace runs collapsed and is trimmed.
        CharSequence value = extras.getCharSequence(key);
        return value != null ? trimText(value.toString()) : null;
    }

    private static long toMetres(String number, String unit) {
        // A comma decimal mark becomes a point, so 0,5 with mi parses as 0.5 and gives
        // Math.round(0.5 × 1609.344) = 805 metres.
        double value = Double.parseDouble(number.replace(',', '.'));
        // Compared without regard to case, matching the CASE_INSENSITIVE distance pattern. A unit
        // found in no entry is taken as metres.
        for (int i = 0; i < units.length; i++) {
            if (units[i].equalsIgnoreCase(unit)) {
                return Math.round(value * UNIT_METRES[i]);
            }
        }
        return Math.round(value);
    }

    // The large icon holds the manoeuvre picture, as a Bitmap or, from API 23, as an Icon
    private static Bitmap largeIcon(Context context, Notification notification) {
        try {
            Parcelable large = notification.extras != null ? notification.extras.getParcelable(Notification.EXTRA_LARGE_ICON) : null;
            // A bitmap stored directly in the extras is returned as it is.
            if (large instanceof Bitmap) {
                return (Bitmap) large;
            }
            Icon icon = Build.VERSION.SDK_INT >= 23 ? notification.getLargeIcon() : null;
            Drawable drawable = icon != null ? icon.loadDrawable(context) : null;
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            } else if (drawable != null) {
                // Other drawables are drawn onto a new ARGB_8888 bitmap at their intrinsic size.
                // Drawables without one report -1, so each side is at least 1 pixel.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No icon, or any failure while loading it, gives null.
        return null;
    }

    public static String formatTime(long millis) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII.
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    public static String trimText(String text) {
        // Runs of spaces, tabs and line breaks become a single space, then the ends are trimmed.
        // null passes through.
        return text == null ? null : text.replaceAll("\\s+", " ").trim();
    }

    // Scales the longer side to size, keeping the aspect ratio
    public static Bitmap scaleBitmap(Bitmap bitmap, int size, boolean filter) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Returns the same bitmap for a non-positive size, an empty bitmap, or one whose longer
        // side already equals size. Smaller bitmaps are scaled up.
        if (size <= 0 || longer <= 0 || longer == size) {
            return bitmap;
        }
        // For a 200×100 bitmap and size 100 the factor is 0.5, giving 100×50. Math.max stops a
        // very thin side from rounding to 0, which createScaledBitmap rejects.
        float factor = (float) size / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)), Math.max(1, Math.round(bitmap.getHeight() * factor)), filter);
    }

    public static String toBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, stream);
        // NO_WRAP leaves out line breaks, so the text can go straight into a data URI.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
