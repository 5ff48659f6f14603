/*
 * Caches references to the child views of one statistic list row, so a RecyclerView adapter can
 * fill the row without looking views up again. Every lookup runs once, when the holder is built
 * from the inflated row view.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.android.R;
import com.github.mikephil.charting.charts.BarChart;

public class BreastStatisticViewHolder extends RecyclerView.ViewHolder {
    TextView leftValue;
    TextView rightValue;
    TextView averageValue;
    TextView totalValue;
    TextView titleText;
    TextView periodText;
    BarChart chart;
    ImageView arrowImage;
    LinearLayout chartLayout;

    /**
     * Expects v to contain views with all nine ids; any id not found leaves its field null, and
     * the failure only shows later when that field is used.
     */
    public BreastStatisticViewHolder(View v) {
        super(v);
        leftValue = v.findViewById(R.id.left);
        rightValue = v.findViewById(R.id.right);
        averageValue = v.findViewById(R.id.average);
        totalValue = v.findViewById(R.id.total);
        titleText = v.findViewById(R.id.title);
        periodText = v.findViewById(R.id.period);
        chart = (BarChart) v.findViewById(R.id.chart1);
        arrowImage = v.findViewById(R.id.down);
        chartLayout = v.findViewById(R.id.ll_chart);
    }
}
