/*
 * Looks up the total label of its row view once at construction, so later binds can set it
 * directly.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivovia.android.R;

public class DiaperHeaderStatisticViewHolder extends RecyclerView.ViewHolder {
    TextView total;

    public DiaperHeaderStatisticViewHolder(View itemView) {
        super(itemView);
        total = (TextView) itemView.findViewById(R.id.total);
    }
}
