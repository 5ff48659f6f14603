package com.brivovia.android;

/**
 * A signed-in user as stored under users/<uid> in the Firebase database.
 */
public class User {
    public String username;
    public String email;
    public String uid;

    public User() {}

    public User(String username, String email, String uid) {
        this.username = username;
        this.email = email;
        this.uid = uid;
    }
}
