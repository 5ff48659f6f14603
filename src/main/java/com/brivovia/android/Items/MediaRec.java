/*
 * Holds a media record's vid, local path, URL, name, position, Drive id and unique id.
 */
package com.brivovia.android.Items;

public class MediaRec {

    public int vid, pos;
    public String path, url, name, driveId, unic_id;

    /**
     * pos is the fifth argument, between name and driveId.
     */
    public MediaRec(int vid, String path, String url, String name, int pos, String driveId, String unic_id){
        this.vid = vid;
        this.path = path;
        this.url = url;
        this.name = name;
        this.pos = pos;
        this.driveId = driveId;
        this.unic_id = unic_id;

    }

}
