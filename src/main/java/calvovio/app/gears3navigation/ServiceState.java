/*
 * Builds each navigation update for a connected watch session and sends it, using process-wide
 * static state shared with the notification listener, the GPS listener, the watch settings parser
 * and the two session services. buildMessage parses the newest notification, or the last
 * remembered one, into a NavInfo. It then picks a NavState and a page set: license failure,
 * listener access prompt, maps missing, exit, navigating or waiting. It fills a control map (clock
 * format, maps state, font size, brightness, vibration, voice, terminate) and a payload that holds
 * only the changed page fields while the state stays the same. The message goes through the
 * consumer session if one is active, otherwise through the provider session, and previousState,
 * previousMessage and lastSentMessage advance only when a send succeeds, so a later call resends
 * what the watch has not got.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ServiceState {
    /**
     * Reassigned on every buildMessage call from NLService.preferences, falling back to the
     * default shared preferences when that is null.
     */
    public static SharedPreferences prefs = null;


    /**
     * Reparsed when buildMessage gets no new notification, so the watch can be refreshed from the
     * last one seen.
     */
    public static StatusBarNotification lastNotification;

    /**
     * Chosen afresh by buildMessage for every message; comparing it with previousState decides
     * between sending the full page and sending only the changed fields.
     */
    public static enum NavState {NAVIGATING, ENABLE_LISTENER, WAITING, EXITING, UNLICENSED}

    /**
     * The two start with different values, so the first message always carries the full "main"
     * page and restarts the full-brightness window.
     */
    public static NavState currentState = ServiceState.NavState.WAITING;
    public static NavState previousState = ServiceState.NavState.ENABLE_LISTENER;

    /**
     * The message last accepted after a successful send; its htmlPages are the base of the
     * field-by-field diff.
     */
    public static NavInfo previousMessage;

    public static boolean wasStarted = false;
    public static boolean mapsPresent = false;
    /**
     * Together with mapsPresent this selects the "maps" control value 0, 1 or 2 sent to the watch.
     */
    public static boolean mapsSuspended;
    public static boolean providerSessionActive = false; //if a provider session is active and connected to and consumer
    public static boolean consumerSessionActive = false; //if a consumer session is active and connected to and provider
    /**
     * While true, a missing maps app does not lead to a terminate, and newer watch apps still get
     * the waiting page; it is cleared once maps is present with autostart on, or once more than
     * 660 s have passed since lastCheckMillis.
     */
    public static boolean keepSessionInForeground; //keep session in the foreground, dont kill
    public static boolean ready = true;

    private static List<StatusBarNotification> mNotificationBuffer = new ArrayList<>();

    public static long lastEventMillis = 0;

    public static long lastAdminStartMillis = 0; //time in milliseconds when the admin activity was last started
    /**
     * Both stamps start at 0, so the first eligible prompt can open the admin activity at once;
     * because both are set together, the 7-day gap on this one is what limits later openings.
     */
    public static long lastAdminWeekMillis = 0; //time in milliseconds of the last weekly admin activity start
    public static long lastSentMillis = 0;
    public static long lastDisplayMillis = 0;

    /**
     * Set when the class loads; lastEventAge and sessionAge are measured from here, and it
     * restarts when maps first appears with launch_count 1.
     */
    public static long sessionStartMillis = Calendar.getInstance().getTimeInMillis();
    /**
     * With its initial 0, secondsSinceCheck is very large, so keepSessionInForeground is cleared
     * on every call until this is set.
     */
    public static long lastCheckMillis = 0;
    public static long lastTouchMillis = 0;
    public static boolean adminShown = false;
    private static AtomicBoolean mIsProcessingNotifications = new AtomicBoolean();

    /**
     * The map last sent successfully, keyed "controlString" and "payload"; it is compared with
     * each new message so that unchanged messages are not sent again.
     */
    public static HashMap<String, String> lastSentMessage = new HashMap<String, String>();

    /**
     * newSbn may be null, in which case lastNotification is reparsed; event must be non-null, and
     * the value "INITIAL" forces a full page and bypasses the duplicate check.
     */
    public static void buildMessage(Context thisContext, StatusBarNotification newSbn, String event, boolean ongoingNotification) {
        Log.i("buildMessage", "lastWatchEvent:" + event);


        // Without any session nothing is built or sent, and no state is changed.
        if (!ServiceState.providerSessionActive && !ServiceState.consumerSessionActive) {
            Log.i("ERROR :", "NO SESSION ACTIVE");
        } else {

            prefs = NLService.preferences;
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(thisContext);
            }


            NavInfo currentMessage = null;
            float watchLastUpdateSeconds = 1;
            float lastEventAge = 0;

            // When both notifications are null, currentMessage stays null; only the prompt pages,
            // or nothing at all, can then be sent.
            if (newSbn != null) {
                Log.i("buildMessage", "newSbn");
                currentMessage = BitmapTextUtils.parseNotification(thisContext, newSbn);
            } else if (ServiceState.lastNotification != null) {
                Log.i("buildMessage", "lastSbn");
                currentMessage = BitmapTextUtils.parseNotification(thisContext, ServiceState.lastNotification);
            }


            // On the first call previousMessage becomes the same object as currentMessage, so the
            // identity check further down adds no diff fields for it.
            if (previousMessage == null) {
                previousMessage = currentMessage;
            }

            // Seeds empty strings so the later get(...).toString() comparisons have values to
            // compare on the first send.
            if (lastSentMessage.size() == 0) {
                lastSentMessage.put("controlString", "");
                lastSentMessage.put("payload", "");
            }


            // The speed text from the GPS listener overwrites whatever the parser put into the
            // message.
            if (currentMessage != null) {
                if (NLService.gpsListener != null) {
                    NLService.gpsListener.updateSpeedText();
                    currentMessage.speedText = NLService.gpsListener.speedText;
                }
            }


            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Seconds since the last successful send, because startTime is reset after each one;
            // it is only logged here.
            watchLastUpdateSeconds = (float) ((currentTime - WatchSettingsParser.startTime) / 1000.0);
            // Measured from sessionStartMillis rather than from a notification; it drives the 60 s
            // maps-missing prompt and the 600 s exit page.
            lastEventAge = (float) ((Calendar.getInstance().getTimeInMillis() - ServiceState.sessionStartMillis) / 1000.0);

            Log.i("STATUS :", "secondsSinceLastUpdate:" + watchLastUpdateSeconds + " secondsSinceLastNotification:" + lastEventAge + " isMapsPresent:" + ServiceState.mapsPresent);


            // Stays empty when no branch below builds pages, for example while navigating with a
            // null message or waiting on a newer watch app.
            HashMap<String, String> mapBroadMessage = new HashMap<>();

            try {
                // This is unboxed in the comparison below; a null value would throw, and the catch
                // would then skip the whole state selection.
                Integer consecutiveFailedChecks = LicenseCheckListener.consecutiveFailedChecks;

                Log.i("license:", "checks_failed:" + consecutiveFailedChecks);

                boolean licensed = true;

                //license is treated as failed after 50 consecutive failed checks
                if (consecutiveFailedChecks >= 50) {
                    licensed = false;
                }


                String dateString;
                Calendar calendar;

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd aa hh:mm:ss.SSS");

                calendar = new GregorianCalendar();
                dateString = " " + dateFormat.format(calendar.getTime());

                boolean notificationEnabled = isNotificationEnabled(thisContext);

                long currentTimeStamp = Calendar.getInstance().getTimeInMillis();
                // The maps-missing prompt is only shown once the admin activity started more than
                // 300 s ago.
                double secondsSinceAdminStart = (currentTimeStamp - AdministrationActivity.lastStartMillis) / 1000.0;

                // Once maps notifications have been detected, the maps-missing prompt is never
                // chosen again.
                boolean mapsNotificationDetected = prefs.getBoolean("mapsNotificationDetected", false);

                // The branches are checked in order (license, listener access, maps checks) and
                // the first that matches sets the state and the pages.
                if (!licensed) {
                    //send license check failed
                    currentState = ServiceState.NavState.UNLICENSED;
                    mapBroadMessage = NavigationHtmlBuilder.buildHtmlPages(thisContext, null, null, "License check failed. Please log into Play Store with account that you used to buy  this app. Mail: info@ vendor.example", null, null, null, null, null);
                    // A fresh NavInfo replaces the parsed message, so none of the parsed fields,
                    // such as icon, distance or voice, go out in this state.
                    currentMessage = new NavInfo();
                    currentMessage.htmlPages = mapBroadMessage;

                } else if (!notificationEnabled) {
                    Log.i("onCreate :", "isNotificationEnabled create body");
                    currentState = ServiceState.NavState.ENABLE_LISTENER;
                    Bitmap iconBitmap = BitmapFactory.decodeResource(thisContext.getResources(), R.drawable.phone);


                    final String notificationMapsWatch1 = thisContext.getString(R.string.notificationAccessWatch1);
                    final String notificationMapsWatch2 = thisContext.getString(R.string.notificationAccessWatch2);


                    mapBroadMessage = NavigationHtmlBuilder.buildHtmlPages(thisContext, iconBitmap, null, notificationMapsWatch1 + " " + notificationMapsWatch2, null, null, null, null, null);
                    currentMessage = new NavInfo();
                    currentMessage.htmlPages = mapBroadMessage;

                    // The long division truncates to whole seconds before the float conversion;
                    // for example, 59 999 ms gives 59, which is not above 60.
                    float this_admin_start_ago = (Calendar.getInstance().getTimeInMillis() - lastAdminStartMillis) / 1000;
                    float this_admin_weekly = (Calendar.getInstance().getTimeInMillis() - lastAdminWeekMillis) / 1000;

                    // Needs the started flag clear, more than 60 s since the last start and more
                    // than 604 800 s (7 days) since the weekly stamp.
                    if (!AdministrationActivity.started && this_admin_start_ago > 60 && this_admin_weekly > 60 * 60 * 24 * 7) {
                        Log.i("START ADMIN ACT :", "isNotificationEnabled start intent " + this_admin_start_ago);
                        // The stamps and the flag are set before startActivity, so a start that
                        // fails still blocks reopening for a week.
                        lastAdminStartMillis = Calendar.getInstance().getTimeInMillis();
                        lastAdminWeekMillis = Calendar.getInstance().getTimeInMillis();
                        AdministrationActivity.started = true;
                        Intent myIntent = new Intent(thisContext, AdministrationActivity.class);
                        // NEW_TASK is needed to start an activity from a context that is not an
                        // activity, such as a service.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        myIntent.putExtra("key", "0");

                        try {
                            thisContext.startActivity(myIntent);
                        } catch (Exception e) {
                            Log.i("error :", "thisContext.startActivity(myIntent)");
                        }

                    }
                } else {
                    // Example: maps never detected, admin started 400 s ago, maps absent and
                    // lastEventAge 90 gives the maps-missing prompt in the WAITING state.
                    if (!mapsNotificationDetected && secondsSinceAdminStart > 300 && (!mapsPresent && lastEventAge >= 60)) {
                        currentState = ServiceState.NavState.WAITING;
                        Bitmap iconBitmap = BitmapFactory.decodeResource(thisContext.getResources(), R.drawable.phone);

                        final String notificationMapsWatch1 = thisContext.getString(R.string.notificationMapsWatch1);
                        // The second half of the text reuses the second string of the listener
                        // access prompt.
                        final String notificationMapsWatch2 = thisContext.getString(R.string.notificationAccessWatch2);
                        mapBroadMessage = NavigationHtmlBuilder.buildHtmlPages(thisContext, iconBitmap, null, notificationMapsWatch1 + " " + notificationMapsWatch2, null, null, null, null, null);
                        currentMessage = new NavInfo();
                        currentMessage.htmlPages = mapBroadMessage;

                        float this_admin_start_ago = (Calendar.getInstance().getTimeInMillis() - lastAdminStartMillis) / 1000;
                        float this_admin_weekly = (Calendar.getInstance().getTimeInMillis() - lastAdminWeekMillis) / 1000;

                        // Same once-a-week gate as the listener access prompt above, logged under
                        // a different message.
                        if (!AdministrationActivity.started && this_admin_start_ago > 60 && this_admin_weekly > 60 * 60 * 24 * 7) {
                            Log.i("START ADMIN ACT :", "notificationTextIsRed start intent " + this_admin_start_ago);
                            lastAdminStartMillis = Calendar.getInstance().getTimeInMillis();
                            lastAdminWeekMillis = Calendar.getInstance().getTimeInMillis();
                            AdministrationActivity.started = true;
                            Intent myIntent = new Intent(thisContext, AdministrationActivity.class);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            myIntent.putExtra("key", "0");

                            try {
                                thisContext.startActivity(myIntent);
                            } catch (Exception e) {
                                Log.i("error :", "thisContext.startActivity(myIntent)");
                            }
                        }
                    } else if (!mapsPresent && lastEventAge >= 600 && (!event.equals("INITIAL") && WatchSettingsParser.screenOn)) {
                        currentState = ServiceState.NavState.EXITING;
                        Bitmap iconBitmap = BitmapFactory.decodeResource(thisContext.getResources(), R.drawable.on_off3);

                        mapBroadMessage = NavigationHtmlBuilder.buildHtmlPages(thisContext, iconBitmap, null, thisContext.getString(R.string.nav_exit), null, null, null, null, null);
                        currentMessage = new NavInfo();
                        currentMessage.htmlPages = mapBroadMessage;
                    } else if (mapsPresent && currentMessage != null) {

                        if (currentMessage != null) {
                            currentState = ServiceState.NavState.NAVIGATING;
                            // Only in this branch are the pages built from the parsed fields,
                            // including the GPS speed text set above.
                            mapBroadMessage = NavigationHtmlBuilder.buildHtmlPages(thisContext, currentMessage.icon, currentMessage.detail, currentMessage.instruction, currentMessage.distanceText, currentMessage.etaText, currentMessage.arrivalText, currentMessage.durationText, currentMessage.speedText);
                            currentMessage.htmlPages = mapBroadMessage;
                        }

                    } else {
                        currentState = ServiceState.NavState.WAITING;

                        //newer watch apps keep their last screen instead of a waiting page
                        if (WatchSettingsParser.watchAppVersion < 411 || keepSessionInForeground || event.equals("INITIAL")) {
                            // With a newer watch app, a non-initial event and
                            // keepSessionInForeground false, no page is built, and currentMessage
                            // stays as parsed.
                            Bitmap iconBitmap = BitmapFactory.decodeResource(thisContext.getResources(), R.drawable.check3);

                            mapBroadMessage = NavigationHtmlBuilder.buildHtmlPages(thisContext, iconBitmap, null, thisContext.getString(R.string.nav_wait), null, null, null, null, null);
                            currentMessage = new NavInfo();
                            currentMessage.htmlPages = mapBroadMessage;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //get control fields ready
            HashMap<String, String> mapControlMessage = new HashMap<>();


            try {


                // The clock format flag follows the phone's own 12/24-hour setting.
                boolean watchTimeFormat24h = DateFormat.is24HourFormat(thisContext);
                if (watchTimeFormat24h) {
                    mapControlMessage.put("24h", "1");
                } else {
                    mapControlMessage.put("24h", "0");
                }

                //indicate maps state

                boolean isNavigationMessage = newSbn == null || newSbn.getPackageName().equals(NavigationAppPackages.googleMapsPackage);

                // 1 means maps is present with a maps message and not suspended, 0 means absent,
                // and 2 covers maps present but suspended or a notification from another package.
                if (mapsPresent && isNavigationMessage && !ServiceState.mapsSuspended) {
                    mapControlMessage.put("maps", "1"); //indicate maps is active
                } else if (!mapsPresent) {
                    mapControlMessage.put("maps", "0"); //indicate maps is inactive
                } else {
                    mapControlMessage.put("maps", "2"); //indicate maps is suspended
                }

                // Both session types send the same version number.
                if (!ServiceState.consumerSessionActive) {
                    mapControlMessage.put("version", Integer.toString(903));
                } else {
                    mapControlMessage.put("version", Integer.toString(903));

                }

                // Font size is chosen by instruction length: up to 2 characters uses iconSize, up
                // to 4 uses labelHeight, longer uses labelWidth, padded to three digits
                // (labelHeight 45 gives "045"); a null instruction gives "-01".
                String sendFontSize = "";
                if (currentMessage != null) {

                    if (currentMessage.instruction != null) {
                        if (currentMessage.instruction.length() <= 2) {
                            sendFontSize = String.format("%03d", WatchSettingsParser.iconSize);
                        } else if (currentMessage.instruction.length() <= 4) {
                            sendFontSize = String.format("%03d", WatchSettingsParser.labelHeight);
                        } else {
                            sendFontSize = String.format("%03d", WatchSettingsParser.labelWidth);
                        }
                    } else {
                        sendFontSize = "-01";
                    }
                    mapControlMessage.put("fontsize", sendFontSize);
                }


                boolean forceForeground = prefs.getBoolean("preferences_checkbox_force_foreground", false);

                if (forceForeground) {
                    mapControlMessage.put("foreground", "1");
                }

                // brightnessUpdateTime marks the start of the full-brightness window; it is set
                // once here if unset, and each event below restarts it.
                if (WatchSettingsParser.brightnessUpdateTime == 0) {
                    WatchSettingsParser.brightnessUpdateTime = Calendar.getInstance().getTimeInMillis();
                }

                if (currentMessage != null) {
                    if (currentMessage.vibrate != null) {
                        // Codes other than "0000" are forwarded and restart the window, so the
                        // screen lights up with the alert.
                        if (!currentMessage.vibrate.equals("0000")) {
                            mapControlMessage.put("vibrate", currentMessage.vibrate);
                            WatchSettingsParser.brightnessUpdateTime = Calendar.getInstance().getTimeInMillis();
                        }
                    }
                    if (currentMessage.vibratePattern != null) {
                        mapControlMessage.put("vibpattern", currentMessage.vibratePattern);
                        WatchSettingsParser.brightnessUpdateTime = Calendar.getInstance().getTimeInMillis();
                    }
                }

                // A state change also restarts the full-brightness window.
                if (ServiceState.currentState != previousState) {
                    Log.i("Message", "State Change from:" + previousState + " to:" + ServiceState.currentState);
                    WatchSettingsParser.brightnessUpdateTime = Calendar.getInstance().getTimeInMillis();
                }


                if (currentMessage != null) {
                    if (currentMessage.instruction != null) {
                        // pendingMessage holds the last instruction seen; a different one restarts
                        // the window before it is replaced.
                        if (!WatchSettingsParser.pendingMessage.equals(currentMessage.instruction)) {
                            Log.i("set brightness", "INSTRUCTION CHANGE DETECTED");
                            WatchSettingsParser.brightnessUpdateTime = Calendar.getInstance().getTimeInMillis();
                        }
                        WatchSettingsParser.pendingMessage = currentMessage.instruction;
                    }


                    // Icons are compared pixel by pixel with sameAs unless the message asks to
                    // skip the check; a new icon restarts the window.
                    if (currentMessage.icon != null && WatchSettingsParser.iconBitmap != null && !currentMessage.skipIconCheck) {
                        if (!WatchSettingsParser.iconBitmap.sameAs(currentMessage.icon)) {
                            Log.i("set brightness", "ICON HASH CHANGE DETECTED");
                            WatchSettingsParser.brightnessUpdateTime = Calendar.getInstance().getTimeInMillis();
                        }
                        WatchSettingsParser.iconBitmap = currentMessage.icon;
                    }
                }


                boolean allowScreenTimeout = prefs.getBoolean("preferences_checkbox_energysaving", false);


                // Energy saving lets the screen dim to a low step of 0.1 after the window ends.
                if (allowScreenTimeout) {
                    WatchSettingsParser.brightnessStep = 0.1;
                }

                if (currentMessage != null) {
                    // Above 150 000 m (150 km) to go, dimming is allowed even without energy
                    // saving, with a step of 0.2.
                    if (!allowScreenTimeout && currentMessage.distanceMeters > 150000) {
                        allowScreenTimeout = true;
                        WatchSettingsParser.brightnessStep = 0.2;
                    }
                }


                // -1 means no initial brightness is known, and then no "bright" key is sent.
                if (WatchSettingsParser.brightness != -1) {
                    String sendBrightness;

                    if (!allowScreenTimeout) {
                        Log.i("set brightness INACTIVE", "XX");
                        // The comma replace keeps the dot decimal form in locales that format 0.80
                        // as "0,80".
                        sendBrightness = String.format("%.2f", WatchSettingsParser.brightness).replace(",", ".");
                    } else {
                        if (WatchSettingsParser.screenOn) {
                            Log.i("set brightness", "APP IN FOREGROUND");
                            Log.i("sec since", "lastDisplaySetToFullBrightness " + (float) ((Calendar.getInstance().getTimeInMillis() - WatchSettingsParser.brightnessUpdateTime) / 1000));

                            //set display to full brightness for the retry count duration
                            if (Calendar.getInstance().getTimeInMillis() - WatchSettingsParser.brightnessUpdateTime <= WatchSettingsParser.retryCount * 1000) {
                                Log.i("set brightness full", "" + WatchSettingsParser.brightness);
                                sendBrightness = String.format("%.2f", WatchSettingsParser.brightness).replace(",", ".");
                            } else {
                                //afterwards the brightness is reduced to allow the screen to turn off
                                Log.i("set brightness low", "" + WatchSettingsParser.brightnessStep);
                                sendBrightness = String.format("%.2f", WatchSettingsParser.brightnessStep).replace(",", ".");
                            }
                        } else {
                            // With the watch screen off, full brightness is sent so the screen is
                            // bright when it turns on again.
                            Log.i("set brightness", "APP IN BACKGROUND");
                            sendBrightness = String.format("%.2f", WatchSettingsParser.brightness).replace(",", ".");
                        }

                    }
                    mapControlMessage.put("bright", sendBrightness);
                } else {
                    Log.i("no initial brightness!", "" + WatchSettingsParser.brightness);
                }


                // Tells the watch which session role the phone is using.
                mapControlMessage.put("service", consumerSessionActive ? "con" : "pro");


                if (currentMessage != null && currentMessage.voiceText != null) {
                    Log.i("VOICE", "request play " + currentMessage.voiceText);
                    // Asks the watch to play the voice text of the message.
                    mapControlMessage.put("a_play", currentMessage.voiceText);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }


            //ADD TERMINATE OR LAUNCH CALLS AFTER A TIMEOUT
            try {


                // A terminate requested by the watch is passed back in the control map.
                if (WatchSettingsParser.lastWatchEvent.equals("TERMINATE")) {
                    mapControlMessage.put("terminate", "TERMINATE");
                }

                long launchCount = prefs.getLong("launch_count", 0);
                // sessionAge is also truncated to whole seconds, because the long is divided by an
                // int.
                float sessionAge = (float) ((Calendar.getInstance().getTimeInMillis() - sessionStartMillis) / 1000);

                //reset and wait for maps to start
                if (mapsPresent && launchCount == 1) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("launch_count", (launchCount + 1));
                    editor.apply();

                    sessionStartMillis = Calendar.getInstance().getTimeInMillis();
                }

                float secondsSinceCheck = (float) ((Calendar.getInstance().getTimeInMillis() - lastCheckMillis) / 1000.0);


                boolean autostartWatch = prefs.getBoolean("preferences_checkbox_autostart_watch", true);

                // Either maps with autostart, or more than 660 s since the last check, ends the
                // foreground hold.
                if ((mapsPresent && autostartWatch) || secondsSinceCheck > 660) {
                    keepSessionInForeground = false;
                }


                if (!mapsPresent && !keepSessionInForeground) {

                    Log.i("MAPS NOT PRESENT:", " launch_count:" + launchCount + " " + sessionAge + " keepCurrentSessionInForeground:" + keepSessionInForeground);

                    // The session condition was already required at the top of the method, so this
                    // branch depends on launchCount being above 1.
                    if ((ServiceState.consumerSessionActive || ServiceState.providerSessionActive) && launchCount > 1) {
                        Log.i("MAPS NOT PRESENT:", " terminate1");

                        mapControlMessage.put("terminate", "TERMINATE");
                    } else if (sessionAge > 660 && sessionAge < 7200) {
                        if (!event.equals("INITIAL") && launchCount >= 1) {
                            Log.i("MAPS NOT PRESENT:", " terminate2");
                            mapControlMessage.put("terminate", "TERMINATE");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (mapControlMessage.containsKey("terminate")) {
                // The phone side terminates before the message is sent, still for every terminate
                // request, including those later turned into background requests.
                AdministrationActivity.terminate(thisContext);
            }


            // Watch apps from version 411 get no terminate; they are asked to go to the background
            // when the screen is on, and the session is then not closed below.
            if (WatchSettingsParser.watchAppVersion >= 411 && mapControlMessage.containsKey("terminate")) {
                mapControlMessage.remove("terminate");
                if (WatchSettingsParser.screenOn) {
                    mapControlMessage.put("background", "1");
                }
            }


            HashMap<String, String> mapMessage = new HashMap<>();
            boolean approvedTimestamp = false;


            if (currentMessage != null) {
                // The raw distance in metres goes with every message that has one.
                mapControlMessage.put("m_dist", "" + currentMessage.distanceMeters);
            }


            //compare timestamp to avoid sending out of date messages
            if (currentMessage != null && (currentMessage.timestamp < WatchSettingsParser.lastEventTime && currentMessage.timestamp != 0)) {
                approvedTimestamp = false;
                Log.i("TIMESTAMP", "NOT SENDING OUTDATED MESSAGE: " + BitmapTextUtils.formatTime(WatchSettingsParser.lastEventTime) + "  " + BitmapTextUtils.formatTime(currentMessage.timestamp));
            } else {
                approvedTimestamp = true;
            }


            //JSON check if any fields have changed. otherwise send everything
            mapMessage = new HashMap<>();
            mapMessage.put("controlString", "");
            mapMessage.put("payload", "");


            boolean sendMessage = false;
            Log.i("CHECK IF SEND NECESSARY", ":");

            if (approvedTimestamp) {
                JSONObject payloadJson = new JSONObject();
                JSONObject messageJson = new JSONObject();

                boolean payloadReady = false;

                try {
                    // The diff is used only when the state is unchanged, the event is not
                    // "INITIAL" and both messages exist; in all other cases the whole "main" page
                    // is sent.
                    if (ServiceState.currentState == ServiceState.previousState && (!event.equals("INITIAL") && currentMessage != null && previousMessage != null)) {


                        // The same object yields an empty payload "{}", which the duplicate check
                        // below drops unless the control map changed.
                        if (currentMessage != previousMessage && currentMessage != null && previousMessage != null) {


                            // Only fields whose html differs are added, with values taken from
                            // mapBroadMessage; a missing key in either page map throws, leaves
                            // payloadReady false and so blocks the send.
                            if (currentMessage.htmlPages != null && previousMessage.htmlPages != null) {

                                if (!currentMessage.htmlPages.get("icon").equals(previousMessage.htmlPages.get("icon"))) {
                                    payloadJson.put("icon", mapBroadMessage.get("icon"));

                                }
                                if (!currentMessage.htmlPages.get("distance").equals(previousMessage.htmlPages.get("distance"))) {
                                    payloadJson.put("distance", mapBroadMessage.get("distance"));
                                }

                                if (!currentMessage.htmlPages.get("instruction").equals(previousMessage.htmlPages.get("instruction"))) {
                                    payloadJson.put("instruction", mapBroadMessage.get("instruction"));
                                }

                                if (!currentMessage.htmlPages.get("speed").equals(previousMessage.htmlPages.get("speed"))) {
                                    payloadJson.put("speed", mapBroadMessage.get("speed"));
                                }

                                if (!currentMessage.htmlPages.get("eta").equals(previousMessage.htmlPages.get("eta"))) {
                                    payloadJson.put("eta", mapBroadMessage.get("eta"));
                                }

                                if (!currentMessage.htmlPages.get("clock").equals(previousMessage.htmlPages.get("clock"))) {
                                    payloadJson.put("clock", mapBroadMessage.get("clock"));
                                }

                                if (!currentMessage.htmlPages.get("battery").equals(previousMessage.htmlPages.get("battery"))) {
                                    payloadJson.put("battery", mapBroadMessage.get("battery"));
                                }
                            } else if (currentMessage.htmlPages != null) {
                                payloadJson.put("icon", mapBroadMessage.get("icon"));
                                payloadJson.put("distance", mapBroadMessage.get("distance"));
                                payloadJson.put("instruction", mapBroadMessage.get("instruction"));
                                payloadJson.put("speed", mapBroadMessage.get("speed"));
                                payloadJson.put("eta", mapBroadMessage.get("eta"));
                                payloadJson.put("clock", mapBroadMessage.get("clock"));
                                payloadJson.put("battery", mapBroadMessage.get("battery"));
                            }

                        }


                    } else {
                        payloadJson.put("main", mapBroadMessage.get("main"));
                    }
                    payloadReady = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (payloadReady) {
                    boolean isSpeedJsonObject = false;

                    try {
                        // A payload holding only speed is held back until staleSpeedSeconds have
                        // passed since lastEventTime; example: 5 s stale and 3 s elapsed drops it.
                        if (payloadJson.length() == 1) {
                            if (payloadJson.has("speed")) {
                                isSpeedJsonObject = true;
                            }
                        }

                        //a speed-only update is sent only when the last one is old enough
                        if (!isSpeedJsonObject || (float) ((Calendar.getInstance().getTimeInMillis() - WatchSettingsParser.lastEventTime) / 1000.0) >= NLService.gpsListener.staleSpeedSeconds) {
                            sendMessage = true;
                        }
                    } catch (Exception e) {
                        sendMessage = true;
                        e.printStackTrace();
                    }
                }

                mapMessage.put("payload", payloadJson.toString());
                // The control map is serialized to JSON and goes with every approved message.
                mapMessage.put("controlString", JsonEncoder.toJson(mapControlMessage).toString());

            } else {
                sendMessage = false;
            }
            // A reused last notification counts as ongoing; a new notification that is not ongoing
            // blocks the send.
            boolean notificationOngoing = true;

            if (newSbn != null) {
                notificationOngoing = newSbn.isOngoing();
            }

            // Needs an approved, ready message, a non-empty payload string, an active session and
            // an ongoing notification.
            if (sendMessage && mapMessage.get("payload").toString().length() > 0 && (ServiceState.consumerSessionActive || ServiceState.providerSessionActive) && notificationOngoing) { //can send now
                boolean result = true; //stays true when there is nothing to send
                // Skipped when not initial, the control string is unchanged and the payload is
                // either unchanged or no longer than "{}"; a changed control string alone, such as
                // a new brightness, still sends "{}".
                if (!event.equals("INITIAL") && ((mapMessage.get("payload").toString().equals(lastSentMessage.get("payload").toString()) || mapMessage.get("payload").toString().length() <= 2) && mapMessage.get("controlString").toString().equals(lastSentMessage.get("controlString").toString()))) {
                    //nothing changed, nothing to send
                } else {
                    //load and send

                    try {
                        // Payloads longer than 1000 characters are logged as the first 300 and the
                        // last 1000 characters.
                        Log.e("SENDING",
                                mapMessage.get("payload").toString().length() > 1000 ?
                                        (":" + mapMessage.get("controlString").toString() + mapMessage.get("payload").toString().substring(0, 300) + "   . . .   " + mapMessage.get("payload").toString().substring(mapMessage.get("payload").toString().length() - 1000)) :
                                        (":" + mapMessage.get("controlString").toString() + mapMessage.get("payload").toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //log the delay since the notification was posted
                    if (newSbn != null) {
                        try {
                            // The value is in milliseconds and is divided by 1000 only for the
                            // log.
                            long delayInSec = (Calendar.getInstance().getTimeInMillis() - newSbn.getPostTime());

                            Log.i("delayInSec :", "" + ((double) delayInSec / 1000));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    // Stays false when no session service instance exists, so nothing advances.
                    result = false;

                    try {
                        // The consumer session takes priority over the provider session when both
                        // are active.
                        if (ServiceState.consumerSessionActive) {
                            ConsumerServiceNew consumerService = ConsumerServiceNew.getInstance();
                            if (consumerService != null) {

                                Log.i("consumerServiceNew :", "SENDING");
                                result = consumerService.sendMessage(mapMessage, currentMessage);
                                // The session closes only after the message carrying terminate has
                                // been sent.
                                if (mapControlMessage.containsKey("terminate")) {
                                    ServiceState.consumerSessionActive = false;
                                    consumerService.closeSession();
                                }


                            } else {
                                Log.i("consumerService :", "NULL IN MESSAGE SEND");

                            }
                        } else if (ServiceState.providerSessionActive) {
                            ProviderServiceNew providerService = ProviderServiceNew.getInstance();

                            if (providerService != null) {
                                Log.i("providerService :", "SENDING");
                                result = providerService.sendMessage(mapMessage, currentMessage);
                                if (mapControlMessage.containsKey("terminate")) {
                                    ServiceState.providerSessionActive = false;
                                    providerService.closeSession();
                                }


                            } else {
                                Log.i("providerService :", "NULL IN MESSAGE SEND");

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (result) {
                        // The stored map is what later messages are compared with to skip
                        // duplicates.
                        lastSentMessage = mapMessage;
                        // Resets the time base that watchLastUpdateSeconds is measured from.
                        WatchSettingsParser.startTime = (Calendar.getInstance().getTimeInMillis());
                        if (currentMessage != null) {
                            // Becomes the base for both the outdated-message check and the speed
                            // throttle.
                            WatchSettingsParser.lastEventTime = currentMessage.timestamp;
                        } //prevent sending outdated messages
                    }

                }


                // These only advance when the send gate above passed and no send failed. After a
                // failed send, a dropped outdated message, a non-ongoing notification or a refused
                // speed update, the next call still compares against the older state and message,
                // so the changes the watch has not got are sent again.
                if (result) {
                    previousState = currentState;
                    previousMessage = currentMessage;
                }

                // The initial watch event is consumed once a message gets through the send gate,
                // so later calls use the diff again.
                if (WatchSettingsParser.lastWatchEvent.equals("INITIAL")) {
                    WatchSettingsParser.lastWatchEvent = "";
                }
            }


        }

    }

    /**
     * Reads the secure setting enabled_notification_listeners and looks for the package name as a
     * substring; a null setting makes contains throw, and the catch then returns false.
     */
    public static boolean isNotificationEnabled(Context context) {
        try {
            if (Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners").contains("calvovio.app.gears3navigation")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
        }
        Log.i("onCreate :", "isNotificationEnabled " + false);

        return false;
    }


}
