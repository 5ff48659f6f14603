/*
 * Holds four strings for a story: title, author, content and URL, stored as given.
 */
package com.brivovia.android.Items;

public class ItemStory {
    public String title, author, content, url;

    public ItemStory(String title, String author, String content, String url) {
        this.title = title;
        this.author = author;
        this.content = content;
        this.url = url;
    }

}
