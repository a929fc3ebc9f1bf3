/*
 * Decides once, at construction, whether something has expired and stores the answer in expired.
 * isExpired runs after every field is assigned, so it sees the constructor's values; later field
 * changes do not update expired.
 */
package app.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Expiry {
    public long createdAt = 0;
    public long expiresAt = 0;
    public long lastCheck = 0;
    public int graceDays = 0;
    public boolean hasExpiry = false;
    public String expiryDateKey = "ExpiryDate";
    public boolean isFree = false;
    public boolean expired = false;
    public Expiry(long createdAt,long expiresAt,long lastCheck, int graceDays,boolean hasExpiry,String expiryDateKey, boolean isFree){
        this.createdAt = createdAt;this.expiresAt = expiresAt; this.lastCheck = lastCheck;
        this.graceDays = graceDays; this.hasExpiry = hasExpiry;this.expiryDateKey = expiryDateKey;
        this.isFree = isFree;
        this.expired = isExpired();
    }

    /**
     * Free with zero grace days always counts as expired, and without hasExpiry nothing does.
     * Otherwise expiryDateKey is parsed as a UTC "yyyy-MM-dd HH:mm:ss" string and compared with
     * the current time: a moment earlier than now is expired. An unparsable string counts as not
     * expired.
     */
    protected boolean isExpired(){
        if(graceDays == 0 && isFree ) return true;
        if(hasExpiry==false) return false;
        try {
            String dateStr = expiryDateKey;
            SimpleDateFormat formatInCustomer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date expiryDate = new Date();
            formatInCustomer.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date customerDate = formatInCustomer.parse(dateStr);
            if(customerDate.getTime() < expiryDate.getTime()){
               return true;
            }
        }catch (ParseException ex){

        }
        return false;
    }
}
