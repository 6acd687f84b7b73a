/*
 * Watch-side agent: the watch app opens the connection, this agent accepts it, and WatchAgent runs
 * the session from there. It publishes its latest instance statically and can replace itself
 * through the accessory SDK. It also hosts the shared ValueStore and analytics fields that
 * StartupHelper fills.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;

/**
 * The watch app connects to the phone. It also holds the value store and the analytics instance
 * that StartupHelper sets up and LicenseCheckListener uses.
 */
public class ProviderServiceNew extends WatchAgent {
    /**
     * Filled once by StartupHelper.initialize and null before that.
     */
    public static ValueStore valueStore;
    public static FirebaseAnalytics analytics;

    private static ProviderServiceNew instance = null;

    /** Named string values in a preferences file of their own, apart from the settings sent to the watch. */
    public static class ValueStore {
        private final SharedPreferences store;

        public ValueStore(Context context) {
            store = context.getSharedPreferences("value_store", Context.MODE_PRIVATE);
        }

        public void setValue(String name, String value) {
            // apply changes the in-memory value at once and writes it to disk in the background.
            store.edit().putString(name, value).apply();
        }

        /** null for a name never set. */
        public String getValue(String name) {
            return store.getString(name, null);
        }
    }

    public ProviderServiceNew(Context context) {
        super(context, false);
        instance = this;
    }

    /** The live agent; null before it is created and after releaseAgent. */
    public static ProviderServiceNew getInstance() {
        return instance;
    }

    @Override
    public void releaseAgent() {
        if (instance == this) instance = null;
        super.releaseAgent();
    }

    /** A fresh agent replaces this one and goes to NLService as its callback's agent. */
    public void restartService() {
        Log.i("providerServiceNew :", "restartService");
        try {
            Context context = getApplicationContext();
            // Released first, so the new agent's constructor becomes the published instance.
            releaseAgent();
            // The request is asynchronous. NLService's callback receives the new agent, which then
            // becomes NLService.providerService, as watchConnectionAgents checks.
            SAAgentV2.requestAgent(context, ProviderServiceNew.class.getName(), NLService.getInstance().providerAgentCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        Log.i("providerServiceNew :", "connection requested by " + peerAgent.getModelName());
        // Every request is accepted without checking the peer. The session then comes up through
        // WatchAgent.onServiceConnectionResponse.
        acceptServiceConnectionRequest(peerAgent);
    }
}
