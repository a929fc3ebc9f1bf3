/*
 * Drives the message handler without a network: each test body is wrapped in an lkkast element,
 * parsed with parseXml and passed as a Bundle to processMessage. The effect is then read back from
 * the handler's database, the shared AccountSettings on the application, the shared preferences or
 * the shadowed notification manager. setUp stores device id dev1 and display name Me and calls
 * reloadAccount before fetching the handler, so the account's checks see those values. The tests
 * assert which messages are kept or dropped, what settings messages store, and which replies are
 * queued while nothing is connected.
 */
package com.telvotec.nationale.core.basecore;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.telvotec.nationale.core.AccountSettings;
import com.telvotec.nationale.core.MessageHandlerProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private NationaleApplication app;
    private XmppMessageHandler handler;

    @Before
    public void setUp() {
        app = NationaleApplication.instance;
        // commit writes synchronously, so reloadAccount on the next line already reads the new
        // values.
        NationaleApplication.prefs.edit().putString("deviceid", "dev1").putString("displayname", "Me").commit();
        app.accountSettings.reloadAccount();
        handler = MessageHandlerProvider.getMessageHandler(app);
    }

    /**
     * Adds the root element the parser expects, e.g. "<msgtype>PING</msgtype>" becomes
     * "<lkkast><msgtype>PING</msgtype></lkkast>"; the second argument to processMessage is 0 in
     * every call here.
     */
    private void apply(String body) {
        handler.processMessage(handler.parseXml("<lkkast>" + body + "</lkkast>"), 0);
    }

    /**
     * Looks a kast up by its server id in the Kast table and closes the cursor before returning,
     * so repeated checks leave no open cursors.
     */
    private boolean kastStored(long kastId) {
        Cursor kast = handler.database.getReadableDatabase().rawQuery("SELECT _id FROM Kast WHERE KastServerID=?", new String[]{String.valueOf(kastId)});
        boolean stored = kast.getCount() > 0;
        kast.close();
        return stored;
    }

    @Test
    public void theAccountsChecksDecideWhichMessagesAreApplied() {
        // A kast whose expiry date has already passed must be dropped, while the next one, with an
        // expiry far ahead, is stored.
        apply("<msgtype>KAST</msgtype><channelid>7</channelid><kastid>1</kastid><hasexpiry>1</hasexpiry><expirydate>2000-01-01 00:00:00</expirydate>");
        assertFalse(kastStored(1));
        apply("<msgtype>KAST</msgtype><channelid>7</channelid><kastid>2</kastid><hasexpiry>1</hasexpiry><expirydate>2999-01-01 00:00:00</expirydate>");
        assertTrue(kastStored(2));

        // A whitelabel channel is registered only when its deviceid matches the dev1 stored in
        // setUp.
        apply("<msgtype>WHITELABEL_CHANNEL</msgtype><channelid>8</channelid><deviceid>dev2</deviceid>");
        assertFalse(handler.database.isChannelKnown(8));
        apply("<msgtype>WHITELABEL_CHANNEL</msgtype><channelid>8</channelid><deviceid>dev1</deviceid>");
        assertTrue(handler.database.isChannelKnown(8));

        // devicestatus 1 sets acceptMessages to 0 and kast 3 sent meanwhile is not stored;
        // devicestatus 0 lifts the block, and the same kast id is then stored.
        apply("<msgtype>DEVICE_BLOCK</msgtype><info>blocked</info><devicestatus>1</devicestatus>");
        assertEquals(0, app.accountSettings.acceptMessages);
        apply("<msgtype>KAST</msgtype><channelid>7</channelid><kastid>3</kastid>");
        assertFalse(kastStored(3));
        apply("<msgtype>DEVICE_BLOCK</msgtype><devicestatus>0</devicestatus>");
        apply("<msgtype>KAST</msgtype><channelid>7</channelid><kastid>3</kastid>");
        assertTrue(kastStored(3));

        // A nonzero saved profile form id lets the test see that the block with devicestatus 2
        // resets it to 0, besides setting device_blocked and stopping acceptance.
        app.accountSettings.profileForm.id = 5;
        app.accountSettings.profileForm.save();
        apply("<msgtype>MULTIPLE_DEVICE_BLOCK</msgtype><info>other device</info><devicestatus>2</devicestatus>");
        assertTrue(NationaleApplication.prefs.getBoolean("device_blocked", false));
        assertEquals(0, app.accountSettings.profileForm.id);
        assertEquals(0, app.accountSettings.acceptMessages);
        // Unblocks first so the property update is applied and notify 0 is stored for channel 7.
        apply("<msgtype>DEVICE_BLOCK</msgtype><devicestatus>0</devicestatus>");
        apply("<msgtype>CHANNEL_PROPERTYUPDATE</msgtype><channelid>7</channelid><notify>0</notify>");
        assertEquals(0, handler.database.getChannelNotifyMode(7));
    }

    @Test
    public void settingMessagesLeaveTheStateTheirNamesSay() {
        // The settings element carries JSON; notify is the number 0 here and the boolean false
        // below, and both must leave notifyEnabled false.
        apply("<msgtype>APP_SETTINGS</msgtype><settings>{\"displayname\":\"Ops desk\",\"userid\":43,\"notify\":0}</settings>");
        assertEquals("Ops desk", app.accountSettings.displayName);
        assertEquals(43, app.accountSettings.userId);
        assertFalse(app.accountSettings.notifyEnabled);
        apply("<msgtype>KAST</msgtype><channelid>7</channelid><kastid>4</kastid><title>Quiet</title>");
        // With notifications off, the kast posts nothing under id 1, the id NotificationsTest
        // reads for kasts.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
        // A fresh AccountSettings reads the stored values, so this proves userid 43 was persisted,
        // not only set in memory.
        assertEquals(43, new AccountSettings(app).userId);
        apply("<msgtype>APP_SETTINGS</msgtype><settings>{\"notify\":false,\"quietmode\":true}</settings>");
        assertFalse(app.accountSettings.notifyEnabled);
        assertTrue(app.accountSettings.quietMode);
        apply("<msgtype>ACK_USERS</msgtype><ackuserjson>[1,2]</ackuserjson>");
        assertEquals("[1,2]", NationaleApplication.prefs.getString("ackusers", ""));
        // The xmldata arrives escaped, so the stored form is the unescaped text.
        apply("<msgtype>ADMIN_PROFILE_DATA_UPDATE</msgtype><xmldata>&lt;form/&gt;</xmldata>");
        assertEquals("<form/>", new AccountSettings(app).profileForm.xmlData);
        // The policy URL must land both in the static holder and in the privacypolicy setting.
        apply("<msgtype>PRIVACY_POLICY</msgtype><url>http://localhost/policy</url>");
        assertEquals("http://localhost/policy", PrivacyPolicyHolder.url);
        assertEquals("http://localhost/policy", handler.database.getSetting("privacypolicy"));
        apply("<msgtype>MIN_VERSION_SUPPORTED</msgtype><android_min>3</android_min>");
        assertEquals("3", handler.database.getSetting("minversion"));
        apply("<msgtype>VERSION_UPGRADE_INFO</msgtype><android_current>4</android_current>");
        assertEquals("4", handler.database.getSetting("currentversion"));
    }

    @Test
    public void aPaymentConfirmedInTheBackgroundIsNotified() {
        // Status 1 posts notification id 3 whose text names the gtxnid, not the txnid.
        apply("<msgtype>PAYMENT_STATUS</msgtype><txnid>t1</txnid><gtxnid>order-9</gtxnid><status>1</status>");
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(3);
        assertEquals("Payment received for order order-9", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pingAndVersionRepliesWaitInTheOutboxWhileOffline() {
        // Nothing is connected, so both replies are queued as outbox rows, in the order the
        // messages arrived.
        apply("<msgtype>PING</msgtype><date>2026-01-02 03:04:05</date>");
        apply("<msgtype>VERSION</msgtype><date>2026-01-02 03:04:06</date>");
        Cursor outbox = handler.database.getPendingMessages();
        assertEquals(2, outbox.getCount());
        outbox.moveToFirst();
        assertEquals("server@localhost", outbox.getString(outbox.getColumnIndex("ToJID")));
        // AckType 7 marks the pong and 8 the version reply; XmppTest expects the pong at the
        // server as mtype 7 too.
        assertEquals(7, outbox.getInt(outbox.getColumnIndex("AckType")));
        Bundle pong = handler.parseXml(outbox.getString(outbox.getColumnIndex("Content")));
        assertEquals("dev1", pong.getString("deviceid"));
        // The pong echoes the ping's date in a dater element.
        assertTrue(outbox.getString(outbox.getColumnIndex("Content")).contains("<dater>2026-01-02 03:04:05</dater>"));
        outbox.moveToNext();
        assertEquals(8, outbox.getInt(outbox.getColumnIndex("AckType")));
        assertTrue(outbox.getString(outbox.getColumnIndex("Content")).contains("<version>1.0</version>"));
        outbox.close();
    }
}
