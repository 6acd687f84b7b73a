/*
 * Drives WatchSettingsParser with status strings and model names and checks the statics and
 * preferences it sets. Then renders NavigationHtmlBuilder pages for several screen shapes and
 * checks their markup. Screen size, roundness and preferences are statics or default
 * SharedPreferences read by both classes, so each test first calls screen() or writes a
 * preference, then parses or builds. The helpers build the semicolon-separated status string, set
 * the ETA mode before building, and apply a resolution through applyLayoutForResolution.
 */
package calvovio.app.gears3navigation;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The rules of WatchSettingsParser and NavigationHtmlBuilder, related cases grouped. */
public class WatchRulesTest extends WatchTestBase {

    /**
     * This is the same default store that the parser writes and the page builder reads.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * head carries the optional "!version", width, height and roundness. For example,
     * status("x!413;320;320;0", "0,7", "TAP") gives "x!413;320;320;0;0,7;0;0;true;TAP;0;car;R760".
     */
    private String status(String head, String brightness, String event) {
        return head + ";" + brightness + ";0;0;true;" + event + ";0;car;R760";
    }

    private String parse(String message) {
        return WatchSettingsParser.parseParameters(app, message);
    }

    /**
     * Writes the ETA mode first because the builder reads it from preferences. The page then uses
     * arrival 14:32, time left 12 min, distance 3.4 km, and no icon or speed.
     */
    private HashMap<String, String> page(String eta) {
        prefs().edit().putString("preferences_listpref_eta", eta).commit();
        return NavigationHtmlBuilder.buildHtmlPages(app, null, "300 m", "Turn left onto Main Street", "14:32", "12 min", "3.4 km", null, null);
    }

    /**
     * The layout statics are derived only in applyLayoutForResolution. Without that call,
     * ringRadius, smallTextSize and textWrapStyle would keep the previous screen's values.
     */
    private void screen(int width, int height, int circular) {
        WatchSettingsParser.screenWidth = width;
        WatchSettingsParser.screenHeight = height;
        WatchSettingsParser.watchIsCircular = circular;
        WatchSettingsParser.applyLayoutForResolution();
    }

    @Test
    public void statusFieldsVersionAndCommaBrightness() {
        // short message ignored; version optional; comma brightness lowered one step on a fresh start
        ServiceState.wasStarted = true;
        // Only four fields are given, so parse returns "" and the 360×360 size, 0.5 brightness and
        // empty event from WatchTestBase stay unchanged.
        assertEquals("", parse("x!412;320;320;0"));
        assertEquals(360, WatchSettingsParser.screenWidth);
        assertEquals(360, WatchSettingsParser.screenHeight);
        assertEquals(0.5, WatchSettingsParser.brightness, 1e-9);
        assertEquals("", WatchSettingsParser.lastWatchEvent);
        ServiceState.wasStarted = true;
        assertEquals("TAP", parse(status("x!413;320;320;0", "0,7", "TAP")));
        assertEquals(413, WatchSettingsParser.watchAppVersion);
        // The comma form "0,7" is read and ends as 0.6.
        assertEquals(0.6, WatchSettingsParser.brightness, 1e-9);
        assertEquals(320, WatchSettingsParser.screenWidth);
        // The preference key is spelled "Resoultion" and must be used exactly as written.
        assertEquals(320, prefs().getInt("device_watchResoultionHeight", 0));
        assertEquals(413, prefs().getInt("device_watchAppVersion", 0));
        // With no "!" the version stays 413 from the previous parse, while the size still changes
        // to 360.
        assertEquals("TAP", parse(status("x;360;360;1", "0.8", "TAP")));
        assertEquals(413, WatchSettingsParser.watchAppVersion);
        assertEquals(360, WatchSettingsParser.screenHeight);
    }

