/*
 * Looks up a potty chart card's views once: the pee, poo, target and total counts, the title, the
 * period, the bar chart, the download icon and the chart container. PottyStatisticAdapter copies
 * that container into the report bitmap when the icon is clicked.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.android.R;
import com.github.mikephil.charting.charts.BarChart;

public class PottyStatisticViewHolder extends RecyclerView.ViewHolder {

    TextView pee, target, poo, total, title, period;
    BarChart chart;
    ImageView down;
    LinearLayout chartContainer;

    public PottyStatisticViewHolder(View itemView) {
        super(itemView);
        pee = itemView.findViewById(R.id.pee);
        target = itemView.findViewById(R.id.target);
        poo = itemView.findViewById(R.id.poo);
        total = itemView.findViewById(R.id.total);
        title = itemView.findViewById(R.id.title);
        period = itemView.findViewById(R.id.period);
        chart = itemView.findViewById(R.id.chart1);
        down = itemView.findViewById(R.id.down);
        // The chart container is the view captured as a bitmap when the down icon is clicked.
        chartContainer = itemView.findViewById(R.id.ll_chart);
    }
}
