/*
 * Carries the fields shared by Kast-like messages as public mutable fields, filled in one step by
 * the constructor. It holds no logic, and every field keeps whatever value it was given, including
 * null strings.
 */
package app.model;

/**
 * What every Kast-like message carries.
 */
public class BaseKast {
    public long createdBy;
    public String createdByName;
    public int msgType;
    public int msgContentType;
    public int chatType;
    public int threadUnreadCount;
    public long msgDeliveryDate;
    public long id;
    public String location;
    /**
     * Flags such as isMyMsg, isChatRead, canWrite and canDelete are ints here, but savedAsDraft is
     * a boolean. Code that moves values into Kast, where savedAsDraft is an int, has to convert
     * that one field.
     */
    public int isMyMsg;
    public int isChatRead;
    public String fromName;
    public int userStatus;
    public long formId;
    public int formVersion;
    public int canWrite;
    public int approvalStatus;
    public int kastChatType;
    public String createInfo;
    public long serverFromId;
    public String kastedBy;
    public int canDelete;
    public int paymentType;
    public int refId;
    public int hasSummary;
    public boolean savedAsDraft;
    public String summary;
    public String summaryUrl;
    public String orignKast;
    public int deliveryStatus;

    /**
     * Assigns each of the 30 arguments to the field of the same name, in declaration order. Many
     * neighbouring parameters share a type (long, int, String), so two swapped arguments still
     * compile and land in the wrong fields.
     */
    public BaseKast(long createdBy, String createdByName, int msgType, int msgContentType, int chatType, int threadUnreadCount, long msgDeliveryDate, long id, String location, int isMyMsg, int isChatRead, String fromName, int userStatus, long formId, int formVersion, int canWrite, int approvalStatus, int kastChatType, String createInfo, long serverFromId, String kastedBy, int canDelete, int paymentType, int refId, int hasSummary, boolean savedAsDraft, String summary, String summaryUrl, String orignKast, int deliveryStatus) {
        this.createdBy = createdBy;
        this.createdByName = createdByName;
        this.msgType = msgType;
        this.msgContentType = msgContentType;
        this.chatType = chatType;
        this.threadUnreadCount = threadUnreadCount;
        this.msgDeliveryDate = msgDeliveryDate;
        this.id = id;
        this.location = location;
        this.isMyMsg = isMyMsg;
        this.isChatRead = isChatRead;
        this.fromName = fromName;
        this.userStatus = userStatus;
        this.formId = formId;
        this.formVersion = formVersion;
        this.canWrite = canWrite;
        this.approvalStatus = approvalStatus;
        this.kastChatType = kastChatType;
        this.createInfo = createInfo;
        this.serverFromId = serverFromId;
        this.kastedBy = kastedBy;
        this.canDelete = canDelete;
        this.paymentType = paymentType;
        this.refId = refId;
        this.hasSummary = hasSummary;
        this.savedAsDraft = savedAsDraft;
        this.summary = summary;
        this.summaryUrl = summaryUrl;
        this.orignKast = orignKast;
        this.deliveryStatus = deliveryStatus;
    }
}
