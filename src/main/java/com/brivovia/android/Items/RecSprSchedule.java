/*
 * Holds a name, icon and colour ints, a del flag and a unique id, with an optional upd value.
 */
package com.brivovia.android.Items;

public class RecSprSchedule {

    public String name, unic_id;
    public int color, icon, del, upd;

    /**
     * Leaves upd at its default of 0.
     */
    public RecSprSchedule(String name, int icon, int color, int del, String unic_id) {
        this.name = name;
        this.icon = icon;
        this.color = color;
        this.del = del;
        this.unic_id = unic_id;
    }

    /**
     * Same as the shorter constructor, but sets upd from the last argument.
     */
    public RecSprSchedule(String name, int icon, int color, int del, String unic_id, int upd) {
        this.name = name;
        this.icon = icon;
        this.upd = upd;
        this.color = color;
        this.del = del;
        this.unic_id = unic_id;
    }
}
