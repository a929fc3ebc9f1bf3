/*
 * Holds an invitation's ids, recipient email, message, send and response times as strings, and
 * whether it was accepted.
 */
package app.model;

public class Invite {
    public long inviteId;
    public long inviterId;
    public String email;
    public String message;
    public String sentAt;
    public String respondedAt;
    public boolean accepted;


    /**
     * Sets all seven fields, keeping the times exactly as given with no parsing.
     */
    public Invite(long inviteId, long inviterId, String email, String message, String sentAt, String respondedAt, boolean accepted) {
        this.inviteId = inviteId;
        this.inviterId = inviterId;
        this.email = email;
        this.message = message;
        this.sentAt = sentAt;
        this.respondedAt = respondedAt;
        this.accepted = accepted;
    }
}
