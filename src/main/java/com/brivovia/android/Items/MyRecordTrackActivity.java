/*
 * Holds a tracked session with start and end kept as both strings and longs. It also holds a Long
 * left value, proc, compleat and vid ints, and a start_last string.
 */
package com.brivovia.android.Items;

public class MyRecordTrackActivity {

    public Long id, left;
    public String start, end;
    public long l_start, l_end;
    public int proc, vid, compleat;
    public String start_last;

    /**
     * The last parameter, vid_val, is stored in vid. The Long arguments id and left may be null.
     */
    public MyRecordTrackActivity(Long id, String start, long l_start,  String end, long l_end,
                                 Long left, int proc, String start_last, int compleat, int vid_val){
        this.id = id;
        this.left = left;
        this.start = start;
        this.end = end;
        this.proc = proc;
        this.start_last = start_last;
        this.compleat = compleat;
        this.l_end = l_end;
        this.l_start = l_start;
        this.vid = vid_val;
    }

}
