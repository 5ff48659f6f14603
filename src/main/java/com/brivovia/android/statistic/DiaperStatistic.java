package com.brivovia.android.statistic;

import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;

/**
 * Nappies of one monthly window (type 1): pee, poo and pee-and-poo counts, a stacked bar per day
 * and the window's bounds. The type 0 row holds the number of nappies over all windows in pee.
 */
public class DiaperStatistic {
    public int type;
    public String title;
    public int pee;
    public int poo;
    public int peePoo;
    public ArrayList<BarEntry> entries;
    public ArrayList<String> labels;
    public String period;
    /** Largest day total of the window. */
    public int maxValue;
    public long rangeStart;
    public long rangeEnd;
    public int year;
    public int month;

    public DiaperStatistic(int type, String title, int pee, int poo, int peePoo,
                           ArrayList<BarEntry> entries, ArrayList<String> labels, String period, int maxValue,
                           long rangeStart, long rangeEnd, int year, int month) {
        this.type = type;
        this.title = title;
        this.pee = pee;
        this.poo = poo;
        this.peePoo = peePoo;
        this.entries = entries;
        this.labels = labels;
        this.period = period;
        this.maxValue = maxValue;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.year = year;
        this.month = month;
    }
}
