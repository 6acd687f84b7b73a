/*
 * Watches the status-bar notification stream for ongoing notifications from known navigation apps
 * and drives a paired watch through the ConsumerServiceNew and ProviderServiceNew accessory
 * agents. Posted notifications go through processNotification. It filters them by package and
 * title, requests missing agents, attaches GPS speed updates on the first detection, starts or
 * foregrounds the watch app, and forwards the notification through ServiceState.buildMessage.
 * Removals and binding run isMapsNotificationActive, which rescans every active notification and,
 * when none qualifies, clears ServiceState.mapsPresent and stops GPS updates. State is shared
 * through static fields here and in ServiceState, so onCreate must set preferences, gpsListener
 * and firebaseAnalytics before notifications can be handled fully.
 */
package calvovio.app.gears3navigation;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.samsung.android.sdk.accessory.SAAgentV2;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Most collaborators are static so that the agent callbacks, other classes and later service
 * instances reach the same objects that onCreate and processNotification set.
 */
public class NLService extends NotificationListenerService {


    /**
     * Of these two flags, only consumerBound is read here, in onDestroy, where it decides whether
     * closeConnection runs before the consumer agent is released.
     */
    public static boolean providerBound, consumerBound;

    private String tag = NLService.class.getSimpleName();
    /**
     * Both agent references are overwritten from getInstance() in processNotification and
     * onCreate, and again when an agent callback delivers the agent, so they may be null at any
     * moment in between.
     */
    public static ConsumerServiceNew consumerService;
    public static ProviderServiceNew providerService;
    private BroadcastReceiver localeReceiver;
    /**
     * Assigned in onCreate; getInstance returns null until the system has created the service.
     */
    public static NLService instance = null;
    /**
     * Default shared preferences, assigned in onCreate and read by updatePackageList,
     * processNotification and the launch counter.
     */
    public static SharedPreferences preferences;
    /**
     * Counts the times getActiveNotifications returned null; nothing in this class lowers it, so
     * from the tenth null onward every further null reaches the provider restart branch.
     */
    public static int nullSbnCount = 0;

    /**
     * Defaults to 50 and is replaced by the remote config value apprater_samsungstore after a
     * successful fetch.
     */
    public static int appRaterCount = 50;
    /**
     * Compared in onStartCommand against seconds since the session start: 2.5 hours gives 2.5 * 60
     * * 60 = 9000 seconds.
     */
    public static double autoTerminateHours = 2.5;

    /**
     * Initialized in onCreate, initialized again on every locale change, and finalized in
     * onDestroy.
     */
    public static StartupHelper startupHelper;

    /**
     * Created in onCreate; its locationManager is filled lazily by whichever of
     * processNotification or isMapsNotificationActive needs it first.
     */
    public static GpsSpeedListener gpsListener;

    public static FirebaseRemoteConfig remoteConfig;

    //Google Analytics
    private static GoogleAnalytics googleAnalytics;
    /**
     * Builds the tracker only once, from the R.xml.global_tracker configuration; synchronized so
     * that two callers cannot both see null and create two trackers. googleAnalytics must already
     * be set, which onCreate does just before calling this.
     */
    public synchronized Tracker getTracker() {
        if (NLService.tracker==null) {
            tracker = googleAnalytics.newTracker(R.xml.global_tracker);
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
        }
        return NLService.tracker;
    }

    /**
     * Stays null until getTracker succeeds; processNotification checks for null before sending
     * events.
     */
    public static Tracker tracker;
    //Google Analytics end


