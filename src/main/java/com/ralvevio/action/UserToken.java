/*
 * Holds a token string and its expiry under an id; the expiry is kept as text, and nothing here
 * compares it with the current time.
 */
package com.ralvevio.action;

/**
 * A stored authentication token and its expiry.
 */
public class UserToken {

    private String id;
    private String token;
    private String expiry;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

}
