package com.telvotec.nationale.core.basecore;

import com.telvotec.nationale.core.MessageHandlerProvider;

import java.util.List;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.NamedElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.EventElementType;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PubSubManager;

/**
 * Hands the server's messages to the inbox: a body as it is; each item of a pubsub event through
 * forwardPubSubItem (which queues it), then an empty post so that the queue is drained.
 */
public class StanzaHandler implements StanzaListener {
    private final XmppMessageHandler handler;

    public StanzaHandler(XmppMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void processStanza(Stanza stanza) {
        Message message = (Message) stanza;
        EventElement event = EventElement.from(message);
        if (event != null) {
            if (event.getEventType() == EventElementType.items) {
                ItemsExtension itemsExtension = (ItemsExtension) event.getEvent();
                String nodeId = itemsExtension.getNode();
                for (NamedElement element : itemsExtension.getItems()) {
                    if (element instanceof Item) {
                        String itemId = ((Item) element).getId();
                        handler.forwardPubSubItem(nodeId, itemId, indexOf(nodeId, itemId));
                    }
                }
                MessageHandlerProvider.inbox.post(null);
            }
        } else if (message.getBody() != null) {
            MessageHandlerProvider.inbox.post(message.getBody());
        }
    }

    /**
     * The item's position in the node's items, as forwardPubSubItem fetches them; -1 when absent.
     */
    private int indexOf(String nodeId, String itemId) {
        try {
            LeafNode node = PubSubManager.getInstance(XmppMessageHandler.connection).getNode(nodeId);
            List<Item> items = node.getItems();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getId() != null && items.get(i).getId().equals(itemId)) {
                    return i;
                }
            }
        } catch (Exception err) {}
        return -1;
    }
}
