/*
 * Checks service-level rules against NLService as hosted by WatchTestBase: which posted
 * notifications count as navigation, how GpsSpeedListener turns a fix into text and a unit, how
 * the licence refusal count is kept, and when ServiceState.buildMessage sends to the watch. Each
 * test starts from the static state that WatchTestBase resets, so it sets only the statics and
 * preferences it relies on. Sends are seen by counting the JSON messages the StandInWatch holds
 * before and after a step.
 */
package calvovio.app.gears3navigation;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The rules the jobs rest on: notification filters, speed text, licence count and buildMessage's send gates. */
public class ServiceRulesTest extends WatchTestBase {
    /**
     * SUB holds time left, distance and arrival joined by middle dots and is the sub-text of every
     * notification posted here.
     */
    private static final String TEXT = "Turn left onto Main Street", SUB = "12 min · 3.4 km · 14:32 ETA";
    private static final String DETECTED = "mapsNotificationDetected", UNITS = "preferences_checkbox_units";

    /**
     * True when either the in-memory flag or the stored preference is set, so assertFalse on it
     * passes only if neither record took the notification as navigation.
     */
    private boolean detected() {
        return ServiceState.mapsPresent || NLService.preferences.getBoolean(DETECTED, false);
    }

    /**
     * Feeds one fix straight to onLocationChanged and returns number and unit joined. For example,
     * 5 m/s gives "18km/h" or "11mph".
     */
    private String fix(GpsSpeedListener gps, float mps) {
        Location location = new Location("gps");
        location.setSpeed(mps);
        gps.onLocationChanged(location);
        return gps.speedText + gps.speedUnit;
    }

    // unknown package, dismissable, shared location, Android Auto, HERE off or "samsung": no navigation
    @Test
    public void notificationFilters() {
        // post() and NLService.preferences need the created service, so it must exist before the
        // first notification.
        startService();
        String maps = NavigationAppPackages.googleMapsPackage, here = NavigationAppPackages.hereMapsPackage;
        String shared = app.getString(R.string.sharedLocationTitle);
        // The null entry is a marker, not a notification. Entries before it are posted with the
        // preferences_checkbox_herewego preference at its default, and entries after it with that
        // preference on. The first hereMapsPackage entry is therefore refused by the preference
        // and the last one only by its title.
        StatusBarNotification[] ignored = {
                navigation("com.example.other", "300 m", TEXT, SUB, true),
                navigation(maps, "300 m", TEXT, SUB, false),
                maps("Your " + app.getString(R.string.sharedLocation).toUpperCase() + " is on", TEXT, SUB),
                maps(shared, "Also " + app.getString(R.string.sharedLocationText) + " Anna", SUB),
                maps("Connected to " + app.getString(R.string.androidAutoIdentifier2), TEXT, SUB),
                navigation(here, "300 m", TEXT, SUB, true),
                null,
                navigation(here, "Samsung Galaxy", TEXT, SUB, true)};
        for (StatusBarNotification sbn : ignored) {
            if (sbn == null) {
                NLService.preferences.edit().putBoolean("preferences_checkbox_herewego", true).commit();
                continue;
            }
            // The title is the assertion message, so a failure names the case that was wrongly
            // taken as navigation.
            post(sbn);
            assertFalse(sbn.getNotification().extras.getString("android.title"), detected());
        }
        // The shared-location title with ordinary text is accepted here, unlike the earlier one
        // whose text carried the sharedLocationText words.
        for (StatusBarNotification sbn : new StatusBarNotification[]{navigation(here, "300 m", TEXT, SUB, true),
                maps("250 m", TEXT, SUB), maps(shared, TEXT, SUB)}) {
            // Both records are cleared before each post, so a pass shows that this notification
            // alone set them.
            ServiceState.mapsPresent = false;
            NLService.preferences.edit().remove(DETECTED).commit();
            post(sbn);
            assertTrue(ServiceState.mapsPresent && NLService.preferences.getBoolean(DETECTED, false));
        }
    }

    // km/h or mph by preference, whole numbers above 10, one decimal below, zero once the fix is older than 2.6 s
    @Test
    public void gpsSpeedText() {
        GpsSpeedListener gps = new GpsSpeedListener();
        // The app context is given by hand because the listener is built outside the service and
        // reads the units preference written below.
        gps.context = app;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean(UNITS, false).commit();
        // 5 m/s × 3.6 = 18 km/h, shown whole; 2 m/s × 3.6 = 7.2 km/h keeps one decimal.
        assertEquals("18km/h", fix(gps, 5));
        assertEquals("7.2km/h", fix(gps, 2));
        prefs.edit().putBoolean(UNITS, true).commit();
        // 2 m/s ≈ 4.47 mph is shown as 4.5; 5 m/s ≈ 11.18 mph is shown as 11.
        assertEquals("4.5mph", fix(gps, 2));
        assertEquals("11mph", fix(gps, 5));
        // Age is measured from lastFixTime against the wall clock. A 2000 ms old fix keeps the
        // last text "11", and a 3000 ms old fix gives "0.0".
        long now = Calendar.getInstance().getTimeInMillis();
        gps.lastFixTime = now - 2000;
        gps.updateSpeedText();
        assertEquals("11", gps.speedText);
        gps.lastFixTime = now - 3000;
        gps.updateSpeedText();
        assertEquals("0.0", gps.speedText);
    }

