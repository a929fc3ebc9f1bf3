/*
 * Runs the handler against a real XMPP server on localhost port 15222, with a Sender logged in as
 * the server account that sends to app1, publishes pubsub items and collects what the app sends
 * back. Each test logs app1 in through connect, sends stanzas, then polls with waitFor or
 * serverReceives for the effect: a kast row in the database, a message body at the server, or a
 * broadcast intent recorded by the Robolectric application shadow. tearDown closes the sender, any
 * second session and the static connection, so no test inherits a login.
 */
package com.telvotec.nationale.core.basecore;

import android.content.Intent;
import android.database.Cursor;

import com.telvotec.nationale.core.MessageHandlerProvider;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;

import backend.Sender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app against the local prosody (stubs/prosody/start.sh), with the back end's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {
    /**
     * The same key and cipher go to Sender.encrypt and into the ENC_SETTINGS message, so both
     * sides agree.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f";
    private static final String METHOD = "AES/ECB/PKCS5Padding";
    private NationaleApplication app;
    private XmppMessageHandler handler;
    private Sender sender;
    /**
     * Second session opened by appSession, kept here so tearDown can disconnect it.
     */
    private XMPPTCPConnection other;

    @Before
    public void setUp() throws Exception {
        app = NationaleApplication.instance;
        handler = MessageHandlerProvider.getMessageHandler(app);
        sender = new Sender("localhost", 15222, "server", "serverpass");
    }

    @After
    public void tearDown() {
        sender.close();
        if (other != null) {
            other.disconnect();
        }
        if (XmppMessageHandler.connection != null) {
            XmppMessageHandler.connection.disconnect();
            XmppMessageHandler.connection = null;
        }
    }

    private boolean connect(String password) throws Exception {
        NationaleApplication.prefs.edit().putString("username", "app1").putString("password", password).commit();
        app.accountSettings.reloadAccount();
        // Login also sends pending outbox rows, which the outbox test relies on; the connection is
        // inspected even when the result is false, as the wrong-password test needs.
        boolean connected = handler.connectAndFlush();
        if (XmppMessageHandler.connection.isAuthenticated()) {
            // The server answers in order: once it answers a ping it has taken the presence too.
            PingManager.getInstanceFor(XmppMessageHandler.connection).pingMyServer();
        }
        return connected;
    }

    /**
     * A minimal kast on channel 7; the id alone tells the stored rows apart.
     */
    private static String kast(long kastId) {
        return "<lkkast><msgtype>KAST</msgtype><channelid>7</channelid><kastid>" + kastId + "</kastid></lkkast>";
    }

    private boolean kastStored(long kastId) {
        Cursor kast = handler.database.getReadableDatabase().rawQuery("SELECT _id FROM Kast WHERE KastServerID=?", new String[]{String.valueOf(kastId)});
        boolean stored = kast.getCount() > 0;
        kast.close();
        return stored;
    }

    /**
     * Polls every 50 ms and fails with the named condition once 10 s have passed.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    private Intent broadcast(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Iterates under the list's own lock and returns the first intent with the action, or
        // null.
        synchronized (intents) {
            for (Intent intent : intents) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        return null;
    }

    /** The body of the next message the server receives that contains the text. */
    private String serverReceives(String text) throws Exception {
        // Each wait gets only the time left before one shared 10 s deadline; bodies without the
        // text are discarded, so an earlier reply cannot satisfy a later search.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            String body = sender.awaitMessage(deadline - System.currentTimeMillis());
            if (body != null && body.contains(text)) {
                return body;
            }
        }
        fail("the server received no message with " + text);
        return null;
    }

    /** A second session of the app's account, with the given resource. */
    private XMPPTCPConnection appSession(String resource) throws Exception {
        other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHost("localhost").setPort(15222)
                .setUsernameAndPassword("app1", "app1pass").setResource(resource)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        other.connect();
        other.login();
        return other;
    }

    @Test
    public void theAppLogsInAndAKastFromTheServerIsStoredAndProcessed() throws Exception {
        assertTrue(connect("app1pass"));
        assertTrue(XmppMessageHandler.connection.isAuthenticated());
        // No offline storage: a message to the bare JID reaches only a resource that announced presence.
        sender.send("app1@localhost", kast(101));
        waitFor("the Kast", () -> kastStored(101));
        // The app answers a processed kast with mtype 9 naming kast 101.
        String state = serverReceives("<mtype>9</mtype>");
        assertTrue(state.contains("<kastid>101</kastid>"));
    }

    @Test
    public void anEncryptedKastIsAppliedOnlyWithTheKeyOfEncSettings() throws Exception {
        assertTrue(connect("app1pass"));
        // Kast 110 comes encrypted before ENC_SETTINGS and is dropped, 111 uses the configured key
        // and is stored, 112 uses another key and is dropped; plain 113 is sent last, so waiting
        // for it gives the earlier ones time to be handled.
        sender.send("app1@localhost", Sender.encrypt(kast(110), KEY, METHOD));
        sender.send("app1@localhost", "<lkkast><msgtype>ENC_SETTINGS</msgtype><keyid>4</keyid><enckey>" + KEY + "</enckey><method>" + METHOD + "</method></lkkast>");
        sender.send("app1@localhost", Sender.encrypt(kast(111), KEY, METHOD));
        sender.send("app1@localhost", Sender.encrypt(kast(112), "0f0e0d0c0b0a09080706050403020100", METHOD));
        sender.send("app1@localhost", kast(113));
        waitFor("the last Kast", () -> kastStored(113));
        assertTrue(kastStored(111));
        assertFalse(kastStored(110));
        assertFalse(kastStored(112));
    }

    @Test
    public void anOutboxRowIsSentOnConnectAndItsAckIsReported() throws Exception {
        // Saved before login with ack type 25 and uid cm-1; after connect the row is sent, a
        // MSG_STAT broadcast reports status 1 for thread-9 and cm-1, and the outbox is empty.
        handler.database.savePendingMessage("server@localhost", "<lkkast><mtype>25</mtype><uid>cm-1</uid></lkkast>", 25, "cm-1", "thread-9");
        assertTrue(connect("app1pass"));
        serverReceives("<uid>cm-1</uid>");
        waitFor("the status broadcast", () -> broadcast("KAST.CHAT.MSG_STAT") != null);
        Intent status = broadcast("KAST.CHAT.MSG_STAT");
        assertEquals("thread-9", status.getStringExtra("ctid"));
        assertEquals("cm-1", status.getStringExtra("cmuid"));
        assertEquals(1, status.getIntExtra("status", 0));
        Cursor outbox = handler.database.getPendingMessages();
        assertEquals(0, outbox.getCount());
        outbox.close();
    }

    @Test
    public void aPingFromTheServerIsAnsweredWithAPingPong() throws Exception {
        assertTrue(connect("app1pass"));
        sender.send("app1@localhost", "<lkkast><msgtype>PING</msgtype><date>2026-01-02 03:04:05</date></lkkast>");
        // The pong reaches the server as mtype 7 and echoes the date as dater, as in AccountTest's
        // offline case.
        String pong = serverReceives("<mtype>7</mtype>");
        assertTrue(pong.contains("<dater>2026-01-02 03:04:05</dater>"));
    }

    @Test
    public void aForwardedPubSubItemIsQueuedAsItsEventAndApplied() throws Exception {
        assertTrue(connect("app1pass"));
        // A random node id keeps items of earlier runs out of the node.
        String nodeId = "node-" + UUID.randomUUID();
        String itemId = sender.publish(nodeId, kast(120), null);
        // Forwarding only queues an event element naming the item; nothing is applied until the
        // inbox is posted to below, which then stores kast 120.
        handler.forwardPubSubItem(nodeId, itemId, 0);
        Cursor queue = handler.database.getQueuedMessages(0);
        assertTrue(queue.moveToFirst());
        String queued = queue.getString(queue.getColumnIndex("Xml"));
        queue.close();
        assertTrue(queued.startsWith("<event xmlns='http://jabber.org/protocol/pubsub#event'><items><item"));
        assertTrue(queued.contains(itemId));
        MessageHandlerProvider.inbox.post(null);
        waitFor("the Kast", () -> kastStored(120));
    }

    @Test
    public void anEventOfASubscribedNodeForwardsOnlyItsItem() throws Exception {
        assertTrue(connect("app1pass"));
        String nodeId = "node-" + UUID.randomUUID();
        // Kast 130 is published without app1 as the third argument and never reaches the app;
        // publications naming app1 arrive as events.
        sender.publish(nodeId, kast(130), null);
        String itemId = sender.publish(nodeId, kast(131), "app1@localhost");
        waitFor("the published Kast", () -> kastStored(131));
        assertFalse(kastStored(130));
        sender.publish(nodeId, kast(132), "app1@localhost");
        waitFor("the second published Kast", () -> kastStored(132));
        // After two publications only one queued row names item 131, so each event carries just
        // its own item.
        Cursor queued = handler.database.getReadableDatabase().rawQuery("SELECT _id FROM Queue WHERE Xml LIKE ?", new String[]{"%" + itemId + "%"});
        assertEquals(1, queued.getCount());
        queued.close();
    }

    @Test
    public void onlyTheServersMessagesAreQueued() throws Exception {
        assertTrue(connect("app1pass"));
        // A stanza from app1's own account on another resource, addressed to the app's
        // MessengerApp resource, must be ignored; only the server's kast 141 is stored.
        Message fromUser = new Message(JidCreate.from("app1@localhost/MessengerApp"), Message.Type.chat);
        fromUser.setBody(kast(140));
        appSession("other").sendStanza(fromUser);
        sender.send("app1@localhost", kast(141));
        waitFor("the server's Kast", () -> kastStored(141));
        assertFalse(kastStored(140));
    }

    @Test
    public void aFailedLoginOfALoggedInAccountIsBroadcast() throws Exception {
        // The result is ignored: a wrong password must leave the connection unauthenticated and
        // broadcast onXmppConnectionLost from ErrorOnConnection.
        connect("wrongpass");
        assertFalse(XmppMessageHandler.connection.isAuthenticated());
        Intent lost = broadcast("onXmppConnectionLost");
        assertEquals("ErrorOnConnection", lost.getStringExtra("From"));
    }

    @Test
    public void aConnectionClosedByTheServerIsBroadcast() throws Exception {
        assertTrue(connect("app1pass"));
        // A second login with the app's own resource MessengerApp makes the server end the app's
        // session, reported as ConnectionClosedOnError.
        appSession("MessengerApp");
        waitFor("the broadcast", () -> broadcast("onXmppConnectionLost") != null);
        assertEquals("ConnectionClosedOnError", broadcast("onXmppConnectionLost").getStringExtra("From"));
    }
}
