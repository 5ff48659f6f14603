// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves here:
// only the members the app calls. It keeps the data and draws it plainly on a Canvas.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** A labelled list of entries with its colours. */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    protected List<T> values;
    protected String label;
    protected List<Integer> colors = new ArrayList<>();
    protected boolean drawValues = true;

    public DataSet(List<T> values, String label) {
        this.values = values == null ? new ArrayList<T>() : values;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    public void setColors(int... colors) {
        this.colors.clear();
        for (int c : colors) this.colors.add(c);
    }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    @Override public String getLabel() { return label; }
    @Override public List<T> getValues() { return values; }
    @Override public int getColor(int index) { return colors.get(index % colors.size()); }
    @Override public int getColorCount() { return colors.size(); }
    @Override public boolean isDrawValuesEnabled() { return drawValues; }
}
