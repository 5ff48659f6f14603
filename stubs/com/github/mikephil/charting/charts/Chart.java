// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves here:
// only the members the app calls. It keeps the data and draws it plainly on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Base view: data, description, legend and border. */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected Description description = new Description();
    protected Legend legend = new Legend();
    protected ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected boolean drawBorders;
    protected int borderColor = Color.BLACK;
    protected float borderWidth = 1f;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density;

    public Chart(Context context) { this(context, null); }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(10f * density);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() { return mData; }

    /** null hides the description. */
    public void setDescription(Description d) {
        description = d;
        invalidate();
    }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public void setDrawBorders(boolean enabled) { drawBorders = enabled; }
    public void setBorderColor(int color) { borderColor = color; }
    public void setBorderWidth(float width) { borderWidth = width; }
    /**
     * Pinch zoom and the grid background are accepted and ignored in this stub; MPAndroidChart
     * uses them to scale both axes together and to fill the area behind the grid.
     */
    public void setPinchZoom(boolean enabled) { }
    public void setDrawGridBackground(boolean enabled) { }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            paint.setColor(Color.GRAY);
            canvas.drawText("No chart data available.", getWidth() / 4f, getHeight() / 2f, paint);
            return;
        }
        drawChart(canvas);
        if (description != null && description.isEnabled() && description.getText().length() > 0) {
            paint.setColor(description.getTextColor());
            paint.setStyle(Paint.Style.FILL);
            float w = paint.measureText(description.getText());
            canvas.drawText(description.getText(), getWidth() - w - 4 * density, getHeight() - 4 * density, paint);
        }
    }

    protected abstract void drawChart(Canvas canvas);
}
