/*
 * Common base of both accessory agents. It keeps the one live socket, sends outgoing string maps
 * as UTF-8 JSON on a fixed channel, and mirrors whether a session is up into ServiceState and
 * NLService. When a connection arrives, the socket is stored, the flags are set, the watch model
 * is recorded and the settings are sent. Incoming bytes go to WatchSettingsParser and are answered
 * through ServiceState.buildMessage. The consumer flag passed by the subclass decides which pair
 * of flags is written.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.util.HashMap;

/**
 * What both watch agents share: the session's connection to the watch app and its flags,
 * consumerSessionActive and consumerBound for the sessions the phone opens (ConsumerServiceNew),
 * providerSessionActive and providerBound for those the watch opens (ProviderServiceNew).
 */
abstract class WatchAgent extends SAAgentV2 {
    static final int CHANNEL_ID = 104;

    private final boolean consumer;
    /**
     * Only the most recent socket: replaced on each new connection and cleared on close or loss.
     */
    private Connection connection = null;

    WatchAgent(Context context, boolean consumer) {
        super(context);
        this.consumer = consumer;
    }

    /** Writes the message to the watch as one JSON text; false with no connection or on a failure. */
    public boolean sendMessage(HashMap<String, String> message, NavInfo info) {
        if (connection == null) {
            Log.i("WatchAgent :", "NO CONNECTION, consumer:" + consumer);
            return false;
        }
        try {
            connection.send(CHANNEL_ID, JsonEncoder.toJson(message).toString().getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The launch and terminate commands. */
    public boolean sendData(HashMap<String, String> message, NavInfo info) {
        return sendMessage(message, info);
    }

    public void closeSession() {
        // The flags are cleared below even when there was no connection to close.
        if (connection != null) {
            connection.close();
            connection = null;
        }
        setSessionActive(false);
    }

    /**
     * Keeps the ServiceState and NLService flags for this agent's side in step.
     */
    private void setSessionActive(boolean active) {
        if (consumer) {
            ServiceState.consumerSessionActive = active;
            NLService.consumerBound = active;
        } else {
            ServiceState.providerSessionActive = active;
            NLService.providerBound = active;
        }
    }

    @Override
    protected SASocket createSocket() {
        // The SDK gets each connection's socket from here, which is why
        // onServiceConnectionResponse can cast the socket it receives to Connection.
        return new Connection();
    }

    /**
     * A new connection: the session flags are set, the next status message counts as a session
     * start, the watch model is read and the settings go to the watch.
     */
    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket) {
        // Stored before the settings are sent, since sendMessage returns false while connection is
        // null.
        connection = (Connection) socket;
        setSessionActive(true);
        ServiceState.wasStarted = true;
        WatchSettingsParser.parseWatchModel(getApplicationContext(), peerAgent.getModelName());
        sendMessage(WatchSettingsParser.buildSettingsMessage(getApplicationContext()), null);
    }

    private class Connection extends SASocket {
        /** A status message from the watch: parsed, then answered with a page. */
        @Override
        public void onReceive(int channelId, byte[] data) {
            try {
                // The bytes are decoded as UTF-8, and the parser returns the event word that
                // buildMessage answers. Any error is logged, so one bad message does not end the
                // session.
                String event = WatchSettingsParser.parseParameters(getApplicationContext(), new String(data, "UTF-8"));
                ServiceState.buildMessage(getApplicationContext(), null, event, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Only the loss of the current connection ends the session. */
        @Override
        protected void onServiceConnectionLost(int reason) {
            Log.i("WatchAgent :", "connection lost, consumer:" + consumer + " reason:" + reason);
            // Without this check, a late loss on an older socket would wipe a newer connection and
            // its flags.
            if (connection == this) {
                connection = null;
                setSessionActive(false);
            }
        }
    }
}
