package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.brivovia.android.R;

/**
 * Header row of the growth list: ll is the container that receives the screen's chart header view.
 */
public class WeightHeaderStatisticViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout ll;

    public WeightHeaderStatisticViewHolder(View itemView) {
        super(itemView);
        ll = (LinearLayout) itemView.findViewById(R.id.ll);
    }
}
