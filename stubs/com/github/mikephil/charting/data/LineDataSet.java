// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves here:
// only the members the app calls. It keeps the data and draws it plainly on a Canvas.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private Integer circleColor;
    private boolean dashed;

    public LineDataSet(List<Entry> values, String label) { super(values, label); }

    public void setLineWidth(float width) { lineWidth = width; }
    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
    public void setCircleColor(int color) { circleColor = color; }
    public void enableDashedLine(float lineLength, float spaceLength, float phase) { dashed = true; }
    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) { }

    @Override public float getLineWidth() { return lineWidth; }
    @Override public boolean isDrawCirclesEnabled() { return drawCircles; }
    @Override public int getCircleColor() { return circleColor == null ? getColor(0) : circleColor; }
    @Override public boolean isDashedLineEnabled() { return dashed; }
}
