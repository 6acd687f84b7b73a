// Stand-in for Firebase Analytics: keeps and logs the events instead of uploading them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    public final List<String> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Keeps any name; the library rejects invalid event names.
     */
    public void logEvent(String name, Bundle params) {
        events.add(name + " " + params);
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
