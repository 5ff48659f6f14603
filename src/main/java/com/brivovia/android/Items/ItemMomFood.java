/*
 * Holds a named food entry with a description, a unique id, a numeric id, a vid and upd and del
 * int flags.
 */
package com.brivovia.android.Items;

public class ItemMomFood {
    public String name;
    public String descr;
    public String unic_id;
    public int vid, id, upd, del;

    /**
     * id comes before vid, and name before descr, in the argument order.
     */
    public ItemMomFood(int id, int vid, String name, String descr, String unic_id, int upd, int del){
        this.id = id;
        this.vid = vid;
        this.descr = descr;
        this.name = name;
        this.unic_id = unic_id;
        this.upd = upd;
        this.del = del;

    }

}
