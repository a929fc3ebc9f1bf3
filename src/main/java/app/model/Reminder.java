/*
 * Holds a reminder's id, scheduled time and message, and whether it repeats at the given interval;
 * the constructor sets every field.
 */
package app.model;

public class Reminder {
    public long reminderId;
    public long scheduledAt;
    public String message;
    public boolean repeating = false;
    public long intervalMs;

    public Reminder(long reminderId, long scheduledAt, String message, boolean repeating, long intervalMs) {
        this.reminderId = reminderId;
        this.scheduledAt = scheduledAt;
        this.message = message;
        this.repeating = repeating;
        this.intervalMs = intervalMs;
    }
}
