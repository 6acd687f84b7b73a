// Stand-in for the crash-reporting framework's entry point: starts the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * Only flags the kits; the real framework initializes them.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.started = true;
            Log.i("Kits", "started " + kit.getClass().getName());
        }
    }
}
