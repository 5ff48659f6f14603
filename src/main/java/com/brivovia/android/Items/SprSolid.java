/*
 * Holds an entry's id and vid, local path, Drive id, name, unit code, unique id and upd and del
 * flags. ItemSolid refers to one of these.
 */
package com.brivovia.android.Items;

public class SprSolid {

    public int id, vid, unit, upd, del;
    public String path, drive_id, name, unic_id;

    /**
     * Argument order is id, vid, path, drive_id, name, unit, unic_id, upd, del.
     */
    public SprSolid(int id, int vid, String path, String drive_id, String name, int unit, String unic_id, int upd, int del){
        this.id = id;
        this.vid = vid;
        this.path = path;
        this.drive_id = drive_id;
        this.name = name;
        this.unit = unit;
        this.unic_id = unic_id;
        this.upd = upd;
        this.del = del;
    }
}
