/*
 * Mutable data holder for one post, with identifiers, category, texts, like and message counters,
 * a timestamp, an array of image strings, author fields and a flag. All fields are public except
 * flagged, which is package-private.
 */
package com.brivovia.android;

public class PinPost {
    public int id;
    public int age;
    public int cat;
    public String title;
    public String descr;
    public String source;
    public int likeCount = 0;
    public int messCount = 0;
    public long timestamp;
    public String[] imgs;
    boolean flagged = false;
    public String name;
    public  String ava;
    public String str_img;

    /**
     * Leaves both counters at 0, flagged false and every object field null.
     */
    public PinPost() {

    }

    /**
     * Assigns every field as given, storing the imgs array by reference.
     */
    public PinPost(int id, int age, int cat, String title, String descr, String source, int likeCount, int messCount, long timestamp, String[] imgs, boolean flagged, String name, String ava, String str_img)
    {
        this.id = id;
        this.age = age;
        this.cat = cat;
        this.title = title;
        this.descr = descr;
        this.source = source;
        this.likeCount = likeCount;
        this.messCount= messCount;
        this.timestamp = timestamp;
        this.imgs = imgs;
        this.flagged = flagged;
        this.name = name;
        this.ava = ava;
        this.str_img = str_img;
    }
}
