// Stand-in for the crash-reporting framework's entry point: starts the kits it is given.
package e.a.a.a;

import android.content.Context;
import android.util.Log;

public class c_2 {
    public static void a(Context context, i[] kits) {
        for (i kit : kits) {
            kit.started = true;
            Log.i("Kits", "started " + kit.getClass().getName());
        }
    }
}
