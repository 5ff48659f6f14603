/*
 * Holds the single total count view of a pump header row, looked up once when the holder is
 * created.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivovia.android.R;

public class PumpHeaderStatisticViewHolder extends RecyclerView.ViewHolder {

    TextView total;

    public PumpHeaderStatisticViewHolder(View itemView) {
        super(itemView);
        total = itemView.findViewById(R.id.total);
    }
}
