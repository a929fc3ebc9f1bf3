/*
 * Plain holder for one channel's listing data: names, server id and time values, icon and image
 * paths, an unread count, int flags and a type from the nested enum.
 */
package app.model;

public class ChannelItem {

    /**
     * The four kinds an item may have; kastType stays null until something assigns it.
     */
    public enum KastType {
        Kast,
        ChannelChat,
        KastChat,
        OnetoOneChat
    }
    public long channelId;
    public String name = "";
    public String subtitle;
    public String description = "";
    public long serverId = 0;
    public long createdOn = 0;
    public long updatedOn = 0;


    public String iconUrl= "";
    public String imagePath="";
    public int unreadCount = 0;
    public int isSubscribed = 0;
    public int isPinned = 0;
    public int isHidden = 0;
    public int sortOrder = 0;
    public KastType kastType;
}
