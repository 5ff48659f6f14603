/*
 * Holds one schedule entry: a unique id, colour and image ints, a time string, a title, a
 * description and a status.
 */
package com.brivovia.android.Items;

public class ItemSchedule {
    public String unic_id, time, title, descr;
    public int color, img, status;

    /**
     * Parameters come in a different order from the assignments, but each value still goes to the
     * field of the same name.
     */
    public ItemSchedule(String unic_id, int color, int img, String time, String title, String descr, int status){
        this.unic_id = unic_id;
        this.color = color;
        this.img = img;
        this.title = title;
        this.time = time;
        this.descr = descr;
        this.status = status;
        }

}
