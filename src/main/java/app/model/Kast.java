/*
 * Holds one stored Kast row as public fields, one per column, with the names spelled as the table
 * spells them (KastCategeory, MessageDelveryStatus, OrginKastChannel). The constructor copies all
 * 39 arguments in order and does nothing else.
 */
package app.model;

import java.util.Date;

/**
 * A Kast as stored, one field a column.
 */
public class Kast {
    public long id;
    public long channelId;
    public long kastServerId;
    /**
     * LocalDatabase writes ReceivedOn as UTC text in the form yyyy-MM-dd HH:mm:ss, first when the
     * row is inserted and again in markKastReceived.
     */
    public String receivedOn;
    public String createdOn;
    public int isRead;
    public int isBookMarked;
    /**
     * In LocalDatabase this column is 1 for Kast messages, 2 for polls written by isPollAllowed
     * and 3 for SURVEY messages.
     */
    public int kastCategeory;
    public int urlPath;
    public int urlType;
    public String url;
    public String mediaPath;
    public String msgSummary;
    /**
     * saveKastMessage sets HasNewUpdate to 1 and IsRead back to 0 whenever it replaces the Kast's
     * content.
     */
    public int hasNewUpdate;
    public String title;
    public int approvalStatus;
    public int isApprovalReceipt;
    public int kastChatType;
    /**
     * LocalDatabase.refreshThread copies chatUnreadCount, lastChatThreadId, isChatRead and the
     * message fields (messageContent, messageContentType, isMyMsg, messageDelveryStatus,
     * msgFromName, createdDate, serverFromId) from the newest message of the Kast's chat thread.
     */
    public int chatUnreadCount;
    public int kastChatUserStatus;
    public long lastChatThreadId;
    public int isParticipated;
    public int isPollClosed;
    public int messageContentType;
    public String messageContent;
    public int isMyMsg;
    public int messageDelveryStatus;
    public String msgFromName;
    public Date createdDate;
    public int isChatRead;
    /**
     * serverFromId is 0 when the sender id of that message is not a number.
     */
    public long serverFromId;
    public int canDelete;
    public String orginKastChannel;
    public String kastedBy;
    public int kastContentType;
    public String kastUpdatedOn;
    /**
     * HasSummary is set to 1 only when a message carries a non-empty kastsummary; otherwise the
     * stored value stays as it was.
     */
    public int hasSummary;
    public int paymentType;
    public int savedAsDraft;

    public Kast(long id, long channelId, long kastServerId, String receivedOn, String createdOn, int isRead, int isBookMarked, int kastCategeory, int urlPath, int urlType, String url, String mediaPath, String msgSummary, int hasNewUpdate, String title, int approvalStatus, int isApprovalReceipt, int kastChatType, int chatUnreadCount, int kastChatUserStatus, long lastChatThreadId, int isParticipated, int isPollClosed, int messageContentType, String messageContent, int isMyMsg, int messageDelveryStatus, String msgFromName, Date createdDate, int isChatRead, long serverFromId, int canDelete, String orginKastChannel, String kastedBy, int kastContentType, String kastUpdatedOn, int hasSummary, int paymentType, int savedAsDraft) {
        this.id = id;
        this.channelId = channelId;
        this.kastServerId = kastServerId;
        this.receivedOn = receivedOn;
        this.createdOn = createdOn;
        this.isRead = isRead;
        this.isBookMarked = isBookMarked;
        this.kastCategeory = kastCategeory;
        this.urlPath = urlPath;
        this.urlType = urlType;
        this.url = url;
        this.mediaPath = mediaPath;
        this.msgSummary = msgSummary;
        this.hasNewUpdate = hasNewUpdate;
        this.title = title;
        this.approvalStatus = approvalStatus;
        this.isApprovalReceipt = isApprovalReceipt;
        this.kastChatType = kastChatType;
        this.chatUnreadCount = chatUnreadCount;
        this.kastChatUserStatus = kastChatUserStatus;
        this.lastChatThreadId = lastChatThreadId;
        this.isParticipated = isParticipated;
        this.isPollClosed = isPollClosed;
        this.messageContentType = messageContentType;
        this.messageContent = messageContent;
        this.isMyMsg = isMyMsg;
        this.messageDelveryStatus = messageDelveryStatus;
        this.msgFromName = msgFromName;
        this.createdDate = createdDate;
        this.isChatRead = isChatRead;
        this.serverFromId = serverFromId;
        this.canDelete = canDelete;
        this.orginKastChannel = orginKastChannel;
        this.kastedBy = kastedBy;
        this.kastContentType = kastContentType;
        this.kastUpdatedOn = kastUpdatedOn;
        this.hasSummary = hasSummary;
        this.paymentType = paymentType;
        this.savedAsDraft = savedAsDraft;
    }
}
