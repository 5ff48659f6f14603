/*
 * Plain holder for a baby's name, a long birth value and an int gender code, all set by the
 * constructor.
 */
package com.brivovia.android.Items;

public class BabyInfo {
    public String name;
    public long birth;
    public int gender;

    public BabyInfo(String name, long birth, int gender) {
        this.name = name;
        this.birth = birth;
        this.gender = gender;
    }
}
