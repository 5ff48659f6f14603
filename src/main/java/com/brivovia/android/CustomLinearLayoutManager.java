/*
 * Measures a RecyclerView so that it fits its items. onMeasure binds and measures every item
 * through measureScrapChild, adds up their sizes along the scrolling axis and takes the other
 * dimension from the first item. The shared mMeasuredDimension array carries each width and height
 * back between the two methods.
 */
package com.brivovia.android;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class CustomLinearLayoutManager extends LinearLayoutManager {
    /**
     * Reused output buffer: index 0 is the width and index 1 the height, each including margins.
     */
    private int[] mMeasuredDimension = new int[2];

    public CustomLinearLayoutManager(Context context, int orientation,
                                     boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                                   int heightSpec, int[] measuredDimension) {
        // Fetches and binds the item for this position so it is measured with its real content,
        // then gives it back to the recycler.
        View view = recycler.getViewForPosition(position);
        recycler.bindViewToPosition(view, position);

        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            // Each child spec is built from the parent spec, this manager's padding and the item's
            // own layout size.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(), p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    getPaddingTop() + getPaddingBottom(), p.height);

            view.measure(childWidthSpec, childHeightSpec);
            measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            recycler.recycleView(view);
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);


        int measuredWidth = 0;
        int measuredHeight = 0;

        // Every item is measured, so the cost grows with the item count; with no items both sizes
        // stay 0.
        for (int i = 0; i <getItemCount() ; i++) {
            if (getOrientation() == 0) {//Horizontal
                measureScrapChild(recycler,i,View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                        heightSpec,
                        mMeasuredDimension);
                measuredWidth+=mMeasuredDimension[0];
                // The cross-axis size comes from the first item only.
                if (i==0){
                    measuredHeight= mMeasuredDimension[1];
                }
            } else {//Vertical
                measureScrapChild(recycler,i,
                        widthSpec,
                        View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                        mMeasuredDimension);
                measuredHeight+=mMeasuredDimension[1];
                if (i==0){
                    measuredWidth= mMeasuredDimension[0];
                }
            }
        }

        // An EXACTLY spec wins; otherwise the summed size is used, so three vertical items 48 px
        // tall give 144.
        int width = widthMode == View.MeasureSpec.EXACTLY ? widthSize : measuredWidth;
        int height = heightMode == View.MeasureSpec.EXACTLY ? heightSize : measuredHeight;

        setMeasuredDimension(width, height);
    }
}
