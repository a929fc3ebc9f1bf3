/*
 * Keeps the details of one outbox row and, when the stanza listener fires, hands them unchanged to
 * the send callback; with no callback the acknowledgement is ignored.
 */
package com.telvotec.nationale.core.basecore;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Runs when the server acknowledges (stream management) the stanza that carried an outbox row.
 */
public class AckListener implements StanzaListener {
    /**
     * These values are captured when the row is sent and are only passed back; this listener
     * neither reads nor changes the outbox.
     */
    private final long pendingId;
    private final MessageSender.SendCallback callback;
    private final String body;
    private final int ackType;
    private final String uid;
    private final String serverXmlId;

    public AckListener(long pendingId, MessageSender.SendCallback callback, String body, int ackType, String uid, String serverXmlId) {
        this.pendingId = pendingId;
        this.callback = callback;
        this.body = body;
        this.ackType = ackType;
        this.uid = uid;
        this.serverXmlId = serverXmlId;
    }

    @Override
    public void processStanza(Stanza stanza) {
        if (callback != null) {
            callback.onSent(pendingId, body, ackType, uid, serverXmlId);
        }
    }
}
