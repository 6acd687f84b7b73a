/*
 * Base for the Robolectric tests: resetState puts the statics of ServiceState,
 * WatchSettingsParser, NLService, LicenseCheckListener, ProviderServiceNew and
 * AdministrationActivity back to fixed values before each test, so none depends on what an earlier
 * one left. Helpers create NLService through a ServiceController, build navigation notifications
 * with rising post times, deliver them as the system would, and read back what the StandInWatch
 * received as JSON. startService must come before post, removeAll or anything reading
 * NLService.preferences, because service stays null until then.
 */
package calvovio.app.gears3navigation;

import android.app.Application;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.samsung.android.sdk.accessory.StandInWatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/** Runs the app in Robolectric with the stand-in watch, from a clean state for every test. */
@RunWith(RobolectricTestRunner.class)
public abstract class WatchTestBase {
    protected Application app;
    protected ServiceController<NLService> controller;
    protected NLService service;
    /**
     * Advanced by 1000 for every built notification, so each one is posted later than the one
     * before.
     */
    private long postTime = 1_700_000_000_000L;

    @Before
    public void resetState() {
        app = RuntimeEnvironment.getApplication();
        StandInWatch.reset();
        FirebaseRemoteConfig.serverValues = null;
        FirebaseAnalytics.getInstance(app).events.clear();
        long now = Calendar.getInstance().getTimeInMillis();
        ServiceState.lastNotification = null;
        ServiceState.currentState = ServiceState.NavState.WAITING;
        ServiceState.previousState = ServiceState.NavState.ENABLE_LISTENER;
        ServiceState.previousMessage = null;
        // Chained assignment sets every flag on the line to false.
        ServiceState.wasStarted = ServiceState.mapsPresent = ServiceState.mapsSuspended = false;
        ServiceState.providerSessionActive = ServiceState.consumerSessionActive = false;
        ServiceState.keepSessionInForeground = ServiceState.adminShown = false;
        ServiceState.ready = true;
        ServiceState.lastEventMillis = ServiceState.lastAdminStartMillis = ServiceState.lastAdminWeekMillis = 0;
        ServiceState.lastDisplayMillis = ServiceState.lastCheckMillis = 0;
        // The session start and the parser's startTime share one clock reading, so the time
        // between them is zero.
        ServiceState.sessionStartMillis = now;
        ServiceState.lastSentMessage = new HashMap<>();
        // 360×360 round with version 411 matches the INITIAL status string below.
        WatchSettingsParser.screenWidth = WatchSettingsParser.screenHeight = 360;
        WatchSettingsParser.watchIsCircular = 1;
        WatchSettingsParser.watchAppVersion = 411;
        WatchSettingsParser.brightness = 0.5;
        WatchSettingsParser.screenOn = WatchSettingsParser.hasSpeaker = WatchSettingsParser.remoteOutput = true;
        WatchSettingsParser.lastWatchEvent = WatchSettingsParser.pendingMessage = "";
        WatchSettingsParser.iconBitmap = null;
        WatchSettingsParser.brightnessUpdateTime = WatchSettingsParser.lastEventTime = 0;
        WatchSettingsParser.startTime = now;
        // Recomputes ringRadius, text size and wrap style for the 360 round screen, so layout
        // statics from an earlier screen() call do not carry over.
        WatchSettingsParser.applyLayoutForResolution();
        // A timer left from an earlier test is cancelled before being replaced, so its thread
        // stops.
        if (WatchSettingsParser.pollTimer != null) {
            WatchSettingsParser.pollTimer.cancel();
            WatchSettingsParser.pollTimer = null;
        }
        NLService.instance = null;
        NLService.preferences = null;
        NLService.gpsListener = null;
        NLService.tracker = null;
        NLService.nullSbnCount = 0;
        NLService.appRaterCount = 50;
        NLService.autoTerminateHours = 2.5;
        NLService.consumerBound = NLService.providerBound = false;
        NavigationAppPackages.knownNavigationPackages.clear();
        LicenseCheckListener.consecutiveFailedChecks = 0;
        // Left null here; licenceRefusalCount reads it only after startService.
        ProviderServiceNew.valueStore = null;
        AdministrationActivity.started = AdministrationActivity.isActive = AdministrationActivity.isPaused = false;
        AdministrationActivity.instance = null;
        AdministrationActivity.lastStartMillis = AdministrationActivity.startTimeMillis = 0;
        // Lists NLService's component name in the enabled listeners setting; passing false writes
        // an empty string.
        setNotificationAccess(true);
        // a timer that already exists keeps parseParameters from starting the poll thread, which
        // would scan the notifications beside the test; tests of the timer clear it first
        WatchSettingsParser.pollTimer = new Timer();
    }

