// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves here:
// only the members the app calls. It keeps the data and draws it plainly on a Canvas.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private boolean drawZeroLine = true;
    private boolean limitLinesBehind;

    public void setDrawZeroLine(boolean draw) { drawZeroLine = draw; }
    public void setDrawLimitLinesBehindData(boolean behind) { limitLinesBehind = behind; }
}
