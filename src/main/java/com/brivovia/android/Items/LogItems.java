/*
 * Holds one log entry: ids, date and day strings, a boxed digit, a title, a description, a source,
 * a unique id and a long timestamp.
 */
package com.brivovia.android.Items;

public class LogItems {

    public int id, vid_log, vid;
    public String day, date, title, descr, unic_id;
    /**
     * digit is an Integer, but the constructor takes an int and autoboxes it, so the constructor
     * never leaves it null.
     */
    public Integer digit;
    public long timestamp;
    public String source;

    public LogItems(int id, int vid_log, String date, int digit, String day, int vid, String title, long timestamp, String descr, String source, String unic_id){
        this.digit = digit;
        this.day = day;
        this.date = date;
        this.vid_log = vid_log;
        this.vid = vid;
        this.title = title;
        this.timestamp = timestamp;
        this.descr = descr;
        this.id = id;
        this.unic_id = unic_id;
        this.source = source;
    }

}
