/*
 * Stands in for the XMPP side of the app's back end (the server that commands phones, which is not
 * part of this repository): it logs in as the server's account (server@localhost on the local
 * prosody, see stubs/prosody), pushes {@code <lkkast>} documents to the app as chat messages
 * (optionally encrypted the way the app expects: {@code <lkkast><isenc>1</isenc><msg>HEX</msg></lkkast>})
 * or as items of a node of the pubsub service (subscribing the app's JID to the node first, as the
 * back end does for a channel's subscribers), and collects the bodies the app sends back.
 *
 * <pre>
 * java backend.Sender send FILE [TO_JID] [--key HEX --method TRANSFORMATION] [--wait SECONDS]
 * java backend.Sender publish NODE FILE [TO_JID] [--wait SECONDS]
 * java backend.Sender listen SECONDS
 * </pre>
 * TO_JID defaults to app1@localhost. --wait prints the messages received within that time.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jxmpp.jid.impl.JidCreate;

public class Sender {
    public static final String DOMAIN = "localhost";
    public static final int PORT = 15222;
    /** Given to a published payload without one (a pubsub payload needs a namespace). */
    static final String PAYLOAD_NAMESPACE = "urn:nationale:lkkast";

    private final XMPPTCPConnection connection;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /**
     * Connects and logs in to the XMPP server on this machine, and announces presence so that the
     * app's replies reach it.
     */
    public Sender(String domain, int port, String username, String password) throws Exception {
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(domain)
                .setHost(domain)
                .setPort(port)
                .setUsernameAndPassword(username, password)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setResource("backend")
                .build();
        connection = new XMPPTCPConnection(config);
        connection.addAsyncStanzaListener(stanza -> received.add(((Message) stanza).getBody()), MessageWithBodiesFilter.INSTANCE);
        connection.connect();
        connection.login();
        connection.sendStanza(new Presence(Presence.Type.available));
    }

    /**
     * Sends the document as the body of a chat message.
     */
    public void send(String toJid, String xml) throws Exception {
        Message message = new Message(JidCreate.entityBareFrom(toJid), Message.Type.chat);
        message.setBody(xml);
        connection.sendStanza(message);
    }

    /**
     * The envelope of an encrypted document: the document encrypted with the key (hex) and the
     * javax.crypto transformation, in hex.
     */
    public static String encrypt(String xml, String keyHex, String method) throws Exception {
        Cipher cipher = Cipher.getInstance(method);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hexToBytes(keyHex), method.split("/")[0]));
        byte[] encrypted = cipher.doFinal(xml.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : encrypted) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return "<lkkast><isenc>1</isenc><msg>" + hex + "</msg></lkkast>";
    }

    /**
     * Subscribes the JID, when given, to the node (created when missing) of pubsub.DOMAIN as the
     * node's owner (a JID subscribed already stays subscribed once), then publishes the document as
     * a new item of the node; answers the item's id.
     */
    public String publish(String nodeId, String xml, String subscriberJid) throws Exception {
        PubSubManager manager = PubSubManager.getInstance(connection, JidCreate.bareFrom("pubsub." + connection.getXMPPServiceDomain()));
        LeafNode node = manager.getOrCreateLeafNode(nodeId);
        if (subscriberJid != null) {
            node.subscribe(subscriberJid);
        }
        String itemId = UUID.randomUUID().toString();
        node.publish(new PayloadItem<>(itemId, new SimplePayload(withNamespace(xml))));
        return itemId;
    }

    /**
     * The body of the next message received, or null when none comes within the time.
     */
    public String awaitMessage(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void close() {
        connection.disconnect();
    }

    private static String withNamespace(String xml) {
        String trimmed = xml.trim();
        if (trimmed.startsWith("<?xml")) {
            trimmed = trimmed.substring(trimmed.indexOf("?>") + 2).trim();
        }
        int rootEnd = trimmed.indexOf('>');
        if (rootEnd < 0 || trimmed.substring(0, rootEnd).contains("xmlns")) {
            return trimmed;
        }
        int nameEnd = trimmed.endsWith("/>") && rootEnd == trimmed.length() - 1 ? rootEnd - 1 : rootEnd;
        return trimmed.substring(0, nameEnd) + " xmlns='" + PAYLOAD_NAMESPACE + "'" + trimmed.substring(nameEnd);
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static void main(String[] args) throws Exception {
        List<String> positional = new ArrayList<>();
        String key = null;
        String method = "AES/ECB/PKCS5Padding";
        long waitSeconds = 0;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--key": key = args[++i]; break;
                case "--method": method = args[++i]; break;
                case "--wait": waitSeconds = Long.parseLong(args[++i]); break;
                default: positional.add(args[i]);
            }
        }
        if (positional.isEmpty()) {
            System.err.println("usage: Sender send FILE [TO_JID] [--key HEX --method TRANSFORMATION] [--wait SECONDS]\n"
                    + "       Sender publish NODE FILE [TO_JID] [--wait SECONDS]\n"
                    + "       Sender listen SECONDS");
            System.exit(2);
        }
        Sender sender = new Sender(DOMAIN, PORT, "server", "serverpass");
        try {
            switch (positional.get(0)) {
                case "send": {
                    String xml = new String(Files.readAllBytes(Paths.get(positional.get(1))), StandardCharsets.UTF_8);
                    String to = positional.size() > 2 ? positional.get(2) : "app1@" + DOMAIN;
                    sender.send(to, key == null ? xml : encrypt(xml, key, method));
                    System.out.println("sent to " + to);
                    break;
                }
                case "publish": {
                    String xml = new String(Files.readAllBytes(Paths.get(positional.get(2))), StandardCharsets.UTF_8);
                    String to = positional.size() > 3 ? positional.get(3) : "app1@" + DOMAIN;
                    System.out.println("published item " + sender.publish(positional.get(1), xml, to) + " to node " + positional.get(1) + ", subscribed " + to);
                    break;
                }
                case "listen":
                    waitSeconds = Long.parseLong(positional.get(1));
                    break;
                default:
                    System.err.println("unknown command " + positional.get(0));
                    System.exit(2);
            }
            long deadline = System.currentTimeMillis() + waitSeconds * 1000;
            while (System.currentTimeMillis() < deadline) {
                String body = sender.awaitMessage(deadline - System.currentTimeMillis());
                if (body != null) {
                    System.out.println("received: " + body);
                }
            }
        } finally {
            sender.close();
        }
    }
}
