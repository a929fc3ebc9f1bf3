package com.telvotec.nationale.core.basecore;

import android.content.Intent;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Registers the incoming-stanza listener once the connection is authenticated, and tells the app
 * when the connection is lost.
 */
public class ConnectionStateListener implements ConnectionListener {
    private final XmppMessageHandler handler;

    public ConnectionStateListener(XmppMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void connected(XMPPConnection connection) {
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        // The same connection keeps its listeners across a new login: one listener only.
        if (XmppMessageHandler.stanzaListener != null) {
            connection.removeSyncStanzaListener(XmppMessageHandler.stanzaListener);
        }
        handler.registerStanzaListener();
    }

    @Override
    public void connectionClosed() {
    }

    @Override
    public void connectionClosedOnError(Exception err) {
        if (NationaleApplication.instance != null) {
            Intent notifyIntent = new Intent();
            notifyIntent.setAction("onXmppConnectionLost");
            notifyIntent.putExtra("From", "ConnectionClosedOnError");
            NationaleApplication.instance.broadcastIntent(notifyIntent, false);
        }
    }
}
