/*
 * Keeps the server's messages in SQLite through BaseDatabase's helpers: an incoming Queue and an
 * Outbox of XML, Kasts with poll options, channels, chat threads and messages, and name-value
 * settings. Most writers fill ContentValues with copy, which adds a column only when the Bundle
 * holds its key. They then write through upsert, storeKast, saveChannel or
 * updateKast/updateChannel. Chat messages go through storeChat, which finds or creates the thread
 * in chatThread and writes the message. refreshThread then copies the thread's last message and
 * unread count onto the thread and its Kast. Callers close the cursors they receive.
 */
package com.telvotec.nationale.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.telvotec.nationale.core.basecore.BaseDatabase;
import com.telvotec.nationale.core.basecore.NationaleApplication;

import app.model.AppRole;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the handler applies and reads back. Methods take the Bundle that XmppMessageHandler.parseXml
 * makes, so the keys are its Bundle keys.
 */
public class LocalDatabase extends BaseDatabase {

    public LocalDatabase(Context context) {
        super(context);
    }

    // ---- incoming queue and outbox ----

    public long saveRawXml(String xml) {
        // The row id returned is what a later getQueuedMessages(afterId) compares against.
        // SQLiteDatabase.insert returns -1 when the row cannot be written.
        ContentValues values = new ContentValues();
        values.put("Xml", xml);
        return getWritableDatabase().insert("Queue", null, values);
    }

    public Cursor getQueuedMessages(long afterId) {
        // Returns only rows still marked Handled=0 and newer than afterId, oldest first. A reader
        // that passes its last _id resumes where it stopped.
        return getReadableDatabase().rawQuery("SELECT _id, Xml FROM Queue WHERE Handled=0 AND _id>? ORDER BY _id",
                new String[]{String.valueOf(afterId)});
    }

    public void markError(long queueId) {
        // Setting Handled to 1 keeps the row but drops it from getQueuedMessages for good.
        ContentValues values = new ContentValues();
        values.put("Handled", 1);
        getWritableDatabase().update("Queue", values, "_id=?", new String[]{String.valueOf(queueId)});
    }

    public long savePendingMessage(String toJid, String content, int ackType, String uid, String extraInfo) {
        // The uid argument goes into the UID column: sendPacket passes the packet name there and
        // queueAck passes the message uid. Sent is not written, so it takes the table's default.
        ContentValues values = new ContentValues();
        values.put("ToJID", toJid);
        values.put("Content", content);
        values.put("AckType", ackType);
        values.put("UID", uid);
        values.put("ExtraInfo", extraInfo);
        return getWritableDatabase().insert("Outbox", null, values);
    }

    /**
     * Tells the server that the message about id could not be applied here (type says which kind).
     */
    public void queueAck(long id, int type, String xml, String uid) {
        // A null uid or xml becomes an empty string, and each text part is HTML-escaped, so the
        // rejected message sits inside msg as text rather than as nested tags. For id 42 and type
        // 7 the packet starts <lkkast><mtype>7</mtype><id>42</id>, and the Outbox row gets AckType
        // 7 and ExtraInfo 42.
        String uniqueId = uid == null ? "" : uid;
        String content = "<lkkast><mtype>" + type + "</mtype><id>" + id + "</id><uid>" + TextUtils.htmlEncode(uniqueId)
                + "</uid><deviceid>" + TextUtils.htmlEncode(account().deviceId == null ? "" : account().deviceId)
                + "</deviceid><msg>" + TextUtils.htmlEncode(xml == null ? "" : xml) + "</msg></lkkast>";
        savePendingMessage(account().serverJid, content, type, uniqueId, String.valueOf(id));
    }

    public Cursor getPendingMessages() {
        // Returns unsent rows oldest first. markMessageSent sets Sent to 1, and
        // clearPendingMessages later deletes only those sent rows, so unsent rows are kept.
        return getReadableDatabase().rawQuery("SELECT _id, ToJID, Content, AckType, UID, ExtraInfo FROM Outbox WHERE Sent=0 ORDER BY _id", null);
    }

    public void markMessageSent(long pendingId) {
        ContentValues values = new ContentValues();
        values.put("Sent", 1);
        getWritableDatabase().update("Outbox", values, "_id=?", new String[]{String.valueOf(pendingId)});
    }

    public void clearPendingMessages() {
        getWritableDatabase().delete("Outbox", "Sent=1", null);
    }

    public void onConnected() {
        // Records the connection time as UTC text in the setting connectedon.
        setSetting("connectedon", now());
    }

    // ---- Kasts and polls ----

    /**
     * Stores the Kast of a KAST-family message (and its channel); true when it was not stored
     * before in this message type.
     */
    public boolean isValidMessage(Bundle msg, long userId) {
        // msgtype must be present, because a switch on a null String throws NullPointerException.
        // Types not listed leave SubStatus unset, so saveChannel keeps the stored value.
        String msgType = msg.getString("msgtype");
        ContentValues channel = new ContentValues();
        // SubStatus 1 is what isSyncEnabled counts as subscribed; 2 marks a waiting approval and 0
        // a rejection or unsubscription.
        switch (msgType) {
            case "CHANNEL_SUBAPPROVAL":
            case "KAST":
            case "KAST_SYNC":
                channel.put("SubStatus", 1);
                break;
            case "CHANNEL_SUBAPPROVAL_WAITING":
                channel.put("SubStatus", 2);
                break;
            case "CHANNEL_SUBREJECT":
            case "USER_UNSUBSCRIBE":
            case "OWNER_UNSUBSCRIBE":
                channel.put("SubStatus", 0);
                break;
        }
        saveChannel(msg, channel);
        ContentValues values = kastValues(msg);
        // SURVEY Kasts get category 3 and all other types here get 1; polls get 2 in
        // isPollAllowed.
        values.put("KastCategeory", msgType.equals("SURVEY") ? 3 : 1);
        if (msgType.equals("KAST_APPROVAL_RECEIPT")) {
            values.put("IsApprovalReceipt", 1);
        }
        // The Kast is keyed by serverkastid. When that id is missing (0), a new row is inserted
        // every time.
        return storeKast(msg.getLong("serverkastid"), msgType, values);
    }

