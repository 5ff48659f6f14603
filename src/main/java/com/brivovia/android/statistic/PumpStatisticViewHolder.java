/*
 * Holds the views of one pump chart row, looked up once by id when the row is inflated. The
 * adapter's bind step then sets texts, chart data and the download click handler directly.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.android.R;
import com.github.mikephil.charting.charts.BarChart;

public class PumpStatisticViewHolder extends RecyclerView.ViewHolder {
    TextView leftText, rightText, totalText, titleText, periodText;
    BarChart chart;
    ImageView downButton;
    LinearLayout chartLayout;

    public PumpStatisticViewHolder(View itemView) {
        super(itemView);
        leftText    = (TextView) itemView.findViewById(R.id.left);
        rightText   = (TextView) itemView.findViewById(R.id.right);
        totalText   = (TextView) itemView.findViewById(R.id.total);
        titleText   = (TextView) itemView.findViewById(R.id.title);
        periodText   = (TextView) itemView.findViewById(R.id.period);
        chart       = (BarChart) itemView.findViewById(R.id.chart1);
        // This icon's click listener is replaced on every bind.
        downButton  = (ImageView) itemView.findViewById(R.id.down);
        // The drawing cache of this layout, which wraps the chart, is what the download action
        // snapshots into the report bitmap.
        chartLayout     = (LinearLayout) itemView.findViewById(R.id.ll_chart);
    }
}
