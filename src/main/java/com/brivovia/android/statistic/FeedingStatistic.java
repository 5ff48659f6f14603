package com.brivovia.android.statistic;

import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;

/**
 * Feedings of one monthly window (type 1): breast, bottle and solids counts, a stacked bar per day,
 * and the window's bounds for the PDF report. The type 0 row holds the counts over all windows.
 */
public class FeedingStatistic {
    public int type;
    public String title;
    public int breast;
    public int bottle;
    public int solid;
    public ArrayList<BarEntry> entries;
    public ArrayList<String> labels;
    public String period;
    /** Largest day total of the window. */
    public int maxValue;
    public long rangeStart;
    public long rangeEnd;
    /** Age in years and months at the window, used in the report's file name. */
    public int year;
    public int month;

    public FeedingStatistic(int type, String title, int breast, int bottle, int solid,
                            ArrayList<BarEntry> entries, ArrayList<String> labels, String period, int maxValue,
                            long rangeStart, long rangeEnd, int year, int month) {
        this.type = type;
        this.title = title;
        this.breast = breast;
        this.bottle = bottle;
        this.solid = solid;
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
