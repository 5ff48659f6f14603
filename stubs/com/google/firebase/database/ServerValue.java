// Stand-in for the Firebase Realtime Database client (not served for this support-library build):
// the placeholder that the database replaces with its own time when the value is written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
