// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves here:
// only the members the app calls. It keeps the data and draws it plainly on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/** Bars, stacked where an entry has several values. */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean fitBars;
    private boolean valueAboveBar = true;

    public BarChart(Context context) { super(context); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setFitBars(boolean enabled) { fitBars = enabled; invalidate(); }
    /**
     * Bar shadows and full-bar highlighting are accepted and ignored in this stub; MPAndroidChart
     * draws a shadow behind each bar and highlights the whole stack when these are enabled.
     */
    public void setDrawBarShadow(boolean enabled) { }
    public void setDrawValueAboveBar(boolean enabled) { valueAboveBar = enabled; }
    public void setHighlightFullBarEnabled(boolean enabled) { }

    @Override
    protected float[] dataBounds() {
        float[] b = super.dataBounds();
        float pad = fitBars ? 0.5f : 0f;
        return new float[]{b[0] - pad, b[1] + pad, Math.min(0, b[2]), b[3]};
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = 0.35f * (toX(1) - toX(0));
        paint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < mData.getDataSets().size(); s++) {
            IBarDataSet set = mData.getDataSets().get(s);
            for (BarEntry e : set.getValues()) {
                float[] vals = e.isStacked() ? e.getYVals() : new float[]{e.getY()};
                float base = 0;
                for (int i = 0; i < vals.length; i++) {
                    paint.setColor(set.getColor(i));
                    canvas.drawRect(toX(e.getX()) - half, toY(base + vals[i]), toX(e.getX()) + half, toY(base), paint);
                    if (set.isDrawValuesEnabled()) {
                        String text = mData.getValueFormatter() != null
                                ? mData.getValueFormatter().getFormattedValue(vals[i], e, s, viewPortHandler)
                                : String.valueOf(vals[i]);
                        paint.setColor(mData.getValueTextColor());
                        float y = valueAboveBar ? toY(base + vals[i]) - 2 : (toY(base) + toY(base + vals[i])) / 2;
                        canvas.drawText(text, toX(e.getX()) - paint.measureText(text) / 2, y, paint);
                    }
                    base += vals[i];
                }
            }
        }
    }

    @Override
    protected List<Object[]> legendItems() {
        List<Object[]> items = new ArrayList<>();
        for (IBarDataSet set : mData.getDataSets()) {
            String[] stack = set.getStackLabels();
            if (stack != null && stack.length > 0) {
                for (int i = 0; i < stack.length; i++) items.add(new Object[]{stack[i], set.getColor(i)});
            } else if (set.getLabel() != null && set.getLabel().length() > 0) {
                items.add(new Object[]{set.getLabel(), set.getColor(0)});
            }
        }
        return items;
    }
}
