// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves here:
// only the members the app calls. It keeps the data and draws it plainly on a Canvas.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/** The chart's data sets (the caller's list, so sets added to it later are shown too). */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected List<T> dataSets;
    protected IValueFormatter valueFormatter;
    protected int valueTextColor = Color.BLACK;

    public ChartData(List<T> dataSets) { this.dataSets = dataSets; }

    public List<T> getDataSets() { return dataSets; }
    /** Bounds are taken from the sets each time they are asked for, so nothing is kept to renew. */
    public void notifyDataChanged() { }
    public void setValueFormatter(IValueFormatter f) { valueFormatter = f; }
    public IValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public int getValueTextColor() { return valueTextColor; }

    /** {xMin, xMax, yMin, yMax} over all entries; {0,0,0,0} when there are none. */
    public float[] getBounds() {
        float[] b = null;
        for (T set : dataSets) {
            for (Entry e : set.getValues()) {
                if (b == null) b = new float[]{e.getX(), e.getX(), e.getY(), e.getY()};
                b[0] = Math.min(b[0], e.getX());
                b[1] = Math.max(b[1], e.getX());
                b[2] = Math.min(b[2], e.getY());
                b[3] = Math.max(b[3], e.getY());
            }
        }
        return b == null ? new float[4] : b;
    }
}
