/*
 * Creates every table in one pass when the database is first opened, then offers small read
 * helpers over them. getThreadTitle falls back from ChatThread to Kast. getUnreadCount counts
 * incoming unread ChatMsg rows. queryString and queryLong read the first column of the first row
 * and close their cursor. The version stays at 1 and onUpgrade is empty, so only a newly created
 * file gets the statements in SCHEMA.
 */
package com.telvotec.nationale.core.basecore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite schema. Channels are keyed by their server id; Kasts, threads and chat
 * messages have local ids and keep the server ids they came with.
 */
public class BaseDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "nationale.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; because onUpgrade is
     * empty, raising it alone adds no table or column to an existing database.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * onCreate runs these in array order. Tables declared with AUTOINCREMENT never reuse an id
     * after deletes. Channel, Form, Category, RoleCategory, SubFilter and KastCls use a plain
     * INTEGER PRIMARY KEY, so they keep the id given on insert. The UNIQUE pairs in PollOption and
     * Folder, and ChatThread.ServerThreadID, make a duplicate insert fail unless a conflict rule
     * is given. CabinetSync, AppRole and Statistics are keyed by composite primary keys.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE Queue(_id INTEGER PRIMARY KEY AUTOINCREMENT, Xml TEXT, Handled INTEGER DEFAULT 0)",
        "CREATE TABLE Outbox(_id INTEGER PRIMARY KEY AUTOINCREMENT, ToJID TEXT, Content TEXT, AckType INTEGER DEFAULT 0,"
            + " UID TEXT, ExtraInfo TEXT, Sent INTEGER DEFAULT 0)",
        "CREATE TABLE Channel(_id INTEGER PRIMARY KEY, ChannelName TEXT DEFAULT '', ChannelHandle TEXT DEFAULT '',"
            + " ChannelType INTEGER DEFAULT 0, Description TEXT, IconUrl TEXT, NotifyMode INTEGER DEFAULT 1,"
            + " MuteState INTEGER DEFAULT 0, SubStatus INTEGER DEFAULT 0, SubCount INTEGER DEFAULT 0, AuthType INTEGER DEFAULT 0,"
            + " HasPrevKast INTEGER DEFAULT 0, IsWhitelabel INTEGER DEFAULT 0, SortOrder INTEGER DEFAULT 0,"
            + " SyncTime INTEGER DEFAULT 0, CategoryID INTEGER DEFAULT 0, Filters TEXT, DirType INTEGER DEFAULT 0,"
            + " SortBy INTEGER DEFAULT 0)",
        "CREATE TABLE Kast(_id INTEGER PRIMARY KEY AUTOINCREMENT, ChannelID INTEGER DEFAULT 0, KastServerID INTEGER DEFAULT 0,"
            + " MsgType TEXT, ReceivedOn TEXT, CreatedOn TEXT, IsRead INTEGER DEFAULT 0, IsBookMarked INTEGER DEFAULT 0,"
            + " KastCategeory INTEGER DEFAULT 1, URLPath INTEGER DEFAULT 0, URLType INTEGER DEFAULT 0, URL TEXT, MediaPath TEXT,"
            + " MsgSummary TEXT, HasNewUpdate INTEGER DEFAULT 0, Title TEXT DEFAULT '', ApprovalStatus INTEGER DEFAULT 0,"
            + " IsApprovalReceipt INTEGER DEFAULT 0, KastChatType INTEGER DEFAULT 0, ChatUnreadCount INTEGER DEFAULT 0,"
            + " KastChatUserStatus INTEGER DEFAULT 0, LastChatThreadID INTEGER DEFAULT 0, IsParticipated INTEGER DEFAULT 0,"
            + " IsPollClosed INTEGER DEFAULT 0, MessageContentType INTEGER DEFAULT 0, MessageContent TEXT,"
            + " IsMyMsg INTEGER DEFAULT 0, MessageDelveryStatus INTEGER DEFAULT 0, MsgFromName TEXT, CreatedDate TEXT,"
            + " isChatRead INTEGER DEFAULT 1, ServerFromId INTEGER DEFAULT 0, CanDelete INTEGER DEFAULT 0,"
            + " OrginKastChannel TEXT, KastedBy TEXT, KastContentType INTEGER DEFAULT 0, KastUpdatedOn TEXT,"
            + " HasSummary INTEGER DEFAULT 0, PaymentType INTEGER DEFAULT 0, SavedAsDraft INTEGER DEFAULT 0,"
            + " NotifyMode INTEGER DEFAULT 1, StateID INTEGER DEFAULT 0, StateName TEXT, ClsState INTEGER DEFAULT 0)",
        "CREATE TABLE PollOption(_id INTEGER PRIMARY KEY AUTOINCREMENT, KastServerID INTEGER, OptionServerID INTEGER,"
            + " OptionText TEXT, OptionCount INTEGER DEFAULT 0, UNIQUE(KastServerID, OptionServerID))",
        "CREATE TABLE StatusFilter(RefID INTEGER PRIMARY KEY, Filter TEXT)",
        "CREATE TABLE ChatThread(_id INTEGER PRIMARY KEY AUTOINCREMENT, ServerThreadID TEXT UNIQUE, ThreadType INTEGER DEFAULT 0,"
            + " KastID INTEGER DEFAULT 0, ChannelID INTEGER DEFAULT 0, Title TEXT DEFAULT '', ChannelName TEXT DEFAULT '',"
            + " ChannelHandle TEXT DEFAULT '', ThreadCreatorName TEXT DEFAULT '', ThreadCreatorDID TEXT DEFAULT '',"
            + " ThreadCreatorNo TEXT DEFAULT '', ChatThreadOneToOneStatus INTEGER DEFAULT 0, NotifyMode INTEGER DEFAULT 1,"
            + " LastMessage TEXT, LastMessageOn TEXT)",
        "CREATE TABLE ChatMsg(_id INTEGER PRIMARY KEY AUTOINCREMENT, ThreadID INTEGER, UID TEXT, Content TEXT,"
            + " ContentType INTEGER DEFAULT 0, FromName TEXT, FromNo TEXT, FromUserID TEXT, CreatedDate TEXT,"
            + " IsMyMsg INTEGER DEFAULT 0, IsRead INTEGER DEFAULT 0, DeliveryStatus INTEGER DEFAULT 0)",
        "CREATE TABLE Folder(_id INTEGER PRIMARY KEY AUTOINCREMENT, FolderID INTEGER, ParentID INTEGER, DeviceID INTEGER,"
            + " ChannelID INTEGER, Name TEXT, UpdatedOn TEXT, HasChild INTEGER, IconUrl TEXT, DefaultState INTEGER,"
            + " UNIQUE(ChannelID, FolderID))",
        "CREATE TABLE CabinetSync(ChannelID INTEGER, RequestID INTEGER, State INTEGER, PRIMARY KEY(ChannelID, RequestID))",
        "CREATE TABLE Script(Type INTEGER PRIMARY KEY, Url TEXT, Version TEXT, Path TEXT)",
        "CREATE TABLE Form(_id INTEGER PRIMARY KEY, FormName TEXT, FormHtml TEXT, ViewHtml TEXT, FieldsXml TEXT,"
            + " Thumbnail TEXT, Version TEXT, FormMode INTEGER DEFAULT 0)",
        "CREATE TABLE Category(_id INTEGER PRIMARY KEY, Name TEXT, Icon TEXT, Weight INTEGER DEFAULT 0)",
        "CREATE TABLE AppRole(RoleID INTEGER, FormID INTEGER, PRIMARY KEY(RoleID, FormID))",
        "CREATE TABLE RoleCategory(_id INTEGER PRIMARY KEY, Name TEXT)",
        "CREATE TABLE SubFilter(_id INTEGER PRIMARY KEY, ChannelID INTEGER, Name TEXT, Selected INTEGER DEFAULT 0)",
        "CREATE TABLE KastCls(_id INTEGER PRIMARY KEY, ChannelID INTEGER, Classification TEXT, State TEXT)",
        "CREATE TABLE Statistics(Kind INTEGER, RefID INTEGER, Sent INTEGER, Delivered INTEGER, ReadCount INTEGER,"
            + " Callback INTEGER, UrlAck INTEGER, Location INTEGER, MediaPlayed INTEGER, PRIMARY KEY(Kind, RefID))",
        "CREATE TABLE KastSocial(KastServerID INTEGER PRIMARY KEY, Source INTEGER, Likes INTEGER, Dislikes INTEGER,"
            + " Rating TEXT, Average TEXT, PeopleRated INTEGER, Comments INTEGER)",
        "CREATE TABLE PaymentTxn(TxnID TEXT PRIMARY KEY, OrderID TEXT DEFAULT '', Status INTEGER DEFAULT 0,"
            + " Result INTEGER DEFAULT 0, Message TEXT)",
        "CREATE TABLE EncKey(KeyID INTEGER PRIMARY KEY, EncKey TEXT, Method TEXT, IsCurrent INTEGER DEFAULT 0)",
        "CREATE TABLE Profile(_id INTEGER PRIMARY KEY AUTOINCREMENT, FullName TEXT DEFAULT '', FirstName TEXT DEFAULT '',"
            + " LastName TEXT DEFAULT '', CountryCode TEXT DEFAULT '', MobileNum TEXT DEFAULT '', Email TEXT DEFAULT '',"
            + " Latitude TEXT DEFAULT '', Longitude TEXT DEFAULT '', FormData TEXT DEFAULT '', FormVersion INTEGER DEFAULT 0,"
            + " FormID INTEGER DEFAULT 0, AppRoleID INTEGER DEFAULT 0, NeedUpdate INTEGER DEFAULT 0,"
            + " ShowUpdatedForm INTEGER DEFAULT 1, IsFormSubmitted INTEGER DEFAULT 0)",
        "CREATE TABLE Setting(Name TEXT PRIMARY KEY, Value TEXT)"
    };

    /**
     * A null CursorFactory gives the default cursors.
     */
    public BaseDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so a statement that fails rolls
        // back the whole schema and creation is tried again on the next open.
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    /**
     * With DATABASE_VERSION at 1 this never runs; an existing file keeps its tables as created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The Kast whose local id is messageId, with the columns app.model.Kast is built from.
     */
    public Cursor getKastCursor(long threadId, long messageId) {
        // Only messageId is used. The cursor is positioned before its first row and the caller
        // must move it and close it; an unknown id gives an empty cursor.
        return getReadableDatabase().rawQuery("SELECT * FROM Kast WHERE _id=?", new String[]{String.valueOf(messageId)});
    }

    /**
     * The title of the chat thread threadId; for a Kast without a thread, the title of the Kast chatId.
     */
    public String getThreadTitle(long chatId, long threadId) {
        // No ChatThread row with this id, or a NULL Title, gives null and falls through to the
        // Kast lookup. Example: a Kast chat with no thread passes a threadId with no row, so the
        // Title of Kast chatId is returned.
        String title = queryString("SELECT Title FROM ChatThread WHERE _id=?", String.valueOf(threadId));
        if (title == null) {
            title = queryString("SELECT Title FROM Kast WHERE _id=?", String.valueOf(chatId));
        }
        // When neither table has a title, "" is returned, so callers never get null.
        return title == null ? "" : title;
    }

    /**
     * Messages of others in the thread that are not read yet.
     */
    public int getUnreadCount(long messageId, long threadId) {
        // Only threadId filters the rows. COUNT(*) returns 0 for no rows, and the long is narrowed
        // to int.
        return (int) queryLong("SELECT COUNT(*) FROM ChatMsg WHERE ThreadID=? AND IsRead=0 AND IsMyMsg=0", 0, String.valueOf(threadId));
    }

    /**
     * Returns null when there is no row or when the first column is NULL, since getString gives
     * null for NULL. The finally block closes the cursor even if reading throws.
     */
    protected String queryString(String sql, String... args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * missing covers both no row and a NULL value. Example: MAX over an empty table returns one
     * NULL row, so missing is returned instead of 0.
     */
    protected long queryLong(String sql, long missing, String... args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : missing;
        } finally {
            cursor.close();
        }
    }
}