    @Test
    public void visibilityForegroundIsInitialBackgroundStopsTimer() {
        // A foreground event is returned and recorded as INITIAL, not under its own name.
        assertEquals("INITIAL", parse(status("x!411;360;360;1", "0.8", "VISIBILITY-FG")));
        assertEquals("INITIAL", WatchSettingsParser.lastWatchEvent);
        assertTrue(ServiceState.keepSessionInForeground);
        assertNotNull(WatchSettingsParser.pollTimer);
        // A background event is returned as is and cancels and clears the timer WatchTestBase
        // created.
        assertEquals("VISIBILITY-BG", parse(status("x!411;360;360;1", "0.8", "VISIBILITY-BG")));
        assertNull(WatchSettingsParser.pollTimer);
    }

    @Test
    public void watchPreferencesWritten() {
        startService();
        SharedPreferences p = NLService.preferences;
        // Each pair holds the event value and the clock setting expected afterwards. Only
        // "eta_distance" turns the clock on, so the clock is reset to false before each parse.
        String[][] eta = {{"true", "false"}, {"false", "false"}, {"eta_distance", "true"}};
        for (String[] c : eta) {
            p.edit().putBoolean("preferences_checkbox_clock", false).commit();
            parse(status("x!411;360;360;1", "0.8", "pref:eta:" + c[0]));
            assertEquals(c[0], p.getString("preferences_listpref_eta", null));
            assertEquals(c[0], Boolean.parseBoolean(c[1]), p.getBoolean("preferences_checkbox_clock", false));
        }
        // Vibration names are stored as the strings -1 to 2.
        String[][] vibration = {{"off", "-1"}, {"short", "0"}, {"long", "1"}, {"strong", "2"}};
        for (String[] c : vibration) {
            parse(status("x!411;360;360;1", "0.8", "pref:vibration:" + c[0]));
            assertEquals(c[1], p.getString("preferences_listpref_vibduration", null));
        }
        for (String value : new String[]{"true", "false"}) {
            parse(status("x!411;360;360;1", "0.8", "pref:rotate:" + value));
            // The default passed to getBoolean is the opposite of the expected value, so a missing
            // key fails. A following "ring" leaves the stored value unchanged.
            assertEquals(Boolean.parseBoolean(value), p.getBoolean("preferences_listpref_rotateByRing", !Boolean.parseBoolean(value)));
            parse(status("x!411;360;360;1", "0.8", "pref:rotate:ring"));
            assertEquals(Boolean.parseBoolean(value), p.getBoolean("preferences_listpref_rotateByRing", !Boolean.parseBoolean(value)));
        }
    }

    @Test
    public void malformedPreferenceWritesNothing() {
        // The clock preference makes the snapshot non-empty, so equal maps afterwards show that
        // the four incomplete events wrote and removed nothing.
        prefs().edit().putBoolean("preferences_checkbox_clock", true).commit();
        Map<String, ?> before = new HashMap<>(prefs().getAll());
        for (String event : new String[]{"pref:time", "pref:vibration", "pref:eta", "pref:"}) {
            parse(status("x!411;360;360;1", "0.8", event));
        }
        assertEquals(before, prefs().getAll());
    }

    @Test
    public void watchModelGeometryAndSpeaker() {
        for (String model : new String[]{"SM-R600", "SM-R805", "SM-R990", "SM-R750", "SM-R599", "SM-R991"}) {
            // Preferences are cleared for every model, so a 0 shows the size was not written. Only
            // SM-R600, SM-R805 and SM-R990 store a round 360×360 screen.
            prefs().edit().clear().commit();
            WatchSettingsParser.parseWatchModel(app, model);
            boolean stored = !model.equals("SM-R750") && !model.equals("SM-R599") && !model.equals("SM-R991");
            assertEquals(model, stored ? 360 : 0, prefs().getInt("device_watchResoultionHeight", 0));
            assertEquals(model, stored ? 360 : 0, prefs().getInt("device_watchResoultionWidth", 0));
            assertEquals(model, stored ? 1 : 0, prefs().getInt("device_watchDisplayIsCircular", 0));
        }
        for (String model : new String[]{"SM-R720", "SM-R600", "SM-R500", "SM-R365", "SM-R350", "SM-R760", "SM-R800", "SM-R3"}) {
            boolean speaker = model.equals("SM-R760") || model.equals("SM-R800") || model.equals("SM-R3");
            // hasSpeaker starts as the opposite of the expected value, so a pass proves
            // parseWatchModel set it. Voice output is switched on first and stays on only for
            // speaker models.
            WatchSettingsParser.hasSpeaker = !speaker;
            prefs().edit().putBoolean("preferences_checkbox_voiceoutput", true).commit();
            WatchSettingsParser.parseWatchModel(app, model);
            assertEquals(model, speaker, WatchSettingsParser.hasSpeaker);
            assertEquals(model, speaker, prefs().getBoolean("preferences_checkbox_voiceoutput", false));
        }
    }