    public SAAgentV2.RequestAgentCallback consumerAgentCallback = new SAAgentV2.RequestAgentCallback() {
        // Receives the consumer agent requested in onCreate or processNotification and keeps it in
        // the static consumerService for later sends and starts.
        @Override
        public void onAgentAvailable(SAAgentV2 agent) {

            Log.i("NLService :", "onAgentAvailable mAgentConsumerNewCallback");

            // A failed cast or an error inside findPeers is printed here and not passed back to
            // the agent framework.
            try {
                long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
                long lastAgentRestart = ServiceState.lastDisplayMillis;
                // The long difference is divided by 1000.0 so the fraction is kept: a display
                // 10,000 ms ago gives 10.0 seconds and findPeers runs; 20,000 ms ago gives 20.0
                // and only the reference is stored.
                float secondsSinceLastAgentRestart = (float) ((currentTimeMillis - lastAgentRestart) / 1000.0);

                Log.i("NLService :", "secondsSinceLastAgentRestart:" + secondsSinceLastAgentRestart);


                Log.i("STARTWATCHAPP", "RESTARTING AGENT AVAILABLE");
                consumerService = (ConsumerServiceNew) agent;


                // findPeers is called only when the agent arrives within 15 seconds of
                // ServiceState.lastDisplayMillis; otherwise only the reference is stored.
                if (secondsSinceLastAgentRestart < 15 && consumerService != null) {
                    Log.i("STARTWATCHAPP", "FIND PEERS");
                    consumerService.findPeers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

 // Only logs; consumerService keeps its old value, so processNotification requests the agent again
 // the next time getInstance returns null.
 @Override
        public void onError(int i, String s) {

            Log.e(NLService.this.tag, "Agent initialization error: " + i + ". ErrorMsg: " + s);

        }
    };




    /**
     * Stores the provider agent with no peer search, unlike the consumer callback; errors are only
     * logged.
     */
    public SAAgentV2.RequestAgentCallback providerAgentCallback = new SAAgentV2.RequestAgentCallback() {
        @Override
        public void onAgentAvailable(SAAgentV2 agent) {
            providerService = (ProviderServiceNew) agent;

        }

    @Override
   public void onError(int i, String s) {

            Log.e(NLService.this.tag, "Agent initialization error: " + i + ". ErrorMsg: " + s);

        }
    };

    /**
     * Schedules a repeating RTC_WAKEUP alarm that first fires about one minute from now and then
     * every three hours (INTERVAL_HOUR * 3). Each firing delivers a REBIND_ACTION intent to this
     * service's onStartCommand, which rebinds the listener and runs the auto-terminate check.
     * Request code and flags are both 0, so every call builds a matching PendingIntent, and
     * setRepeating replaces the alarm set by an earlier call.
     */
    private void scheduleRebindAlarm() {
        try {
            Log.d(tag, "ALARM PROGRAMMATED at" + new Date());

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // Calendar is lenient by default, so a minute past 59 rolls over: 10:59 becomes 11:00.
            cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + 1);

            Intent intent = new Intent(this, NLService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("REBIND_ACTION");


            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR * 3, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public NLService() {
        new ArrayList<>();
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Log.i("onProviderService", "onServiceConnected");
                Log.i("onProviderService", "onProviderServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                providerBound = false;
                Log.i("onProviderService", "onProviderServiceDisconnected");
            }
        };
    }

    /**
     * Static access to the running service; callers must handle null before onCreate has run.
     */
    public static NLService getInstance(){
        return instance;
    }

   /**
    * From LOLLIPOP on, disables and then re-enables this listener component with DONT_KILL_APP, so
    * the app process stays alive through the cycle. Failures are printed and the component state
    * may then stay disabled.
    */
   private void toggleServiceComponent() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                PackageManager pm = getPackageManager();
                pm.setComponentEnabledSetting(
                        new ComponentName(this, NLService.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                Log.d(tag, "REBIND SERVICE DISABLED");

                pm.setComponentEnabledSetting(
                        new ComponentName(this, NLService.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                Log.d(tag, "REBIND SERVICE ENABLED");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on every change of the default preferences. It rebuilds the package list first, so
     * toggling preferences_checkbox_herewego takes effect on the next notification, and then
     * rebuilds the watch message unless the key is one of the excluded ones.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


            Log.i("Settings :", "Settings key changed: "+key);

            updatePackageList();
            // Example: launch_count, written by processNotification, and device_watchAppVersion
            // cause no rebuild; a key such as preferences_checkbox_herewego does.
            if (!key.contains("time") && !key.contains("com.facebook.") && !key.equals("startNumber") && !key.equals("launch_count") && !key.contains("device_") ) {
                ServiceState.buildMessage(NLService.this.getBaseContext(), null, "", true);
            }
        }
    };

    // FIREBASE STUFF
    private FirebaseAnalytics firebaseAnalytics;

   /**
    * Shared handler for pushed notifications (from onNotificationPosted, flag true) and pulled
    * ones (from isMapsNotificationActive, flag false). It drops unknown, non-ongoing and
    * title-excluded notifications, requests missing agents, sets up a navigation session on the
    * first detection, rejects outdated notifications, starts or foregrounds the watch app,
    * forwards the notification, and finally records mapsNotificationDetected. Every error,
    * including OutOfMemoryError, is printed and swallowed.
    */
   public void processNotification(StatusBarNotification sbn, boolean notificationPosterPushed) {
        try
        {


            // An empty list means updatePackageList has not filled it yet, and the package check
            // below would otherwise reject everything.
            if (NavigationAppPackages.knownNavigationPackages.size() == 0) {
                updatePackageList();
            }

            if (sbn.getPackageName() == null) {
                return;
            }

            boolean removableIsOngoing = sbn.isOngoing();
            boolean googleMapsPackageVisible = false;

            if (!sbn.getPackageName().equals(NavigationAppPackages.googleMapsPackage))
                googleMapsPackageVisible = false;
            else
                googleMapsPackageVisible = true;

            if (!sbn.getPackageName().equals(NavigationAppPackages.googleMapsGmmPackage))
                googleMapsPackageVisible = false;
            else
                googleMapsPackageVisible = true;



            //*************MAPS DETECTION


            if (!NavigationAppPackages.knownNavigationPackages.contains(sbn.getPackageName()) || !sbn.isOngoing()) {
                // Only an ongoing notification from a listed package gets past here; anything else
                // returns before any shared state changes.
                return;
            }

            //*********FILTER SHARED LOCATION FROM GOOGLE MAPS
            try {
                // Title checks run only above JELLY_BEAN_MR2; at or below it, Maps notifications
                // pass without them.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {


                } else if (sbn.getPackageName().equals(NavigationAppPackages.googleMapsPackage) || sbn.getPackageName().equals(NavigationAppPackages.googleMapsGmmPackage)) {

                    // The notification is excluded when its lowercase title contains the
                    // sharedLocation resource, or the androidAutoIdentifier2 resource, or when the
                    // title contains sharedLocationTitle and the text also contains
                    // sharedLocationText. A title matching sharedLocationTitle alone is not
                    // enough. A missing title or text becomes an empty string, which contains none
                    // of these strings unless the resource is empty. The resources follow the
                    // device locale, so matching depends on the current language.
                    if (sbn.getNotification().extras != null) {
                        Bundle extras = sbn.getNotification().extras;
                        CharSequence notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
                        String notificationTitleValue;

                        if (notificationTitle != null) {
                            notificationTitleValue = notificationTitle.toString();
                        } else {
                            notificationTitleValue = "";
                        }

                        CharSequence notificationText = extras.getCharSequence(Notification.EXTRA_TEXT);
                        String notificationTextValue;

                        if (notificationText != null) {
                            notificationTextValue = notificationText.toString();
                        } else {
                            notificationTextValue = "";
                        }

                        if (notificationTitleValue.toLowerCase()
                                .contains(getBaseContext().getResources().getString(R.string.sharedLocation).toLowerCase())
                                || (notificationTitleValue.toLowerCase()
                                .contains(getBaseContext().getResources().getString(R.string.sharedLocationTitle).toLowerCase())
                                && notificationTextValue.toLowerCase()
                                .contains(getBaseContext().getResources().getString(R.string.sharedLocationText).toLowerCase()))
                                || notificationTitleValue.toLowerCase()
                                .contains(getBaseContext().getResources().getString(R.string.androidAutoIdentifier2).toLowerCase())) {
                            Log.i("MAPS NOT ACTIVE!", "shared location or android auto:" + notificationTitleValue);
                            // Returning here leaves ServiceState untouched and also skips the
                            // mapsNotificationDetected write at the end.
                            return;
                        }
                    }
                }
                else if (sbn.getPackageName().equals(NavigationAppPackages.hereMapsPackage)) {
                    if (sbn.getNotification().extras != null) {
                        Bundle extras = sbn.getNotification().extras;

                        CharSequence notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE);

                        String notificationTitleValue;

                        if (notificationTitle != null) {
                            notificationTitleValue = notificationTitle.toString();
                        } else {
                            notificationTitleValue = "";
                        }

                        // For hereMapsPackage, only the title is checked, against a fixed
                        // lowercase keyword.
                        if (notificationTitleValue.toLowerCase().contains("samsung")) {
                            Log.i("HERE MAPS NOT ACTIVE!", ":" + notificationTitleValue);

                            return;
                        }


                    }
                }

            } catch (Exception e) {
                // A failure while reading extras is only printed; processing continues as if the
                // notification had passed the filter.
                e.printStackTrace();
            }


            //*********END FILTER SHARED LOCATION FROM GOOGLE MAPS


            // START WATCHAPP

            consumerService = ConsumerServiceNew.getInstance();

            // requestAgent is asynchronous: consumerService stays null for the rest of this call
            // and is filled later by consumerAgentCallback, so the sends below guard against null.
            if (consumerService == null) {
                Log.i("ERROR", "CONSUMER SERVICE NOT CONNECTED, REQUESTING...");

                SAAgentV2.requestAgent(getApplicationContext(), ConsumerServiceNew.class.getName(), consumerAgentCallback);

            }

            providerService = ProviderServiceNew.getInstance();

            // Same as the consumer: the provider agent arrives later through
            // providerAgentCallback.
            if (providerService == null) {
                Log.i("ERROR", "PROVIDER SERVICE NOT CONNECTED, REQUESTING...");
                SAAgentV2.requestAgent(getApplicationContext(), ProviderServiceNew.class.getName(), providerAgentCallback);
            }



            // Runs only on the change from no navigation to navigation, because mapsPresent is set
            // to true below; later notifications keep the same NavigationSession and GPS
            // registration.
            if (!ServiceState.mapsPresent) {
                BitmapTextUtils.navigationSession = new NavigationSession();


                boolean gpsAllowed = false;
                //if permission is enabled get speed updater arm
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    gpsAllowed = true;
                } else {
                    Log.i("GpsSpeed", "permission is NOT granted1");
                }

                if (gpsAllowed) {
                    Log.i("GpsSpeed", "permission is granted in SettingsActivity - attaching listener");

                    if (gpsListener.locationManager == null) {
                        gpsListener.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    }
                    // GPS updates go to gpsListener at most about once per second (1000 ms) or per
                    // 1 m of movement; they are removed in isMapsNotificationActive when no
                    // navigation is left, and in onDestroy.
                    gpsListener.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, gpsListener);

                }
            }


            // Reset on every notification that passes the filters, including outdated ones, so
            // onStartCommand measures the auto-terminate time from the latest navigation
            // notification, not from the first.
            ServiceState.sessionStartMillis = Calendar.getInstance().getTimeInMillis();


            // True only on the change into navigation, since mapsPresent is read before being set
            // to true just below.
            boolean putWatchAppInForeground = false;

            if (!ServiceState.mapsPresent) {
                putWatchAppInForeground = true;
            }
            ServiceState.mapsPresent = true;

            // Seeds the reference on the first call; sbn then equals lastNotification and takes
            // the accepting branch.
            if (ServiceState.lastNotification == null) {
                ServiceState.lastNotification = sbn;
            }

            //DETECT WRONG SBN VALUES - THEY SHOULDNT BE OLDER THAN A FEW MILISECONDS
            if (sbn != ServiceState.lastNotification && sbn.getPostTime() >= 1025002845063L && sbn.getPostTime() <= ServiceState.lastNotification.getPostTime()) {
                // The enclosing test treats sbn as outdated when it is a different object, its
                // post time is at or above the fixed lower bound, and it is no newer than
                // lastNotification. Example: last posted at 5000 and new at 4000 is outdated; new
                // at 6000 is accepted. An outdated one only logs, and only when a session is
                // active and it was pushed; lastNotification is kept and nothing else in this
                // branch runs.
                if ((ServiceState.providerSessionActive || ServiceState.consumerSessionActive) && notificationPosterPushed) {
                    Log.i("TIMESTAMP", "NOT SAVING OUTDATED PUSHED SBN: " + BitmapTextUtils.formatTime(ServiceState.lastNotification.getPostTime()) + "  " + BitmapTextUtils.formatTime(sbn.getPostTime()));

                }
            } else {
                // The accepted notification becomes the reference for the next staleness
                // comparison.
                ServiceState.lastNotification = sbn;

                // Autostart defaults to true when the preference has never been written.
                boolean autostart = preferences.getBoolean("preferences_checkbox_autostart_watch", true);

                Log.i("StartWatchApp?", "providerServiceActive:" + ServiceState.providerSessionActive + " consumerServiceActive:" + ServiceState.consumerSessionActive + " autostart_watch:" + autostart + " startWatchApp:" + ServiceState.ready + " putWatchAppInForeground:" + putWatchAppInForeground);
                // With no watch session yet, only the consumer agent starts the app, and only
                // while ServiceState.ready is true.
                if (!ServiceState.providerSessionActive && !ServiceState.consumerSessionActive && autostart && ServiceState.ready) {

                    // The agent may not have been delivered yet; the next notification starts the app.
                    if (consumerService != null) {
                        consumerService.startWatchApp();
                    }

                } else if ((putWatchAppInForeground && autostart && ServiceState.ready)) {
                    // With a session present, a launch command is sent only on the change into
                    // navigation, so a running watch app comes to the front once per navigation
                    // start.
                    Log.e("NLService :", "Sending Launch Command");
                    // The previous value is kept before being overwritten, so the interval below
                    // measures time since the last launch or terminate command, both of which
                    // write lastCheckMillis.
                    long previousCheckMillis = ServiceState.lastCheckMillis;
                    ServiceState.lastCheckMillis = Calendar.getInstance().getTimeInMillis();


                    HashMap<String, String> msgData = new HashMap<>();
                    // The control string is a one-field JSON object with an empty payload, the
                    // same shape as the terminate command in onStartCommand.
                    msgData.put("controlString", "{\"p_launch\":\"1\"}");
                    msgData.put("payload", "");

                    // If both sessions are active, only the consumer receives the command; at most
                    // one send happens.
                    if (ServiceState.consumerSessionActive) {
                        if (consumerService != null) {
                            consumerService.sendData(msgData, null);
                        } else {
                            Log.i("consumerService :", "NULL IN MESSAGE SEND");
                        }
                    } else if (ServiceState.providerSessionActive) {

                        if (providerService != null) {
                            providerService.sendData(msgData, null);
                        } else {
                            Log.i("providerService :", "NULL IN MESSAGE SEND");
                        }
                    }

                    if (ServiceState.consumerSessionActive || ServiceState.providerSessionActive) {

                        try {
                            // Falls back to a freshly read default preferences object when the
                            // static field is still null.
                            SharedPreferences preferences2 = preferences;
                            if (preferences == null) {
                                preferences2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            }

                            SharedPreferences.Editor editor = preferences2.edit();


                            long nowMillis = Calendar.getInstance().getTimeInMillis();

                            float secondsSinceLastCheck = (float) ((nowMillis - previousCheckMillis) / 1000.0);
                            // Debounces launch counting: a previous command 3 s ago gives 3.0 and
                            // no increment; 12 s ago gives 12.0 and launch_count goes, for
                            // example, from 7 to 8. apply() writes asynchronously, and the
                            // preference listener ignores this key.
                            if (secondsSinceLastCheck >= 5) {
                                long launchCount = preferences2.getLong("launch_count", 0);
                                launchCount++;
                                editor.putLong("launch_count", launchCount);
                                editor.apply();


                                Log.i("launch_count", "" + launchCount);

                            }

                            ServiceState.adminShown = false;
                        } catch (Exception e) {
                            Log.i("error", e.toString());
                        }
                    }

                    // Logs the navigation package name as a Firebase MapsApp event and, when a
                    // tracker exists, as an analytics event with the same category; a null
                    // firebaseAnalytics throws here and the error is only printed.
                    try {
                        Bundle params = new Bundle();
                        params.putString("MapsApp", sbn.getPackageName());
                        firebaseAnalytics.logEvent("MapsApp", params);

                        if (NLService.tracker != null) {
                            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                            eventBuilder.setCategory("MapsApp");
                            eventBuilder.setAction(sbn.getPackageName());
                            NLService.tracker.send(eventBuilder.build());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Forward the notification to the watch when remote output is enabled
                if ((ServiceState.providerSessionActive || ServiceState.consumerSessionActive)) {
                    // Only pulled notifications log here, since reaching this point means they
                    // were at least as new as the stored reference.
                    if (!notificationPosterPushed) {
                        Log.i("TIMESTAMP", "PULLED SBN WAS NEWEST: " + BitmapTextUtils.formatTime(ServiceState.lastNotification.getPostTime()) + "  " + BitmapTextUtils.formatTime(sbn.getPostTime()));
                    }
                    if (WatchSettingsParser.remoteOutput) {
                        ServiceState.buildMessage(getBaseContext(), sbn, "", true);
                    }
                }
                // END WATCHAPP
            }

            //************END MAPS DETECTION



            try {
                // Runs for every notification that passes the package and title filters, outdated
                // ones included; commit() writes synchronously, unlike the apply() used for
                // launch_count.
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("mapsNotificationDetected", true);
                    editor.commit(); //launch editor
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }catch (OutOfMemoryError e) {
            e.printStackTrace();

        }catch (Exception e) {
            e.printStackTrace();

        }
    }

   /**
    * Rescans all active notifications, so it does not depend on which notification was removed.
    * Each ongoing notification from a listed package is checked with the same title rules as
    * processNotification. Any one that is not excluded sets mapsFound, and every listed one is
    * also passed to processNotification with the pulled flag. When nothing qualifies, the
    * navigation state is reset. Errors, including OutOfMemoryError, are printed and swallowed.
    */
   public boolean isMapsNotificationActive(boolean removing,boolean removingoutside) {
        try
        {


            boolean mapsFound = false;

            // Below LOLLIPOP the scan is skipped and ServiceState stays as it was.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }


            Log.i(tag, "isMapsNotificationActive");
            StatusBarNotification[] actualNotifications = NLService.this.getActiveNotifications();


            // Example: with nullSbnCount at 9, this null makes it 10 and the provider restart runs
            // if a provider instance exists; without one, the method returns as it does for the
            // earlier nulls.
            if (actualNotifications == null) {
                Log.i(tag, "SBNs are NULL!!!" + nullSbnCount);
                nullSbnCount++;
                if (nullSbnCount >= 10) {
                    ProviderServiceNew providerService = ProviderServiceNew.getInstance();
                    if (providerService != null) {
                        providerService.restartService();

                        return false;
                    }
                }
                return false;
            }

            // An empty array skips the loop, leaves mapsFound false and falls through to the reset
            // below.
            if (actualNotifications != null && actualNotifications.length > 0) {

                for (StatusBarNotification sbn : actualNotifications) {

                    if (!NavigationAppPackages.knownNavigationPackages.contains(sbn.getPackageName()) || !sbn.isOngoing()) {
                        continue;
                    }

                    boolean sharedLocation = false;
                    if (sbn.getPackageName().equals(NavigationAppPackages.googleMapsPackage) || sbn.getPackageName().equals(NavigationAppPackages.googleMapsGmmPackage)) {
                        try {
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                            } else if (sbn.getNotification().extras != null) {
                                Bundle extras = sbn.getNotification().extras;
                                CharSequence notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
                                String notificationTitleValue;

                                if (notificationTitle != null) {
                                    notificationTitleValue = notificationTitle.toString();
                                } else {
                                    notificationTitleValue = "";
                                }

                                CharSequence notificationText = extras.getCharSequence(Notification.EXTRA_TEXT);
                                String notificationTextValue;

                                if (notificationText != null) {
                                    notificationTextValue = notificationText.toString();
                                } else {
                                    notificationTextValue = "";
                                }

                                if (notificationTitleValue.toLowerCase()
                                        .contains(getBaseContext().getResources().getString(R.string.sharedLocation).toLowerCase())
                                        || (notificationTitleValue.toLowerCase()
                                        .contains(getBaseContext().getResources().getString(R.string.sharedLocationTitle).toLowerCase())
                                        && notificationTextValue.toLowerCase()
                                        .contains(getBaseContext().getResources().getString(R.string.sharedLocationText).toLowerCase()))
                                        || notificationTitleValue.toLowerCase()
                                        .contains(getBaseContext().getResources().getString(R.string.androidAutoIdentifier2).toLowerCase())) {
                                    Log.i("MAPS NOT ACTIVE!", "shared location or android auto:" + notificationTitleValue);
                                    sharedLocation = true;

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else if (sbn.getPackageName().equals(NavigationAppPackages.hereMapsPackage)) {
                        if (sbn.getNotification().extras != null) {
                            Bundle extras = sbn.getNotification().extras;
                            CharSequence notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
                            String notificationTitleValue;

                            if (notificationTitle != null) {
                                notificationTitleValue = notificationTitle.toString();
                            } else {
                                notificationTitleValue = "";
                            }

                            if (notificationTitleValue.toLowerCase().contains("samsung")) {
                                Log.i("HERE MAPS NOT ACTIVE!", "shared location:" + notificationTitleValue);
                                sharedLocation = true;
                            }
                        }

                    }

                    // A single notification that is not excluded is enough to keep navigation
                    // marked as present.
                    if (!sharedLocation) {
                        mapsFound = true;
                    }

                    // Process every active navigation notification, not only the first one
                    processNotification(sbn, false);
                }

            }
            // Example: when only a shared-location Maps notification is active, it was excluded
            // above, mapsFound stays false and the reset runs, even though processNotification was
            // also called for it and returned at its own filter.
            if (!mapsFound) {
                Log.i(tag, "NO MAPS NOTIFICATION FOUND!");

                boolean mapsPresenPrevious = ServiceState.mapsPresent;

                ServiceState.mapsPresent = false;
                // Setting ready to true lets the next detection start or foreground the watch app,
                // because processNotification requires ready in both branches.
                ServiceState.ready = true;

                boolean gpsAllowed = false;
                //if permission is enabled get speed updater arm
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    gpsAllowed = true;
                } else {
                    Log.i("GpsSpeed", "permission was NOT granted - NOT removing listener");
                }

                if (gpsAllowed) {
                    Log.i("GpsSpeed", "removing listener");

                    if (gpsListener.locationManager == null) {
                        gpsListener.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    }
                    // Updates are removed only when the permission check passes, the same check
                    // that guarded adding them.
                    gpsListener.locationManager.removeUpdates(gpsListener);
                }
                // Build message
                ServiceState.buildMessage(NLService.this.getBaseContext(), null, "", true);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }catch (OutOfMemoryError er) {
            er.printStackTrace();
        }

        return false;
    }

    /**
     * Rebuilds the whole list from scratch; clearing first keeps repeated calls from adding
     * duplicates. The herewego checkbox decides whether hereMapsPackage is included, giving six
     * packages instead of five. The preference is read before clear(), so a null preferences field
     * throws first and leaves the old list unchanged.
     */
    public void updatePackageList() {
        try {

            boolean herewegoPkgIncluded = preferences.getBoolean("preferences_checkbox_herewego", false);


            if (herewegoPkgIncluded) {
                NavigationAppPackages.knownNavigationPackages.clear();

                NavigationAppPackages.knownNavigationPackages.add(NavigationAppPackages.googleMapsPackage);
                NavigationAppPackages.knownNavigationPackages.add(NavigationAppPackages.googleMapsGmmPackage);

                NavigationAppPackages.knownNavigationPackages.add(NavigationAppPackages.hereMapsPackage);
                NavigationAppPackages.knownNavigationPackages.add(NavigationAppPackages.geoveloPackage);
                NavigationAppPackages.knownNavigationPackages.add(NavigationAppPackages.locusPackage);
                NavigationAppPackages.knownNavigationPackages.add(NavigationAppPackages.osmandPackage);



            } else {
                NavigationAppPackages.knownNavigationPackages.clear();
                NavigationAppPackages.knownNavigationPackages.add(NavigationAppPackages.googleMapsPackage);
                NavigationAppPackages.knownNavigationPackages.add(NavigationAppPackages.googleMapsGmmPackage);

                NavigationAppPackages.knownNavigationPackages.add(NavigationAppPackages.geoveloPackage);
                NavigationAppPackages.knownNavigationPackages.add(NavigationAppPackages.locusPackage);
                NavigationAppPackages.knownNavigationPackages.add(NavigationAppPackages.osmandPackage);

            }


        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Cycles the component enabled state and, from N on, asks the system to rebind this listener.
     * It runs from onCreate and from every onStartCommand with a non-null intent, which includes
     * each firing of the rebind alarm.
     */
    public void rebindListener() {
        try {
            toggleServiceComponent();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                NLService.requestRebind(new ComponentName(getApplicationContext(), NLService.class));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the binder from super unchanged and, one second later, rescans active notifications
     * so state reflects what was already showing at bind time.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder ibinder = super.onBind(intent);
        Log.i(tag, "onBind");

        // Handler() uses the current thread's Looper; onBind runs on the main thread, so the
        // rescan runs there too.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(tag, "isMapsNotificationActive OnBind");

                try {
                    isMapsNotificationActive(true,false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }




            }
        }, 1000);


        return ibinder;
    }

    /**
     * Only logs; whether a rebind is allowed stays as super decides.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        boolean allowRebind = super.onUnbind(intent);
        Log.i(tag, "onUnbind");
        return allowRebind;
    }

    /**
     * Order matters: instance first, then crash reporting, then preferences before the settings
     * and package list that read them. The agents are requested before notifications start using
     * them, and googleAnalytics is set before getTracker dereferences it. Each optional step has
     * its own try, so one failure does not stop the rest.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(tag, "onCreate " );
        NLService.instance = this;
        try {
            CrashlyticsCore.Builder coreBuilder = new CrashlyticsCore.Builder();
            coreBuilder.disabled(false);
            CrashlyticsCore core = coreBuilder.build();

            Crashlytics.Builder crashlyticsBuilder = new Crashlytics.Builder();
            crashlyticsBuilder.core(core);
            Kit[] kits = new Kit[1];
            kits[0] = crashlyticsBuilder.build();

            // Fabric is started with a single kit, Crashlytics with its core explicitly enabled.
            Fabric.with(this, kits);

        } catch (Exception e) {
            e.printStackTrace();
        }

        rebindListener();


        firebaseAnalytics=FirebaseAnalytics.getInstance(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // preferenceListener is held in a field because SharedPreferences keeps registered
        // listeners only weakly; a listener held nowhere else could be garbage-collected and stop
        // firing.
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        try {
            // Watch display settings are restored from the device_ keys, with 360 by 360, circular
            // flag 1 and app version 410 as defaults when nothing has been stored; the preference
            // listener does not rebuild the message when these keys change.
            WatchSettingsParser.screenHeight =preferences.getInt("device_watchResoultionHeight",360);
            WatchSettingsParser.screenWidth =preferences.getInt("device_watchResoultionWidth",360);
            WatchSettingsParser.watchIsCircular =preferences.getInt("device_watchDisplayIsCircular",1);
            WatchSettingsParser.watchAppVersion =preferences.getInt("device_watchAppVersion",410);



        } catch (Exception e) {
            Log.i("error", e.toString());
        }

        updatePackageList();

        try {
            // Both agents are requested even when getInstance already returned one; the callbacks
            // then overwrite the references with the delivered agents.
            consumerService = ConsumerServiceNew.getInstance();
            SAAgentV2.requestAgent(getApplicationContext(), ConsumerServiceNew.class.getName(), consumerAgentCallback);

            providerService = ProviderServiceNew.getInstance();
            SAAgentV2.requestAgent(getApplicationContext(), ProviderServiceNew.class.getName(), providerAgentCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

        startupHelper = new StartupHelper();
        startupHelper.initialize(getBaseContext());


        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);

            // Registered at runtime and unregistered in onDestroy; on a locale change it refreshes
            // the BitmapTextUtils locale and initializes startupHelper again for the new language.
            localeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String languageString = Locale.getDefault().getLanguage();

                    Log.e(NLService.this.tag, "LOCALE CHANGED to " + languageString);

                    BitmapTextUtils.updateLocale(getApplicationContext());

                    startupHelper.initialize(getBaseContext());
                }
            };
            registerReceiver(localeReceiver, filter);
        } catch( Exception ex) {
            ex.printStackTrace();
        }

        // Created once per service instance with the application context, which the listener keeps
        // for its own use.
        gpsListener = new GpsSpeedListener();
        gpsListener.context=getApplicationContext();

            try {
                remoteConfig = FirebaseRemoteConfig.getInstance();
                FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
                settingsBuilder.setDeveloperModeEnabled(false);
                FirebaseRemoteConfigSettings configSettings = settingsBuilder.build();
                remoteConfig.setConfigSettings(configSettings);
                // fetch takes a cache expiration in seconds, so values fetched within the last
                // 604800 seconds (seven days) are reused. The result arrives asynchronously, so
                // appRaterCount and autoTerminateHours keep their defaults until it succeeds.
                remoteConfig.fetch(604800).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String resultString = "Fetch failed";
                        String tagName="RemoteConfig:";

                        if (task.isSuccessful()) {
                            Log.i("RemoteConfig:", "Fetch Succeeded");
                            remoteConfig.activateFetched();
                            String languageString = Locale.getDefault().getLanguage();
                            appRaterCount = (int) remoteConfig.getLong("apprater_samsungstore");
                            resultString = "apprater_samsungstore" + ":" + appRaterCount;
                            tagName="RemoteConfig NLService:";
                            Log.i("RemoteConfig NLService:", resultString);

                            // The fetched double is cast to int before storing, so a remote 3.0
                            // becomes 3 and a remote 2.5 becomes 2.
                            autoTerminateHours = (int) remoteConfig.getDouble("autoterminate");
                            resultString = "autoterminate"+":"+autoTerminateHours;

                        } else {
                            resultString = "Fetch failed";
                        }



                        Log.i(tagName, resultString);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // If this fails, getTracker below throws on the null googleAnalytics, the error is
                // printed, tracker stays null, and analytics sends are skipped by their null
                // check.
                googleAnalytics = GoogleAnalytics.getInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                tracker = getTracker();
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    /**
     * Releases what onCreate set up: the locale receiver, startupHelper, GPS updates, then both
     * agents. Each step except startupHelper.finalize has its own try, so one failure does not
     * block the rest.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(tag, "onDestroy " );


        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered; that case is caught here.
            unregisterReceiver(localeReceiver);
        } catch( Exception ex) {
            ex.printStackTrace();
        }

        startupHelper.finalize();

        try {
            // GPS updates attached on the change into navigation stop with the service.
            if (gpsListener.locationManager != null) {
                gpsListener.locationManager.removeUpdates(gpsListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (providerService != null) {

                providerService.releaseAgent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // closeConnection runs only while consumerBound is set; releaseAgent runs whenever a
            // consumer agent reference exists.
            if (consumerBound && consumerService != null) {
                consumerService.closeConnection();
            }
            if (consumerService != null) {
                consumerService.releaseAgent();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on each listener connection; since the alarm uses the same PendingIntent every time,
     * reconnecting replaces the alarm instead of adding another.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();

        Log.d(tag, "Service Reader Connected");
        scheduleRebindAlarm();
    }

    /**
     * Pushed path: the flag tells processNotification that the system posted this notification,
     * which affects only its staleness logging.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            processNotification(sbn, true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Any removal from a listed package triggers a full rescan, even of a notification that was
     * not ongoing; removals from other packages are ignored.
     */
    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn) {
        try {

            if (sbn.getPackageName() != null && NavigationAppPackages.knownNavigationPackages.contains(sbn.getPackageName())) {
                Log.i("MAPS REMOVED!", sbn.getPackageName());

                isMapsNotificationActive(true,true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * A null intent, which START_STICKY gives when the system recreates the service after killing
     * it, skips both the rebind and the auto-terminate check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "Notification service onStartCommandCalled");

        if(intent!=null) {

            try {
                rebindListener();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
                // Example: with autoTerminateHours 2.5, the limit is 9000 seconds; 9001 seconds
                // since the last navigation notification, with a session active, sends the
                // terminate command.
                float secondsSinceSessionStart = (float) ((currentTimeMillis - ServiceState.sessionStartMillis) / 1000.0);


                //AUTOTERMINATE AFTER autoTerminateHours

                if (secondsSinceSessionStart > (autoTerminateHours * 60 * 60) && (ServiceState.consumerSessionActive || ServiceState.providerSessionActive)) {
                    Log.e("NLService :", "Sending Terminate Command");
                    // Updating lastCheckMillis means a launch within five seconds after this
                    // terminate does not increase launch_count.
                    ServiceState.lastCheckMillis = Calendar.getInstance().getTimeInMillis();


                    HashMap<String, String> msgData = new HashMap<>();
                    msgData.put("controlString", "{\"p_terminate\":\"1\"}");
                    msgData.put("payload", "");

                    // As with launch, the consumer session takes precedence and at most one agent
                    // receives the command.
                    if (ServiceState.consumerSessionActive) {
                        if (consumerService != null) {
                            consumerService.sendData(msgData, null);
                        } else {
                            Log.i("consumerService :", "NULL IN MESSAGE SEND");
                        }
                    } else if (ServiceState.providerSessionActive) {

                        if (providerService != null) {
                            providerService.sendData(msgData, null);
                        } else {
                            Log.i("providerService :", "NULL IN MESSAGE SEND");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // START_STICKY asks the system to recreate the service after it is killed, which is when
        // the null intent handled above arrives.
        return START_STICKY;
    }

}
