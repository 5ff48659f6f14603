/*
 * Looks up the title, period and sub-row container of an item_solid_stat card once, so
 * FoodStatisticAdapter can refill them on each bind.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.android.R;

public class FoodStatisticViewHolder extends RecyclerView.ViewHolder {

    TextView title, period;
    LinearLayout container;

    public FoodStatisticViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        period = itemView.findViewById(R.id.period);
        container = itemView.findViewById(R.id.ll);
    }
}
