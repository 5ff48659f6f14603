/*
 * Holds one day's aggregated values as public mutable fields. A single constructor sets them all
 * at once by copying each argument into the field of the same name. The class has no logic of its
 * own, so readers and writers work on the fields directly.
 */
package com.brivovia.android.statistic;

import java.util.ArrayList;

public class DaysStatistic {

    /**
     * The date is stored as a primitive long while the constructor takes a boxed Long, so the
     * value is unboxed on assignment and a null date argument throws NullPointerException.
     */
    public long date;
    /**
     * Unlike date, left and right stay boxed, so they keep a null exactly as the caller passed it,
     * and readers must check before unboxing.
     */
    public Long left;
    public Long right;
    public int total_breast;
    public int total_bottle1;
    public int total_bottle2;
    public int total_bottle3;
    public float b1;
    public float b2;
    public float b3;
    public int total_solids;
    /**
     * Both solid lists are stored by reference, not copied, so later changes the caller makes
     * through the same list objects show up here, and either list may be null.
     */
    public ArrayList<String> ids_solids;
    public ArrayList<Integer> vids_solids;
    public float s1;
    public float s2;
    public float s3;
    public float s4;
    public float s5;
    public float s6;
    public float pump;
    public int total_pump;
    public long sleep;
    public int total_sleep;
    public int total_diaper;
    public int d_pee;
    public int d_poo;
    public int total_potty;
    public int pee;
    public int poo;
    public int total_stroll;
    public long stroll;
    public int total_bath;
    public int total_wash;
    public int other;
    public int develop;
    public int growth;
    public int symp;
    public int pill;
    public int temp;
    public int teeth;
    public int vacc;
    public int visit;
    public int note;
    public float max_temp;

    /**
     * Arguments are positional and many share a type, so a swapped pair of ints or floats compiles
     * without error. In the parameter list the integer list vids_solids comes before the string
     * list ids_solids, the reverse of their field order.
     */
    public DaysStatistic(Long date,
                         Long left,
                         Long right,
                         int total_breast,
                         int total_bottle1,
                         int total_bottle2,
                         int total_bottle3,
                         float b1,
                         float b2,
                         float b3,
                         int total_solids,
                         float s1,
                         float s2,
                         float s3,
                         float s4,
                         float s5,
                         float s6,
                         ArrayList<Integer> vids_solids,
                         ArrayList<String> ids_solids,
                         float pump,
                         int total_pump,
                         long sleep,
                         int total_sleep,
                         int total_diaper,
                         int d_pee,
                         int d_poo,
                         int total_potty,
                         int pee,
                         int poo,
                         int total_stroll,
                         long stroll,
                         int total_bath,
                         int total_wash,
                         int other,
                         int develop,
                         int growth,
                         int symp,
                         int pill,
                         int temp,
                         int teeth,
                         int vacc,
                         int visit,
                         int note,
                         float max_temp) {
        // Each parameter is assigned to its field by name, so the order of these assignments does
        // not matter.
        this.date = date;
        this.left = left;
        this.right = right;
        this.total_breast = total_breast;
        this.total_bottle1 = total_bottle1;
        this.total_bottle2 = total_bottle2;
        this.total_bottle3 = total_bottle3;
        this.b1 = b1;
        this.b2 = b2;
        this.b3 = b3;
        this.total_solids = total_solids;
        this.s1 = s1;
        this.s2 = s2;
        this.s3 = s3;
        this.s4 = s4;
        this.s5 = s5;
        this.s6 = s6;
        this.ids_solids = ids_solids;
        this.vids_solids = vids_solids;
        this.pump = pump;
        this.total_pump = total_pump;
        this.sleep = sleep;
        this.total_sleep = total_sleep;
        this.total_diaper = total_diaper;
        this.d_pee = d_pee;
        this.d_poo = d_poo;
        this.total_potty = total_potty;
        this.pee = pee;
        this.poo = poo;
        this.total_stroll = total_stroll;
        this.stroll = stroll;
        this.total_bath = total_bath;
        this.total_wash = total_wash;
        this.other = other;
        this.develop = develop;
        this.growth = growth;
        this.symp = symp;
        this.pill = pill;
        this.temp = temp;
        this.teeth = teeth;
        this.vacc = vacc;
        this.visit = visit;
        this.note = note;
        // No value is range-checked anywhere in the constructor, so negative, zero or out-of-range
        // numbers, including this float, are stored unchanged.
        this.max_temp = max_temp;
    }
}
