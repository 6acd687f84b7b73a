// Stand-in for Play licensing's checker: no licence server is here, so every check is refused
// with 561 (not licensed).
package c.b.a.c.a;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {
    public static final int NOT_LICENSED = 561;

    public LicenseChecker(Context context) {
    }

    /**
     * Refuses at once, before returning; the library answers later.
     */
    public void checkAccess(d_2 callback) {
        Log.i("LicenseChecker", "no licence server: not licensed");
        callback.c(NOT_LICENSED);
    }

    public void onDestroy() {
        Log.i("LicenseChecker", "released");
    }
}
