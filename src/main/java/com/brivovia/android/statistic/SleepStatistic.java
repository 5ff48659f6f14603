package com.brivovia.android.statistic;

import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;

/**
 * Sleep (or stroll) of one monthly window: total duration in milliseconds, a bar per day, the
 * number of days with any (the divisor of the daily average), the number of records and the
 * window's bounds.
 */
public class SleepStatistic {
    public int type;
    public String title;
    public long totalDuration;
    public ArrayList<BarEntry> entries;
    public ArrayList<String> labels;
    public String period;
    public int maxValue;
    public int averageDivisor;
    public int count;
    public long periodStart;
    public long periodEnd;
    public int year;
    public int month;

    public SleepStatistic(int type, String title, long totalDuration, ArrayList<BarEntry> entries,
                          ArrayList<String> labels, String period, int maxValue, int averageDivisor, int count,
                          long periodStart, long periodEnd, int year, int month) {
        this.type = type;
        this.title = title;
        this.totalDuration = totalDuration;
        this.entries = entries;
        this.labels = labels;
        this.period = period;
        this.maxValue = maxValue;
        this.averageDivisor = averageDivisor;
        this.count = count;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
        this.year = year;
        this.month = month;
    }
}
