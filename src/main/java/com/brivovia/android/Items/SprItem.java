/*
 * Holds a named entry with id, vid, upd, del and sel ints, a unique id, and a Firebase
 * server-timestamp placeholder.
 */
package com.brivovia.android.Items;

import com.google.firebase.database.ServerValue;

import java.util.Map;

public class SprItem {

    public int id, vid, upd, del;
    public String name;
    public String unic_id;
    public Map<String, String> timestamp_fibase;
    public int sel;


    public SprItem(int id, String name, int vid, String unic_id, int upd, int del, int sel){
        this.id = id;
        this.name = name;
        this.vid = vid;
        this.unic_id = unic_id;
        this.upd = upd;
        this.del = del;
        // When the object is written to the Realtime Database, ServerValue.TIMESTAMP becomes the
        // server's time. It is set before sel, but the order has no effect.
        timestamp_fibase = ServerValue.TIMESTAMP;
        this.sel = sel;
    }
}
