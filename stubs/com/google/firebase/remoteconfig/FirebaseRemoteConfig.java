// Stand-in for Firebase Remote Config: no config server is reachable, so a fetch fails unless a
// test has given values as the server would (serverValues); activation makes them readable.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    public static Map<String, String> serverValues;
    private Map<String, String> fetched;
    private final Map<String, String> active = new HashMap<>();
    public FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /**
     * Ignores cacheExpirationSeconds and returns an already finished task, unlike the library's
     * cached, asynchronous fetch.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        fetched = serverValues == null ? null : new HashMap<>(serverValues);
        return fetched != null ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(new Exception("no config server"));
    }

    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        // Merges rather than replacing the active set, as the library does.
        active.putAll(fetched);
        return true;
    }

    public long getLong(String key) {
        return (long) getDouble(key);
    }

    public double getDouble(String key) {
        String value = active.get(key);
        return value == null ? 0 : Double.parseDouble(value);
    }
}
