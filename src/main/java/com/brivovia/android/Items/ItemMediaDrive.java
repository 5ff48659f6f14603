/*
 * Holds a media entry's unique id, path, Drive id and row id, plus three boxed Integer codes: v,
 * vid and del.
 */
package com.brivovia.android.Items;

public class ItemMediaDrive {
    public String unic_id;
    public String path;
    public String drive_id;
    public String id_row;
    /**
     * These are boxed Integers, so they may be null, and unboxing a null one into an int throws
     * NullPointerException.
     */
    public Integer v, vid, del;

    public ItemMediaDrive(String unic_id, String path, String drive_id, String id_row, Integer v, Integer vid, Integer del){
        this.unic_id = unic_id;
        this.path = path;
        this.drive_id = drive_id;
        this.id_row = id_row;
        this.v = v;
        this.vid = vid;
        this.del = del;

    }

}
