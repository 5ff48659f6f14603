/*
 * Caches the three count views of a feeding header row for FeedingStatisticAdapter. The lookups in
 * item_feed_header_stat happen once, when the holder is created.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivovia.android.R;

public class FeedingHeaderStatisticViewHolder extends RecyclerView.ViewHolder {

    TextView breastView;
    TextView bottleView;
    TextView solidView;

    public FeedingHeaderStatisticViewHolder(View itemView) {
        super(itemView);
        breastView = (TextView) itemView.findViewById(R.id.breast);
        bottleView = (TextView) itemView.findViewById(R.id.bottle);
        solidView = (TextView) itemView.findViewById(R.id.solid);
    }
}
