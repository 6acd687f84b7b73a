/*
 * Keeps the watch's reported state and layout metrics in static fields and applies
 * semicolon-separated status messages from the watch to those fields and to shared preferences.
 * parseParameters reads the version, resolution, shape, brightness, screen state and last watch
 * event, then recomputes the layout through applyLayoutForResolution. It starts or stops the
 * polling timer on visibility events and writes "pref:" events into preferences. On a new session
 * it increments a start counter and may open a navigation view. buildSettingsMessage sends
 * preferences the other way as a flat key:value list, and parseWatchModel sets speaker and
 * resolution defaults from a model string.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WatchSettingsParser {


    /**
     * Until a message or parseWatchModel reports otherwise, the watch is assumed to be a 360x360
     * round screen.
     */
    public static int screenWidth = 360;
    public static int screenHeight = 360;
    /**
     * 1 means round and 0 means not round. A reported -1 is stored as 0, and
     * applyLayoutForResolution forces the value for known resolutions.
     */
    public static int watchIsCircular = 1;
    /**
     * parseParameters keeps this at 0.3 or more, except for the value -1, which it leaves
     * untouched.
     */
    public static double brightness = 0.5;
    public static double brightnessStep = 0.1;

    public static boolean screenOn = true;



    public static String watchModel = "NA";
    public static boolean hasSpeaker = true;

    /**
     * Mirrors the value parseParameters last returned, so VISIBILITY-FG appears here as INITIAL.
     */
    public static String lastWatchEvent="";

    public static boolean prefsUpdated = false;
    public static boolean remoteOutput = true; //forward navigation notifications to the watch
    public static String watchSoftwareVersion = "NA";
    public static float secondsSinceLastLaunch = 0;
    public static String pendingMessage = "";

    public static Bitmap iconBitmap =null;
    public static long brightnessUpdateTime = 0; //time the brightness was last taken over from the watch


    // Get current date
    public static long startTime = Calendar.getInstance().getTimeInMillis();
    public static long lastEventTime = 0;
    public static long lastSessionTime = 0;

    /**
     * Overwritten by the number after the first "!" in the first message field.
     */
    public static int watchAppVersion = 411;


    public static int retryCount = 30;
    public static int lastResultCode = -1;



    /**
     * A null value means no polling is running. startPollingTimer only creates a timer when this
     * is null, and a VISIBILITY-BG event cancels the timer and sets it back to null.
     */
    public static Timer pollTimer=null;

    //variables for watch layout
    public static int ringRadius = 142;
    /**
     * These defaults are the 360x360 layout. applyLayoutForResolution resets every layout field to
     * them before applying per-resolution overrides.
     */
    public static int ringTextSize = 78;
    public static int ringOffsetY = -15;
    public static int ringIconSize = 60;
    public static String textWrapStyle = "word-wrap:normal;";


    public static int labelWidth = 62;
    public static int labelHeight = 72;
    public static int iconSize = 85;
    public static int smallIconSize = 35;
    public static int smallTextSize = 28;
    public static int tinyTextSize = 19;


    /**
     * Reads a status message by position: after the first "!" in field 0 the app version, then 1
     * width, 2 height, 3 shape, 4 brightness, 7 screen state, 8 last event, 11 software version.
     * It returns the event, with VISIBILITY-FG rewritten to INITIAL. A parse failure ends the
     * field block early, but the new-session block below still runs.
     */
    public static String parseParameters (Context thisContext, String message) {
        Log.i("parseParameters:", message);

        // Stays empty if reading field 8 fails; the session block then runs only when
        // ServiceState.wasStarted is set.
        String lastWatchEventLocal = "";
        String [] fields;
        SharedPreferences preferences;
        if (NLService.preferences!=null)
            preferences = NLService.preferences;
        else
            preferences = PreferenceManager.getDefaultSharedPreferences(thisContext);



        // String.split drops trailing empty fields. A short message therefore throws on the first
        // missing index, and any fields read before that stay applied.
        fields = message.split(";");
        int length = fields.length;

        try {

            // Only the text between the first and second "!" is read as the version; a non-numeric
            // value throws and skips the whole field block.
            String [] versionParts = fields[0].split("!");
            if (versionParts.length>1 ) {
                watchAppVersion = Integer.parseInt(versionParts[1]);
            }

            double brightnessValue = Double.parseDouble(fields[4].replace(",", ".")); //get brightness value from fields while correcting language settings


            // The resolution is stored only when the reported height differs from the current
            // screenHeight, so repeated messages from the same watch do not rewrite preferences.
            if (screenHeight != Integer.parseInt(fields[2]))  { //only process once in settings


                screenWidth = Integer.parseInt(fields[1]);
                screenHeight = Integer.parseInt(fields[2]);
                watchIsCircular = Integer.parseInt(fields[3]);
                if (watchIsCircular ==-1) watchIsCircular = 0;

                // This try is nested so that a failure to write preferences does not stop the rest
                // of the message from being read.
                try {
                    SharedPreferences.Editor newEditor = preferences.edit();
                    newEditor.putInt("device_watchResoultionHeight", screenHeight);
                    newEditor.putInt("device_watchResoultionWidth", screenWidth);
                    newEditor.putInt("device_watchDisplayIsCircular", watchIsCircular);
                    newEditor.putInt("device_watchAppVersion", watchAppVersion);
                    newEditor.apply();


                } catch (Exception ec) {

                    Log.i("error", ec.toString());
                }

            }

            // Runs for every message, not just on a resolution change; it rebuilds all layout
            // values from defaults, so calling it again gives the same result.
            applyLayoutForResolution();




            // wasStarted is cleared in the session block below, so the watch's brightness is
            // adopted once per start. A value in 0.3..1.0 is lowered by 0.1, so 0.8 becomes about
            // 0.7.
            if (ServiceState.wasStarted) { //ensure initial brightness set
                Log.i("setInitialBrightness :", "after0 from " + brightness + " to " + fields[4]);
                brightness = Double.parseDouble(fields[4].replace(",", "."));  //get brightness again, now from initialization string then reduce
                brightnessUpdateTime = Calendar.getInstance().getTimeInMillis();

                if ((brightness >= 0.3) && (brightness <= 1.0)) //Only reduce sreen, when higher than min brightness
                    brightness = brightness - 0.1;
            }


            // The floor also catches the lowered value: a reported 0.35 drops to about 0.25 and is
            // raised back to 0.3. -1 is exempt and passes through unchanged.
            if ((brightness < 0.3) && (brightness != (-1))) {

                brightness = 0.3;
            }


            // Only the exact string "false" turns the screen flag off; any other value counts as
            // on.
            if (fields[7].equals("false")) //get screen status
            {
                screenOn = false;
            }
            else {
                screenOn = true;
            }
            lastWatchEventLocal = fields[8]; //get last performed action for event value

            Log.i("RECEIVED:", "lastWatchEvent:" + lastWatchEventLocal);

            // startPollingTimer does nothing when a timer already exists, so repeated INITIAL
            // events do not stack timers.
            if (lastWatchEventLocal.equals("INITIAL")) {
                startPollingTimer(thisContext);

            }

            // A return to the foreground is handled like a fresh launch. The event is rewritten to
            // INITIAL, so the new-session block below runs and the caller receives INITIAL.
            if (lastWatchEventLocal.equals("VISIBILITY-FG")) //activity is on foreground
            {

                Log.i("VISIBILITY FG:", "building message:" + lastWatchEventLocal);
                lastWatchEventLocal = "INITIAL";
                ServiceState.keepSessionInForeground= true;
                ServiceState.lastCheckMillis=Calendar.getInstance().getTimeInMillis();


                //fake reception of INITIAL event to start polling timer thread
                startPollingTimer(thisContext);

                lastWatchEventLocal = "INITIAL"; //do initialize everything as on watch launch, brightness checks etc.

            } else {

                // The timer is set back to null after cancel, because a cancelled java.util.Timer
                // cannot schedule tasks again. startPollingTimer then builds a new one on the next
                // foreground or INITIAL event.
                if (lastWatchEventLocal.equals("VISIBILITY-BG")) {//activity is on background


                    try {
                        if (pollTimer != null) {

                            Log.i("DEVICE", "PURGING TIMER!");
                            pollTimer.cancel();
                            pollTimer.purge();
                            pollTimer = null;//set timer objecst as null, so it can be used from scratch on next connect
                        }

                    }
                    catch (Exception e){
                        Log.i("onServiceConnectionLost", "Exception!");
                        e.printStackTrace();


                    }

                }

            }
            //watch preference set detection
            if (lastWatchEventLocal.contains("pref:")) {
                prefsUpdated = true;
                String [] prefParts = lastWatchEventLocal.split(":");

                SharedPreferences.Editor editor = preferences.edit(); //enable editing

                if (prefParts[1].equals("time")) {
                    if (prefParts[2].equals("true")) {
                        editor.putBoolean("preferences_checkbox_clock", true);
                    } else {
                        editor.putBoolean("preferences_checkbox_clock", false);
                    }

                } else if (prefParts[1].equals("eta")) {

                    // The raw value is stored. Any value other than "true" or "false" also turns
                    // the clock on, so the ETA option comes with a visible clock.
                    editor.putString("preferences_listpref_eta", prefParts[2]);

                    if (!prefParts[2].equals("true") && !prefParts[2].equals("false"))
                        editor.putBoolean("preferences_checkbox_clock", true);

                } else if (prefParts[1].equals("speed")) {
                    // When fine location is not granted, the preference is left unchanged. Instead
                    // SettingsActivity is opened with the tickSpeedBox extra, a popup goes to the
                    // watch, and the permission is requested after 1 s, with one more attempt 2 s
                    // later if the first request throws.
                    if (prefParts[2].equals("true")) {

                        if (ContextCompat.checkSelfPermission(thisContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            Log.i("START ADMIN ACT :", "tickSpeedBox start intent");

                            Intent tickSpeedBoxIntent = new Intent(thisContext, SettingsActivity.class);
                            tickSpeedBoxIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            tickSpeedBoxIntent.putExtra("tickSpeedBox", "1");


                            try {
                                thisContext.startActivity(tickSpeedBoxIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {


                                String controlString = "{\"p_popup\":\"" + thisContext.getResources().getString(R.string.notificationAccessWatch2) + "\"}";
                                HashMap<String, String> msgMap = new HashMap<String, String>();
                                msgMap.put("controlString", controlString);
                                msgMap.put("payload", "");

                                // The consumer session is checked before the provider session. If
                                // neither flag is set, the popup is not sent.
                                if (ServiceState.consumerSessionActive) {
                                    ConsumerServiceNew consumerService = ConsumerServiceNew.getInstance();
                                    if (consumerService != null) {
                                        consumerService.sendMessage(msgMap, null);

                                    } else {
                                        Log.i("consumerService :", "NULL IN MESSAGE SEND");

                                    }
                                } else if (ServiceState.providerSessionActive) {
                                    ProviderServiceNew providerService = ProviderServiceNew.getInstance();
                                    if (providerService != null) {
                                        providerService.sendMessage(msgMap, null);

                                    } else {
                                        Log.i("providerService :", "NULL IN MESSAGE SEND");

                                    }
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            //ask for location permission to show speed
                            Handler handler = new Handler();
                            // new Handler() binds to the calling thread's Looper, so this path
                            // needs a thread that has one.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ActivityCompat.requestPermissions(SettingsActivity.instance, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 8);

                                    } catch (Exception eTick) {
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ActivityCompat.requestPermissions(SettingsActivity.instance, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 8);

                                                } catch (Exception eTick) {
                                                    eTick.printStackTrace();
                                                }
                                            }
                                        }, 2000 );


                                        eTick.printStackTrace();

                                    }


                                }
                            },1000);

                        } else {
                            editor.putBoolean("preferences_checkbox_speed", true);
                        }

                    } else {
                        editor.putBoolean("preferences_checkbox_speed", false);
                    }

                } else if (prefParts[1].equals("voice")) {
                    if (prefParts[2].equals("true")) {
                        // Voice output is only switched on when parseWatchModel has not marked the
                        // watch as speakerless. Otherwise the watch gets a popup and the
                        // preference stays unchanged.
                        if (hasSpeaker)
                            editor.putBoolean("preferences_checkbox_voiceoutput", true);
                        else {
                            try {
                                String controlString = "{\"p_popup\":\"" + thisContext.getResources().getString(R.string.watch_has_no_speaker) + "\"}";
                                HashMap<String, String> msgMap = new HashMap<String, String>();
                                msgMap.put("controlString", controlString);
                                msgMap.put("payload", "");

                                if (ServiceState.consumerSessionActive) {
                                    ConsumerServiceNew consumerService = ConsumerServiceNew.getInstance();
                                    if (consumerService != null) {
                                        consumerService.sendMessage(msgMap, null);

                                    } else {
                                        Log.i("consumerService :", "NULL IN MESSAGE SEND");

                                    }
                                } else if (ServiceState.providerSessionActive) {
                                    ProviderServiceNew providerService = ProviderServiceNew.getInstance();
                                    if (providerService != null) {
                                        providerService.sendMessage(msgMap, null);

                                    } else {
                                        Log.i("providerService :", "NULL IN MESSAGE SEND");

                                    }
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        editor.putBoolean("preferences_checkbox_voiceoutput", false);
                    }

                } else if (prefParts[1].equals("vibration")) {


                    // Maps "off" to "-1", "short" to "0" and "long" to "1"; any other value,
                    // including an unknown word, becomes "2".
                    if (prefParts[2].equals("off")) {

                        editor.putString("preferences_listpref_vibduration", "-1");


                    } else if (prefParts[2].equals("short")) {

                        editor.putString("preferences_listpref_vibduration", "0");


                    } else if (prefParts[2].equals("long")) {

                        editor.putString("preferences_listpref_vibduration", "1");


                    } else {

                        editor.putString("preferences_listpref_vibduration", "2");

                    }

                } else if (prefParts[1].equals("autostart")) {
                    if (prefParts[2].equals("true")) {
                        editor.putBoolean("preferences_checkbox_autostart_watch", true);
                    } else {
                        editor.putBoolean("preferences_checkbox_autostart_watch", false);
                    }

                } else if (prefParts[1].equals("top")) {
                    if (prefParts[2].equals("true")) {
                        editor.putBoolean("preferences_checkbox_force_foreground", true);
                    } else {
                        editor.putBoolean("preferences_checkbox_force_foreground", false);
                    }

                } else if (prefParts[1].equals("dim")) {
                    if (prefParts[2].equals("true")) {
                        editor.putBoolean("preferences_checkbox_energysaving", true);
                    } else {
                        editor.putBoolean("preferences_checkbox_energysaving", false);
                    }
                } else if (prefParts[1].equals("units")) {
                    if (prefParts[2].equals("true")) {
                        editor.putBoolean("preferences_checkbox_units", true);
                    } else {
                        editor.putBoolean("preferences_checkbox_units", false);
                    }
                } else if (prefParts[1].equals("rotate")) {
                    // Only the literal values true and false change this preference; anything else
                    // leaves it as it is.
                    if (prefParts[2].equals("true")) {
                        editor.putBoolean("preferences_listpref_rotateByRing", true);

                    } else if (prefParts[2].equals("false")) {
                        editor.putBoolean("preferences_listpref_rotateByRing", false);

                    }
                } else if (prefParts[1].equals("end")) {
                    // Ends navigation by firing the first action of the last stored notification.
                    // Only happens while mapsPresent is set and on KitKat or later; a notification
                    // without actions throws, and the exception is caught here.
                    try {
                        if ((ServiceState.mapsPresent) && (ServiceState.lastNotification != null)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                                //trigger the first action of the maps notification
                                ServiceState.lastNotification.getNotification().actions[0].actionIntent.send();

                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                // commit writes synchronously, so the new value is already stored when this method
                // returns.
                editor.commit();


            }

            double minSpeed = Double.parseDouble(fields[9].replace(",", "."));

            String mapsProfile = fields[10];

            // Read last, so any earlier exception leaves the previous version string in place.
            watchSoftwareVersion = fields[11];
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("onReceive:", message + "::" + length + "elements::"  + screenWidth +" " + screenHeight + " " +  watchIsCircular + " " + brightness +" " + lastWatchEventLocal);

        try {
            // Runs even if parsing above failed. It handles the first message after a start, or
            // any INITIAL event, including a VISIBILITY-FG event rewritten to INITIAL.
            if ((ServiceState.wasStarted) || (lastWatchEventLocal.equals("INITIAL"))) //initiate on first run

            {
                Log.i("NEW SESSION DETECTED:", "lastWatchEvent:" + lastWatchEventLocal);


                if(preferences!=null) {

                    SharedPreferences.Editor editor = preferences.edit();

                    int startNumber = preferences.getInt("startNumber", 0);
                    // ETA is only switched on for the very first launch (startNumber 0), and only
                    // on a screen 432 high or exactly 320x320.
                    if ((startNumber == 0) && ((screenHeight == 432) || ((screenHeight == 320) && (screenWidth == 320))))
                        editor.putBoolean("preferences_checkbox_eta", true); //enable ETA after icon on first launch


                    editor.putInt("startNumber", startNumber + 1);
                    // Debug output is switched off again at the start of every session.
                    editor.putBoolean("preferences_checkbox_debug", false);
                    editor.commit();

                }

                // The long difference is divided before the float conversion, so this holds whole
                // seconds.
                float secondsSinceLastEvent = (Calendar.getInstance().getTimeInMillis() - ServiceState.lastEventMillis)/1000;


                boolean isMapsNotificationEnabled = ServiceState.isNotificationEnabled(thisContext);

                // Navigation is opened automatically only for an INITIAL event, when
                // ServiceState.isNotificationEnabled returns true, at least 60 s after the last
                // event and more than 180 s after the previous session start. Example: a session
                // that started 200 s ago with its last event 90 s ago launches; a second INITIAL
                // 10 s later fails the 60 s check, because lastEventMillis was just reset.
                if ((lastWatchEventLocal.equals("INITIAL")) && (isMapsNotificationEnabled) && (secondsSinceLastEvent > 60)) {

                    secondsSinceLastLaunch = (Calendar.getInstance().getTimeInMillis() - ServiceState.sessionStartMillis) / 1000;

                    if (secondsSinceLastLaunch > 180) {

                        Log.i("autostart maps :", "mapsIsRunning create body, last event:" + lastWatchEventLocal);


                        ServiceState.lastEventMillis = Calendar.getInstance().getTimeInMillis(); //Hold for at least 60 seconds

                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context
                        // that is not an Activity.
                        Intent launchIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:"));
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            thisContext.startActivity(launchIntent);
                        } catch (Exception e) {
                            Log.i("error :", "thisContext.startActivity(myIntent)");

                        }

                    }
                }

                // Both values are updated on every pass through this block. The next 180 s check
                // therefore measures from this session, and brightness adoption stays off until
                // wasStarted is set again.
                ServiceState.sessionStartMillis = Calendar.getInstance().getTimeInMillis(); //do this just once per session
                ServiceState.wasStarted = false;

            }
        } catch (Exception eMain) {
            eMain.printStackTrace();
        }

        lastWatchEvent = lastWatchEventLocal;
        return lastWatchEventLocal;
    }

    /**
     * Builds {"p_settings":"key:value|key:value|"} from all stored preferences. Keys containing
     * "device_" or "facebook" are skipped, and the two preference prefixes are removed:
     * preferences_checkbox_units=true becomes "units:true|". With no stored preferences the result
     * is {"p_settings":""}.
     */
    public static HashMap<String, String> buildSettingsMessage(Context c){

        SharedPreferences preferences;
        if(NLService.preferences!=null)
            preferences= NLService.preferences;
        else
            preferences = PreferenceManager.getDefaultSharedPreferences(c);


        String messageOut = "{\"p_settings\":\"";

        Map<String,?> keys = preferences.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            Log.d("map values",entry.getKey() + ": " + entry.getValue().toString());

            if (!(entry.getKey().contains("device_")) && !(entry.getKey().contains("facebook"))) {
                messageOut += entry.getKey().replace("preferences_checkbox_", "").replace("preferences_listpref_","") + ":" + entry.getValue().toString() + "|";

            }
        }
        messageOut += "\"}";

        // Uses the same map shape as the popup messages: a control string plus an empty payload.
        HashMap<String, String> msgMap = new HashMap<String, String>();
        msgMap.put("controlString", messageOut);
        msgMap.put("payload", "");

        return msgMap;

    }

    /**
     * Resets every layout field to the 360x360 defaults, then applies overrides for five known
     * resolutions. For any other resolution the defaults and the reported watchIsCircular stay in
     * place.
     */
    public static void applyLayoutForResolution() {

        ringRadius = 142;
        ringTextSize = 78;
        ringOffsetY = -15;
        ringIconSize = 60;
        textWrapStyle = "word-wrap:normal;";


        labelWidth = 62;
        labelHeight = 72;
        iconSize = 85;
        smallIconSize = 35;
        smallTextSize = 28;
        tinyTextSize = 19;

        // A 320x320 screen is always treated as not round, whatever the message reported.
        if ((screenWidth == 320 ) && (screenHeight==320)) {

            watchIsCircular = 0;

            ringRadius = 120;
            ringTextSize = 69;
            ringOffsetY = -13;
            ringIconSize = 53;

            labelWidth = 55;
            labelHeight = 64;
            iconSize = 76;
            smallIconSize = 31;
            smallTextSize = 25;
            tinyTextSize = 17;
        }
        else if ((screenWidth == 360 ) && (screenHeight==360)) {
            watchIsCircular = 1;
        }
        else if ((screenWidth == 360 ) && (screenHeight==480)) {
            watchIsCircular = 0;
        }
        else if ((screenWidth == 216 ) && (screenHeight==432)) {
            watchIsCircular = 0;
            // Only the 216x432 layout lets words break mid-word.
            textWrapStyle = "word-wrap:break-word;";
        }
        else if ((screenWidth == 400 ) && (screenHeight==400)) {
            watchIsCircular = 1;

            ringRadius = 158;
            ringTextSize = 87;
            ringOffsetY = -17;
            ringIconSize = 67;

            labelWidth = 69;
            labelHeight = 80;
            iconSize = 94;
            smallIconSize = 39;
            smallTextSize = 31;
            tinyTextSize = 21;
        }
        else if ((screenWidth == 348 ) && (screenHeight==250)) {
            watchIsCircular = 0;

            //scale the default layout down
            ringRadius = (int)(ringRadius * 0.6944444444444444);
            ringTextSize = (int)(ringTextSize * 0.6944444444444444);
            ringOffsetY = (int)(ringOffsetY * 0.6944444444444444);
            ringIconSize = (int)(ringIconSize * 0.6944444444444444);

            labelWidth = (int)(labelWidth * 0.6944444444444444);
            labelHeight = (int)(labelHeight * 0.6944444444444444);
            iconSize = (int)(iconSize * 0.6944444444444444);
            smallIconSize = (int)(smallIconSize * 0.6944444444444444);
            smallTextSize = (int)(smallTextSize * 0.6944444444444444);
            tinyTextSize = (int)(tinyTextSize * 0.6944444444444444);
        }
    }

    //start timer for polling

    public static void startPollingTimer(Context thisContext) {


        // Polls every 2500 ms on the Timer's own thread, starting at once, and is a no-op while a
        // timer exists. Each tick asks NLService to check for a maps notification. While the
        // administration screen is shown and not paused, the test indicator turns red when no
        // notification has been detected, the link was clicked at most once, and more than 90 s
        // have passed on that screen.
        if (pollTimer == null) {
            pollTimer = new Timer();
            Log.i("Device :", "starting timer");
            pollTimer.schedule(new TimerTask() {

                /**
                 * Look for maps notification. If the link wasn't clicked more than once
                 * and no maps notification was detected after 90 seconds, the indicator is turned red
                 */
                @Override
                public void run() {


                    NLService mListener = NLService.getInstance();
                    if(mListener!=null)
                        mListener.isMapsNotificationActive(true, true); //get & report maps details, check active notification

                    try {

                        if ((AdministrationActivity.isActive) && (!AdministrationActivity.isPaused)  ){ //update screen only on administration screen

                            SharedPreferences preferences;
                            if (NLService.preferences != null)
                                preferences = NLService.preferences;
                            else
                                preferences = PreferenceManager.getDefaultSharedPreferences(thisContext);

                            // Casting to double before dividing keeps fractional seconds.
                            double secondsOnAdminScreen = (double) (Calendar.getInstance().getTimeInMillis() - AdministrationActivity.startTimeMillis) / 1000;

                            try {

                                boolean mapsNotificationFound = (preferences.getBoolean("mapsNotificationDetected", false)); //background litener will switch to true when detected

                                //check if link was never clicked, even though maps is missing:
                                long linkClicks = (preferences.getLong("link_click_count", 0)) + 1; //do instant reaction if just now clicked


                                if (!mapsNotificationFound && (linkClicks <= 2) && (secondsOnAdminScreen > 90)) {
                                    Log.i("rebuildAdminScreen :", "test color set to red");

                                    AdministrationActivity.instance.setTestColorRed();

                                }


                            } catch (Exception ec) {
                                ec.printStackTrace();
                            }

                    }

                    }catch (Exception e) {

                    e.printStackTrace();
                }

                }
            }, 0, 2500);


        }

    }


    /**
     * Characters 4 to 6 of the model string are read as a number. A value in 600..990 other than
     * 750 stores 360x360 round as the device preferences; "800" in that position qualifies, "750"
     * does not. The model's six-character prefix then decides whether the watch has a speaker.
     */
    public static void parseWatchModel(Context thisContext, String model ) {
        Log.i("parseWatchModel :", "watch model:" + model);
        if (model != null) {


            try {
                // substring throws for strings shorter than 7 and parseInt throws for non-digits.
                // Both are caught here, so the speaker check below still runs.
                int modelNumber= Integer.parseInt(model.substring(4,7));
                if ((modelNumber >=600) && (modelNumber <= 990) && modelNumber !=750 ) {

                    try {
                        SharedPreferences preferences;
                        if (NLService.preferences != null)
                            preferences = NLService.preferences;
                        else
                            preferences = PreferenceManager.getDefaultSharedPreferences(thisContext);

                        SharedPreferences.Editor newEditor = preferences.edit();
                        newEditor.putInt("device_watchResoultionHeight", 360);
                        newEditor.putInt("device_watchResoultionWidth", 360);
                        newEditor.putInt("device_watchDisplayIsCircular", 1);
                        newEditor.apply();

                    } catch (Exception ec) {

                        Log.i("error", ec.toString());
                    }

                }

            } catch (Exception e){
                e.printStackTrace();
            }

            // hasSpeaker is reset first, so a speakerless result from an earlier model does not
            // carry over to this one.
            hasSpeaker=true;

            if (model.length() >= 6) {
                // These five prefixes mark watches without a speaker; voice output is switched off
                // and committed straight away. Model strings shorter than 6 characters skip this
                // check and keep hasSpeaker true.
                if (model.substring(0, 6).equals("SM-R72") || model.substring(0, 6).equals("SM-R60") || model.substring(0, 6).equals("SM-R50") || model.substring(0, 6).equals("SM-R36") || model.substring(0, 6).equals("SM-R35")) {
                    hasSpeaker = false;
                    SharedPreferences preferences;
                    if(NLService.preferences!=null)
                        preferences= NLService.preferences;
                    else
                        preferences = PreferenceManager.getDefaultSharedPreferences(thisContext);

                    SharedPreferences.Editor editor = preferences.edit(); //enable editing
                    editor.putBoolean("preferences_checkbox_voiceoutput", false);
                    editor.commit();
               }
                else {
                    hasSpeaker=true;
                }





            }
            else {
                Log.i("error :", "watch model too short:" + model);

            }

        }
    }

}
