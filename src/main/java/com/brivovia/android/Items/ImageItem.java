/*
 * Holds an image's local path, its Firebase path, a URL and an int vid, all stored as given.
 */
package com.brivovia.android.Items;

public class ImageItem {
    public String path, path_firebase, url;
    public int vid;

    public ImageItem(String path, String path_firebase, String url, int vid) {
        this.path = path;
        this.path_firebase = path_firebase;
        this.url = url;
        this.vid = vid;
    }
}
