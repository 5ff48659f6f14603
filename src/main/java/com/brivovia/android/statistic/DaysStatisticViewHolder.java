/*
 * Looks up the date label, the no-data label and the line container of a day row once, so that
 * each bind reuses these views instead of searching for them again.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.android.R;

public class DaysStatisticViewHolder extends RecyclerView.ViewHolder {
    TextView date, noData;
    LinearLayout container;

    public DaysStatisticViewHolder(View itemView) {
        super(itemView);
        date = (TextView) itemView.findViewById(R.id.date);
        noData = (TextView) itemView.findViewById(R.id.no_data);
        container = (LinearLayout) itemView.findViewById(R.id.ll);
    }
}
