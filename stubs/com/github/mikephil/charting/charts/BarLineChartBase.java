// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves here:
// only the members the app calls. It keeps the data and draws it plainly on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

import java.util.List;

/** Axes, grid, legend: the data itself is drawn by the subclass. */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    protected XAxis xAxis = new XAxis();
    protected YAxis axisLeft = new YAxis();
    protected YAxis axisRight = new YAxis();

    public BarLineChartBase(Context context) { super(context); }
    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }

    /** Bars start at zero and are half a unit wide either side. */
    protected float[] dataBounds() { return mData.getBounds(); }

    protected float toX(float x) {
        RectF r = viewPortHandler.contentRect;
        return r.left + (x - xAxis.mAxisMinimum) / (xAxis.mAxisMaximum - xAxis.mAxisMinimum) * r.width();
    }

    protected float toY(float y) {
        RectF r = viewPortHandler.contentRect;
        return r.bottom - (y - axisLeft.mAxisMinimum) / (axisLeft.mAxisMaximum - axisLeft.mAxisMinimum) * r.height();
    }

    /**
     * axisRight can be configured but is never drawn in this stub, while MPAndroidChart draws the
     * right axis whenever it is enabled.
     */
    @Override
    protected void drawChart(Canvas canvas) {
        float[] b = dataBounds();
        xAxis.calculate(b[0], b[1]);
        axisLeft.calculate(b[2], b[3]);
        float text = paint.getTextSize();
        float legendHeight = legend.isEnabled() ? text * 2 : 0;
        viewPortHandler.contentRect.set(text * 3.5f, text, getWidth() - text, getHeight() - text * 2 - legendHeight);
        RectF r = viewPortHandler.contentRect;

        paint.setStyle(Paint.Style.FILL);
        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getTextColor());
            int n = axisLeft.getLabelCount();
            for (int i = 0; i < n; i++) {
                float v = axisLeft.mAxisMinimum + (axisLeft.mAxisMaximum - axisLeft.mAxisMinimum) * i / (n - 1);
                canvas.drawText(axisLeft.getFormattedLabel(v), 2, toY(v) + text / 3, paint);
                canvas.drawLine(r.left, toY(v), r.right, toY(v), gridPaint());
            }
        }
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getTextColor());
            int first = (int) Math.ceil(xAxis.mAxisMinimum);
            int last = (int) Math.floor(xAxis.mAxisMaximum);
            int step = Math.max(1, (last - first + 1) / 8);
            for (int x = first; x <= last; x += step) {
                String label;
                try {
                    label = xAxis.getFormattedLabel(x);
                } catch (IndexOutOfBoundsException e) {
                    continue;
                }
                canvas.drawText(label, toX(x) - paint.measureText(label) / 2, r.bottom + text * 1.2f, paint);
            }
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            paint.setStrokeWidth(borderWidth);
            canvas.drawRect(r, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        drawData(canvas);
        if (legend.isEnabled()) {
            float x = r.left;
            float y = getHeight() - text * 0.8f;
            List<Object[]> items = legendItems();
            for (Object[] item : items) {
                paint.setColor((Integer) item[1]);
                canvas.drawRect(x, y - text * 0.8f, x + text * 0.8f, y, paint);
                x += text;
                paint.setColor(legend.getTextColor());
                canvas.drawText((String) item[0], x, y, paint);
                x += paint.measureText((String) item[0]) + text;
            }
        }
    }

    /**
     * Grid lines here always use this fixed faint colour, unlike MPAndroidChart, which takes each
     * axis's grid colour and can turn grid lines off.
     */
    private Paint gridPaint() {
        Paint p = new Paint();
        p.setColor(0x22000000);
        return p;
    }

    /** {label, colour} pairs. */
    protected abstract List<Object[]> legendItems();

    protected abstract void drawData(Canvas canvas);
}
