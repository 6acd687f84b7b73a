// Stand-in for Google Analytics' tracker: keeps and logs every hit it is given.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final int configResId;
    public boolean exceptionReporting, advertisingIdCollection;
    public final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    /**
     * Only stores and logs the hit, unlike Google Analytics, which dispatches it.
     */
    public void send(Map<String, String> hit) {
        hits.add(hit);
        Log.i("Tracker", "hit " + hit);
    }
}
