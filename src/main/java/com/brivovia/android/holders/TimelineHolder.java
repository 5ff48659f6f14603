/*
 * Caches the views of a timeline row, found once by id when the row is created. These are the date
 * text, two relative layouts, the digi and hs containers, and rl_timeline.
 */
package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.android.R;

public class TimelineHolder extends RecyclerView.ViewHolder {

	public TextView date;
	public RelativeLayout view,view2;
	public LinearLayout digi;

	public RelativeLayout rl_timeline;

	public LinearLayout hs;



	public TimelineHolder(View view) {
		super(view);
		date = (TextView) view.findViewById(R.id.date);
		// this.view is needed because the constructor parameter shadows the field. The field gets
		// the child R.id.ll, and view2 gets R.id.ll2.
		this.view = (RelativeLayout) view.findViewById(R.id.ll);
		view2 = (RelativeLayout) view.findViewById(R.id.ll2);
		digi = (LinearLayout) view.findViewById(R.id.digi);
		rl_timeline = (RelativeLayout) view.findViewById(R.id.rl_timeline);
		hs = (LinearLayout) view.findViewById(R.id.hs);


	}
}
