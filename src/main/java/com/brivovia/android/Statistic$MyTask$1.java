/*
 * Touch listener that lets the user drag a view sideways inside a RelativeLayout by rewriting its
 * left margin. After every touch event it invalidates the enclosing Statistic's time layout so
 * that layout redraws.
 */
package com.brivovia.android;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class Statistic$MyTask$1 implements View.OnTouchListener {
    /**
     * Gap between the finger's raw x and the view's left margin at touch-down, kept so the view
     * follows the finger without jumping.
     */
    public int _xDelta;
    public int _yDelta;
    final Statistic.MyTask this$1;

    Statistic$MyTask$1(Statistic.MyTask task) {
        super();
        this.this$1 = task;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        RelativeLayout.LayoutParams lParams;
        int X = ((int) event.getRawX());
        int Y = ((int) event.getRawY());
        // Masking with 0xFF keeps only the action code: 0 is ACTION_DOWN and 2 is ACTION_MOVE; any
        // other action just falls through to the redraw.
        switch(event.getAction() & 0xFF) {
            case 0: {
                this._xDelta = X - ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin;
                break;
            }
            case 2: {
                lParams = ((RelativeLayout.LayoutParams) view.getLayoutParams());
                // E.g. touch-down at raw X 300 with left margin 100 gives a delta of 200; moving
                // to X 350 then sets the margin to 150.
                lParams.leftMargin = X - this._xDelta;
                lParams.rightMargin = -250;
                lParams.bottomMargin = -250;
                view.setLayoutParams(lParams);
                break;
            }
        }

        ((LinearLayout) this.this$1.this$0.findViewById(R.id.time)).invalidate();
        // Returning true consumes the event, so the view keeps receiving the move events that
        // follow the down event.
        return true;
    }
}
