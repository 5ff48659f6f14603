// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves here:
// only the members the app calls. It keeps the data and draws it plainly on a Canvas.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The chart's content area. */
public class ViewPortHandler {
    public final RectF contentRect = new RectF();
}
