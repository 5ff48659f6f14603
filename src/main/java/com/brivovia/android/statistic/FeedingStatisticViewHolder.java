/*
 * Caches the views of one feeding statistic card so FeedingStatisticAdapter can bind them
 * directly. Every lookup runs once, when the holder is created. Each cast requires item_feed_stat
 * to hold a view of that exact type under that id. downView starts the report, and chartLayout is
 * the container whose drawing cache supplies the report bitmap.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.android.R;
import com.github.mikephil.charting.charts.BarChart;

public class FeedingStatisticViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shows the breast count.
     */
    TextView breastView;
    TextView bottleView;
    TextView solidView;
    /**
     * Shows the breast, bottle and solid counts added together.
     */
    TextView totalView;
    TextView titleView;
    TextView periodView;
    /**
     * A stacked bar chart whose segments follow the breast, bottle and solid order.
     */
    BarChart chartView;
    ImageView downView;
    /**
     * Snapshotted as a whole when the download icon is tapped, so everything inside it appears in
     * the report image.
     */
    LinearLayout chartLayout;

    public FeedingStatisticViewHolder(View itemView) {
        super(itemView);
        breastView = (TextView) itemView.findViewById(R.id.breast);
        bottleView = (TextView) itemView.findViewById(R.id.bottle);
        solidView = (TextView) itemView.findViewById(R.id.solid);
        totalView = (TextView) itemView.findViewById(R.id.total);
        titleView = (TextView) itemView.findViewById(R.id.title);
        periodView = (TextView) itemView.findViewById(R.id.period);
        chartView = (BarChart) itemView.findViewById(R.id.chart1);
        downView = (ImageView) itemView.findViewById(R.id.down);
        chartLayout = (LinearLayout) itemView.findViewById(R.id.ll_chart);
    }
}
