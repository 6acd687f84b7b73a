/*
 * Robolectric tests that drive the app the way the phone and the watch would. Each test starts the
 * notification service, then posts navigation notifications or sends watch status strings through
 * StandInWatch. It then checks the static state in ServiceState, NLService and
 * WatchSettingsParser, the stored preferences, and the JSON messages the watch received. The
 * helpers here read the last message's payload as JSON and open a provider session.
 */
package calvovio.app.gears3navigation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.samsung.android.sdk.accessory.StandInWatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.Calendar;
import java.util.HashMap;

/** One short test for each job of the app, as the host and the watch run it. */
public class JobsTest extends WatchTestBase {

    /**
     * The payload field holds the page fields as a JSON string, so it is parsed a second time.
     */
    private JSONObject lastPayload() throws Exception {
        return new JSONObject(last().getString("payload"));
    }

    private void openProviderSession() {
        // Has the watch connect to the current provider agent. The assertion fails if connect
        // returns null.
        assertNotNull(StandInWatch.connect(ProviderServiceNew.getInstance()));
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void serviceStartUp() {
        // Written before startService, so the check below shows that a stored watch height is
        // loaded on startup.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("device_watchResoultionHeight", 400).commit();
        startService();
        assertSame(service, NLService.getInstance());
        assertEquals(400, WatchSettingsParser.screenHeight);
        assertTrue(NavigationAppPackages.knownNavigationPackages.contains(NavigationAppPackages.googleMapsPackage));
        assertSame(ConsumerServiceNew.getInstance(), NLService.consumerService);
        assertSame(ProviderServiceNew.getInstance(), NLService.providerService);
        // Startup ends at one licence refusal in a row. licenceCheck shows the same step with 49
        // becoming 50.
        assertEquals("1", ProviderServiceNew.valueStore.getValue("license_checks_failed_in_a_row"));
        // The service listens for locale changes, which start the licence check again in
        // localeChange.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_LOCALE_CHANGED)));
        assertNotNull(NLService.gpsListener);
        assertNotNull(NLService.tracker);
    }

    @Test
    public void detectNavigation() {
        // The location permission lets the service register its GPS listener once navigation is
        // detected.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        startService();
        // A notification from a package outside the known list leaves mapsPresent false.
        post(navigation("com.example.other", "250 m", "Turn left", null, true));
        assertFalse(ServiceState.mapsPresent);
        post(maps("250 m", "Turn left", "12 min · 3.4 km · 14:32 ETA"));
        assertTrue(ServiceState.mapsPresent);
        assertNotNull(BitmapTextUtils.navigationSession);
        // Detection is remembered in the preferences, which the administration screen and the
        // watch pages read.
        assertTrue(NLService.preferences.getBoolean("mapsNotificationDetected", false));
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().contains(NLService.gpsListener));
        // Destroying the service removes the GPS listener.
        controller.destroy();
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().contains(NLService.gpsListener));
    }

    @Test
    public void bringWatchAppUp() throws Exception {
        startService();
        startNavigation();
        assertTrue(ServiceState.consumerSessionActive);
        assertFalse(ServiceState.ready);

        // with a session open, the change into navigation launches the watch app
        StatusBarNotification sbn = maps("250 m", "Turn left", "12 min");
        post(sbn);
        // Removing the notification ends navigation, so the next post is a change back into
        // navigation.
        removeAll(sbn);
        ServiceState.lastCheckMillis = 0;
        post(maps("200 m", "Turn left", "12 min"));
        boolean launched = false;
        // Every received message is scanned, since the launch command need not be the last one
        // sent.
        for (JSONObject message : received()) {
            launched |= message.getString("controlString").equals("{\"p_launch\":\"1\"}");
        }
        assertTrue(launched);
        assertEquals(2, NLService.preferences.getLong("launch_count", 0)); //counted, then moved on by buildMessage
        // The analytics events record which navigation app was seen.
        assertTrue(FirebaseAnalytics.getInstance(app).events.toString().contains("MapsApp"));
    }

    @Test
    public void forwardNavigation() throws Exception {
        startService();
        startNavigation();
        // An INITIAL status from the watch gets the full page in main. It holds the icon as a PNG
        // data URI, the distance, the instruction, and the arrival time followed by the remaining
        // time.
        watchSends(INITIAL);
        String page = lastPayload().getString("main");
        assertTrue(page.contains("src=\"data:image/png;base64,"));
        assertTrue(page.contains("<b><span>250 m</span></b>"));
        assertTrue(page.contains("<span>Turn left onto Main Street</span>"));
        assertTrue(page.contains("14:32 12 min</div>"));
        // maps 1 tells the watch that navigation is on; navigationEnded sees it drop to 0.
        assertEquals("1", lastControl().getString("maps"));

        // A later update sends only the fields that changed: the distance differs, the instruction
        // does not, and no full page is built.
        post(maps("150 m", "Turn left onto Main Street", "12 min · 3.4 km · 14:32 ETA"));
        JSONObject payload = lastPayload();
        assertFalse(payload.has("main"));
        assertTrue(payload.getString("distance").contains("150 m"));
        assertFalse(payload.has("instruction"));
        // 3.4 km reaches the watch as 3400 metres in the control field.
        assertEquals("3400", lastControl().getString("m_dist"));

        // a change that fails to reach the watch is sent again over the next connection
        StandInWatch.sockets.get(0).close();
        // Posted while the socket is closed, so this change fails to reach the watch.
        post(maps("100 m", "Turn right onto High Street", "11 min · 3.3 km · 14:32 ETA"));
        // Reconnects the consumer session. The repeated post then carries the instruction again,
        // because the failed send never arrived.
        ConsumerServiceNew.getInstance().findPeers();
        post(maps("100 m", "Turn right onto High Street", "11 min · 3.3 km · 14:32 ETA"));
        assertTrue(lastPayload().getString("instruction").contains("High Street"));
    }

    @Test
    public void watchStates() throws Exception {
        startService();
        openProviderSession();
        // Without notification access, the page asks for it and the administration screen is
        // opened.
        setNotificationAccess(false);
        ServiceState.buildMessage(service, null, "", true);
        assertTrue(lastPayload().getString("main").contains(app.getString(R.string.notificationAccessWatch1)));
        assertEquals(AdministrationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        setNotificationAccess(true);
        // A session 61 seconds old, with no navigation notification ever detected, gets the maps
        // hint.
        ServiceState.sessionStartMillis = Calendar.getInstance().getTimeInMillis() - 61_000;
        ServiceState.buildMessage(service, null, "", true);
        assertTrue(lastPayload().getString("main").contains(app.getString(R.string.notificationMapsWatch1)));

        NLService.preferences.edit().putBoolean("mapsNotificationDetected", true).commit();
        // Once a notification has been detected, a session 601 seconds old shows the exit text.
        ServiceState.sessionStartMillis = Calendar.getInstance().getTimeInMillis() - 601_000;
        ServiceState.buildMessage(service, null, "", true);
        assertTrue(lastPayload().getString("main").contains(app.getString(R.string.nav_exit)));

        // A fresh session answering INITIAL shows the waiting text.
        ServiceState.sessionStartMillis = Calendar.getInstance().getTimeInMillis();
        ServiceState.buildMessage(service, null, "INITIAL", true);
        assertTrue(lastPayload().getString("main").contains(app.getString(R.string.nav_wait)));

        // With 50 refusals in a row, the page is the licence message.
        LicenseCheckListener.consecutiveFailedChecks = 50;
        ServiceState.buildMessage(service, null, "", true);
        assertTrue(lastPayload().getString("main").contains("License check failed"));
    }

    @Test
    public void navigationEnded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        startService();
        startNavigation();
        NLService.preferences.edit().putLong("launch_count", 2).commit();
        // Removing the last navigation notification ends navigation. Presence is cleared, ready is
        // set, GPS stops, maps 0 and a terminate control are sent, and the consumer session
        // closes.
        removeAll(ServiceState.lastNotification);
        assertFalse(ServiceState.mapsPresent);
        assertTrue(ServiceState.ready);
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().contains(NLService.gpsListener));
        assertEquals("0", lastControl().getString("maps"));
        assertEquals("TERMINATE", lastControl().getString("terminate")); //the service starts with watch app version 410
        assertFalse(ServiceState.consumerSessionActive);
    }

    @Test
    public void watchStatusMessages() throws Exception {
        startService();
        openProviderSession();
        // The session is made 200 seconds old before the first status message.
        ServiceState.sessionStartMillis = Calendar.getInstance().getTimeInMillis() - 200_000;
        // The assertions below show which values the parser takes from this status string and what
        // it starts and sends in answer to INITIAL.
        watchSends("x!412;400;400;1;0,9;0;0;true;INITIAL;0;car;R760");
        assertEquals(400, WatchSettingsParser.screenWidth);
        assertEquals(412, WatchSettingsParser.watchAppVersion);
        assertEquals(158, WatchSettingsParser.ringRadius);
        assertEquals(400, NLService.preferences.getInt("device_watchResoultionHeight", 0));
        assertEquals(0.8, WatchSettingsParser.brightness, 0.001);
        assertEquals("google.navigation:", shadowOf(app).getNextStartedActivity().getData().toString());
        assertTrue(lastPayload().getString("main").contains(app.getString(R.string.nav_wait)));
        assertEquals("0.80", lastControl().getString("bright"));

        // VISIBILITY-BG marks the screen as off and stops the poll timer.
        watchSends("x!412;400;400;1;0.9;0;0;false;VISIBILITY-BG;0;car;R760");
        assertFalse(WatchSettingsParser.screenOn);
        assertNull(WatchSettingsParser.pollTimer);
        // With the service instance cleared, VISIBILITY-FG still restarts the timer and keeps the
        // session in the foreground.
        NLService.instance = null;
        watchSends("x!412;400;400;1;0.9;0;0;true;VISIBILITY-FG;0;car;R760");
        assertNotNull(WatchSettingsParser.pollTimer);
        assertTrue(ServiceState.keepSessionInForeground);
    }

    @Test
    public void settingsChangedOnWatch() throws Exception {
        startService();
        startNavigation();
        // pref:dim:true switches on the energy-saving preference on the phone.
        watchSends("x!411;360;360;1;0.8;0;0;true;pref:dim:true;0;car;R760");
        assertTrue(NLService.preferences.getBoolean("preferences_checkbox_energysaving", false));

        // Speed is not switched on at once. SettingsActivity is opened with tickSpeedBox so the
        // location permission can be asked, and a popup goes to the watch.
        watchSends("x!411;360;360;1;0.8;0;0;true;pref:speed:true;0;car;R760");
        assertFalse(NLService.preferences.getBoolean("preferences_checkbox_speed", false));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("1", settings.getStringExtra("tickSpeedBox"));
        assertTrue(StandInWatch.received.toString().contains("p_popup"));

        PendingIntent end = PendingIntent.getBroadcast(app, 0, new Intent("END_NAVIGATION"), PendingIntent.FLAG_IMMUTABLE);
        // The notification gets an End action whose PendingIntent broadcasts END_NAVIGATION, which
        // pref:end:1 fires.
        ServiceState.lastNotification.getNotification().actions = new Notification.Action[]{new Notification.Action(0, "End", end)};
        watchSends("x!411;360;360;1;0.8;0;0;true;pref:end:1;0;car;R760");
        // The main looper is idled so the broadcast is delivered before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "END_NAVIGATION".equals(i.getAction())));
    }

    @Test
    public void watchModel() {
        // Set before startup so the connection reports this model.
        StandInWatch.model = "SM-R600";
        startService();
        NLService.preferences.edit().putBoolean("preferences_checkbox_voiceoutput", true).commit();
        // On connection this model gives a circular display 360 pixels wide and no speaker. Voice
        // output is switched off even though it was just enabled.
        openProviderSession();
        assertEquals(1, NLService.preferences.getInt("device_watchDisplayIsCircular", -1));
        assertEquals(360, NLService.preferences.getInt("device_watchResoultionWidth", 0));
        assertFalse(WatchSettingsParser.hasSpeaker);
        assertFalse(NLService.preferences.getBoolean("preferences_checkbox_voiceoutput", true));
    }

    @Test
    public void settingsToWatch() throws Exception {
        startService();
        NLService.preferences.edit().putBoolean("preferences_checkbox_speed", true).commit();
        startNavigation();
        // The first message to the watch carries the settings string, which holds the speed flag
        // and leaves out the device_ entries.
        String settings = new JSONObject(received().get(0).getString("controlString")).getString("p_settings");
        assertTrue(settings.contains("speed:true|"));
        assertFalse(settings.contains("device_"));

        int before = received().size();
        // Each preference change sends further messages. The herewego box adds the Here package to
        // the known list, and turning the clock off hides it on the page.
        NLService.preferences.edit().putBoolean("preferences_checkbox_herewego", true).commit();
        NLService.preferences.edit().putBoolean("preferences_checkbox_clock", false).commit();
        assertTrue(NavigationAppPackages.knownNavigationPackages.contains(NavigationAppPackages.hereMapsPackage));
        assertTrue(received().size() > before);
        assertTrue(lastPayload().getString("clock").contains("visibility:hidden"));
    }

    @Test
    public void speed() throws Exception {
        startService();
        NLService.preferences.edit().putBoolean("preferences_checkbox_speed", true).putBoolean("preferences_checkbox_units", false)
                .putBoolean("mapsNotificationDetected", true).commit();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 5 m/s × 3.6 = 18 km/h. With the units box false, kilometres per hour are shown.
        fix.setSpeed(5);
        NLService.gpsListener.onLocationChanged(fix);
        assertEquals("18", NLService.gpsListener.speedText);
        startNavigation();
        assertTrue(lastPayload().getString("main").contains("18 <span style=\"font-size:19px;\">km/h</span>"));
    }

    @Test
    public void licenceCheck() throws Exception {
        // 49 stored refusals plus the one at startup give 50. That also logs a licenceCheck event
        // and puts the licence page on the watch.
        app.getSharedPreferences("value_store", Context.MODE_PRIVATE).edit().putString("license_checks_failed_in_a_row", "49").commit();
        startService();
        assertEquals(50, LicenseCheckListener.consecutiveFailedChecks);
        assertEquals("50", ProviderServiceNew.valueStore.getValue("license_checks_failed_in_a_row"));
        assertTrue(FirebaseAnalytics.getInstance(app).events.toString().contains("licenseCheck"));
        openProviderSession();
        watchSends(INITIAL);
        assertTrue(lastPayload().getString("main").contains("License check failed"));
    }

    @Test
    public void autoTerminateAndRebind() throws Exception {
        startService();
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        startNavigation();
        // A session three hours old is past the 2.5-hour default seen in remoteConfig. The next
        // start command terminates the watch app and asks for a rebind.
        ServiceState.sessionStartMillis = Calendar.getInstance().getTimeInMillis() - 3 * 3600_000L;
        controller.startCommand(0, 1);
        assertTrue(ShadowNotificationListenerService.getRebindRequestCount() > rebinds);
        assertEquals("{\"p_terminate\":\"1\"}", last().getString("controlString"));

        // A listener connection schedules an alarm repeating every three hours.
        service.onListenerConnected();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmManager.INTERVAL_HOUR * 3, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void remoteConfig() {
        startService();
        // Defaults that apply before any server values.
        assertEquals(50, NLService.appRaterCount);
        assertEquals(2.5, NLService.autoTerminateHours, 0);

        // Server values are set before a second start and apply once the main looper has run.
        FirebaseRemoteConfig.serverValues = new HashMap<>();
        FirebaseRemoteConfig.serverValues.put("apprater_samsungstore", "20");
        FirebaseRemoteConfig.serverValues.put("autoterminate", "4");
        startService();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, NLService.appRaterCount);
        assertEquals(4.0, NLService.autoTerminateHours, 0);
    }

    @Test
    public void localeChange() {
        startService();
        // The broadcast starts another licence check, taking the stored count from 1 to 2.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", ProviderServiceNew.valueStore.getValue("license_checks_failed_in_a_row"));
    }

    @Test
    public void watchConnectionAgents() throws Exception {
        startService();
        // findPeers opens the consumer session. The provider connection that follows sends the
        // settings as the second message.
        ConsumerServiceNew.getInstance().findPeers();
        assertTrue(ServiceState.consumerSessionActive && NLService.consumerBound);
        openProviderSession();
        assertTrue(ServiceState.providerSessionActive && NLService.providerBound);
        assertTrue(received().get(1).getString("controlString").contains("p_settings"));
        int before = received().size();
        watchSends(INITIAL);
        assertTrue(received().size() > before);
        assertTrue(lastPayload().has("main"));

        ProviderServiceNew old = ProviderServiceNew.getInstance();
        // restartService replaces the agent, and the service receives the new one.
        old.restartService();
        assertNotSame(old, ProviderServiceNew.getInstance());
        assertSame(ProviderServiceNew.getInstance(), NLService.providerService);

        // Destroying the service releases both agents and clears the session flag. Sending on the
        // old consumer agent then returns false.
        controller.destroy();
        assertNull(ConsumerServiceNew.getInstance());
        assertNull(ProviderServiceNew.getInstance());
        assertFalse(ServiceState.consumerSessionActive);
        assertFalse(NLService.consumerService.sendMessage(new HashMap<String, String>(), null));
    }

    @Test
    public void administrationScreen() throws Exception {
        ActivityController<AdministrationActivity> screen = Robolectric.buildActivity(AdministrationActivity.class).setup();
        AdministrationActivity activity = screen.get();
        assertSame(activity, AdministrationActivity.instance);
        // Before any navigation notification is detected, the indicator shows the missing text.
        TextView indicator = activity.findViewById(R.id.admin_maps_status);
        assertEquals(app.getString(R.string.admin_maps_missing), indicator.getText().toString());

        // The click is counted and opens the notification-access settings.
        activity.findViewById(R.id.admin_link).performClick();
        assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(app).getLong("link_click_count", 0));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.admin_settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The start time is moved back 91 seconds and the poll timer restarted, so it colours the
        // indicator red. The loop waits up to 150 × 20 ms = 3 s.
        AdministrationActivity.startTimeMillis -= 91_000;
        WatchSettingsParser.pollTimer.cancel();
        WatchSettingsParser.pollTimer = null;
        WatchSettingsParser.startPollingTimer(app);
        for (int i = 0; i < 150 && indicator.getCurrentTextColor() != Color.RED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Color.RED, indicator.getCurrentTextColor());

        // terminate posts finish to the UI thread, and idling the looper runs it.
        AdministrationActivity.terminate(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsScreen() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertSame(activity, SettingsActivity.instance);
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preferences_checkbox_autostart_watch", false));
        // Request code 8 with a granted result ticks the speed box.
        activity.onRequestPermissionsResult(8, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preferences_checkbox_speed", false));
    }
}
