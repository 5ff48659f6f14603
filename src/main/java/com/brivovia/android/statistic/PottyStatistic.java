package com.brivovia.android.statistic;

import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;

/**
 * Potty visits of one monthly window: pee and poo counts, the visits that hit the potty (target)
 * out of all visits (total), a stacked bar per day and the window's bounds for the report.
 */
public class PottyStatistic {
    public int type;
    public String title;
    public int pee;
    public int poo;
    public int target;
    public int total;
    public ArrayList<BarEntry> entries;
    public ArrayList<String> labels;
    public String period;
    /** Largest day total of the window. */
    public int maxCount;
    public long reportFirstArg;
    public long reportSecondArg;
    public int year;
    public int month;

    public PottyStatistic(int type, String title, int pee, int poo, int target, int total,
                          ArrayList<BarEntry> entries, ArrayList<String> labels, String period, int maxCount,
                          long reportFirstArg, long reportSecondArg, int year, int month) {
        this.type = type;
        this.title = title;
        this.pee = pee;
        this.poo = poo;
        this.target = target;
        this.total = total;
        this.entries = entries;
        this.labels = labels;
        this.period = period;
        this.maxCount = maxCount;
        this.reportFirstArg = reportFirstArg;
        this.reportSecondArg = reportSecondArg;
        this.year = year;
        this.month = month;
    }
}