    @Test
    public void layoutForResolutions() {
        // width, height, reported circular, expected circular, ringRadius, smallTextSize, break-word
        int[][] cases = {{320, 320, 1, 0, 120, 25, 0}, {360, 360, 0, 1, 142, 28, 0}, {360, 480, 1, 0, 142, 28, 0},
                {216, 432, 1, 0, 142, 28, 1}, {400, 400, 0, 1, 158, 31, 0}, {348, 250, 1, 0, 98, 19, 0},
                {454, 454, 1, 1, 142, 28, 0}, {300, 300, 0, 0, 142, 28, 0}};
        for (int[] c : cases) {
            screen(c[0], c[1], c[2]);
            String name = c[0] + "x" + c[1];
            assertEquals(name, c[3], WatchSettingsParser.watchIsCircular);
            assertEquals(name, c[4], WatchSettingsParser.ringRadius);
            assertEquals(name, c[5], WatchSettingsParser.smallTextSize);
            assertEquals(name, c[6] == 1 ? "word-wrap:break-word;" : "word-wrap:normal;", WatchSettingsParser.textWrapStyle);
        }
    }

    @Test
    public void roundAndSquarePagesWithClosedStyles() {
        prefs().edit().putBoolean("preferences_checkbox_speed", true).commit();
        // A fresh listener is set because the builder reads NLService.gpsListener when the speed
        // preference is on, and WatchTestBase leaves it null.
        NLService.gpsListener = new GpsSpeedListener();
        Bitmap icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int[] s : new int[][]{{360, 360, 1}, {360, 480, 0}}) {
            screen(s[0], s[1], s[2]);
            HashMap<String, String> m = NavigationHtmlBuilder.buildHtmlPages(app, icon, "300 m", "Turn left", "14:32", "12 min", "3.4 km", null, "42");
            String main = m.get("main");
            // The main page opens with a fixed div whose width and height in px come from the
            // screen just applied.
            assertTrue(main.startsWith("<div class=\"ui-page ui-page-active\" id=\"main\" style=\"width:" + s[0] + "px;text-align:center;overflow:hidden;height:" + s[1] + "px;\">"));
            assertTrue(main.contains(m.get("eta")) && m.get("eta").startsWith("<div id=\"eta\""));
            // Counts every style attribute opened and those closed by a quote before any '<' and
            // followed by a space, slash or '>'. Equal counts mean no style value runs into the
            // next tag, and at least 8 shows the page has its styled parts.
            Matcher open = Pattern.compile("style=\"").matcher(main);
            Matcher closed = Pattern.compile("style=\"[^\"<]*\"[ />]").matcher(main);
            int opened = 0, closedCount = 0;
            while (open.find()) opened++;
            while (closed.find()) closedCount++;
            assertTrue(opened >= 8);
            assertEquals(main, opened, closedCount);
        }
        // Clearing restores the default clock setting. On the round screen, 36 + 288 + 36 = 360.
        prefs().edit().clear().commit();
        screen(360, 360, 1);
        String round = page("").get("instruction");
        assertTrue(round, round.contains("margin-left:36px;") && round.contains("width:288px;"));
        prefs().edit().putBoolean("preferences_checkbox_clock", false).commit();
        round = page("").get("instruction");
        // With the clock off, the round instruction moves to margin 54 and width 251.
        assertTrue(round, round.contains("margin-left:54px;") && round.contains("width:251px;"));
        screen(360, 480, 0);
        String square = page("").get("instruction");
        // The square screen gives the instruction the full 360 px width with no margin.
        assertTrue(square, square.contains("margin-left:0px;") && square.contains("width:360px;"));
    }

    @Test
    public void etaModes() {
        screen(360, 360, 1);
        // Each row pairs an ETA mode with the end of its div. In "eta_time_distance" the spaces
        // inside "12 min" and "3.4 km" are gone and the text follows '>' directly.
        String[][] modes = {{"", "  14:32 12 min</div>"}, {"true", "  14:32</div>"}, {"eta_distance", "  14:32 3.4 km</div>"},
                {"time_distance", "  12 min 3.4 km</div>"}, {"eta_time_distance", ">14:32 12min 3.4km</div>"}};
        for (String[] c : modes) {
            String eta = page(c[0]).get("eta");
            assertTrue(c[0] + ": " + eta, eta.startsWith("<div id=\"eta\" style=\"font-size:") && eta.endsWith(c[1]));
        }
        // "false" gives an empty hidden div of height 0 instead of a styled one.
        assertEquals("<div id=\"eta\" style=\"visibility:hidden;height:0px;\"></div>", page("false").get("eta"));
        // arrival, time left and distance with the time left missing: the values there are shown
        page("eta_time_distance");
        String eta = NavigationHtmlBuilder.buildHtmlPages(app, null, "300 m", "Turn left", "14:32", null, "3.4 km", null, null).get("eta");
        // With time left null, only arrival and distance are shown, with no gap left for the
        // missing value.
        assertTrue(eta, eta.endsWith(">14:32 3.4km</div>"));
    }

    @Test
    public void splitBottomRowOnWideSquareScreens() {
        screen(360, 480, 0);
        HashMap<String, String> m = page("");
        // On the wide 360×480 square screen, ETA and clock each take half the row, floated left
        // and right.
        assertTrue(m.get("eta"), m.get("eta").contains("\"float:left;") && m.get("eta").contains("width:50%;"));
        assertTrue(m.get("clock"), m.get("clock").contains("\"float:right;") && m.get("clock").contains("width:50%;"));
        prefs().edit().putBoolean("preferences_checkbox_clock", false).commit();
        // With the clock off, ETA takes the whole row, centred at 28px.
        assertTrue(page("").get("eta").contains("\"font-size:28px;text-align:center;left:0;width:100%;"));
        prefs().edit().putBoolean("preferences_checkbox_clock", true).commit();
        // The narrow 216×432 and round 360×360 screens never float. The instruction style there
        // ends with the screen's textWrapStyle.
        for (int[] s : new int[][]{{216, 432, 0}, {360, 360, 1}}) {
            screen(s[0], s[1], s[2]);
            m = page("");
            assertTrue(m.get("eta"), m.get("eta").contains("left:0;width:100%;") && !m.get("eta").contains("float"));
            assertFalse(m.get("clock"), m.get("clock").contains("float"));
            assertTrue(m.get("instruction").contains("px;" + WatchSettingsParser.textWrapStyle + "\"><span>"));
        }
        // speed and clock split the row of a wide square screen also when the notification has no arrival time
        prefs().edit().putBoolean("preferences_checkbox_speed", true).commit();
        NLService.gpsListener = new GpsSpeedListener();
        screen(360, 480, 0);
        // Arrival, time left and distance are all null, so the speed "42" takes the left half in
        // place of ETA.
        m = NavigationHtmlBuilder.buildHtmlPages(app, null, "300 m", "Turn left", null, null, null, null, "42");
        assertTrue(m.get("speed"), m.get("speed").contains("\"float:left;") && m.get("clock").contains("\"float:right;"));
    }
}
