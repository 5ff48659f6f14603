/*
 * Caches the views of one diaper statistic card so onBindViewHolder can fill them without
 * searching the layout again. Each lookup happens once, when the holder is created. The casts
 * require item_diaper_stat to contain views of these exact types under these ids. chartLayout is
 * the container that gets snapshotted for the report, and downView is the icon that triggers it.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.android.R;
import com.github.mikephil.charting.charts.BarChart;

public class DiaperStatisticViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shows the pee count.
     */
    TextView peeView;
    /**
     * Shows the peePoo count.
     */
    TextView peePooView;
    TextView pooView;
    /**
     * Shows the sum of the three counts, not a stored field.
     */
    TextView totalView;
    TextView titleView;
    TextView periodView;
    /**
     * A stacked bar chart whose three stack segments match the three counts.
     */
    BarChart chartView;
    ImageView downView;
    /**
     * The container whose drawing cache becomes the report bitmap. It wraps the chart, so the
     * snapshot includes more than the chart view.
     */
    LinearLayout chartLayout;

    public DiaperStatisticViewHolder(View itemView) {
        super(itemView);
        peeView = (TextView) itemView.findViewById(R.id.pee);
        peePooView = (TextView) itemView.findViewById(R.id.pee_poo);
        pooView = (TextView) itemView.findViewById(R.id.poo);
        totalView = (TextView) itemView.findViewById(R.id.total);
        titleView = (TextView) itemView.findViewById(R.id.title);
        periodView = (TextView) itemView.findViewById(R.id.period);
        chartView = (BarChart) itemView.findViewById(R.id.chart1);
        downView = (ImageView) itemView.findViewById(R.id.down);
        chartLayout = (LinearLayout) itemView.findViewById(R.id.ll_chart);
    }
}
