/*
 * Holds a unique id, a colour int, an icon int and a title, all set once by the constructor.
 */
package com.brivovia.android.Items;

public class ItemSprSchedule {
    public String unic_id, title;
    public int color, icon;

    public ItemSprSchedule(String unic_id, int color, int icon, String title){
        this.unic_id = unic_id;
        this.color = color;
        this.icon = icon;
        this.title = title;
    }

}
