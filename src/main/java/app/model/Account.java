/*
 * Holds a user name, a token and an expiry value, all set by the constructor and left publicly
 * writable.
 */
package app.model;

public class Account {
    public String userName;
    public String token;
    public long expiresAt;
    public Account(String userName, String token, long expiresAt){
        this.userName = userName;
        this.token = token;
        this.expiresAt = expiresAt;
    }
}
