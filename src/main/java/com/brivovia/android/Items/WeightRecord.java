/*
 * Holds six strings, date, age, w, h, he and ids, so all values are kept as text.
 */
package com.brivovia.android.Items;

public class WeightRecord {

    public String date, w, h, he, ids, age;

    /**
     * age is the second argument, after date.
     */
    public WeightRecord(String date, String age, String w, String h, String he, String ids){
        this.date = date;
        this.age = age;
        this.w = w;
        this.h = h;
        this.he = he;
        this.ids = ids;
       }

}
