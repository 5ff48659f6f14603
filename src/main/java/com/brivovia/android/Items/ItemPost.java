/*
 * Post reference with the same fields as ItemBookmark plus a Firebase server-timestamp
 * placeholder.
 */
package com.brivovia.android.Items;

import com.google.firebase.database.ServerValue;

import java.util.Map;

public class ItemPost {
    public int cat, id_post, age;
    public  Map<String, String> timestamp_fibase;

    public ItemPost(int id_post, int category, int age){
        cat = category;
        this.id_post = id_post;
        this.age = age;
        // Firebase replaces ServerValue.TIMESTAMP with the server's time when this object is
        // written.
        timestamp_fibase = ServerValue.TIMESTAMP;

    }

}
