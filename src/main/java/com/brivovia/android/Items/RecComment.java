/*
 * Holds one comment: author id, name and avatar, body, like flag and count, timestamp, and a reply
 * id and reply name.
 */
package com.brivovia.android.Items;

public class RecComment {
    public int id, id_user, likeCount = 0, id_reply;
    public long timestamp;
    public String name, body, ava, reply_name;
    public boolean like = false;

    /**
     * The no-argument constructor leaves likeCount at 0, like false, every string null and every
     * other number 0.
     */
    public RecComment() {
    }

    public RecComment(int id, int uid, String name, String body, String ava, int likeCount, long timestamp, boolean like, int Id_reply, String Reply_name) {
        this.id = id;
        this.name = name;
        this.body = body;
        this.ava = ava;
        this.likeCount = likeCount;
        this.timestamp = timestamp;
        this.like = like;
        this.id_reply = Id_reply;
        this.reply_name = Reply_name;
        // The uid argument is stored in id_user.
        id_user = uid;

    }
}
