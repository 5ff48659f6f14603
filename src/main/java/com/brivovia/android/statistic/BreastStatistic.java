package com.brivovia.android.statistic;

import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;

/**
 * Breastfeeding of one monthly window (type 1): left and right durations in milliseconds, a
 * stacked left/right bar per day, the number of feeds and the window's bounds. The type 0 row holds
 * the left and right totals over all windows.
 */
public class BreastStatistic {
    public int type;
    public String title;
    public long leftDuration;
    public long rightDuration;
    public ArrayList<BarEntry> entries;
    public ArrayList<String> labels;
    public String period;
    public int maxValue;
    public int count;
    public long periodStart;
    public long periodEnd;
    public int year;
    public int month;

    public BreastStatistic(int type, String title, long leftDuration, long rightDuration,
                           ArrayList<BarEntry> entries, ArrayList<String> labels, String period, int maxValue,
                           int count, long periodStart, long periodEnd, int year, int month) {
        this.type = type;
        this.title = title;
        this.leftDuration = leftDuration;
        this.rightDuration = rightDuration;
        this.entries = entries;
        this.labels = labels;
        this.period = period;
        this.maxValue = maxValue;
        this.count = count;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
        this.year = year;
        this.month = month;
    }
}
