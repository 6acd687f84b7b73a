// Stand-in for the Samsung accessory SDK's agent: creates the app's agents and connects them to the stand-in watch.
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * An agent of the app on the phone. Everything answers at once, on the caller's thread: the
 * callbacks below run before the call that caused them returns.
 */
public abstract class SAAgentV2 {

    public interface RequestAgentCallback {
        void onAgentAvailable(SAAgentV2 agent);

        void onError(int errorCode, String message);
    }

    /** The live agents by class name; requestAgent creates each one once, releaseAgent removes it. */
    static final HashMap<String, SAAgentV2> agents = new HashMap<>();

    private final Context context;

    protected SAAgentV2(Context context) {
        this.context = context;
    }

    public Context getApplicationContext() {
        return context;
    }

    /** Hands the live agent of that class to the callback, creating it through its (Context) constructor first if there is none. */
    public static void requestAgent(Context context, String className, RequestAgentCallback callback) {
        SAAgentV2 agent;
        synchronized (agents) {
            agent = agents.get(className);
            if (agent == null) {
                try {
                    agent = (SAAgentV2) Class.forName(className).getConstructor(Context.class).newInstance(context.getApplicationContext());
                } catch (Exception e) {
                    Log.e("SAAgentV2", "cannot create " + className + ": " + e);
                    callback.onError(1, e.toString());
                    return;
                }
                agents.put(className, agent);
            }
        }
        callback.onAgentAvailable(agent);
    }

    /** Removes the agent; its open connections are lost. */
    public void releaseAgent() {
        synchronized (agents) {
            agents.values().remove(this);
        }
        StandInWatch.lose(this, StandInWatch.LOST_AGENT_RELEASED);
    }

    /** Searches for the watch app: the answer is the stand-in watch's peer. */
    public void findPeerAgents() {
        // Always one peer and no result code; the SDK's callback also takes a result code and can
        // report that no peer was found.
        onFindPeerAgentsResponse(new SAPeerAgent[]{StandInWatch.peer()});
    }

    /** Connects to the peer; onServiceConnectionResponse gets the connected socket. */
    public void requestServiceConnection(SAPeerAgent peerAgent) {
        // Always succeeds; in the SDK the response can carry an error result and a null socket.
        connect(peerAgent);
    }

    /** Accepts the peer's request (see onServiceConnectionRequested); onServiceConnectionResponse gets the connected socket. */
    public void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    private void connect(SAPeerAgent peerAgent) {
        SASocket socket = createSocket();
        socket.agent = this;
        StandInWatch.sockets.add(socket);
        Log.i("SAAgentV2", getClass().getSimpleName() + " connected to " + peerAgent.getModelName());
        onServiceConnectionResponse(peerAgent, socket);
    }

    /** The agent's own socket for a new connection. */
    protected abstract SASocket createSocket();

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents) {
    }

    /** The watch asks to connect; nothing happens unless the agent accepts. */
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
    }

    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket) {
    }
}
