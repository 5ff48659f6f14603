/*
 * Holds one forum comment: author id, name and avatar, body, like and thank flags and counts,
 * recipient id and name, an image string, status, baby info, city, post id, a thank total, a del
 * flag, header text and a vid.
 */
package com.brivovia.android.Items;

public class RecForumComment {
    public int id, id_user, likeCount = 0, id_recipient, status, id_post, total_thanks, del,
            thankCount = 0, vid;
    public long timestamp;
    public String name, body, ava, name_recipient, img, baby_info, city, text_header;
    public boolean like = false;
    public boolean thank = false;

    /**
     * The no-argument constructor leaves likeCount and thankCount at 0, like and thank false, and
     * all strings null.
     */
    public RecForumComment() {
    }

    /**
     * Takes 20 positional arguments, starting with Text_header. thankCount and total_thanks are
     * separate ints stored from separate arguments. vid is not set here, so it stays 0.
     */
    public RecForumComment(String Text_header, int id, int id_user, String name, String body, String ava, int likeCount,
                           int thankCount, long timestamp, boolean like, boolean thank,
                           int id_recipient, String name_recipient, String img, int status,
                           String baby_info, String city, int id_post, int total_thanks, int del) {
        this.id = id;
        this.name = name;
        this.body = body;
        this.ava = ava;
        this.likeCount = likeCount;
        this.thankCount = thankCount;
        this.timestamp = timestamp;
        this.like = like;
        this.thank = thank;
        this.id_recipient = id_recipient;
        this.name_recipient = name_recipient;
        this.id_user = id_user;
        this.img = img;

        this.status = status;
        this.baby_info = baby_info;
        this.city = city;
        this.id_post = id_post;
        this.total_thanks = total_thanks;
        this.del = del;
        this.text_header = Text_header;

    }
}