    /**
     * Stores a poll (a Kast of category 2 with its options); true when it was not stored before in
     * this message type.
     */
    public boolean isPollAllowed(Bundle msg, long userId) {
        // The channel row is written with no preset columns, so SubStatus stays as stored.
        saveChannel(msg, new ContentValues());
        long kastId = msg.getLong("serverkastid");
        ContentValues values = kastValues(msg);
        // copy runs after kastValues, so a question replaces any title in the Title column.
        copy(msg, values, "question", "Title");
        values.put("KastCategeory", 2);
        boolean stored = storeKast(kastId, msg.getString("msgtype"), values);
        // Options 1 to 5 are written even when storeKast found a duplicate. optionserverid
        // defaults to the option's position: option3 with no optionserverid3 gets OptionServerID
        // 3, the same default updatePollResult uses to find it.
        for (int i = 1; i <= 5; i++) {
            if (msg.containsKey("option" + i)) {
                ContentValues option = new ContentValues();
                option.put("KastServerID", kastId);
                option.put("OptionServerID", msg.getLong("optionserverid" + i, i));
                option.put("OptionText", msg.getString("option" + i));
                getWritableDatabase().insertWithOnConflict("PollOption", null, option, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        return stored;
    }

    /**
     * POLL_RESULT / POLL_CLOSE: the option counts (and closing) of a stored poll; false for an
     * unknown poll.
     */
    public boolean updatePollResult(Bundle msg) {
        String kastId = String.valueOf(msg.getLong("serverkastid"));
        // Only a Kast of category 2, a poll, accepts results. Any other id returns false without
        // writing anything.
        if (queryLong("SELECT COUNT(*) FROM Kast WHERE KastServerID=? AND KastCategeory=2", 0, kastId) == 0) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        for (int i = 1; i <= 5; i++) {
            // Only counts present in the message change. A count whose option row does not exist
            // updates nothing.
            if (msg.containsKey("optioncount" + i)) {
                ContentValues option = new ContentValues();
                option.put("OptionCount", msg.getLong("optioncount" + i));
                db.update("PollOption", option, "KastServerID=? AND OptionServerID=?",
                        new String[]{kastId, String.valueOf(msg.getLong("optionserverid" + i, i))});
            }
        }
        ContentValues values = new ContentValues();
        copy(msg, values, "isparticipated", "IsParticipated");
        if ("POLL_CLOSE".equals(msg.getString("msgtype"))) {
            values.put("IsPollClosed", 1);
        }
        // The Kast is updated only when isparticipated or POLL_CLOSE gave something to write. The
        // method returns true even when no option row matched.
        if (values.size() > 0) {
            db.update("Kast", values, "KastServerID=?", new String[]{kastId});
        }
        return true;
    }

    /**
     * KAST_MESSAGE_UPDATE / FORM_KAST_UPDATE: the Kast's new content, unread and marked as updated.
     */
    public void saveKastMessage(Bundle msg) {
        long kastId = msg.getLong("serverkastid");
        ContentValues values = kastValues(msg);
        values.put("HasNewUpdate", 1);
        values.put("IsRead", 0);
        // The update is tried first. When the id is 0 or no row matched, the Kast is stored as new
        // through storeKast, and HasNewUpdate and IsRead are written on either path.
        if (kastId == 0 || getWritableDatabase().update("Kast", values, "KastServerID=?", new String[]{String.valueOf(kastId)}) == 0) {
            saveChannel(msg, new ContentValues());
            storeKast(kastId, msg.getString("msgtype"), values);
        }
    }

    public void markKastReceived(Bundle msg) {
        // Only an existing Kast changes; its ReceivedOn is overwritten with the current UTC time.
        ContentValues values = new ContentValues();
        values.put("ReceivedOn", now());
        updateKast(msg, values);
    }

    /**
     * DELETE_REQUEST: type 2 deletes the Kasts of channel id, otherwise the Kast id (or serverkastid).
     */
    public void deleteKast(Bundle msg) {
        SQLiteDatabase db = getWritableDatabase();
        // Type 2 treats id as a channel id. Otherwise id is used when present, and serverkastid
        // only when the Bundle has no id.
        if (msg.getInt("type") == 2) {
            deleteChannelKasts(db, String.valueOf(msg.getLong("id")));
        } else {
            String kastId = String.valueOf(msg.getLong("id", msg.getLong("serverkastid")));
            // Options and threads are deleted first because their deletes find their rows through
            // subqueries on Kast. Deleting the Kast first would leave them behind.
            db.delete("PollOption", "KastServerID=?", new String[]{kastId});
            deleteKastThreads(db, "KastServerID=?", kastId);
            db.delete("Kast", "KastServerID=?", new String[]{kastId});
        }
    }

    /**
     * The channel's Kasts, with their poll options, chat threads and those threads' messages.
     */
    private void deleteChannelKasts(SQLiteDatabase db, String channelId) {
        // Uses the same order as deleteKast: the Kast rows must still exist while the options and
        // threads are selected through them.
        db.delete("PollOption", "KastServerID IN (SELECT KastServerID FROM Kast WHERE ChannelID=?)", new String[]{channelId});
        deleteKastThreads(db, "ChannelID=?", channelId);
        db.delete("Kast", "ChannelID=?", new String[]{channelId});
    }

    /**
     * The chat threads of the Kasts that the condition selects, and their messages.
     */
    private void deleteKastThreads(SQLiteDatabase db, String kastCondition, String arg) {
        // kastCondition must hold exactly one placeholder, which is bound to arg in both
        // statements. For example, ChannelID=? with 17 removes the threads of every Kast in
        // channel 17.
        String threads = "KastID IN (SELECT KastServerID FROM Kast WHERE " + kastCondition + ")";
        // Messages are deleted before their threads, since the ChatMsg subquery reads ChatThread.
        db.delete("ChatMsg", "ThreadID IN (SELECT _id FROM ChatThread WHERE " + threads + ")", new String[]{arg});
        db.delete("ChatThread", threads, new String[]{arg});
    }

    public void setStatusFilter(long id, String filter) {
        ContentValues values = new ContentValues();
        values.put("RefID", id);
        values.put("Filter", filter);
        // Writes with CONFLICT_REPLACE, so a row that clashes with a table constraint replaces the
        // old row instead of being rejected.
        getWritableDatabase().insertWithOnConflict("StatusFilter", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void handleApprovalAck(Bundle msg) {
        ContentValues values = new ContentValues();
        // A missing status counts as 1. updateKast writes nothing when the Kast is unknown.
        values.put("ApprovalStatus", msg.getInt("status", 1));
        updateKast(msg, values);
    }

    /**
     * Device registration acks are stored exactly like approval acks, on the message's
     * serverkastid.
     */
    public void handleDeviceRegAck(Bundle msg) {
        handleApprovalAck(msg);
    }

    public void updateKastStatistics(Bundle msg) {
        // Kind 1 marks Kast statistics and kind 2 channel statistics, so the two id spaces share
        // one table.
        saveStatistics(1, msg.getLong("serverkastid"), msg);
    }

    public void updateChannelStatistics(Bundle msg) {
        saveStatistics(2, msg.getLong("serverchannelid"), msg);
    }

    public boolean isKastStateChanged(Bundle msg) {
        String kastId = String.valueOf(msg.getLong("serverkastid"));
        long stateId = msg.getLong("stateid");
        // Returns false when the Kast is unknown or already has this StateID. With a stored
        // StateID of 3, a message with stateid 3 returns false, while one with 4 writes 4 and
        // returns true.
        if (queryLong("SELECT COUNT(*) FROM Kast WHERE KastServerID=? AND StateID<>?", 0, kastId, String.valueOf(stateId)) == 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("StateID", stateId);
        copy(msg, values, "statename", "StateName");
        getWritableDatabase().update("Kast", values, "KastServerID=?", new String[]{kastId});
        return true;
    }

    public void updateKastClsState(Bundle msg) {
        ContentValues values = new ContentValues();
        values.put("ClsState", msg.getLong("clsstate"));
        updateKast(msg, values);
    }

    /**
     * Keyed by clsid. updateKastClsMaster uses the same upsert, so an update for an unknown id
     * creates the row.
     */
    public void saveKastClsMaster(Bundle msg) {
        ContentValues values = new ContentValues();
        values.put("_id", msg.getLong("clsid"));
        copy(msg, values, "serverchannelid", "ChannelID");
        copy(msg, values, "classification", "Classification");
        copy(msg, values, "state", "State");
        upsert("KastCls", values, "_id=?", String.valueOf(msg.getLong("clsid")));
    }

    public void updateKastClsMaster(Bundle msg) {
        saveKastClsMaster(msg);
    }

    public void saveKastSocial(int source, Bundle msg) {
        // There is one row per KastServerID whatever the source. A later source overwrites Source
        // and any counts its message carries, while absent counts keep their values.
        ContentValues values = new ContentValues();
        values.put("KastServerID", msg.getLong("serverkastid"));
        values.put("Source", source);
        copy(msg, values, "like", "Likes");
        copy(msg, values, "dislike", "Dislikes");
        copy(msg, values, "rating", "Rating");
        copy(msg, values, "average", "Average");
        copy(msg, values, "peoplerated", "PeopleRated");
        copy(msg, values, "commentscount", "Comments");
        upsert("KastSocial", values, "KastServerID=?", String.valueOf(msg.getLong("serverkastid")));
    }

    public int getKastNotifyMode(long kastServerId) {
        // 0 is the fallback given to queryLong when the Kast has no row.
        return (int) queryLong("SELECT NotifyMode FROM Kast WHERE KastServerID=?", 0, String.valueOf(kastServerId));
    }

    // ---- channels ----

    public boolean isChannelKnown(long channelId) {
        return queryLong("SELECT COUNT(*) FROM Channel WHERE _id=?", 0, String.valueOf(channelId)) > 0;
    }

    public int getChannelType(long channelId) {
        return (int) queryLong("SELECT ChannelType FROM Channel WHERE _id=?", 0, String.valueOf(channelId));
    }

    public int getChannelNotifyMode(long channelId) {
        return (int) queryLong("SELECT NotifyMode FROM Channel WHERE _id=?", 0, String.valueOf(channelId));
    }

    public int getChannelMuteState(long channelId) {
        return (int) queryLong("SELECT MuteState FROM Channel WHERE _id=?", 0, String.valueOf(channelId));
    }

    /**
     * True while some channel is subscribed.
     */
    public boolean isSyncEnabled() {
        // Counts channels with SubStatus 1, the value isValidMessage sets for KAST, KAST_SYNC and
        // CHANNEL_SUBAPPROVAL.
        return queryLong("SELECT COUNT(*) FROM Channel WHERE SubStatus=1", 0) > 0;
    }

    public void setSyncTime(long channelId, long time) {
        ContentValues values = new ContentValues();
        values.put("SyncTime", time);
        getWritableDatabase().update("Channel", values, "_id=?", new String[]{String.valueOf(channelId)});
    }

    public void updateChannelProperty(Bundle msg) {
        // Unlike the updateChannel helpers, this goes through saveChannel, so an unknown channel
        // is created along with the notify mode.
        ContentValues values = new ContentValues();
        copy(msg, values, "notify", "NotifyMode");
        saveChannel(msg, values);
    }

    public void saveWhitelabelChannel(Bundle msg) {
        ContentValues values = new ContentValues();
        // The whitelabel flag and sort order are written together with whatever channel fields the
        // message holds.
        values.put("IsWhitelabel", 1);
        copy(msg, values, "sortorder", "SortOrder");
        saveChannel(msg, values);
    }

    public void removeChannel(long channelId) {
        // The channel's Kasts, options, threads and messages are removed before the channel row
        // itself.
        String id = String.valueOf(channelId);
        SQLiteDatabase db = getWritableDatabase();
        deleteChannelKasts(db, id);
        db.delete("Channel", "_id=?", new String[]{id});
    }

    /**
     * The channels listed in serverchannelids (comma separated) take their list position as sort order.
     */
    public void sortWhitelabelChannels(Bundle msg) {
        // Positions count only ids that are not blank: 12, 7,,9 gives 12 order 1, 7 order 2 and 9
        // order 3. Channels not listed keep their old SortOrder.
        String ids = msg.getString("serverchannelids", "");
        int position = 1;
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                ContentValues values = new ContentValues();
                values.put("SortOrder", position++);
                getWritableDatabase().update("Channel", values, "_id=?", new String[]{id.trim()});
            }
        }
    }

    public void updateSubCount(Bundle msg) {
        // These one-column updates change only an existing channel and write nothing when the key
        // is absent.
        updateChannel(msg, "subcount", "SubCount");
    }

    public void updatePrevKastStatus(Bundle msg) {
        updateChannel(msg, "haskast", "HasPrevKast");
    }

    public void updateAuthor(Bundle msg) {
        updateChannel(msg, "authtype", "AuthType");
    }

    public void handleSubRequestAck(Bundle msg) {
        ContentValues values = new ContentValues();
        // A missing status counts as 2, the waiting state in isValidMessage's mapping.
        values.put("SubStatus", msg.getInt("status", 2));
        updateChannel(msg, values);
    }

    public void updateSubFilter(Bundle msg) {
        updateChannel(msg, "filters", "Filters");
    }

    public void updateDirAdvProps(Bundle msg) {
        ContentValues values = new ContentValues();
        copy(msg, values, "dirtype", "DirType");
        copy(msg, values, "sortby", "SortBy");
        updateChannel(msg, values);
    }

    public void updateSubFilterItem(Bundle msg) {
        ContentValues values = new ContentValues();
        // Keyed by filterid. Unlike updateSubFilterSelection, this creates the filter when it is
        // new.
        values.put("_id", msg.getLong("filterid"));
        copy(msg, values, "serverchannelid", "ChannelID");
        copy(msg, values, "filtername", "Name");
        upsert("SubFilter", values, "_id=?", String.valueOf(msg.getLong("filterid")));
    }

    public void updateSubFilterSelection(Bundle msg) {
        // A missing selectionstatus writes 0, and an unknown filter id changes nothing.
        ContentValues values = new ContentValues();
        values.put("Selected", msg.getInt("selectionstatus"));
        getWritableDatabase().update("SubFilter", values, "_id=?", new String[]{String.valueOf(msg.getLong("filterid"))});
    }

    public void saveCategory(Bundle msg) {
        ContentValues values = new ContentValues();
        values.put("_id", msg.getInt("catid"));
        copy(msg, values, "category", "Name");
        copy(msg, values, "caticon", "Icon");
        copy(msg, values, "categoryweight", "Weight");
        upsert("Category", values, "_id=?", String.valueOf(msg.getInt("catid")));
        // The category is stored on its own when the message names no channel.
        if (msg.getLong("serverchannelid") != 0) {
            updateChannel(msg, "catid", "CategoryID");
        }
    }

    // ---- chat threads and messages ----

    /**
     * KAST_CHAT: stores the chat message, or applies the delivery receipt of one's own message.
     * 1 for a receipt, 2 for a new message, 0 when its Kast/thread is unknown (or it is stored already).
     */
    public int countDeletedRecipients(Bundle msg) {
        return storeChat(msg);
    }

    /**
     * KAST_CHAT_MEMBER_UPDATE: as countDeletedRecipients, and the thread takes the update as its last message.
     */
    public int countMemberDeletes(Bundle msg) {
        int result = storeChat(msg);
        // The thread is refreshed only when storeChat wrote something: a receipt (1) or a new
        // message (2).
        if (result > 0) {
            applyChatDelta(msg);
        }
        return result;
    }

    /**
     * The thread of the message (and its Kast) take the thread's last message and unread count.
     */
    public void applyChatDelta(Bundle msg) {
        // An unknown thread gives id 0, which refreshThread ignores.
        refreshThread(queryLong("SELECT _id FROM ChatThread WHERE ServerThreadID=?", 0, threadKey(msg)));
    }

    public Cursor getThreadById(String threadId) {
        // The cursor is already on its first row when there is one. Callers check the count and
        // close the cursor.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM ChatThread WHERE ServerThreadID=?",
                new String[]{threadId == null ? "" : threadId});
        cursor.moveToFirst();
        return cursor;
    }

    public long getChatThreadId(int threadType, String threadId) {
        // Returns 0 when no thread of this type has the key.
        return queryLong("SELECT _id FROM ChatThread WHERE ThreadType=? AND ServerThreadID=?", 0,
                String.valueOf(threadType), threadId == null ? "" : threadId);
    }

    /**
     * The server's id of the thread (ctid, or the peer's device id for a private chat); "" when unknown.
     */
    public String getThreadKey(long threadId) {
        String key = queryString("SELECT ServerThreadID FROM ChatThread WHERE _id=?", String.valueOf(threadId));
        return key == null ? "" : key;
    }

    public Cursor getThreadMessages(long threadId) {
        // The aliases MsgFromName and MessageContent are the column names KastChatActivity reads.
        // Rows come in insertion order.
        return getReadableDatabase().rawQuery("SELECT _id, UID, FromName AS MsgFromName, Content AS MessageContent, ContentType,"
                + " CreatedDate, IsMyMsg, IsRead, DeliveryStatus FROM ChatMsg WHERE ThreadID=? ORDER BY _id", new String[]{String.valueOf(threadId)});
    }

    public int getThreadNotifyMode(long channelId) {
        // Returns the highest notify mode among the channel's own chat threads, types 3 and 4.
        return (int) queryLong("SELECT MAX(NotifyMode) FROM ChatThread WHERE ChannelID=? AND ThreadType IN (3,4)", 0, String.valueOf(channelId));
    }

    /**
     * ONE_TO_ONE_CHAT_REQ_STATUS: the private thread ctid with its request status (cmrtp); true when
     * the thread is new or its status changed.
     */
    public boolean updateOneToOneStatus(Bundle msg) {
        String threadId = msg.getString("ctid", "");
        if (threadId.isEmpty()) {
            return false;
        }
        int status = msg.getInt("cmrtp");
        // A thread that already holds this status returns false without writing, so repeated
        // status messages change nothing.
        if (queryLong("SELECT COUNT(*) FROM ChatThread WHERE ServerThreadID=? AND ChatThreadOneToOneStatus=?", 0,
                threadId, String.valueOf(status)) > 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("ServerThreadID", threadId);
        values.put("ThreadType", 5);
        values.put("ChatThreadOneToOneStatus", status);
        // cmfn fills both the creator name and the title, and ctid is also stored as
        // ThreadCreatorDID.
        copy(msg, values, "cmfn", "ThreadCreatorName");
        copy(msg, values, "cmfn", "Title");
        copy(msg, values, "cmfp", "ThreadCreatorNo");
        values.put("ThreadCreatorDID", threadId);
        upsert("ChatThread", values, "ServerThreadID=?", threadId);
        return true;
    }

    /**
     * The private thread that holds the message cmuid (or the thread ctid); "" when there is none.
     */
    public String getOneToOneThreadId(Bundle msg) {
        // The message uid is tried first, then the ctid itself. Both lookups consider only private
        // threads (type 5).
        String threadId = queryString("SELECT t.ServerThreadID FROM ChatMsg m JOIN ChatThread t ON t._id=m.ThreadID"
                + " WHERE m.UID=? AND t.ThreadType=5", msg.getString("cmuid", ""));
        if (threadId == null) {
            threadId = queryString("SELECT ServerThreadID FROM ChatThread WHERE ServerThreadID=? AND ThreadType=5", msg.getString("ctid", ""));
        }
        return threadId == null ? "" : threadId;
    }

    public void markAckStatus(String uid, int status) {
        // A null uid becomes an empty string, which matches only messages stored with an empty
        // UID.
        setChatStatus(uid == null ? "" : uid, status);
    }

    public void saveChatAck(Bundle msg) {
        // A chat ack without cmst counts as 1, while saveChatStatus writes 0 when cmst is missing.
        setChatStatus(msg.getString("cmuid", ""), msg.getInt("cmst", 1));
    }

    public void saveChatStatus(Bundle msg) {
        setChatStatus(msg.getString("cmuid", ""), msg.getInt("cmst"));
    }

    public void updateMemberInitial(Bundle msg) {
        // Only the cutp and kastchattype values present in the message are written to the Kast.
        ContentValues values = new ContentValues();
        copy(msg, values, "cutp", "KastChatUserStatus");
        copy(msg, values, "kastchattype", "KastChatType");
        updateKast(msg, values);
    }

    public void saveDeviceDetails(Bundle msg) {
        ContentValues values = new ContentValues();
        copy(msg, values, "deviceid", "ThreadCreatorDID");
        copy(msg, values, "cmfp", "ThreadCreatorNo");
        // chatmobilenumber is copied after cmfp, so it wins when a message carries both.
        copy(msg, values, "chatmobilenumber", "ThreadCreatorNo");
        copy(msg, values, "cmfn", "ThreadCreatorName");
        if (values.size() > 0) {
            getWritableDatabase().update("ChatThread", values, "ServerThreadID=?", new String[]{threadKey(msg)});
        }
    }

    /**
     * CHAT_DELETE: the message cmuid, or with no cmuid every message of the thread.
     */
    public void clearChatThread(Bundle msg, String cmuid) {
        long threadId;
        // The thread id is read before the delete, because afterwards the removed message no
        // longer names its thread. refreshThread then recomputes the thread's last message and
        // unread count.
        if (cmuid != null && !cmuid.isEmpty()) {
            threadId = queryLong("SELECT ThreadID FROM ChatMsg WHERE UID=?", 0, cmuid);
            getWritableDatabase().delete("ChatMsg", "UID=?", new String[]{cmuid});
        } else {
            threadId = queryLong("SELECT _id FROM ChatThread WHERE ServerThreadID=?", 0, threadKey(msg));
            getWritableDatabase().delete("ChatMsg", "ThreadID=?", new String[]{String.valueOf(threadId)});
        }
        refreshThread(threadId);
    }

    /**
     * Rows with ChannelName and Title: the unread Kasts, then the threads with unread messages.
     */
    public Cursor getUnreadThreads() {
        // UNION ALL keeps the column names of the first SELECT, and IFNULL keeps every name and
        // title non-null, which UnreadActivity relies on. Only unread messages from others
        // (IsMyMsg=0) mark a thread unread.
        return getReadableDatabase().rawQuery("SELECT k._id AS _id, IFNULL(c.ChannelName,'') AS ChannelName, IFNULL(k.Title,'') AS Title"
                + " FROM Kast k LEFT JOIN Channel c ON c._id=k.ChannelID WHERE k.IsRead=0"
                + " UNION ALL SELECT t._id, IFNULL(t.ChannelName,''), IFNULL(t.Title,'') FROM ChatThread t"
                + " WHERE EXISTS(SELECT 1 FROM ChatMsg m WHERE m.ThreadID=t._id AND m.IsRead=0 AND m.IsMyMsg=0)", null);
    }

    public String getUnreadTitle() {
        long kasts = queryLong("SELECT COUNT(*) FROM Kast WHERE IsRead=0", 0);
        long chats = queryLong("SELECT COUNT(DISTINCT ThreadID) FROM ChatMsg WHERE IsRead=0 AND IsMyMsg=0", 0);
        // Gives text such as 3 unread Kasts, 2 unread chats, where a chat is a thread with at
        // least one unread message from someone else.
        return kasts + " unread Kasts, " + chats + " unread chats";
    }

    public String getNotificationGroup() {
        // Counts every unread incoming message rather than threads, unlike getUnreadTitle.
        return queryLong("SELECT COUNT(*) FROM ChatMsg WHERE IsRead=0 AND IsMyMsg=0", 0) + " unread messages";
    }

    // ---- cabinet folders, scripts, forms ----

    public void saveFolder(long folderId, long parentId, int deviceId, long channelId, String name, String updatedOn,
                           int hasChild, String iconUrl, int defaultState) {
        ContentValues values = new ContentValues();
        values.put("FolderID", folderId);
        values.put("ParentID", parentId);
        values.put("DeviceID", deviceId);
        values.put("ChannelID", channelId);
        values.put("Name", name);
        values.put("UpdatedOn", updatedOn);
        values.put("HasChild", hasChild);
        values.put("IconUrl", iconUrl);
        values.put("DefaultState", defaultState);
        // Folders are keyed by channel id and folder id together, so the same folder id can exist
        // in several channels.
        upsert("Folder", values, "ChannelID=? AND FolderID=?", String.valueOf(channelId), String.valueOf(folderId));
    }

    public void removeFolder(long channelId, long folderId) {
        getWritableDatabase().delete("Folder", "ChannelID=? AND FolderID=?", new String[]{String.valueOf(channelId), String.valueOf(folderId)});
    }

    /**
     * SYNC_AVAILABLE: the request's cabinet sync is available (state 2).
     */
    public void updateSyncAvailable(Bundle msg) {
        setCabinetSyncState(msg.getLong("serverchannelid"), msg.getLong("requestid"), 2);
    }

    public void setCabinetSyncState(long channelId, long requestId, int state) {
        ContentValues values = new ContentValues();
        values.put("ChannelID", channelId);
        values.put("RequestID", requestId);
        values.put("State", state);
        getWritableDatabase().insertWithOnConflict("CabinetSync", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 0 unknown, 2 available, 3 synced.
     */
    public int getCabinetSyncState(long channelId, long requestId) {
        return (int) queryLong("SELECT State FROM CabinetSync WHERE ChannelID=? AND RequestID=?", 0,
                String.valueOf(channelId), String.valueOf(requestId));
    }

    public boolean shouldDownloadScript(String url, String version, int scriptType) {
        // A missing url never triggers a download. A null version is compared as an empty string,
        // the same form saveScript stores, so the two calls agree.
        if (url == null || url.isEmpty()) {
            return false;
        }
        return queryLong("SELECT COUNT(*) FROM Script WHERE Type=? AND Url=? AND Version=?", 0,
                String.valueOf(scriptType), url, version == null ? "" : version) == 0;
    }

    public void saveScript(int scriptType, String url, String version, String path) {
        ContentValues values = new ContentValues();
        values.put("Type", scriptType);
        values.put("Url", url);
        values.put("Version", version == null ? "" : version);
        values.put("Path", path);
        // CONFLICT_REPLACE lets the new path replace a clashing script row.
        getWritableDatabase().insertWithOnConflict("Script", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * FORM_MASTER: stores the form; true when it is new or its version changed.
     */
    public boolean updateFormMaster(Bundle msg) {
        long formId = msg.getLong("formid");
        // A form without an id is ignored. A form already stored with the same version returns
        // false without writing.
        if (formId == 0) {
            return false;
        }
        String version = msg.getString("version", "");
        if (queryLong("SELECT COUNT(*) FROM Form WHERE _id=? AND Version=?", 0, String.valueOf(formId), version) > 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("_id", formId);
        values.put("Version", version);
        copy(msg, values, "formname", "FormName");
        copy(msg, values, "formhtml", "FormHtml");
        copy(msg, values, "viewhtml", "ViewHtml");
        copy(msg, values, "formfieldsxml", "FieldsXml");
        copy(msg, values, "formthumbnail", "Thumbnail");
        copy(msg, values, "formmode", "FormMode");
        upsert("Form", values, "_id=?", String.valueOf(formId));
        return true;
    }

    // ---- roles, profile, settings ----

    /**
     * Replaces the role/form mapping with the array's objects {"roleid": n, "formid": n}.
     */
    public void saveRoleFormMapping(JSONArray mapping) {
        SQLiteDatabase db = getWritableDatabase();
        // Every mapping is deleted first, so roles missing from the array disappear. Entries that
        // are not objects are skipped, and missing keys read as 0.
        db.delete("AppRole", null, null);
        for (int i = 0; i < mapping.length(); i++) {
            JSONObject item = mapping.optJSONObject(i);
            if (item != null) {
                saveRoleForm(item.optLong("roleid"), item.optLong("formid"));
            }
        }
    }

    public void saveAppRoleForm(Bundle msg) {
        // Adds one pair without clearing the others; saveRoleForm ignores a clashing pair.
        saveRoleForm(msg.getLong("roleid"), msg.getLong("formid"));
    }

    /**
     * One AppRole per stored role id, with its first form.
     */
    public ArrayList<AppRole> getRoleList() {
        ArrayList<AppRole> roles = new ArrayList<AppRole>();
        // MIN(FormID) gives each role its lowest form id: role 4 with forms 9 and 6 yields formId
        // 6. Roles come sorted by id.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT RoleID, MIN(FormID) FROM AppRole GROUP BY RoleID ORDER BY RoleID", null);
        while (cursor.moveToNext()) {
            AppRole role = new AppRole();
            role.roleId = cursor.getLong(0);
            role.formId = cursor.getLong(1);
            roles.add(role);
        }
        cursor.close();
        return roles;
    }

    /**
     * Replaces the role categories with the array's objects {"catid": n, "name": s}.
     */
    public void saveAppCategories(JSONArray categories) {
        SQLiteDatabase db = getWritableDatabase();
        // Uses the same replace-all pattern as saveRoleFormMapping. optString stores a missing
        // name as an empty string.
        db.delete("RoleCategory", null, null);
        for (int i = 0; i < categories.length(); i++) {
            JSONObject item = categories.optJSONObject(i);
            if (item != null) {
                ContentValues values = new ContentValues();
                values.put("_id", item.optLong("catid"));
                values.put("Name", item.optString("name"));
                db.insertWithOnConflict("RoleCategory", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * ROLE_CHANGE: the profile's selected role.
     */
    public void handleRoleChange(Bundle msg) {
        ContentValues values = new ContentValues();
        values.put("AppRoleID", msg.getLong("roleid"));
        // Every profile row takes the role. A row is inserted only when the table is empty.
        if (getWritableDatabase().update("Profile", values, null, null) == 0) {
            getWritableDatabase().insert("Profile", null, values);
        }
    }

    /**
     * Keeps values as the one profile row, replacing the one before.
     */
    public long insert(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and insert run in one transaction, so an exception between them rolls back
        // and leaves the previous profile in place.
        db.beginTransaction();
        try {
            db.delete("Profile", null, null);
            long id = db.insert("Profile", null, values);
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    public Cursor getUserProfile() {
        // Returns the newest profile row, by _id.
        return getReadableDatabase().rawQuery("SELECT * FROM Profile ORDER BY _id DESC LIMIT 1", null);
    }

    /**
     * ENC_SETTINGS: keeps the key; true when this key id, key and method were not kept already.
     */
    public boolean isEncKeyNeeded(Bundle msg) {
        String keyId = String.valueOf(msg.getLong("keyid"));
        String key = msg.getString("enckey", "");
        String method = msg.getString("method", "");
        // A key already stored with the same id, key and method returns false. Otherwise the row
        // for this key id is replaced or added, and IsCurrent is left for saveEncKey to set.
        if (queryLong("SELECT COUNT(*) FROM EncKey WHERE KeyID=? AND EncKey=? AND Method=?", 0, keyId, key, method) > 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("KeyID", msg.getLong("keyid"));
        values.put("EncKey", key);
        values.put("Method", method);
        upsert("EncKey", values, "KeyID=?", keyId);
        return true;
    }

    public void saveEncKey(long keyId) {
        // The comparison yields 1 for the matching key and 0 for every other row, so saveEncKey(5)
        // makes key 5 the only current one.
        getWritableDatabase().execSQL("UPDATE EncKey SET IsCurrent=(KeyID=?)", new Object[]{keyId});
    }

    public Bundle getEncKey() {
        // Returns null when no key is current. When several rows are current, the first one read
        // is returned.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT KeyID, EncKey, Method FROM EncKey WHERE IsCurrent=1", null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Bundle key = new Bundle();
            key.putLong("keyid", cursor.getLong(0));
            key.putString("enckey", cursor.getString(1));
            key.putString("method", cursor.getString(2));
            return key;
        } finally {
            cursor.close();
        }
    }

    public void updateFieldChange(Bundle msg) {
        // Each field is kept as a setting named sysfield. followed by the field name, for example
        // sysfield.city. A message without fieldname changes nothing.
        String name = msg.getString("fieldname");
        if (name != null) {
            setSetting("sysfield." + name, msg.getString("fieldvalue", ""));
        }
    }

    public void updateSysField(Bundle msg) {
        updateFieldChange(msg);
    }

    public void updateCategorySearch(Bundle msg) {
        setSetting("categorysearch", String.valueOf(msg.getInt("status")));
    }

    public void saveMinVersion(Bundle msg) {
        // saveSettings writes only the listed keys the message holds, each as text under its own
        // name. saveVersionUpgrade also keeps appupgradeurl.
        saveSettings(msg, "minversion", "currentversion", "appupdatetype", "verexpdate");
    }

    public void saveVersionUpgrade(Bundle msg) {
        saveSettings(msg, "minversion", "currentversion", "appupdatetype", "verexpdate", "appupgradeurl");
    }

    public void saveDeviceBlock(Bundle msg) {
        // The devicestatus kept here is what AccountSettings.reloadAccount turns into
        // acceptMessages.
        saveSettings(msg, "info", "devicestatus");
    }

    public void clearBlockState() {
        // Removing both keys makes reloadAccount fall back to the acceptmessages preference.
        getWritableDatabase().delete("Setting", "Name IN ('info','devicestatus')", null);
    }

    public void savePaymentSettings(Bundle msg) {
        saveSettings(msg, "payurl", "paysurl", "payfurl", "ptype", "pctype", "purl", "durl");
    }

    public void saveProfileFields(JSONArray fields) {
        // The whole array is kept as its JSON text under profilefields.
        setSetting("profilefields", fields.toString());
    }

    public void savePrivacyPolicy(String url) {
        setSetting("privacypolicy", url);
    }

    /**
     * DEVICE_REG_STATUS: keeps the registration status and gives the message to dispatch.
     */
    public Bundle buildDeviceRegStatus(Bundle msg) {
        // A missing regstatus is stored as 0. The value returned is read back from the Setting
        // table.
        setSetting("regstatus", String.valueOf(msg.getInt("regstatus")));
        Bundle status = new Bundle();
        status.putString("msgtype", "DEVICE_REG_STATUS");
        status.putInt("regstatus", Integer.parseInt(queryString("SELECT Value FROM Setting WHERE Name='regstatus'")));
        return status;
    }

    // ---- payments ----

    public void updatePaymentTxn(String txnId, int status) {
        ContentValues values = new ContentValues();
        // Keyed by TxnID, so a repeated transaction changes only its status.
        values.put("TxnID", txnId);
        values.put("Status", status);
        upsert("PaymentTxn", values, "TxnID=?", txnId);
    }

    public void savePaymentStatus(Bundle msg) {
        // A missing txnid is stored as an empty TxnID. Only the result fields the message holds
        // are written.
        String txnId = msg.getString("txnid", "");
        ContentValues values = new ContentValues();
        values.put("TxnID", txnId);
        copy(msg, values, "gtxnid", "OrderID");
        copy(msg, values, "status", "Result");
        copy(msg, values, "txmessage", "Message");
        upsert("PaymentTxn", values, "TxnID=?", txnId);
    }

    public String getTxnOrderId(String txnId) {
        // Returns an empty string when the transaction or its order id is unknown.
        String orderId = queryString("SELECT OrderID FROM PaymentTxn WHERE TxnID=?", txnId == null ? "" : txnId);
        return orderId == null ? "" : orderId;
    }

    // ---- helpers ----

    private static AccountSettings account() {
        // Requires NationaleApplication.instance to be set; queueAck reads the device id and
        // server JID through it.
        return NationaleApplication.instance.accountSettings;
    }

    private static String now() {
        // Locale.US keeps the digits ASCII and UTC fixes the zone, so stored times from any device
        // compare correctly as text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static void copy(Bundle msg, ContentValues values, String key, String column) {
        // Long and Integer values keep their type, and anything else is stored as text. A missing
        // key adds nothing, so when two keys feed one column the later call wins only if its key
        // exists, as kastsummary does over description.
        Object value = msg.get(key);
        if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value != null) {
            values.put(column, value.toString());
        }
    }

    /**
     * Updates the rows matching where with values, or inserts values (which carry the key) when none match.
     */
    private void upsert(String table, ContentValues values, String where, String... args) {
        SQLiteDatabase db = getWritableDatabase();
        // The insert happens only when no row matched, so values must include the key columns;
        // otherwise the new row cannot be found again by where.
        if (db.update(table, values, where, args) == 0) {
            db.insert(table, null, values);
        }
    }

    private void setSetting(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Value", value);
        // Written with CONFLICT_REPLACE, so a value that clashes with an existing row replaces it.
        getWritableDatabase().insertWithOnConflict("Setting", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getSetting(String name) {
        // Callers such as AccountSettings.reloadAccount treat null as an absent setting.
        return queryString("SELECT Value FROM Setting WHERE Name=?", name);
    }

    private void saveSettings(Bundle msg, String... keys) {
        for (String key : keys) {
            // Keys absent from the message are skipped, so earlier settings under those names
            // survive.
            if (msg.get(key) != null) {
                setSetting(key, String.valueOf(msg.get(key)));
            }
        }
    }

    private void updateChannel(Bundle msg, String key, String column) {
        ContentValues values = new ContentValues();
        copy(msg, values, key, column);
        updateChannel(msg, values);
    }

    /**
     * The message's channel (serverchannelid) takes the values, when there are any.
     */
    private void updateChannel(Bundle msg, ContentValues values) {
        // Nothing is written when no column was copied, and an unknown channel id updates no row.
        if (values.size() > 0) {
            getWritableDatabase().update("Channel", values, "_id=?", new String[]{String.valueOf(msg.getLong("serverchannelid"))});
        }
    }

    /**
     * The message's Kast (serverkastid) takes the values, when there are any.
     */
    private void updateKast(Bundle msg, ContentValues values) {
        // The same rule holds for Kasts: empty values or an unknown serverkastid change nothing.
        if (values.size() > 0) {
            getWritableDatabase().update("Kast", values, "KastServerID=?", new String[]{String.valueOf(msg.getLong("serverkastid"))});
        }
    }

    /**
     * The channel of the message, created when new, with the channel fields the message carries.
     */
    private void saveChannel(Bundle msg, ContentValues values) {
        long channelId = msg.getLong("serverchannelid");
        // Without serverchannelid nothing is stored. The caller's values are extended in place.
        // Names come from cnm or channelname and handles from ch or channelhandle, following
        // copy's rule that the later key wins.
        if (channelId == 0) {
            return;
        }
        values.put("_id", channelId);
        copy(msg, values, "cnm", "ChannelName");
        copy(msg, values, "channelname", "ChannelName");
        copy(msg, values, "ch", "ChannelHandle");
        copy(msg, values, "channelhandle", "ChannelHandle");
        copy(msg, values, "channeltype", "ChannelType");
        copy(msg, values, "channeldescription", "Description");
        copy(msg, values, "channellogo", "IconUrl");
        upsert("Channel", values, "_id=?", String.valueOf(channelId));
    }

    private ContentValues kastValues(Bundle msg) {
        ContentValues values = new ContentValues();
        copy(msg, values, "serverchannelid", "ChannelID");
        copy(msg, values, "title", "Title");
        copy(msg, values, "createdon", "CreatedOn");
        copy(msg, values, "urlcontent", "URLPath");
        copy(msg, values, "urltype", "URLType");
        copy(msg, values, "url", "URL");
        copy(msg, values, "description", "MsgSummary");
        copy(msg, values, "kastsummary", "MsgSummary");
        copy(msg, values, "kastchattype", "KastChatType");
        copy(msg, values, "isparticipated", "IsParticipated");
        copy(msg, values, "candelete", "CanDelete");
        copy(msg, values, "ocn", "OrginKastChannel");
        copy(msg, values, "kastedby", "KastedBy");
        copy(msg, values, "kc", "KastContentType");
        copy(msg, values, "updtdon", "KastUpdatedOn");
        copy(msg, values, "pt", "PaymentType");
        copy(msg, values, "status", "ApprovalStatus");
        // getString with a default also returns the empty string when the key is missing, so only
        // a non-empty summary sets HasSummary. Otherwise an update leaves the stored flag as it
        // was.
        if (!msg.getString("kastsummary", "").isEmpty()) {
            values.put("HasSummary", 1);
        }
        return values;
    }

    /**
     * Inserts the Kast, or updates the stored one when it came before in another message type.
     * True unless the same Kast came before in the same message type.
     */
    private boolean storeKast(long kastId, String msgType, ContentValues values) {
        // For Kast 55 stored as KAST, a KAST_SYNC copy updates the row and its MsgType and returns
        // true; a second KAST_SYNC then returns false. ReceivedOn and KastServerID are set only on
        // insert.
        values.put("MsgType", msgType);
        if (kastId != 0) {
            String storedType = queryString("SELECT MsgType FROM Kast WHERE KastServerID=?", String.valueOf(kastId));
            if (storedType != null) {
                if (storedType.equals(msgType)) {
                    return false;
                }
                getWritableDatabase().update("Kast", values, "KastServerID=?", new String[]{String.valueOf(kastId)});
                return true;
            }
        }
        values.put("KastServerID", kastId);
        values.put("ReceivedOn", now());
        getWritableDatabase().insert("Kast", null, values);
        return true;
    }

    private void saveStatistics(int kind, long refId, Bundle msg) {
        // There is one row per kind and referenced id. On update, counts absent from the message
        // keep their stored values.
        ContentValues values = new ContentValues();
        values.put("Kind", kind);
        values.put("RefID", refId);
        copy(msg, values, "sent", "Sent");
        copy(msg, values, "deliverd", "Delivered");
        copy(msg, values, "read", "ReadCount");
        copy(msg, values, "callback", "Callback");
        copy(msg, values, "urlack", "UrlAck");
        copy(msg, values, "location", "Location");
        copy(msg, values, "mediaplayed", "MediaPlayed");
        upsert("Statistics", values, "Kind=? AND RefID=?", String.valueOf(kind), String.valueOf(refId));
    }

    private void saveRoleForm(long roleId, long formId) {
        ContentValues values = new ContentValues();
        values.put("RoleID", roleId);
        values.put("FormID", formId);
        // CONFLICT_IGNORE keeps the existing row when a new one clashes with a table constraint,
        // so duplicates in the input do nothing.
        getWritableDatabase().insertWithOnConflict("AppRole", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * A private chat (ctt 5) is keyed by the sender's device id, other chats by ctid.
     */
    private static String threadKey(Bundle msg) {
        // For ctt 5 with cmdid A1 the key is A1, and other types use ctid. A missing key gives an
        // empty string, which storeChat rejects.
        String key = msg.getInt("ctt") == 5 ? msg.getString("cmdid") : msg.getString("ctid");
        return key == null ? "" : key;
    }

    private boolean isOwnMessage(Bundle msg) {
        // With no app instance, or a user id of 0, no message counts as one's own. Otherwise cmfu
        // must equal the user id written in decimal.
        long userId = NationaleApplication.instance == null ? 0 : account().userId;
        return userId != 0 && msg.getString("cmfu", "").equals(String.valueOf(userId));
    }

    /**
     * The thread of a chat message, created for a known Kast (ctt 1, 2), a known channel (ctt 3, 4)
     * or a private chat (ctt 5); 0 when it cannot be.
     */
    private long chatThread(Bundle msg, String key) {
        // An existing thread is found by key alone, whatever the message's ctt.
        long threadId = queryLong("SELECT _id FROM ChatThread WHERE ServerThreadID=?", 0, key);
        if (threadId != 0) {
            return threadId;
        }
        int type = msg.getInt("ctt");
        long kastId = msg.getLong("serverkastid");
        long channelId = msg.getLong("serverchannelid");
        String title;
        if (kastId != 0) {
            Cursor kast = getReadableDatabase().rawQuery("SELECT Title, ChannelID FROM Kast WHERE KastServerID=?", new String[]{String.valueOf(kastId)});
            try {
                // A message that names an unknown Kast creates no thread. The Kast's channel is
                // used when the message names none.
                if (!kast.moveToFirst()) {
                    return 0;
                }
                title = kast.getString(0);
                if (channelId == 0) {
                    channelId = kast.getLong(1);
                }
            } finally {
                kast.close();
            }
        } else if ((type == 3 || type == 4) && isChannelKnown(channelId)) {
            // The message's title is preferred, then the stored channel name.
            title = msg.getString("title", queryString("SELECT ChannelName FROM Channel WHERE _id=?", String.valueOf(channelId)));
        } else if (type == 5) {
            title = msg.getString("cmfn", "");
        } else {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("ServerThreadID", key);
        values.put("ThreadType", type);
        values.put("KastID", kastId);
        values.put("ChannelID", channelId);
        values.put("Title", title == null ? "" : title);
        String channelName = queryString("SELECT ChannelName FROM Channel WHERE _id=?", String.valueOf(channelId));
        // Channel name and handle come from the stored channel first, and otherwise from the
        // message's cnm and ch.
        values.put("ChannelName", channelName == null ? msg.getString("cnm", "") : channelName);
        String handle = queryString("SELECT ChannelHandle FROM Channel WHERE _id=?", String.valueOf(channelId));
        values.put("ChannelHandle", handle == null ? msg.getString("ch", "") : handle);
        values.put("ThreadCreatorName", msg.getString("cmfn", ""));
        values.put("ThreadCreatorDID", msg.getString("cmdid", ""));
        values.put("ThreadCreatorNo", msg.getString("cmfp", ""));
        values.put("ChatThreadOneToOneStatus", msg.getInt("cmrtp"));
        // insert returns -1 on failure, which storeChat treats like 0.
        return getWritableDatabase().insert("ChatThread", null, values);
    }

    private int storeChat(Bundle msg) {
        String key = threadKey(msg);
        // With no key or no thread, the method returns 0 and writes nothing.
        if (key.isEmpty()) {
            return 0;
        }
        long threadId = chatThread(msg, key);
        if (threadId <= 0) {
            return 0;
        }
        String uid = msg.getString("cmuid", "");
        long storedId = 0;
        boolean own = isOwnMessage(msg);
        // The UID<>'' condition keeps messages without a uid from matching each other, so each one
        // becomes a new row.
        Cursor stored = getReadableDatabase().rawQuery("SELECT _id, IsMyMsg FROM ChatMsg WHERE UID=? AND UID<>''", new String[]{uid});
        if (stored.moveToFirst()) {
            storedId = stored.getLong(0);
            own = own || stored.getInt(1) == 1;
        }
        stored.close();
        // A stored uid from someone else is a duplicate and returns 0. A stored uid that was one's
        // own stays own even if cmfu no longer matches.
        if (storedId != 0 && !own) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("ThreadID", threadId);
        values.put("UID", uid);
        copy(msg, values, "cmc", "Content");
        copy(msg, values, "cmct", "ContentType");
        copy(msg, values, "cmfn", "FromName");
        copy(msg, values, "cmfp", "FromNo");
        copy(msg, values, "cmfu", "FromUserID");
        // Without cmdt the current UTC time is stored.
        values.put("CreatedDate", msg.getString("cmdt", now()));
        if (own) {
            values.put("IsMyMsg", 1);
            values.put("IsRead", 1);
            values.put("DeliveryStatus", 2);
            // One's own message is stored as read with DeliveryStatus 2. The upsert on _id updates
            // the stored copy; with storedId 0 no row matches, so the message is inserted.
            upsert("ChatMsg", values, "_id=?", String.valueOf(storedId));
            return 1;
        }
        // Messages from others take the delivery status the message carries, or 0 when it is
        // absent.
        values.put("DeliveryStatus", msg.getInt("cmst"));
        getWritableDatabase().insert("ChatMsg", null, values);
        return 2;
    }

    private void setChatStatus(String uid, int status) {
        ContentValues values = new ContentValues();
        values.put("DeliveryStatus", status);
        getWritableDatabase().update("ChatMsg", values, "UID=?", new String[]{uid});
        // Refreshes the thread of the first message with this uid, so the delivery status copied
        // to the Kast follows the change.
        refreshThread(queryLong("SELECT ThreadID FROM ChatMsg WHERE UID=?", 0, uid));
    }

    /**
     * The thread's last message, and for a Kast's thread the Kast's chat columns.
     */
    private void refreshThread(long threadId) {
        // Thread id 0 means unknown and is ignored.
        if (threadId == 0) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        String id = String.valueOf(threadId);
        ContentValues thread = new ContentValues();
        ContentValues kast = new ContentValues();
        // The newest message is the one with the highest _id, the last inserted, not the latest
        // CreatedDate.
        Cursor last = db.rawQuery("SELECT Content, CreatedDate, ContentType, IsMyMsg, DeliveryStatus, FromName, FromUserID"
                + " FROM ChatMsg WHERE ThreadID=? ORDER BY _id DESC LIMIT 1", new String[]{id});
        if (last.moveToFirst()) {
            thread.put("LastMessage", last.getString(0));
            thread.put("LastMessageOn", last.getString(1));
            kast.put("MessageContent", last.getString(0));
            kast.put("CreatedDate", last.getString(1));
            kast.put("MessageContentType", last.getInt(2));
            kast.put("IsMyMsg", last.getInt(3));
            kast.put("MessageDelveryStatus", last.getInt(4));
            kast.put("MsgFromName", last.getString(5));
            long fromId = 0;
            try {
                // A missing or non-numeric sender id leaves ServerFromId at 0.
                fromId = Long.parseLong(last.getString(6));
            } catch (Exception err) {}
            kast.put("ServerFromId", fromId);
        } else {
            // An emptied thread gets null last-message columns. Its Kast keeps its old message
            // columns, but its unread count is still refreshed.
            thread.putNull("LastMessage");
            thread.putNull("LastMessageOn");
        }
        last.close();
        db.update("ChatThread", thread, "_id=?", new String[]{id});
        long kastId = queryLong("SELECT KastID FROM ChatThread WHERE _id=?", 0, id);
        if (kastId != 0) {
            int unread = getUnreadCount(0, threadId);
            kast.put("LastChatThreadID", threadId);
            kast.put("ChatUnreadCount", unread);
            // isChatRead is 1 exactly when the unread count is 0.
            kast.put("isChatRead", unread == 0 ? 1 : 0);
            db.update("Kast", kast, "KastServerID=?", new String[]{String.valueOf(kastId)});
        }
    }
}
