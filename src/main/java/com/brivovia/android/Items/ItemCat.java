/*
 * Flat holder for one entry's data: numeric ids, title and body text, an image string, author name
 * and avatar, city values, and vid, pin, anonym, mess and status ints. It also keeps a thank
 * total, like and thank data strings, baby info, and create and change times as longs.
 */
package com.brivovia.android.Items;

public class ItemCat {

    public String ava, title, body, name, imgs, like_data, thank_data, user_change, mycity, baby_info;
    public int id, id_user, vid, anonym, mess, pin, total_thanks, status, city;
    public long change, create;

    /**
     * Takes 21 positional arguments, and many share a type, such as title, body and imgs or create
     * and change. Swapping two of these still compiles, and each value is stored without checks.
     */
    public ItemCat(int id, String title, String body, String imgs, String user_change, int vid, int city,
                   int id_user, long create, long change, int anonym, int mess, String name, String ava,
                   String baby_info, int pin, int total_thanks, int status, String mycity, String like_data, String thank_data){
        this.id = id;
        this.title = title;
        this.body = body;
        this.imgs = imgs;
        this.name = name;
        this.ava = ava;

        this.user_change = user_change;
        this.vid = vid;
        this.city = city;

        this.id_user = id_user;
        this.change = change;
        this.create = create;

        this.anonym = anonym;
        this.mess = mess;

        this.baby_info = baby_info;
        this.pin = pin;
        this.total_thanks = total_thanks;
        this.status = status;
        this.mycity = mycity;
        this.like_data = like_data;
        this.thank_data = thank_data;

    }

}
