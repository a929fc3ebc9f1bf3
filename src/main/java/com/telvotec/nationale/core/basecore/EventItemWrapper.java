/*
 * Wraps one fetched item's raw XML in a pubsub event element, so a fetched item has the shape of
 * an event the server pushes.
 */
package com.telvotec.nationale.core.basecore;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.pubsub.EventElement;

/**
 * A fetched pubsub item in the form of the event that carries it:
 * {@code <event xmlns='http://jabber.org/protocol/pubsub#event'><items>ITEM</items></event>}.
 */
public class EventItemWrapper implements ExtensionElement {
    private final String itemXml;

    public EventItemWrapper(XmppMessageHandler handler, String itemXml) {
        this.itemXml = itemXml;
    }

    @Override
    public String getElementName() {
        return EventElement.ELEMENT;
    }

    @Override
    public String getNamespace() {
        return EventElement.NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML(String enclosingNamespace) {
        // itemXml is appended verbatim, not escaped, so it must already be well-formed. Example:
        // "<item id='7'/>" yields the event element with <items><item id='7'/></items> inside.
        XmlStringBuilder xml = new XmlStringBuilder(this, enclosingNamespace);
        xml.rightAngleBracket();
        xml.openElement("items");
        xml.append(itemXml);
        xml.closeElement("items");
        xml.closeElement(this);
        return xml;
    }
}
