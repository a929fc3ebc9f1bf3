package com.telvotec.nationale.core.basecore;

/**
 * Applies the server's ack of a sent outbox row; the row's ExtraInfo (serverXmlId) names its thread.
 */
public class SendResultCallback implements MessageSender.SendCallback {
    private final XmppMessageHandler handler;

    public SendResultCallback(XmppMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onSent(long pendingId, String body, int ackType, String uid, String serverXmlId) {
        handler.handleReceipt(serverXmlId, ackType, uid, serverXmlId);
    }
}
