/*
 * Caches the two text views of a schedule header row, headerTitle from R.id.header_id and
 * headerTitle2 from R.id.header_day, found once when the holder is built.
 */
package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivovia.android.R;

public class HeaderScheduleViewHolder extends RecyclerView.ViewHolder {
	public TextView headerTitle;
	public TextView headerTitle2;

	public HeaderScheduleViewHolder(View view) {
		super(view);
		headerTitle = (TextView) view.findViewById(R.id.header_id);
		headerTitle2 = (TextView) view.findViewById(R.id.header_day);


	}
}
