package com.telvotec.nationale.core.basecore;

import org.jivesoftware.smackx.pubsub.provider.EventProvider;

/**
 * Providers registered for pubsub.
 */
public class PubSubProviders {

    /**
     * Parses {@code <event xmlns='http://jabber.org/protocol/pubsub#event'>}: Smack's own provider.
     */
    public static class PubSubEventProvider extends EventProvider {
    }
}
