/*
 * Each test starts from the account set up in setUp (user 42, device dev1) and feeds messages
 * through apply, the same path the app uses. apply stores the raw XML to get a queue id, parses
 * it, and processes it with that id. Results are checked through database getters, raw SQL counts,
 * models built from rows, and the broadcasts Robolectric records. Tests chain messages, so an
 * assertion often depends on rows left by earlier steps in the same method.
 */
package com.telvotec.nationale.core;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.telvotec.nationale.core.basecore.NationaleApplication;
import com.telvotec.nationale.core.basecore.XmppMessageHandler;

import app.model.ChatMessage;
import app.model.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages go in as the server sends them (XML, parseXml, processMessage); what they leave is read
 * back through the database's getters and the models.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {
    /**
     * The base kast, used by several tests: channel 7 named City, server id 100, titled Road
     * works.
     */
    private static final String KAST = "<msgtype>KAST</msgtype><channelid>7</channelid><kastid>100</kastid>"
            + "<title>Road works</title><description>Main street closed</description><cnm>City</cnm><ch>@city</ch>"
            + "<createdon>2024-05-01 10:00:00</createdon><urltype>1</urltype><url>http://localhost/a</url><candelete>1</candelete>";
    private NationaleApplication app;
    private XmppMessageHandler handler;
    private LocalDatabase db;

    @Before
    public void setUp() {
        app = NationaleApplication.instance;
        // User id 42 matters later: a chat with <cmfu>42</cmfu> counts as the user's own. The
        // commit and reload apply the settings before the handler is fetched.
        NationaleApplication.prefs.edit().putLong("userid", 42).putString("deviceid", "dev1").commit();
        app.accountSettings.reloadAccount();
        handler = MessageHandlerProvider.getMessageHandler(app);
        // The assertions use the handler's own database, so they read exactly what processing
        // wrote.
        db = handler.database;
    }

    private Bundle apply(String body) {
        // Bodies are given without the <lkkast> root, which is added here for parseXml.
        String xml = "<lkkast>" + body + "</lkkast>";
        // Saving first gives processMessage a real queue id; the first test checks that processing
        // removes the queued row again.
        long queueId = db.saveRawXml(xml);
        Bundle msg = handler.parseXml(xml);
        handler.processMessage(msg, queueId);
        return msg;
    }

    /**
     * Returns column 0 of the first row, which suits both COUNT(*) and single-value selects.
     */
    private long count(String sql, String... args) {
        Cursor cursor = db.getReadableDatabase().rawQuery(sql, args);
        cursor.moveToFirst();
        long value = cursor.getLong(0);
        cursor.close();
        return value;
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        // Keeps the last matching intent, so a later broadcast with the same action replaces an
        // earlier one.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private long kastLocalId(long serverId) {
        return count("SELECT _id FROM Kast WHERE KastServerID=?", String.valueOf(serverId));
    }

    private ChatMessage kastRow(long serverId) {
        long id = kastLocalId(serverId);
        // A ChatMessage built with the local kast id loads that kast row into its kast field.
        return new ChatMessage(id, 1, "", id, 0, "", app, 0, 0, null, false, "", 0);
    }

    @Test
    public void kastIsStoredOnceAndLoadsIntoChatMessage() {
        apply(KAST);
        assertEquals(0, db.getQueuedMessages(0).getCount());
        ChatMessage row = kastRow(100);
        assertEquals(100, row.kast.kastServerId);
        assertEquals(7, row.kast.channelId);
        assertEquals("Road works", row.kast.title);
        assertEquals("Main street closed", row.kast.msgSummary);
        assertEquals("http://localhost/a", row.kast.url);
        assertEquals(1, row.kast.canDelete);
        assertEquals("Road works", row.threadTitle);
        assertTrue(db.isChannelKnown(7));
        // A newly known channel starts with notify mode 1 and with sync enabled.
        assertEquals(1, db.getChannelNotifyMode(7));
        assertTrue(db.isSyncEnabled());

        // Re-sending the same kast to user 42 is rejected as invalid.
        assertFalse(db.isValidMessage(handler.parseXml("<lkkast>" + KAST + "</lkkast>"), 42));
        Cursor unread = db.getUnreadThreads();
        assertEquals(1, unread.getCount());
        unread.moveToFirst();
        assertEquals("City", unread.getString(unread.getColumnIndex("ChannelName")));
        unread.close();

        // An update changes the stored title and sets the kast's new-update flag.
        apply("<msgtype>KAST_MESSAGE_UPDATE</msgtype><channelid>7</channelid><kastid>100</kastid><title>Road open</title>");
        assertEquals("Road open", kastRow(100).kast.title);
        assertEquals(1, kastRow(100).kast.hasNewUpdate);

        apply("<msgtype>USER_UNSUBSCRIBE</msgtype><channelid>7</channelid><kastid>101</kastid><title>Left</title>");
        assertFalse(db.isSyncEnabled());

        // The two chats, on kast 100 in channel 7 and kast 102 in channel 8, each leave an unread
        // chat. The delete of type 1 with id 100 removes kast 100 with its threads and messages,
        // leaving one unread chat. The delete of type 2 with id 8 takes the count to 0.
        apply("<msgtype>KAST_CHAT</msgtype><ctt>1</ctt><ctid>t1</ctid><kastid>100</kastid><cmuid>u1</cmuid><cmc>hi</cmc><cmfu>55</cmfu>");
        apply("<msgtype>KAST</msgtype><channelid>8</channelid><kastid>102</kastid><title>Other</title>");
        apply("<msgtype>KAST_CHAT</msgtype><ctt>1</ctt><ctid>t2</ctid><kastid>102</kastid><cmuid>u2</cmuid><cmc>hi</cmc><cmfu>55</cmfu>");
        apply("<msgtype>DELETE_REQUEST</msgtype><type>1</type><id>100</id>");
        assertEquals(0, count("SELECT COUNT(*) FROM Kast WHERE KastServerID=100"));
        assertEquals(0, count("SELECT COUNT(*) FROM ChatThread WHERE KastID=100"));
        assertEquals(0, count("SELECT COUNT(*) FROM ChatMsg WHERE UID='u1'"));
        assertTrue(db.getUnreadTitle().endsWith(", 1 unread chats"));
        apply("<msgtype>DELETE_REQUEST</msgtype><type>2</type><id>8</id>");
        assertTrue(db.getUnreadTitle().endsWith(", 0 unread chats"));
    }

    @Test
    public void kastChatMakesThreadReceiptsAndAcks() {
        apply(KAST);
        // A chat from sender 55 on kast 100 creates thread t1 of type 1 linked to the kast and its
        // channel name. It counts as one unread message and becomes the kast's last message.
        apply("<msgtype>KAST_CHAT</msgtype><ctt>1</ctt><ctid>t1</ctid><channelid>7</channelid><kastid>100</kastid>"
                + "<cmuid>u1</cmuid><cmc>hello</cmc><cmct>0</cmct><cmfn>Ann</cmfn><cmfu>55</cmfu><cmdt>2024-05-01 11:00:00</cmdt>");
        Cursor thread = db.getThreadById("t1");
        assertEquals(1, thread.getInt(thread.getColumnIndex("ThreadType")));
        assertEquals(100, thread.getLong(thread.getColumnIndex("KastID")));
        assertEquals("City", thread.getString(thread.getColumnIndex("ChannelName")));
        long threadId = thread.getLong(thread.getColumnIndex("_id"));
        thread.close();
        assertEquals("Road works", db.getThreadTitle(0, threadId));
        assertEquals("t1", db.getThreadKey(threadId));
        assertEquals(1, db.getUnreadCount(0, threadId));
        // Two unread threads now: the kast's own entry and the new chat thread.
        assertEquals(2, db.getUnreadThreads().getCount());
        ChatMessage row = kastRow(100);
        assertEquals("hello", row.kast.messageContent);
        assertEquals(1, row.kast.chatUnreadCount);
        assertEquals(threadId, row.kast.lastChatThreadId);

        // Sender 42 is the current user, so unread stays 1, the kast is marked as the user's own
        // message with delivery status 2, and markAckStatus on u2 raises that status to 3.
        apply("<msgtype>KAST_CHAT</msgtype><ctt>1</ctt><ctid>t1</ctid><kastid>100</kastid><cmuid>u2</cmuid><cmc>mine</cmc><cmfu>42</cmfu>");
        assertEquals(1, db.getUnreadCount(0, threadId));
        assertEquals(2, kastRow(100).kast.messageDelveryStatus);
        assertEquals(1, kastRow(100).kast.isMyMsg);
        db.markAckStatus("u2", 3);
        assertEquals(3, kastRow(100).kast.messageDelveryStatus);

        // A chat for unknown kast 999 creates no thread. Instead it queues an Outbox row with
        // AckType 3, the kast id as ExtraInfo, and the message's uid.
        apply("<msgtype>KAST_CHAT</msgtype><ctt>1</ctt><ctid>t9</ctid><kastid>999</kastid><cmuid>u9</cmuid><uid>x9</uid>");
        Cursor missing = db.getThreadById("t9");
        assertEquals(0, missing.getCount());
        missing.close();
        assertEquals(1, count("SELECT COUNT(*) FROM Outbox WHERE AckType=3 AND ExtraInfo='999' AND UID='x9'"));

        // Deleting u1 clears the unread count, and the kast's last content falls back to the
        // remaining message.
        apply("<msgtype>CHAT_DELETE</msgtype><cmuid>u1</cmuid>");
        assertEquals(0, db.getUnreadCount(0, threadId));
        assertEquals("mine", kastRow(100).kast.messageContent);
    }

    @Test
    public void privateChatRequestThenMessage() {
        // The request creates a thread keyed d77, which getChatThreadId finds under type 5.
        apply("<msgtype>ONE_TO_ONE_CHAT_REQ_STATUS</msgtype><ctid>d77</ctid><cmrtp>1</cmrtp><cmfn>Bob</cmfn><cmfp>+3312345678</cmfp>");
        long threadId = db.getChatThreadId(5, "d77");
        assertNotEquals(0, threadId);
        // Repeating status 1 reports no change; status 2 is then stored, while the creator number
        // from the request is kept.
        assertFalse(db.updateOneToOneStatus(handler.parseXml("<lkkast><ctid>d77</ctid><cmrtp>1</cmrtp></lkkast>")));
        apply("<msgtype>ONE_TO_ONE_CHAT_REQ_STATUS</msgtype><ctid>d77</ctid><cmrtp>2</cmrtp>");
        Cursor thread = db.getThreadById("d77");
        assertEquals(2, thread.getInt(thread.getColumnIndex("ChatThreadOneToOneStatus")));
        assertEquals("+3312345678", thread.getString(thread.getColumnIndex("ThreadCreatorNo")));
        thread.close();

        // A type 5 chat finds its thread through cmdid. The thread key can then be looked up from
        // the message uid, and an unknown uid gives "".
        apply("<msgtype>KAST_CHAT</msgtype><ctt>5</ctt><cmdid>d77</cmdid><cmuid>p1</cmuid><cmc>hi</cmc><cmfn>Bob</cmfn>");
        assertEquals(1, db.getUnreadCount(0, threadId));
        assertEquals("d77", db.getOneToOneThreadId(handler.parseXml("<lkkast><cmuid>p1</cmuid></lkkast>")));
        assertEquals("", db.getOneToOneThreadId(handler.parseXml("<lkkast><cmuid>nope</cmuid></lkkast>")));
    }

    @Test
    public void pollResultUpdatesOnlyKnownPolls() {
        // Options are numbered 1 to optionnos, and the question becomes the kast title.
        apply("<msgtype>POLL_NEW</msgtype><channelid>7</channelid><kastid>200</kastid><question>Lunch?</question>"
                + "<optionnos>2</optionnos><option1>Yes</option1><optionid1>11</optionid1><option2>No</option2><optionid2>12</optionid2>");
        assertEquals("Lunch?", kastRow(200).kast.title);
        // Counts are matched to options by their server ids, 11 and 12, not by position.
        apply("<msgtype>POLL_RESULT</msgtype><channelid>7</channelid><kastid>200</kastid>"
                + "<optionid1>11</optionid1><optioncount1>5</optioncount1><optionid2>12</optionid2><optioncount2>3</optioncount2>");
        assertEquals(5, count("SELECT OptionCount FROM PollOption WHERE KastServerID=200 AND OptionServerID=11"));
        assertEquals(3, count("SELECT OptionCount FROM PollOption WHERE KastServerID=200 AND OptionServerID=12"));
        apply("<msgtype>POLL_CLOSE</msgtype><channelid>7</channelid><kastid>200</kastid>");
        assertEquals(1, kastRow(200).kast.isPollClosed);
        // A result for kast 201, which was never received, reports false.
        assertFalse(db.updatePollResult(handler.parseXml("<lkkast><msgtype>POLL_RESULT</msgtype><kastid>201</kastid></lkkast>")));
    }

    @Test
    public void channelsFoldersAndAcksForUnknownChannels() {
        apply("<msgtype>WHITELABEL_CHANNEL</msgtype><channelid>9</channelid><channelname>Brand</channelname><channeltype>6</channeltype>");
        assertTrue(db.isChannelKnown(9));
        assertEquals(6, db.getChannelType(9));
        apply("<msgtype>CHANNEL_PROPERTYUPDATE</msgtype><channelid>9</channelid><notify>0</notify>");
        assertEquals(0, db.getChannelNotifyMode(9));

        // Syncing a folder inserts it and also stamps the channel's SyncTime.
        apply("<msgtype>FOLDER_SYNC</msgtype><channelid>9</channelid><folderid>3</folderid><parentid>0</parentid>"
                + "<foldername>Docs</foldername><updatedon>2024-05-01</updatedon><haschild>0</haschild><iconurl></iconurl>");
        assertEquals(1, count("SELECT COUNT(*) FROM Folder WHERE ChannelID=9 AND FolderID=3 AND Name='Docs'"));
        assertNotEquals(0, count("SELECT SyncTime FROM Channel WHERE _id=9"));
        apply("<msgtype>FOLDER_DELETE</msgtype><channelid>9</channelid><folderid>3</folderid>");
        assertEquals(0, count("SELECT COUNT(*) FROM Folder"));

        // The first delete removes the channel. The two messages after it carry a uid for the now
        // unknown channel 9, and each queues an ack to the server JID with ExtraInfo 9.
        apply("<msgtype>WHITELABEL_CHANNEL_DELETE</msgtype><channelid>9</channelid>");
        assertFalse(db.isChannelKnown(9));
        apply("<msgtype>WHITELABEL_CHANNEL_DELETE</msgtype><channelid>9</channelid><uid>w1</uid>");
        apply("<msgtype>CHANNEL_PROPERTYUPDATE</msgtype><channelid>9</channelid><uid>w2</uid>");
        Cursor pending = db.getPendingMessages();
        int acks = 0;
        while (pending.moveToNext()) {
            int type = pending.getInt(pending.getColumnIndex("AckType"));
            if (type == 5 || type == 1) {
                acks++;
                assertEquals("9", pending.getString(pending.getColumnIndex("ExtraInfo")));
                assertEquals(app.accountSettings.serverJid, pending.getString(pending.getColumnIndex("ToJID")));
            }
            // Every pending row is marked sent, and clearPendingMessages then leaves none pending.
            db.markMessageSent(pending.getLong(pending.getColumnIndex("_id")));
        }
        pending.close();
        assertEquals(2, acks);
        db.clearPendingMessages();
        assertEquals(0, db.getPendingMessages().getCount());
    }

    @Test
    public void encryptionKeyIsKeptAndMadeCurrent() {
        // There is no key before any ENC_SETTINGS arrives.
        assertNull(db.getEncKey());
        apply("<msgtype>ENC_SETTINGS</msgtype><keyid>5</keyid><enckey>aaaa</enckey><method>AES</method>");
        apply("<msgtype>ENC_SETTINGS</msgtype><keyid>6</keyid><enckey>bbbb</enckey><method>AES</method>");
        // The highest key id received so far is current. Re-sending key 5 afterwards does not
        // replace key 6.
        assertEquals(6, db.getEncKey().getLong("keyid"));
        apply("<msgtype>ENC_SETTINGS</msgtype><keyid>5</keyid><enckey>aaaa</enckey><method>AES</method>");
        assertEquals("bbbb", db.getEncKey().getString("enckey"));
    }

    @Test
    public void profileRolesAndPayments() {
        UserProfile profile = new UserProfile();
        profile.fullName = "Ann Lee";
        profile.needUpdate = true;
        // Saving twice keeps one profile row with the latest name, and needUpdate survives the
        // reload.
        profile.save();
        profile.fullName = "Ann B. Lee";
        profile.save();
        // Two mappings for role 3 give a single role. The form update adds role 4, and the role
        // change stores 4 on the profile.
        apply("<msgtype>APP_ROLES</msgtype><approle_form_mapping>[{\"roleid\":3,\"formid\":1},{\"roleid\":3,\"formid\":2}]"
                + "</approle_form_mapping><approlecat>[{\"catid\":1,\"name\":\"Staff\"}]</approlecat>");
        assertEquals(1, db.getRoleList().size());
        assertEquals(3, db.getRoleList().get(0).roleId);
        apply("<msgtype>APP_ROLE_FORM_UPDATE</msgtype><roleid>4</roleid><formid>9</formid>");
        assertEquals(2, db.getRoleList().size());
        apply("<msgtype>ROLE_CHANGE</msgtype><roleid>4</roleid>");

        Cursor cursor = db.getUserProfile();
        assertEquals(1, cursor.getCount());
        UserProfile loaded = new UserProfile();
        loaded.loadFromCursor(cursor);
        cursor.close();
        assertEquals("Ann B. Lee", loaded.fullName);
        assertTrue(loaded.needUpdate);
        assertEquals(4, loaded.appRoleId);

        // The gateway id becomes the order id for tx1. Status 1 in the message is stored as 2.
        apply("<msgtype>PAYMENT_STATUS</msgtype><txnid>tx1</txnid><gtxnid>order-8</gtxnid><status>1</status><txmessage>ok</txmessage>");
        assertEquals("order-8", db.getTxnOrderId("tx1"));
        assertEquals(2, count("SELECT Status FROM PaymentTxn WHERE TxnID='tx1'"));
    }

    @Test
    public void eachPlainMessageLeavesItsRow() {
        apply(KAST);
        // In each pair, the first string is the body between <msgtype> and the final closing tag.
        // The second is a FROM/WHERE clause that must match exactly one row.
        String[][] cases = {
            {"CHANNEL_SUBCOUNTCHANGE</msgtype><channelid>7</channelid><subcount>12", "Channel WHERE _id=7 AND SubCount=12"},
            {"PREV_KAST_STATUS</msgtype><channelid>7</channelid><haskast>1", "Channel WHERE HasPrevKast=1"},
            {"CHANNEL_AUTHORUPDATE</msgtype><channelid>7</channelid><authtype>2", "Channel WHERE AuthType=2"},
            {"CHANNEL_SUB_REQUEST_ACK</msgtype><channelid>7</channelid><status>2", "Channel WHERE SubStatus=2"},
            {"SUB_FILTER_MASTER</msgtype><channelid>7</channelid><filters>[5]", "Channel WHERE Filters='[5]'"},
            {"SUB_FILTER_UPDATE</msgtype><channelid>7</channelid><filterid>5</filterid><filtername>North", "SubFilter WHERE _id=5 AND Name='North'"},
            {"SUB_FILTER_SELECTION_STATUS</msgtype><filterid>5</filterid><selectionstatus>1", "SubFilter WHERE Selected=1"},
            {"DIR_ADV_PROPERTIES</msgtype><channelid>7</channelid><dirtype>2", "Channel WHERE DirType=2"},
            {"CHANNEL_CATEGORY_UPDATE</msgtype><channelid>7</channelid><catid>2</catid><category>News", "Channel c JOIN Category g ON g._id=c.CategoryID WHERE g.Name='News'"},
            {"WHITELABEL_CHANNEL_SORT_ORDER</msgtype><channelids>7", "Channel WHERE SortOrder=1"},
            {"KAST_CLS_MASTER</msgtype><channelid>7</channelid><clsid>3</clsid><classification>Urgent", "KastCls WHERE _id=3 AND Classification='Urgent'"},
            {"KAST_CLS_STATE_UPDATE</msgtype><kastid>100</kastid><clsstate>4", "Kast WHERE ClsState=4"},
            {"KAST_STATE_UPDATE</msgtype><kastid>100</kastid><stateid>2</stateid><statename>Done", "Kast WHERE StateID=2 AND StateName='Done'"},
            {"APPROVAL_ACK</msgtype><kastid>100</kastid><status>3", "Kast WHERE ApprovalStatus=3"},
            {"KAST_CHAT_MEMBER_INITIAL_UPDATE</msgtype><kastid>100</kastid><cutp>2", "Kast WHERE KastChatUserStatus=2"},
            {"KAST_STATISTICS</msgtype><kastid>100</kastid><sent>10</sent><read>4", "Statistics WHERE Kind=1 AND RefID=100 AND Sent=10 AND ReadCount=4"},
            {"CHANNEL_STATISTICS</msgtype><channelid>7</channelid><deliverd>3", "Statistics WHERE Kind=2 AND RefID=7 AND Delivered=3"},
            {"KAST_SOCIAL_INFO</msgtype><kastid>100</kastid><like>3", "KastSocial WHERE KastServerID=100 AND Likes=3 AND Source=2"},
            {"FORM_MASTER</msgtype><formid>8</formid><formname>Intake</formname><version>1", "Form WHERE _id=8 AND FormName='Intake'"},
            {"SYS_FIELDCHANGE</msgtype><fieldname>email</fieldname><fieldvalue>a@b", "Setting WHERE Name='sysfield.email' AND Value='a@b'"},
            {"ENABLE_CATEGORY_SEARCH</msgtype><status>1", "Setting WHERE Name='categorysearch' AND Value='1'"},
            {"MIN_VERSION_SUPPORTED</msgtype><android_min>5", "Setting WHERE Name='minversion' AND Value='5'"},
            {"VERSION_UPGRADE_INFO</msgtype><android_download>http://localhost/a.apk", "Setting WHERE Name='appupgradeurl'"},
            {"PRIVACY_POLICY</msgtype><url>http://localhost/p", "Setting WHERE Name='privacypolicy' AND Value='http://localhost/p'"},
            {"PAYMENT_SETTINGS</msgtype><payurl>http://localhost/pay", "Setting WHERE Name='payurl'"},
            {"DEVICE_REG_STATUS</msgtype><regstatus>1", "Setting WHERE Name='regstatus' AND Value='1'"},
            {"DEVICE_BLOCK</msgtype><info>cleared</info><devicestatus>0", "Setting WHERE Name='devicestatus' AND Value='0'"},
        };
        for (String[] c : cases) {
            // The name of the last opening tag is taken from its '<' up to the next '>'. For
            // "...<subcount>12" this gives subcount, so </subcount> closes the body.
            String lastTag = c[0].substring(c[0].lastIndexOf('<') + 1, c[0].lastIndexOf('>'));
            apply("<msgtype>" + c[0] + "</" + lastTag + ">");
            // The case body is the failure message, so a failing assert names its case.
            assertEquals(c[0], 1, count("SELECT COUNT(*) FROM " + c[1]));
        }
        // One of the cases above also leaves a StatusFilter row for kast 100 with filter 3.
        assertEquals(1, count("SELECT COUNT(*) FROM StatusFilter WHERE RefID=100 AND Filter='3'"));
        // The filter cases broadcast the filter update with channel 7.
        assertEquals(7, lastBroadcast("LK.SUB.FILTER.UPDATE").getLongExtra("serverchannelid", 0));
        // A search result of type 8 goes to the text search receivers with the id and name, and
        // type 2 goes to the special search receivers.
        apply("<msgtype>CHANNEL_SEARCH_RESULT</msgtype><type>8</type><channelid>20</channelid><channelname>Cycling</channelname>");
        assertEquals(20, lastBroadcast("lk.textsearchresult").getLongExtra("serverchannelid", 0));
        assertEquals("Cycling", lastBroadcast("lk.textsearchresult").getStringExtra("channelname"));
        apply("<msgtype>CHANNEL_SEARCH_RESULT</msgtype><type>2</type><channelid>21</channelid>");
        assertEquals(21, lastBroadcast("lk.specialsearchresult").getLongExtra("serverchannelid", 0));
        // The same form id and version again reports no change.
        assertFalse(db.updateFormMaster(handler.parseXml("<lkkast><formid>8</formid><version>1</version></lkkast>")));
        apply("<msgtype>MULTIPLE_DEVICE_BLOCK</msgtype><info>other device</info>");
        // Blocking for another device removes the devicestatus setting left by the DEVICE_BLOCK
        // case.
        assertEquals(0, count("SELECT COUNT(*) FROM Setting WHERE Name='devicestatus'"));
    }
}
