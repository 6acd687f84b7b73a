// Stand-in for the Samsung accessory SDK's socket: one connection between an agent and the stand-in watch.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {

    /** The agent the connection belongs to; null before it is connected and once it is closed or lost. */
    SAAgentV2 agent;

    /** Delivers the data to the watch; throws once the connection is closed or lost. */
    public void send(int channelId, byte[] data) throws IOException {
        if (agent == null) {
            throw new IOException("not connected");
        }
        StandInWatch.receive(channelId, data);
    }

    /** Ends the connection from the phone's side; onServiceConnectionLost is not called. */
    public void close() {
        agent = null;
        StandInWatch.sockets.remove(this);
    }

    /** Data from the watch. */
    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
