/*
 * Carries the same fields as ItemSchedule and adds day, header, vid and active ints plus a date
 * string.
 */
package com.brivovia.android.Items;

public class ItemTodaySchedule {
    public String unic_id, time, title, descr, date;
    public int color, img, status, vid, day, active, header;

    /**
     * The short parameter names map to fields: h to header, dat to date and v to vid. The first
     * three arguments are day, h and dat, ahead of the schedule fields.
     */
    public ItemTodaySchedule(int day, int h, String dat, String unic_id, int color, int img, String time, String title, String descr, int v, int status, int active){
        this.unic_id = unic_id;
        this.color = color;
        this.img = img;
        this.title = title;
        this.time = time;
        this.descr = descr;
        this.header = h;
        this.date = dat;
        this.vid = v;
        this.status = status;
        this.day = day;
        this.active = active;

    }

}
