/*
 * Holds an entry with a nullable Long id, a start time kept as both a string and a long, and pee
 * and poo ints.
 */
package com.brivovia.android.Items;

public class MyRecordNappy {

    public Long id;
    public String start;
    public long l_start;
    public int pee, poo;

    public MyRecordNappy(Long id, String start, long l_start, int pee, int poo){
        this.id = id;
        this.start = start;
        this.l_start = l_start;
        this.pee = pee;
        this.poo = poo;
    }

}
