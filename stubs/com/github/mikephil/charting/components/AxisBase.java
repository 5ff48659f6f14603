// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves here:
// only the members the app calls. It keeps the data and draws it plainly on a Canvas.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/** An axis: its range (fixed or taken from the data), label count and label formatter. */
public abstract class AxisBase extends ComponentBase {
    protected IAxisValueFormatter formatter;
    protected boolean customMin, customMax;
    public float mAxisMinimum, mAxisMaximum;
    protected int labelCount = 6;
    protected float gridDashLength;
    protected float granularity;

    public void setValueFormatter(IAxisValueFormatter f) { formatter = f; }
    public IAxisValueFormatter getValueFormatter() { return formatter; }

    public void setAxisMinimum(float min) { customMin = true; mAxisMinimum = min; }
    public void setAxisMaximum(float max) { customMax = true; mAxisMaximum = max; }
    /** Old name of setAxisMinimum. */
    public void setAxisMinValue(float min) { setAxisMinimum(min); }
    /** Old name of setAxisMaximum. */
    public void setAxisMaxValue(float max) { setAxisMaximum(max); }
    /** Range maximum from the data again. */
    public void resetAxisMaximum() { customMax = false; }
    public void setLabelCount(int count, boolean force) { labelCount = Math.max(2, count); }
    public int getLabelCount() { return labelCount; }
    /** Least step between labels; labels here always split the range evenly by their count. */
    public void setGranularity(float g) { granularity = g; }
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) { gridDashLength = lineLength; }

    /** Range from the data unless one was set. */
    public void calculate(float dataMin, float dataMax) {
        if (!customMin) mAxisMinimum = dataMin;
        if (!customMax) mAxisMaximum = dataMax;
        if (mAxisMaximum <= mAxisMinimum) mAxisMaximum = mAxisMinimum + 1f;
    }

    public String getFormattedLabel(float value) {
        if (formatter != null) return formatter.getFormattedValue(value, this);
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(Math.round(value * 10f) / 10f);
    }
}
