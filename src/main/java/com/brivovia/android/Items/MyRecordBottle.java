/*
 * Holds a bottle entry: a boxed Long id, a start time as both a string and a long, a float val and
 * an int vid.
 */
package com.brivovia.android.Items;

public class MyRecordBottle {
    public int vid;
    /**
     * id is a Long, so it may be null.
     */
    public Long id;
    public String start;
    public long l_start;
    public float val;

    public MyRecordBottle(Long id, String start, long l_start, float val, int vid){
        this.id = id;
        this.start = start;
        this.l_start = l_start;
        this.val = val;
        this.vid = vid;

    }

}
