// Stand-in for the Firebase Realtime Database client: why a read was cancelled (the data kept on
// this device is always readable, so none is ever reported).
package com.google.firebase.database;

public class DatabaseError {
    private String message;

    public String getMessage() { return message; }
}
