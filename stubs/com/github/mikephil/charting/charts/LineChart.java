// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves here:
// only the members the app calls. It keeps the data and draws it plainly on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/** Lines through each set's entries, with optional circles on the points. */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet set : mData.getDataSets()) {
            List<Entry> values = set.getValues();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * density);
            paint.setColor(set.getColor(0));
            for (int i = 1; i < values.size(); i++) {
                canvas.drawLine(toX(values.get(i - 1).getX()), toY(values.get(i - 1).getY()),
                        toX(values.get(i).getX()), toY(values.get(i).getY()), paint);
            }
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                for (Entry e : values) canvas.drawCircle(toX(e.getX()), toY(e.getY()), 3 * density, paint);
            }
        }
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected List<Object[]> legendItems() {
        List<Object[]> items = new ArrayList<>();
        for (ILineDataSet set : mData.getDataSets()) items.add(new Object[]{set.getLabel(), set.getColor(0)});
        return items;
    }
}
