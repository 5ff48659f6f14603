package com.brivovia.android.statistic;

import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;

/**
 * Bottle feeds of one monthly window (type 1): the amounts in ml of the three bottle kinds, a
 * stacked bar per day and the window's bounds. The type 0 row holds the totals over all windows.
 */
public class BottleStatistic {
    public int type;
    public String title;
    public float firstAmount;
    public float secondAmount;
    public float thirdAmount;
    public ArrayList<BarEntry> entries;
    public ArrayList<String> labels;
    public String period;
    public int maxValue;
    public long periodStart;
    public long periodEnd;
    public int year;
    public int month;

    public BottleStatistic(int type, String title, float firstAmount, float secondAmount, float thirdAmount,
                           ArrayList<BarEntry> entries, ArrayList<String> labels, String period, int maxValue,
                           long periodStart, long periodEnd, int year, int month) {
        this.type = type;
        this.title = title;
        this.firstAmount = firstAmount;
        this.secondAmount = secondAmount;
        this.thirdAmount = thirdAmount;
        this.entries = entries;
        this.labels = labels;
        this.period = period;
        this.maxValue = maxValue;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
        this.year = year;
        this.month = month;
    }
}
