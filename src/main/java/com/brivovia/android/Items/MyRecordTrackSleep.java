/*
 * Same shape as MyRecordTrackActivity without vid: start and end as strings and longs, a nullable
 * Long left, and proc, start_last and compleat.
 */
package com.brivovia.android.Items;

public class MyRecordTrackSleep {

    public Long id, left;
    public String start, end;
    public long l_start, l_end;
    public int proc;
    public String start_last;
    public int compleat;

    /**
     * Each string time is followed by its long form in the argument order, so start and l_start,
     * and end and l_end, must stay paired.
     */
    public MyRecordTrackSleep(Long id, String start, long l_start,  String end, long l_end,
                              Long left, int proc, String start_last, int compleat){
        this.id = id;
        this.left = left;
        this.start = start;
        this.end = end;
        this.proc = proc;
        this.start_last = start_last;
        this.compleat = compleat;
        this.l_end = l_end;
        this.l_start = l_start;
    }

}
