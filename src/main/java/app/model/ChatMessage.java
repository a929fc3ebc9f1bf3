/*
 * Builds one chat list entry from stored message values, then fills derived data by calling the
 * local database inside the constructor. When the type is 1 it loads the matching Kast from the
 * first row of a cursor keyed by thread and message id. For type 0 it loads an unread count, and
 * for every type it loads a thread title. parseDate turns a stored UTC timestamp into the Date the
 * Kast needs, so construction requires a live Context and calls these database methods
 * synchronously on the calling thread.
 */
package app.model;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.telvotec.nationale.core.LocalDatabase;
import com.telvotec.nationale.core.basecore.BaseDatabase;

public class ChatMessage {
    public long threadId = 0 ;
    public long chatId = 0;
    public long messageId;
    public int messageType =0 ;//0 chat message , 1 Kast
    public String title = null;
    public String content = null;
    public boolean read = false;
    public String threadTitle = "";
    public int unreadCount = 0;
    public boolean bookmarked = false;
    public String mediaPath;
    public int deliveryStatus;
    public boolean approved = false;
    public Kast kast = null;
    public String fromName = "";
    /**
     * read and bookmarked arrive as ints; only the value 1 maps to true, so 0, -1 or 2 all give
     * false.
     */
    public ChatMessage(long messageId,int messageType, String title, long chatId, long threadId, String content,Context context,int read, int bookmarked, String mediaPath, boolean approved, String fromName, int deliveryStatus)
    {
        super();
        this.threadId = threadId;
        this.chatId = chatId;
        this.messageId = messageId;
        this.title = title;
        this.messageType = messageType;
        this.content = content;
        this.read = read == 1;
        this.bookmarked = bookmarked == 1;
        this.mediaPath = mediaPath;
        this.approved = approved;
        this.fromName = fromName;
        this.deliveryStatus = deliveryStatus;

        // A new database helper is made for each message from the given context, and every lookup
        // below goes through it.
        BaseDatabase localDatabase = new LocalDatabase(context);
        if(messageType == 1){

            // The cursor is keyed by thread id then message id; if it holds no row, moveToFirst
            // fails and kast stays null.
            Cursor KastsCursor = localDatabase.getKastCursor(threadId,messageId);
            // The body runs at most once, because the break below exits after reading the first
            // row, so any further rows are ignored.
            while (KastsCursor.moveToFirst())
            {
                // Columns fetched with getColumnIndexOrThrow make construction throw
                // IllegalArgumentException when absent, while the plain getColumnIndex lookups
                // return -1 instead of checking. CreatedDate goes through parseDate, so a null or
                // malformed value gives a null date.
                kast = new Kast(
                        KastsCursor.getLong(KastsCursor.getColumnIndex("_id")),
                        KastsCursor.getLong(KastsCursor.getColumnIndex("ChannelID")),
                        KastsCursor.getLong(KastsCursor.getColumnIndex("KastServerID")),
                        KastsCursor.getString(KastsCursor.getColumnIndex("ReceivedOn")),
                        KastsCursor.getString(KastsCursor.getColumnIndex("CreatedOn")),
                        KastsCursor.getInt(KastsCursor.getColumnIndex("IsRead")),
                        KastsCursor.getInt(KastsCursor.getColumnIndex("IsBookMarked")),
                        KastsCursor.getInt(KastsCursor.getColumnIndex("KastCategeory")),
                        KastsCursor.getInt(KastsCursor.getColumnIndex("URLPath")),
                        KastsCursor.getInt(KastsCursor.getColumnIndex("URLType")),
                        KastsCursor.getString(KastsCursor.getColumnIndex("URL")),
                        KastsCursor.getString(KastsCursor.getColumnIndex("MediaPath")),
                        KastsCursor.getString(KastsCursor.getColumnIndex("MsgSummary")),
                        KastsCursor.getInt(KastsCursor.getColumnIndex("HasNewUpdate")),
                        KastsCursor.getString(KastsCursor.getColumnIndex("Title")),
                        KastsCursor.getInt(KastsCursor.getColumnIndex("ApprovalStatus")),
                        KastsCursor.getInt(KastsCursor.getColumnIndex("IsApprovalReceipt")),
                        KastsCursor.getInt(KastsCursor.getColumnIndex("KastChatType")),
                        KastsCursor.getInt(KastsCursor.getColumnIndex("ChatUnreadCount")),
                        KastsCursor.getInt(KastsCursor.getColumnIndex("KastChatUserStatus")),
                        KastsCursor.getLong(KastsCursor.getColumnIndex("LastChatThreadID")),
                        KastsCursor.getInt(KastsCursor.getColumnIndex("IsParticipated")),
                        KastsCursor.getInt(KastsCursor.getColumnIndex("IsPollClosed")),
                        KastsCursor.getInt(KastsCursor.getColumnIndexOrThrow("MessageContentType")),
                        KastsCursor.getString(KastsCursor.getColumnIndexOrThrow("MessageContent")),
                        KastsCursor.getInt(KastsCursor.getColumnIndexOrThrow("IsMyMsg")),
                        KastsCursor.getInt(KastsCursor.getColumnIndexOrThrow("MessageDelveryStatus")),
                        KastsCursor.getString(KastsCursor.getColumnIndexOrThrow("MsgFromName")),
                        parseDate(KastsCursor.getString(KastsCursor.getColumnIndexOrThrow("CreatedDate"))),
                        KastsCursor.getInt(KastsCursor.getColumnIndexOrThrow("isChatRead")),
                        KastsCursor.getLong(KastsCursor.getColumnIndexOrThrow("ServerFromId")),
                        KastsCursor.getInt(KastsCursor.getColumnIndexOrThrow("CanDelete")),
                        KastsCursor.getString(KastsCursor.getColumnIndexOrThrow("OrginKastChannel")),
                        KastsCursor.getString(KastsCursor.getColumnIndexOrThrow("KastedBy")),
                        KastsCursor.getInt(KastsCursor.getColumnIndexOrThrow("KastContentType")),
                        KastsCursor.getString(KastsCursor.getColumnIndexOrThrow("KastUpdatedOn")),
                        KastsCursor.getInt(KastsCursor.getColumnIndexOrThrow("HasSummary")),
                        KastsCursor.getInt(KastsCursor.getColumnIndexOrThrow("PaymentType")),
                        KastsCursor.getInt(KastsCursor.getColumnIndexOrThrow("SavedAsDraft")));
                break;
            }
            // Closed only on the type 1 path, the only path that opens a cursor.
            KastsCursor.close();
        }
        // Runs for every message type, keyed by chat id then thread id.
        this.threadTitle = localDatabase.getThreadTitle(chatId,threadId);
        // Tests the field already copied from the parameter, so type 1 messages keep unreadCount
        // at 0.
        if(this.messageType == 0){
            // The argument order is message id then thread id, the reverse of the title lookup
            // above.
            this.unreadCount = localDatabase.getUnreadCount(messageId,threadId);
        }
    }
    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" string as UTC, so a stored time of 12:00:00 means noon UTC
     * whatever the device zone. Null input returns null, and a new formatter is built on each
     * call.
     */
    Date parseDate(String dbDate)	{
        if(dbDate == null) return null;
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date serverDate = null;
        try {
            dbFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            serverDate = dbFormat.parse(dbDate);
        } catch (Exception e) { }
        return serverDate;
    }
}
