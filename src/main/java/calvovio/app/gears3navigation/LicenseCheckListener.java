/*
 * Receives the outcome of each license check through a, b and c and forwards it to
 * reportLicenseResult. It keeps a count of checks failed in a row in two places: in
 * ProviderServiceNew.valueStore under "license_checks_failed_in_a_row", and in the static
 * consecutiveFailedChecks. a resets the count to zero. b leaves the count alone and reports -1. c
 * reads the stored count, raises it by one only for result 561, and writes it back.
 * reportLicenseResult logs one analytics event and, when NLService.tracker is set, also sends one
 * tracker event that carries the count.
 */
package calvovio.app.gears3navigation;

import android.os.Bundle;
import android.util.Log;

public class LicenseCheckListener implements c.b.a.c.a.d_2 {

    /**
     * Mirrors the stored count. It is assigned only after setValue returns, so it keeps its old
     * value if the store write throws.
     */
    public static int consecutiveFailedChecks = 0;

    public static final byte[] emptyBytes = {};

    // license check passed: reset the failure counter
    @Override
    public void a(int i) {
        try {

            Log.i("license_new", "Accepted!");

            try {
                ProviderServiceNew.valueStore.setValue("license_checks_failed_in_a_row", "0");
                consecutiveFailedChecks = 0;
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            Log.i("license_new", "license checks failed in a row" + 0);

        } catch (Exception e) {
            Log.i("license_new", "Exception!");
            e.printStackTrace();
        }


        // Sits outside the try, so the result is still reported even when resetting the counter
        // failed.
        reportLicenseResult("YES", i, 0);
    }

    /**
     * accepted is "YES" from a, "ERROR" from b and blank from c. failedChecks is -1 for errors.
     * Every exception from analytics or the tracker is caught here, so callers are never
     * interrupted.
     */
    public void reportLicenseResult(String accepted, int result, int failedChecks) {
        try {
            Bundle b = new Bundle();
            b.putString("isLicensed", accepted);
            b.putString("licensingResult", Integer.toString(result));
            b.putString("checksFailedInARow", Integer.toString(failedChecks));
            ProviderServiceNew.analytics.logEvent("licenseCheck", b);

            // The tracker event is skipped while NLService.tracker is null. Its action embeds the
            // count, e.g. "checksFailedInARow:2".
            if (NLService.tracker != null) {
                com.google.android.gms.analytics.Tracker tracker = NLService.tracker;
                com.google.android.gms.analytics.HitBuilders.EventBuilder event = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                event.setCategory("isLicensed");
                event.setAction("checksFailedInARow:" + failedChecks);
                tracker.send(event.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // if there is a problem with the application
    @Override
    public void b(int i) {
        Log.i("license_new", "Error: " + i);
        reportLicenseResult("ERROR", i, -1);
    }

    @Override
    public void c(int i) {
        try {

            Log.i("license_new", "Denied!");
            Log.i("license_new", "Reason for denial: " + i);


            // Stays "0" if reading the store throws. A null result also leaves the count at 0.
            String checksfailedstring = "0";
            try {
                checksfailedstring = ProviderServiceNew.valueStore.getValue("license_checks_failed_in_a_row");
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            Integer checksfailed = 0;
            // A stored value that is not a number makes parseInt throw. The outer catch swallows
            // it, so nothing is stored or reported for that check.
            if (checksfailedstring != "null" && checksfailedstring != null)
                checksfailed = Integer.parseInt(checksfailedstring);

            Log.i("license_new", "checks_failed" + checksfailed);

            // Only this code raises the count. A stored 2 becomes 3 here, but stays 2 for any
            // other denial code.
            if (i == 561) {
                checksfailed = checksfailed + 1;
                Log.i("license_new", "INCREASED license_checks_failed_in_a_row" + Integer.toString(checksfailed));
            } else {
                Log.i("license_new", "NOT INCREASED license_checks_failed_in_a_row" + Integer.toString(checksfailed));
            }

            try {
                ProviderServiceNew.valueStore.setValue("license_checks_failed_in_a_row", Integer.toString(checksfailed));
                consecutiveFailedChecks = checksfailed;
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            reportLicenseResult("", i, checksfailed);

        } catch (Exception e) {
            Log.i("license_new", "Exception!");
            e.printStackTrace();

        }

    }

}
