/*
 * Holds a bookmarked post's id, category and age. The constructor takes the post id first and
 * stores category in cat.
 */
package com.brivovia.android.Items;

public class ItemBookmark {
    public int cat, id_post, age;


    public ItemBookmark(int id_post, int category, int age){
        cat = category;
        this.id_post = id_post;
        this.age = age;

    }

}
