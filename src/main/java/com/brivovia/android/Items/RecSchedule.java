/*
 * Holds one schedule entry: label, description, category and unique id, plus notification and
 * weekday ints. It keeps start and end times as hour, minute and combined values, along with
 * colour, icon, h1, h2, a long date, and del and upd flags. Both constructors take the same values
 * in the same order, and the longer one adds a final upd argument.
 */
package com.brivovia.android.Items;

public class RecSchedule {

    public String label, descr, cat, unic_id;
    /**
     * from_h, from_m and from_hm arrive as separate arguments, and nothing here derives the
     * combined value from the other two. The to_ fields work the same way.
     */
    public int upd, h1, h2, notifi, from_h, from_m, from_hm, color, icon, vid, w_day, to_h,
            to_m, to_hm, del;
    public long dat;

    /**
     * Full form: the trailing argument u is stored in upd.
     */
    public RecSchedule(String label, String descr, String cat, int notifi, int w_day,
                       int from_h, int from_m, int from_hm,
                       int vid, int to_h, int to_m, int to_hm,
                       String unic_id, int del, long dat,
                       int color, int icon, int h1, int h2, int u) {
        this.label = label;
        this.descr = descr;
        this.cat = cat;
        this.notifi = notifi;
        this.w_day = w_day;
        this.from_h = from_h;
        this.from_m = from_m;
        this.from_hm = from_hm;
        this.vid = vid;
        this.to_h = to_h;
        this.to_m = to_m;
        this.to_hm = to_hm;
        this.unic_id = unic_id;
        this.del = del;
        this.dat = dat;
        this.color = color;
        this.icon = icon;
        this.h1 = h1;
        this.h2 = h2;
        this.upd = u;
    }

    /**
     * Same as the full form but without u, so upd keeps its default of 0.
     */
    public RecSchedule(String label, String descr, String cat, int notifi, int w_day,
                       int from_h, int from_m, int from_hm,
                       int vid, int to_h, int to_m, int to_hm,
                       String unic_id, int del, long dat,
                       int color, int icon, int h1, int h2) {
        this.label = label;
        this.descr = descr;
        this.cat = cat;
        this.notifi = notifi;
        this.w_day = w_day;
        this.from_h = from_h;
        this.from_m = from_m;
        this.from_hm = from_hm;
        this.vid = vid;
        this.to_h = to_h;
        this.to_m = to_m;
        this.to_hm = to_hm;
        this.unic_id = unic_id;
        this.del = del;
        this.dat = dat;
        this.color = color;
        this.icon = icon;
        this.h1 = h1;
        this.h2 = h2;
    }

}
