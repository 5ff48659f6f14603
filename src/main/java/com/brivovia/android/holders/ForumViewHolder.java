/*
 * Holds the child views of one forum list row, looked up once by id when the row is created, so an
 * adapter can bind data without searching the view tree again. An id missing from the inflated
 * layout leaves its field null.
 */
package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.android.R;

public class ForumViewHolder extends RecyclerView.ViewHolder {
	public TextView title;
	public TextView subtitle;
	public ImageView cat;
	public TextView topics;
	public TextView mess;
	public ImageView dotted;
	public ImageView icon;

	public ForumViewHolder(View view) {
		super(view);
		title = (TextView) view.findViewById(R.id.title);
		subtitle = (TextView) view.findViewById(R.id.subtitle);
		cat = (ImageView) view.findViewById(R.id.cat);
		topics = (TextView) view.findViewById(R.id.topics);
		mess = (TextView) view.findViewById(R.id.mess);
		dotted = (ImageView) view.findViewById(R.id.dotted);
		icon = (ImageView) view.findViewById(R.id.icon);
	}
}
