/*
 * Like MyRecordTrackActivity, but with separate left and right Long values and a last_breast int,
 * and no vid field.
 */
package com.brivovia.android.Items;

public class MyRecordTrackBreast {

    public Long id, left, right;
    public String start, end;
    public long l_start, l_end;
    public int last_breast;
    public int proc;
    public String start_last;
    public int compleat;

    /**
     * left and right are Long and may be null, and unboxing a null one into a long throws
     * NullPointerException. Each string time is followed by its long form in the argument order.
     */
    public MyRecordTrackBreast(Long id, String start, long l_start,  String end, long l_end,
                               Long left, Long right, int last_breast, int proc, String start_last, int compleat){
        this.id = id;
        this.left = left;
        this.right = right;
        this.start = start;
        this.end = end;
        this.last_breast = last_breast;
        this.proc = proc;
        this.start_last = start_last;
        this.compleat = compleat;
        this.l_end = l_end;
        this.l_start = l_start;
    }

}
