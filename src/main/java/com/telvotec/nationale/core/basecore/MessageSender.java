package com.telvotec.nationale.core.basecore;

/**
 * What sendMessage reports to.
 */
public class MessageSender {

    public interface SendCallback {
        /**
         * The server has acknowledged the stanza that carried the outbox row.
         */
        void onSent(long pendingId, String body, int ackType, String uid, String serverXmlId);
    }
}
