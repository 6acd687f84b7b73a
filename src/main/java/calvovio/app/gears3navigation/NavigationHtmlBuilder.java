/*
 * Builds the HTML for one navigation page on a watch from the turn icon, distance, instruction and
 * bottom-row values, sized by the screen metrics in WatchSettingsParser and the display options in
 * shared preferences. It first counts the bottom entries (ETA, speed, clock) and decides whether
 * wide rectangular screens put them side by side in one row. It then derives paddings, column
 * width and the height left for the instruction cell by subtracting every other block from the
 * screen height. Next it builds each div, escaping user text with Html.escapeHtml. It returns
 * every fragment by name together with the concatenated page.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import java.util.HashMap;

public class NavigationHtmlBuilder {
    /**
     * Markup placed before the ETA text. It is replaced by a fixed etamini.png tag when
     * watchAppVersion is 410 or higher.
     */
    public static String etaIcon = "";

    /**
     * instruction must not be null because contains and matches are called on it; the other
     * strings may be null. The returned map holds the header under the empty key, each fragment
     * under its own name, and the full page under "main".
     */
    public static HashMap<String, String> buildHtmlPages(Context context, Bitmap navIcon, String distance, String instruction, String eta, String time, String distanceLong, String clock, String speed) {
        String icon;
        HashMap<String, String> m = new HashMap<>();

        boolean isRoute = instruction.contains("Route");

        // Uses the NLService preferences when set, otherwise the default preferences of the given
        // context.
        SharedPreferences preferences = NLService.preferences;
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean showClock = preferences.getBoolean("preferences_checkbox_clock", true);
        // The value selects the ETA row format below: "false" hides it, "true" adds the clock, the
        // empty default adds the time, and the other values are matched by name.
        String showETA = preferences.getString("preferences_listpref_eta", "");
        boolean showSpeed = preferences.getBoolean("preferences_checkbox_speed", false);
        boolean showDebug = preferences.getBoolean("preferences_checkbox_debug", false);

        // The metrics are appended to the instruction, so they are escaped and laid out like it
        // and count toward the 26-character cut below.
        if (showDebug)
            instruction = instruction + "::" + WatchSettingsParser.screenHeight + "::" + WatchSettingsParser.screenWidth + "::" + WatchSettingsParser.watchIsCircular + "::" + WatchSettingsParser.watchAppVersion + "::" + WatchSettingsParser.lastWatchEvent + "DEBUG";

        String arrivalText = context.getResources().getString(R.string.arrival);

        int width = WatchSettingsParser.screenWidth;
        int numBottomEntries = 0;
        // ETA, speed and clock each add one, so three rows at most.
        if (!showETA.equals("false") && eta != null && !eta.isEmpty()) {
            numBottomEntries++;
        }

        // In time_distance mode with none of time, distanceLong or clock present, the counted ETA
        // row is taken back out.
        if (showETA.equals("time_distance") && time == null & distanceLong == null && clock == null)
            numBottomEntries = numBottomEntries - 1;


        boolean split = false;

        if (showSpeed && speed != null && !speed.isEmpty()) {
            numBottomEntries++;
        }

        if (showClock ) {
            numBottomEntries++;
        }

        //noinspection PointlessBooleanExpression
        if (numBottomEntries >= 2 && WatchSettingsParser.watchIsCircular == 0 && WatchSettingsParser.screenWidth >= 320) {
            if (eta != null)
                eta = eta.replace("", "").replace("", "");
            split = true;
        }

        // A split layout uses one row's height; e.g. speed plus clock count 2 entries but occupy 1
        // row.
        if (split && numBottomEntries > 1)
            numBottomEntries = 1;

        int paddingLeft = 0;
        int paddingTop = 0;

        // Round screens shift content down by about 3% of the height and narrow the instruction
        // column. With more than one row the column is 80% of the width with a left margin of 10%
        // of the height; otherwise it is 70% with 15%. E.g. a 360x360 round screen with one row
        // gets paddingTop 10, paddingLeft 54, width 252.
        if (WatchSettingsParser.watchIsCircular == 1) {
            paddingTop = (int) (WatchSettingsParser.screenHeight * 0.03055);
            if (numBottomEntries > 1) {
                paddingLeft = (int) (WatchSettingsParser.screenHeight * 0.1);
                width = (int) (WatchSettingsParser.screenWidth * 0.8);
            } else {
                paddingLeft = (int) (WatchSettingsParser.screenHeight * 0.15);
                width = (int) (WatchSettingsParser.screenWidth * 0.7);
            }
        }

        // On round screens with three rows and a distance line, instructions of 26 or more
        // characters are cut to their first 24, passed through trimText, and given an ellipsis.
        if (WatchSettingsParser.watchIsCircular == 1 && numBottomEntries == 3 && distance != null && !distance.isEmpty() && instruction.length() >= 26) {
            instruction = BitmapTextUtils.trimText(instruction.substring(0, 24)) + "...";
        }

        String textwrap = WatchSettingsParser.textWrapStyle;


        // The icon is scaled to ringRadius and embedded as base64 PNG. Without an icon, the icon
        // string stays empty.
        if (navIcon != null) {
            navIcon = BitmapTextUtils.scaleBitmap(navIcon, WatchSettingsParser.ringRadius, true);
            icon = BitmapTextUtils.toBase64(navIcon, Bitmap.CompressFormat.PNG, 100);
        } else {
            icon = "";
        }

        // margbot: speed/eta rows and row height, margtop: clock row
        int margtop = -2;
        int margbot = -2;

        // Round screens tighten the clock margin to -1, and the bottom-row margin to -4 when there
        // are three rows.
        if (WatchSettingsParser.watchIsCircular == 1) {
            margtop = -1;
            if (numBottomEntries == 3)
                margbot = -4;
        }

        int instructionPadding = 0;
        // matches("") is true only for an empty instruction. Any text gets top padding of
        // screenHeight/70, e.g. 5 px on a 360-high screen.
        if (!instruction.matches(""))
            instructionPadding = (int) (WatchSettingsParser.screenHeight / 70.0);


        // Starts at the full screen height and loses each block above and below the instruction;
        // what remains becomes the instruction cell height.
        int heightleft = WatchSettingsParser.screenHeight;

        // The icon block takes ringRadius plus 4 px.
        if (navIcon != null)
            heightleft = heightleft - WatchSettingsParser.ringRadius - 4;

        if (WatchSettingsParser.watchIsCircular == 1)
            heightleft = heightleft - (int) (WatchSettingsParser.screenHeight * 0.03055);

        if (distance != null && !distance.isEmpty())
            heightleft = heightleft - (WatchSettingsParser.ringTextSize + WatchSettingsParser.ringOffsetY);

        // On round screens, zero rows still reserve one small-icon row, and three rows each take
        // one pixel less. E.g. smallIconSize 30 with margbot -4 and three rows subtracts
        // 3*(30-4-1)=75.
        if (WatchSettingsParser.watchIsCircular == 1) {
            if (numBottomEntries == 0)
                heightleft = heightleft - (WatchSettingsParser.smallIconSize + margbot);
            else if (numBottomEntries == 3)
                heightleft = heightleft - (numBottomEntries * (WatchSettingsParser.smallIconSize + margbot - 1));
            else
                heightleft = heightleft - (numBottomEntries * (WatchSettingsParser.smallIconSize + margbot));
        } else {
            heightleft = heightleft - (numBottomEntries * (WatchSettingsParser.smallIconSize + margbot));
        }


        // Round screens without an icon replace the screenHeight/70 padding with 6% of the height.
        // heightleft is reduced by the final value.
        if (navIcon == null && WatchSettingsParser.watchIsCircular == 1) {
            instructionPadding = (int) (WatchSettingsParser.screenHeight * 0.06);
        }

        heightleft = heightleft - instructionPadding;

        // If no height is left, this marker string is written into the cell's height style instead
        // of a number, and an error is logged.
        String heightNavText = "###HEIGHTNAVTEXT###";
        if (heightleft > 0) {
            heightNavText = Integer.toString(heightleft);
        } else {
            Log.i("ERROR HEIGHTNAVTEXT", "Device.watchResoultionHeight" + WatchSettingsParser.screenHeight);
        }

        String distanceClass = "";
        // Distances of seven or more characters get the varHeightDist class.
        if (distance != null && distance.length() >= 7)
            distanceClass = "varHeightDist";

        String bottomWidth = "width:100%;";
        String etaFloat = "";
        String clockFloat = "";
        String speedFloat = "";

        // Later checks override earlier ones. Any two shown entries each get half the width. With
        // all three shown, each gets a third, ETA and speed float left and the clock floats right.
        // Split rows also use margins of -1.
        if (split) {

            if (!showETA.equals("false") && eta != null && !eta.isEmpty() && showClock) {
                bottomWidth = "width:50%;";
                etaFloat = "float:left;";
                clockFloat = "float:right;";
            }
            if (showSpeed && speed != null && !speed.isEmpty() && !showETA.equals("false") && eta != null && !eta.isEmpty()) {
                bottomWidth = "width:50%;";
                etaFloat = "float:right;";
                speedFloat = "float:left;";
            }
            if (showSpeed && speed != null && !speed.isEmpty() && showClock) {
                bottomWidth = "width:50%;";
                clockFloat = "float:right;";
                speedFloat = "float:left;";
            }
            if (showSpeed && speed != null && !speed.isEmpty() && !showETA.equals("false") && eta != null && !eta.isEmpty() && showClock) {
                bottomWidth = "width:33.3%;";
                etaFloat = "float:left;";
                clockFloat = "float:right;";
                speedFloat = "float:left;";
            }
            margtop = -1;
            margbot = -1;
        }
        // BATTERY
        String batteryBar = "";


        // MAIN
        String navigationPageHeader = "<div class=\"ui-page ui-page-active\" id=\"main\" style=\"width:" + WatchSettingsParser.screenWidth + "px;text-align:center;overflow:hidden;height:" + WatchSettingsParser.screenHeight + "px;\">";

        // ICON
        String navIconHtml;
        if (navIcon != null) {
            navIconHtml = "<div id=\"icon\"" +
                    "style=\"text-align:center;margin-top:" + paddingTop + "px;\">";
            // Height and width are both ringRadius, matching the scaled bitmap.
            navIconHtml = navIconHtml + "<img id=\"navIcon\"src=\"data:image/png;base64," + icon + "\"height=\"" + WatchSettingsParser.ringRadius + "\"width=" + WatchSettingsParser.ringRadius + "/>";
            navIconHtml = navIconHtml + "</div>";
        } else {
            // Absent elements are still emitted as hidden zero-height divs, so every id exists on
            // the page.
            navIconHtml = "<div id=\"icon\" style=\"visibility:hidden;height:0px;\"></div>";
        }

        // DISTANCE DATA
        String distanceFixedText;
        if (distance != null && !distance.isEmpty()) {
            distanceFixedText = "<div id=\"distance\" class=\"" + distanceClass + "\"" +
                    "style=\"width:" + WatchSettingsParser.screenWidth + "px;height:" + WatchSettingsParser.ringTextSize + "px;font-size:" + WatchSettingsParser.ringIconSize + "px;text-align:center;margin-top:-1px;margin-bottom:" + WatchSettingsParser.ringOffsetY + "px;\"><b><span>";
            distanceFixedText = distanceFixedText + Html.escapeHtml(distance) + "</span></b></div>";
        } else {
            distanceFixedText = "<div id=\"distance\" class=\"variableheight\" style=\"visibility:hidden;height:0px;\"></div>";
        }

        // INSTRUCTION
        String instructionHtml = "<div id=\"instruction\"" +
                "style=\"margin-left:" + paddingLeft + "px;text-align:center;justify-content:center;margin-top:" + instructionPadding + "px;\">";
        // A fixed-layout table with the computed width, and the heightleft height on its cell,
        // lets vertical-align centre the instruction in the remaining space. The wrap style comes
        // from WatchSettingsParser.textWrapStyle.
        instructionHtml += "<table style=\"width:" + width + "px;border-spacing:0;border-collapse:collapse;table-layout:fixed;\">";
        instructionHtml += "<tr><td class=\"variableheight\" style=\"padding:0;margin:0;vertical-align:middle;height:" + heightNavText + "px;" + textwrap + "\"><span>";
        instructionHtml += Html.escapeHtml(instruction);
        instructionHtml += "</span></td></tr></table></div>";


        // BOTTOM PART
        String bottomPart = "<div id=\"btm\" style=\"position:absolute;bottom:0;text-align:center;left:0;width:100%;margin:0;padding:0;overflow:hidden;\">";

        // SPEED
        String speedHtml;
        if (showSpeed && speed != null && !speed.isEmpty()) {
            speedHtml = "<div id=\"speed\"" +
                    "style=\"" + speedFloat + "font-size:" + WatchSettingsParser.smallTextSize + "px;text-align:center;left:0;" + bottomWidth + "margin-bottom:" + margbot + "px;overflow:hidden;white-space:nowrap;\">";
            speedHtml = speedHtml + Html.escapeHtml(speed) + " <span style=\"font-size:" + WatchSettingsParser.tinyTextSize + "px;\">";
            // The unit is read from NLService.gpsListener and shown in the tiny font size.
            speedHtml = speedHtml + NLService.gpsListener.speedUnit;

            speedHtml += "</span></div>";
        } else {
            speedHtml = "<div id=\"speed\" style=\"visibility:hidden;height:0px;\"></div>";
        }


        // Stays hidden unless a format below yields text, or eta_time_distance builds the div
        // directly.
        String etaHtml = "<div id=\"eta\" style=\"visibility:hidden;height:0px;\"></div>";
        String etaoutput = "";
        // "true" appends the clock, the empty default the time, and eta_distance the long
        // distance. time_distance shows time and distance without the eta value.
        if (!showETA.equals("false") && eta != null && !eta.isEmpty()) {
            if (showETA.equals("true") && clock != null) {
                etaoutput = Html.escapeHtml(eta) + " " + Html.escapeHtml(clock);
            } else if (showETA.equals("true")) {
                etaoutput = Html.escapeHtml(eta);
            } else if (showETA.equals("")) {
                if (time != null) {
                    etaoutput = Html.escapeHtml(eta) + " " + Html.escapeHtml(time);
                } else {
                    etaoutput = Html.escapeHtml(eta);
                }
            } else if (showETA.equals("eta_distance")) {
                if (distanceLong != null) {
                    etaoutput = Html.escapeHtml(eta) + " " + Html.escapeHtml(distanceLong);
                } else {
                    etaoutput = Html.escapeHtml(eta);
                }
            } else if (showETA.equals("time_distance")) {
                if (time != null & distanceLong != null) {
                    etaoutput = Html.escapeHtml(time) + " " + Html.escapeHtml(distanceLong);
                } else if (time != null) {
                    etaoutput = Html.escapeHtml(time);
                } else if (distanceLong != null) {
                    etaoutput = Html.escapeHtml(distanceLong);
                }
            } else if (showETA.equals("eta_time_distance")) {
                // This mode builds its div directly, removing spaces from time and distance and
                // using fixed letter spacing. etaoutput stays empty, so the block below skips it.
                etaHtml = "<div id=\"eta\" style=\"" + etaFloat + "font-size:" + WatchSettingsParser.smallTextSize + "px;text-align:center;left:0;" + bottomWidth + "margin-bottom:" + margbot + "px;overflow:hidden;white-space:nowrap;letter-spacing:-0.03em;\">" + Html.escapeHtml(eta) + (time != null ? " " + Html.escapeHtml(time.replace(" ", "")) : "") + (distanceLong != null ? " " + Html.escapeHtml(distanceLong.replace(" ", "")) : "") + "</div>";
            }


            // Output must exceed one character; shorter output leaves the hidden placeholder.
            if (!showETA.equals("false") && etaoutput.length() > 1) {
                String iconeta = etaIcon;
                if (WatchSettingsParser.watchAppVersion >= 410)
                    iconeta = "<img width=\"14\" src=\"images/etamini.png\" />";

                // Text of 24 or more characters keeps its first 23 plus "...", 26 characters in
                // all.
                if (etaoutput.length() >= 24)
                    etaoutput = etaoutput.substring(0, 23) + "...";

                // Spacing tightens with length and is capped at 0. 10 characters give
                // 0.724-0.594=0.13, capped to 0; 20 characters give 0.724-0.773, about -0.049em.
                // Negative values start at 17 characters.
                double spacing = 0.724 + (Math.log(etaoutput.length()) * -0.258);
                if (spacing > 0)
                    spacing = 0;
                etaHtml = "<div id=\"eta\" style=\"" + etaFloat + "font-size:" + WatchSettingsParser.smallTextSize + "px;text-align:center;left:0;" + bottomWidth + "margin-bottom:" + margbot + "px;overflow:hidden;white-space:nowrap;letter-spacing:" + spacing + "em;\">";
                etaHtml = etaHtml + iconeta + "  " + etaoutput;

                etaHtml += "</div>";
            }
        }

        // CLOCK
        String clockHtml;
        if (showClock) {
            // The clock text is the literal HH:XX, and its bottom margin uses margtop rather than
            // margbot.
            clockHtml = "<div id=\"clock\" style=\"" + clockFloat + "font-size:" + WatchSettingsParser.smallTextSize + "px;text-align:center;left:0;" + bottomWidth + "margin-bottom:" + margtop + "px;overflow:hidden;white-space:nowrap;\">HH:XX</div>";
        } else {
            clockHtml = "<div id=\"clock\" style=\"visibility:hidden;height:0px;\"></div>";
        }

        // Closes the btm div and then the page div.
        String postpage = "</div>";
        postpage += "</div>";

        //put together
        String mainPage = navigationPageHeader + navIconHtml + distanceFixedText + instructionHtml + bottomPart + speedHtml + etaHtml + clockHtml + postpage;

        String header = navigationPageHeader;
        String footer = postpage;

        // Each fragment is stored separately beside the full page under "main". battery is always
        // an empty string here.
        m.put("", header);
        m.put("battery", batteryBar);
        m.put("icon", navIconHtml);
        m.put("distance", distanceFixedText);
        m.put("instruction", instructionHtml);
        m.put("mid", bottomPart);
        m.put("speed", speedHtml);
        m.put("eta", etaHtml);
        m.put("clock", clockHtml);
        m.put("post", footer);
        m.put("main", mainPage);
        return m;
    }

}
