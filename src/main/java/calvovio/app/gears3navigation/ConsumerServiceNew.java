/*
 * Phone-side agent: it searches for the watch app, asks for a connection to the first peer found,
 * and closes the session on request. The most recently constructed agent is published as the
 * static instance until it is released.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.util.Calendar;

/**
 * The phone finds the watch app and connects to it. NLService gets the agent through
 * SAAgentV2.requestAgent, everyone else through getInstance().
 */
public class ConsumerServiceNew extends WatchAgent {
    private static ConsumerServiceNew instance = null;

    public ConsumerServiceNew(Context context) {
        super(context, true);
        instance = this;
    }

    /** The live agent; null before it is created and after releaseAgent. */
    public static ConsumerServiceNew getInstance() {
        return instance;
    }

    @Override
    public void releaseAgent() {
        // Guarded so that releasing an older agent does not clear a newer one.
        if (instance == this) instance = null;
        super.releaseAgent();
    }

    /**
     * Brings the watch app up for a navigation session. ready stays cleared until
     * isMapsNotificationActive sees navigation end.
     */
    public void startWatchApp() {
        Log.i("STARTWATCHAPP", "startWatchApp");
        ServiceState.ready = false;
        ServiceState.lastDisplayMillis = Calendar.getInstance().getTimeInMillis();
        findPeers();
    }

    public void findPeers() {
        Log.i("consumerServiceNew :", "findPeers");
        findPeerAgents();
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents) {
        // Only the first peer is used. With none found, the search just ends and nothing here
        // retries it.
        if (peerAgents != null && peerAgents.length > 0) {
            requestServiceConnection(peerAgents[0]);
        } else {
            Log.i("consumerServiceNew :", "NO WATCH APP FOUND");
        }
    }

    public void closeConnection() {
        closeSession();
    }
}
