/*
 * Holds a large set of task attributes, all set at once by the constructor, and derives two
 * results from its dates and status. getEffectiveDate chooses among the start, end and due dates,
 * and isLate checks status codes before comparing the end date with the start date.
 */
package app.model;

import java.util.Date;

public class Task {
    public long taskId;
    public long parentId;
    public String title;
    public String subject;
    public String details;
    public int status;
    public int rank;
    public String category;
    public int retryCount;
    public int attempts;
    public String owner;
    public int team;
    public int weight;
    public int stage;
    public int lane;
    public int sprint;
    public int estimate;
    public int spent;
    public int remaining;
    public int velocity;
    public int risk;
    public int impact;
    public Date dueDate;
    public String location;
    public int reviewCount;
    public int commentCount;
    public int voteCount;
    public int likeCount;
    public int shareCount;
    public String notes;
    public String label;
    public int order;
    /**
     * The default of 1 is always overwritten by the constructor argument.
     */
    public int progress = 1;
    public Date startDate;
    public Date endDate;
    public String tagList;
    public int minPoints;
    public int maxPoints;

    /**
     * Takes all 38 fields positionally in declaration order, so swapping two adjacent int
     * arguments still compiles.
     */
    public Task(long taskId, long parentId, String title, String subject, String details, int status, int rank, String category, int retryCount, int attempts, String owner, int team, int weight, int stage, int lane, int sprint, int estimate, int spent, int remaining, int velocity, int risk, int impact, Date dueDate, String location, int reviewCount, int commentCount, int voteCount, int likeCount, int shareCount, String notes, String label, int order, int progress, Date startDate, Date endDate,String tagList, int minPoints, int maxPoints) {
        this.taskId = taskId;
        this.parentId = parentId;
        this.title = title;
        this.subject = subject;
        this.details = details;
        this.status = status;
        this.rank = rank;
        this.category = category;
        this.retryCount = retryCount;
        this.attempts = attempts;
        this.owner = owner;
        this.team = team;
        this.weight = weight;
        this.stage = stage;
        this.lane = lane;
        this.sprint = sprint;
        this.estimate = estimate;
        this.spent = spent;
        this.remaining = remaining;
        this.velocity = velocity;
        this.risk = risk;
        this.impact = impact;
        this.dueDate = dueDate;
        this.location = location;
        this.reviewCount = reviewCount;
        this.commentCount = commentCount;
        this.voteCount = voteCount;
        this.likeCount = likeCount;
        this.shareCount = shareCount;
        this.notes = notes;
        this.label = label;
        this.order = order;
        this.progress = progress;
        this.startDate = startDate;
        this.endDate = endDate;
        this.tagList = tagList;
        this.minPoints = minPoints;
        this.maxPoints = maxPoints;
    }

    /**
     * Falls back to dueDate, which may itself be null, when either end of the range is missing.
     * Otherwise it returns the later of start and end, and equal dates give endDate.
     */
    public Date getEffectiveDate(){
        if(endDate == null || startDate == null){
            return dueDate;
        }
        if(endDate.before(startDate)){
            return startDate;
        }
        return  endDate;
    }
    /**
     * Status 4 or 5 returns true whatever the dates. Otherwise no endDate means false, and an
     * endDate without a startDate means true. With both set, it is true only when end is strictly
     * after start, so equal dates give false.
     */
    public boolean isLate(){
        if(status == 4|| status == 5){
            return true;
        }
        else if (endDate == null) return false;
        if (startDate == null) return true;

        return endDate.after(startDate);
    }
}
