package com.brivovia.android.statistic;

import java.util.ArrayList;

/**
 * Keeps the given foods list itself, so later changes to it show here.
 */
public class SolidStatistic {
    ArrayList<FoodStat> foods;

    int amount;
    String name;
    String note;

    public SolidStatistic(int amount, String name, String note, ArrayList<FoodStat> foods) {
        this.amount = amount;
        this.name = name;
        this.note = note;
        this.foods = foods;
    }
}