    @After
    public void stopTimer() {
        // Cancels the timer resetState or a test created, so no timer thread outlives the test.
        if (WatchSettingsParser.pollTimer != null) {
            WatchSettingsParser.pollTimer.cancel();
            WatchSettingsParser.pollTimer = null;
        }
    }

    protected void setNotificationAccess(boolean enabled) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                enabled ? "calvovio.app.gears3navigation/calvovio.app.gears3navigation.NLService" : "");
    }

    /** The host binds the notification listener: NLService is created. */
    protected NLService startService() {
        // Only create() is run, with no bind or start, and the instance is kept in service for
        // post().
        controller = Robolectric.buildService(NLService.class).create();
        service = controller.get();
        return service;
    }

    protected StatusBarNotification navigation(String pkg, String title, String text, String subText, boolean ongoing) {
        Bitmap icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.rgb(postTime % 2 == 0 ? 10 : 200, 80, 30));
        Notification notification = new Notification.Builder(app)
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(title).setContentText(text).setSubText(subText)
                .setLargeIcon(icon).setOngoing(ongoing).build();
        // Advanced before use, so the first notification of a test is posted 1000 ms after the
        // start value.
        postTime += 1000;
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, postTime);
    }

    protected StatusBarNotification maps(String title, String text, String subText) {
        return navigation(NavigationAppPackages.googleMapsPackage, title, text, subText, true);
    }

    /** The navigation app posts a notification: it shows among the active ones and reaches NLService. */
    protected void post(StatusBarNotification sbn) {
        ((ShadowNotificationListenerService) Shadow.extract(service)).addActiveNotification(sbn);
        // The notification is added to the shadow's active list first, so code that queries the
        // active notifications while handling the post finds it.
        service.onNotificationPosted(sbn);
    }

    /** The navigation app removes all its notifications. */
    protected void removeAll(StatusBarNotification sbn) {
        // Cancels the active notifications before onNotificationRemoved, so the service sees none
        // left when it handles the removal.
        service.cancelAllNotifications();
        service.onNotificationRemoved(sbn);
    }

    /** Posts a navigation notification: the watch app is started and gets the page. */
    protected void startNavigation() {
        post(maps("250 m", "Turn left onto Main Street", "12 min · 3.4 km · 14:32 ETA"));
    }

    /** The watch sends a status string over its newest connection. */
    protected void watchSends(String status) throws Exception {
        // Takes the last socket in the list as the newest connection; the status string is sent as
        // UTF-8 bytes.
        StandInWatch.sockets.get(StandInWatch.sockets.size() - 1).onReceive(104, status.getBytes("UTF-8"));
    }

    protected List<JSONObject> received() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        // Copies received into an array before parsing, so the loop works on a snapshot; any entry
        // that is not JSON throws.
        for (String text : StandInWatch.received.toArray(new String[0])) {
            messages.add(new JSONObject(text));
        }
        return messages;
    }

    protected JSONObject last() throws Exception {
        List<JSONObject> messages = received();
        // Null when nothing was received, and then lastControl fails with a NullPointerException.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    protected JSONObject lastControl() throws Exception {
        // controlString is itself a JSON string nested inside the message, so it is parsed a
        // second time.
        return new JSONObject(last().getString("controlString"));
    }

    /**
     * Its head, version 411 and 360×360 round, agrees with the screen that resetState applies.
     */
    protected static final String INITIAL = "x!411;360;360;1;0.8;0;0;true;INITIAL;0;car;R760";
}
