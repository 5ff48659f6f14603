package com.brivovia.android.statistic;

import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;

/**
 * Pumping of one monthly window (type 1): left and right amounts in ml, a stacked bar per day and
 * the window's bounds. The type 0 row holds the total amount over all windows in leftAmount.
 */
public class PumpStatistic {
    public int type;
    public String title;
    public float leftAmount;
    public float rightAmount;
    public ArrayList<BarEntry> entries;
    public ArrayList<String> labels;
    public String period;
    public int maxValue;
    public long periodStart;
    public long periodEnd;
    public int year;
    public int month;

    public PumpStatistic(int type, String title, float leftAmount, float rightAmount,
                         ArrayList<BarEntry> entries, ArrayList<String> labels, String period, int maxValue,
                         long periodStart, long periodEnd, int year, int month) {
        this.type = type;
        this.title = title;
        this.leftAmount = leftAmount;
        this.rightAmount = rightAmount;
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
