/*
 * Holds one solid-food statistic row: an int type code, title, period text and FoodStat list, all
 * set by the constructor, which stores amount as type, name as title and note as period.
 */
package com.brivovia.android.statistic;

import java.util.ArrayList;

public class SolidStatistic {
    ArrayList<FoodStat> items;

    int type;
    String title;
    String period;

    public SolidStatistic(int amount, String name, String note, ArrayList<FoodStat> foods) {
        this.type = amount;
        this.title = name;
        this.period = note;
        this.items = foods;
    }
}
