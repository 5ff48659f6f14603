/*
 * Holds the left and right text views of a header row, found by the ids left and right; both
 * adapters use it for their header layouts.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivovia.android.R;

public class BreastHeaderStatisticViewHolder extends RecyclerView.ViewHolder {

	TextView leftText, rightText;
	
	public BreastHeaderStatisticViewHolder(View itemView) {
		
		super(itemView);
		
		leftText = (TextView) itemView.findViewById(R.id.left);
		rightText = (TextView) itemView.findViewById(R.id.right);
	}

}
