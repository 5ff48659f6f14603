/*
 * Holds a user's name and description, access and role ints, a key, a permission id and an
 * accepted flag.
 */
package com.brivovia.android.Items;

public class UserRecord {

    public String name, descr, key, permissionId;
    public int access, role;
    public boolean accept;

    /**
     * The argument r is stored in role, and p_id in permissionId.
     */
    public UserRecord(String name, String descr,  int access, int r, String key, String p_id, boolean accept){
        this.name = name;
        this.descr = descr;
        this.access = access;
        this.role = r;
        this.key = key;
        this.permissionId = p_id;
        this.accept = accept;
    }
}
