/*
 * Mutable baby entry that keeps local fields such as id, name, gender, birth string, unique id,
 * upd and del flags, a URL and a long timestamp. It also carries a Firebase server-timestamp
 * placeholder.
 */
package com.brivovia.android.Items;

import com.google.firebase.database.ServerValue;

import java.util.Map;

public class BabyRecord {
    public int id, gender, upd, del;
    public String name, unic_id, url;
    public String birth;
    public Map<String, String> timestamp_fibase;
    public long timestamp;

    public BabyRecord(int id, String name, int gender, String birth,
                      String unic_id, int upd, int del, long timestamp, String url) {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.birth = birth;
        this.unic_id = unic_id;
        this.upd = upd;
        this.del = del;
        this.timestamp = timestamp;
        this.url = url;

        // ServerValue.TIMESTAMP is a placeholder map that the Firebase Realtime Database swaps for
        // the server's time on write, so it is set whatever the timestamp argument holds.
        timestamp_fibase = ServerValue.TIMESTAMP;

    }

}
