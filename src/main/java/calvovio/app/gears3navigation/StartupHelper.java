/*
 * Prepares the shared value store and analytics, then runs a licence check with a new
 * LicenseCheckListener on every initialize call. finalize releases the checker. Any exception
 * during the setup is only logged.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import c.b.a.c.a.LicenseChecker;

/**
 * Starts the licence check on service start and on a locale change. Each answer goes to a
 * LicenseCheckListener, which keeps the count of refusals in ProviderServiceNew.valueStore, so the
 * store and the analytics instance are made ready before the check is asked for.
 */
public class StartupHelper {

    private LicenseChecker licenseChecker;

    public void initialize(Context context) {
        try {
            // Created only once and shared statically, so repeated calls keep the same store and
            // its refusal count.
            if (ProviderServiceNew.valueStore == null) {
                ProviderServiceNew.valueStore = new ProviderServiceNew.ValueStore(context);
            }
            if (ProviderServiceNew.analytics == null) {
                ProviderServiceNew.analytics = FirebaseAnalytics.getInstance(context);
            }

            // Kept between calls, so a locale change reuses the existing checker; each call still
            // hands it a new listener.
            if (licenseChecker == null) {
                licenseChecker = new LicenseChecker(context);
            }
            Log.i("license_new", "checking licence");
            licenseChecker.checkAccess(new LicenseCheckListener());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void finalize() {
        if (licenseChecker != null) {
            licenseChecker.onDestroy();
            // Nulled so that a later initialize builds a new checker and a second finalize does
            // nothing.
            licenseChecker = null;
        }
    }
}
