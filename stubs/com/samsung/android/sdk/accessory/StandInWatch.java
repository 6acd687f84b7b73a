// Stand-in for the watch itself (no device here): the peer a search finds, its connections, and what the phone sent it.
package com.samsung.android.sdk.accessory;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A test plays the watch: it connects to an agent with connect, sends a status string by calling
 * onReceive of a socket in sockets, and reads what the phone sent in received.
 */
public class StandInWatch {

    public static final String DEFAULT_MODEL = "SM-R760";

    /** onServiceConnectionLost reasons: the watch went away, or the phone released the agent. */
    public static final int LOST_WATCH_GONE = 1, LOST_AGENT_RELEASED = 2;

    /** The model name of the peer that a search finds. */
    public static String model = DEFAULT_MODEL;

    /** Every text the phone sent over any socket, in order. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** The open connections, oldest first. */
    public static final List<SASocket> sockets = Collections.synchronizedList(new ArrayList<SASocket>());

    static SAPeerAgent peer() {
        return new SAPeerAgent(model);
    }

    static void receive(int channelId, byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        Log.i("StandInWatch", "received on channel " + channelId + ": " + text);
        received.add(text);
    }

    /** The watch app asks the agent for a connection; gives the new socket, or null when the agent did not accept. */
    public static SASocket connect(SAAgentV2 agent) {
        int before = sockets.size();
        agent.onServiceConnectionRequested(peer());
        return sockets.size() > before ? sockets.get(sockets.size() - 1) : null;
    }

    /** The watch goes away: every open connection is lost. */
    public static void disconnect() {
        lose(null, LOST_WATCH_GONE);
    }

    /** Loses the open connections of one agent, or of all agents when agent is null. */
    static void lose(SAAgentV2 agent, int reason) {
        for (SASocket socket : sockets.toArray(new SASocket[0])) {
            if (agent == null || socket.agent == agent) {
                socket.close();
                socket.onServiceConnectionLost(reason);
            }
        }
    }

    /** Releases every live agent (their connections are lost), forgets what was received and restores the model. */
    public static void reset() {
        ArrayList<SAAgentV2> live;
        synchronized (SAAgentV2.agents) {
            live = new ArrayList<>(SAAgentV2.agents.values());
        }
        for (SAAgentV2 agent : live) {
            agent.releaseAgent();
        }
        sockets.clear();
        received.clear();
        model = DEFAULT_MODEL;
    }
}
