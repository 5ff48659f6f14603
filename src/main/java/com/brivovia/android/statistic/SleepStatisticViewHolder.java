/*
 * Holds the views of one sleep chart row, looked up once by id when the row is inflated. The
 * adapter's bind step then fills texts and chart data and attaches the download handler directly.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.android.R;
import com.github.mikephil.charting.charts.BarChart;

public class SleepStatisticViewHolder extends RecyclerView.ViewHolder {
    TextView averageText, totalText, totalTimesText, titleText, periodText;
    BarChart chart;
    ImageView downButton;
    LinearLayout chartLayout;

    public SleepStatisticViewHolder(View itemView) {
        super(itemView);
        averageText    = (TextView) itemView.findViewById(R.id.average);
        // Shows the entry's count as text, not as a duration.
        totalTimesText = (TextView) itemView.findViewById(R.id.total_times);
        totalText      = (TextView) itemView.findViewById(R.id.total);
        titleText      = (TextView) itemView.findViewById(R.id.title);
        periodText     = (TextView) itemView.findViewById(R.id.period);
        chart          = (BarChart) itemView.findViewById(R.id.chart1);
        downButton     = (ImageView) itemView.findViewById(R.id.down);
        // The drawing cache of this layout, which wraps the chart, is what the download click
        // snapshots into the report bitmap.
        chartLayout    = (LinearLayout) itemView.findViewById(R.id.ll_chart);
    }
}
