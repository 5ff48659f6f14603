/*
 * Holds the views of one bottle statistic card, each looked up once by id when the holder is
 * created. These are the title, the period and three amount labels, the bar chart, the download
 * icon, and the layout whose drawing cache supplies the chart image for reports.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.android.R;
import com.github.mikephil.charting.charts.BarChart;

public class BottleStatisticViewHolder extends RecyclerView.ViewHolder {

	LinearLayout chartLayout;
	TextView titleView, periodView, label1, label2, label3;
	ImageView downButton;
	BarChart chart;
	
	public BottleStatisticViewHolder(View itemView) {
		
		super(itemView);
		
		label1 = (TextView) itemView.findViewById(R.id.b1);
		label2 = (TextView) itemView.findViewById(R.id.b2);
		label3 = (TextView) itemView.findViewById(R.id.b3);
		titleView = (TextView) itemView.findViewById(R.id.title);
		periodView = (TextView) itemView.findViewById(R.id.period);
		chart = (BarChart) itemView.findViewById(R.id.chart1);
		downButton = (ImageView) itemView.findViewById(R.id.down);
		chartLayout = (LinearLayout) itemView.findViewById(R.id.ll_chart);
	}

}
