package com.brivovia.android.statistic;

/**
 * One mark on a day row of the timeline: min is the duration in minutes (0 for a point event),
 * mar_l the left offset in pixels, vid the MAIN record type and vid2 its subtype (poo, bottle kind).
 */
public class Timeline {
    public int min;
    public int mar_l;
    public int vid;
    public int vid2;

    public Timeline(int min, int mar_l, int vid, int vid2) {
        this.min = min;
        this.mar_l = mar_l;
        this.vid = vid;
        this.vid2 = vid2;
    }
}
