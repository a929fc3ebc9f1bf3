/*
 * Lets only non-error Message stanzas that have a sender reach the listener. A message carrying a
 * pubsub event must come from pubsub.DOMAIN. Any other message needs a body and must come from the
 * server JID. Both JID checks ignore case.
 */
package com.telvotec.nationale.core.basecore;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.pubsub.EventElement;

/**
 * Accepts the server's messages: bodies from the server's JID, and pubsub events from the
 * account's pubsub service (pubsub.DOMAIN, the service forwardPubSubItem reads).
 */
public class IncomingStanzaFilter implements StanzaFilter {
    private final XmppMessageHandler handler;

    public IncomingStanzaFilter(XmppMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean accept(Stanza stanza) {
        if (!(stanza instanceof Message) || stanza.getFrom() == null) {
            return false;
        }
        Message message = (Message) stanza;
        if (message.getType() == Message.Type.error) {
            return false;
        }
        // The bare JID drops the resource, so "server@d/res" matches serverJid "server@d". The
        // event check comes first, so an event from serverJid is rejected even if it has a body.
        String from = message.getFrom().asBareJid().toString();
        if (message.getExtension(EventElement.ELEMENT, EventElement.NAMESPACE) != null) {
            return from.equalsIgnoreCase("pubsub." + handler.account.xmppDomain);
        }
        return message.getBody() != null && from.equalsIgnoreCase(handler.account.serverJid);
    }
}
