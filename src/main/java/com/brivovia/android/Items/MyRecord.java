/*
 * Holds one generic record: a date string and a long timestamp, title, body and source text, three
 * float measurements h, w and he, a tooth int, a baby string, a unique id, android_id, and del and
 * upd flags.
 */
package com.brivovia.android.Items;

public class MyRecord {

    public String dat;
    public long timestamp;
    public float h, w, he;
    public int vid;
    public String title, body, source, unic_id, baby, android_id;
    public int id, tooth, del, upd;





    /**
     * Takes 16 positional arguments. h, w and he are adjacent floats, and title, body and source
     * are adjacent strings, so callers must keep their order.
     */
    public MyRecord(int id, int vid, String dat, long timestamp, String title, String body,
                    String source, float h, float w, float he, int tooth, String baby, String unic_id,
                    int del, String android_id, int upd){
        this.id = id;
        this.vid = vid;
        this.dat = dat;
        this.timestamp = timestamp;
        this.title = title;
        this.body = body;
        this.source = source;
        this.h = h;
        this.w = w;
        this.he = he;
        this.baby = baby;
        this.tooth = tooth;
        this.unic_id = unic_id;
        this.del = del;
        this.android_id = android_id;
        this.upd = upd;
    }

}
