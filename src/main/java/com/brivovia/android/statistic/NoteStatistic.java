package com.brivovia.android.statistic;

import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;

/**
 * Notes of one monthly window (type 1): notes per day as bars, with photo and drawing counts. The
 * type 0 row holds the totals over all windows and has no chart data.
 */
public class NoteStatistic {
    public int type;
    public String title;
    public int notes;
    public int photos;
    public int videos;
    public ArrayList<BarEntry> entries;
    public ArrayList<String> labels;
    public String period;
    /** Largest number of notes on one day of the window. */
    public int maxCount;

    public NoteStatistic(int type, String title, int notes, int photos, int videos,
                         ArrayList<BarEntry> entries, ArrayList<String> labels, String period, int maxCount) {
        this.type = type;
        this.title = title;
        this.notes = notes;
        this.photos = photos;
        this.videos = videos;
        this.entries = entries;
        this.labels = labels;
        this.period = period;
        this.maxCount = maxCount;
    }
}
