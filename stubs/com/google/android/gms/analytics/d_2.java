// Stand-in for Google Analytics' event hit builder.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d_2 {
    private final Map<String, String> hit = new HashMap<>();

    public d_2() {
        hit.put("&t", "event");
    }

    public d_2 b(String category) {
        hit.put("&ec", category);
        return this;
    }

    public d_2 a(String action) {
        hit.put("&ea", action);
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<>(hit);
    }
}