    // with no stored choice the country decides once (US mph, DE km/h), and the choice is kept
    @Test
    public void gpsUnitsDefaultFollowsCountry() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        GpsSpeedListener gps = new GpsSpeedListener();
        gps.context = app;
        // With no stored units choice, the listener takes the US locale set here, shows mph and
        // stores true.
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals("11mph", fix(gps, 5));
        assertTrue(prefs.getBoolean(UNITS, false));
        // Removing the stored choice lets the German locale decide again, which gives km/h and
        // stores false.
        prefs.edit().remove(UNITS).commit();
        RuntimeEnvironment.setQualifiers("de-rDE");
        assertEquals("18km/h", fix(gps, 5));
        assertFalse(prefs.getBoolean(UNITS, true));
        // Back in the US locale, the stored km/h choice wins, so the result stays "18km/h".
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals("18km/h", fix(gps, 5));
    }

    // only a 561 refusal adds to the count; an allowed answer resets it
    @Test
    public void licenceRefusalCount() {
        startService();
        String key = "license_checks_failed_in_a_row";
        // The count is read after startService, because WatchTestBase leaves valueStore null.
        // Expectations are relative to this start value, so the test does not depend on what the
        // service stored at creation.
        int start = Integer.parseInt(ProviderServiceNew.valueStore.getValue(key));
        LicenseCheckListener listener = new LicenseCheckListener();
        listener.c(561);
        listener.c(291);
        // The stored string and the static counter are both asserted after each step, so the two
        // must stay equal.
        assertEquals(String.valueOf(start + 1), ProviderServiceNew.valueStore.getValue(key));
        assertEquals(start + 1, LicenseCheckListener.consecutiveFailedChecks);
        listener.a(256);
        assertEquals("0", ProviderServiceNew.valueStore.getValue(key));
        assertEquals(0, LicenseCheckListener.consecutiveFailedChecks);
    }

    // a diff of the speed alone waits until staleSpeedSeconds have passed since the last sent event
    @Test
    public void speedOnlyDiffHeldBack() throws Exception {
        startService();
        NLService.preferences.edit().putBoolean("preferences_checkbox_speed", true).putBoolean(UNITS, false).commit();
        startNavigation();
        // Seconds are multiplied before the cast to long, so a fractional staleSpeedSeconds keeps
        // its milliseconds.
        long now = Calendar.getInstance().getTimeInMillis(), stale = (long) (NLService.gpsListener.staleSpeedSeconds * 1000);
        StatusBarNotification s = ServiceState.lastNotification;
        // Copies the last notification with post time now, so the diff built below is not dropped
        // as older than lastEventTime.
        ServiceState.lastNotification = new StatusBarNotification(s.getPackageName(), null, 1, null, s.getUid(), 0,
                s.getNotification(), s.getUser(), null, now);
        int sent = received().size();
        fix(NLService.gpsListener, 5);
        // Only half the window has passed since the last event and only the speed changed, so
        // nothing may be sent.
        WatchSettingsParser.lastEventTime = now - stale / 2;
        ServiceState.buildMessage(app, null, "", true);
        assertEquals(sent, received().size());
        // 500 ms past the window, the speed-only diff goes out. Its payload holds the single speed
        // key, and 5 m/s reads 18 km/h.
        WatchSettingsParser.lastEventTime = now - stale - 500;
        ServiceState.buildMessage(app, null, "", true);
        JSONObject payload = new JSONObject(last().getString("payload"));
        assertEquals(sent + 1, received().size());
        assertEquals(1, payload.length());
        assertTrue(payload.getString("speed").contains("18"));
    }

    // the same message (after the one-off vibration is dropped) is not sent twice, and one older than the last sent event is dropped
    @Test
    public void unchangedAndOutdatedNotSent() throws Exception {
        startService();
        startNavigation();
        ServiceState.buildMessage(app, null, "", true);
        // The count is taken after one more build, so the second build and the repost of the
        // unchanged 250 m notification must add nothing.
        int sent = received().size();
        ServiceState.buildMessage(app, null, "", true);
        post(maps("250 m", TEXT, SUB));
        assertEquals(sent, received().size());
        // With lastEventTime at now, the 200 m notification counts as older than the last event
        // and is dropped. Setting it back to 0 lets the 150 m one through.
        WatchSettingsParser.lastEventTime = Calendar.getInstance().getTimeInMillis();
        post(maps("200 m", TEXT, SUB));
        assertEquals(sent, received().size());
        WatchSettingsParser.lastEventTime = 0;
        post(maps("150 m", TEXT, SUB));
        assertEquals(sent + 1, received().size());
        assertTrue(last().getString("payload").contains("150 m"));
    }

    // watch apps from 411 get "background" instead of "terminate"; 410 gets "terminate" and the session closes
    @Test
    public void terminateByWatchAppVersion() throws Exception {
        startService();
        startNavigation();
        // buildMessage puts the pending watch event into controlString, and watchAppVersion
        // decides under which key it appears.
        WatchSettingsParser.lastWatchEvent = "TERMINATE";
        WatchSettingsParser.watchAppVersion = 411;
        ServiceState.buildMessage(app, null, "", true);
        assertEquals("1", lastControl().optString("background"));
        assertFalse(lastControl().has("terminate"));
        // With "background" the consumer session stays open; only the "terminate" answer for
        // version 410 closes it.
        assertTrue(ServiceState.consumerSessionActive);
        WatchSettingsParser.watchAppVersion = 410;
        ServiceState.buildMessage(app, null, "", true);
        assertEquals("TERMINATE", lastControl().optString("terminate"));
        assertFalse(lastControl().has("background"));
        assertFalse(ServiceState.consumerSessionActive);
    }
}
