/*
 * Same shape as MyRecordNappy with an extra target int: a Long id, a start time as string and
 * long, and pee, poo and target ints.
 */
package com.brivovia.android.Items;

public class MyRecordPotty {

    public Long id;
    public String start;
    public long l_start;
    public int pee, poo, target;

    public MyRecordPotty(Long id, String start,  long l_start, int pee, int poo, int target){
        this.id = id;
        this.start = start;
        this.l_start = l_start;
        this.pee = pee;
        this.poo = poo;
        this.target = target;
    }

}
