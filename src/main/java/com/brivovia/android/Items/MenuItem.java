/*
 * Holds a menu entry's id, colour and drawable ints and its title string.
 */
package com.brivovia.android.Items;

public class MenuItem {

    public int id, color, drawable;
    public String title;

    public MenuItem(int id, int color, int drawable, String title){
        this.id = id;
        this.color = color;
        this.drawable = drawable;
        this.title = title;
    }

}
