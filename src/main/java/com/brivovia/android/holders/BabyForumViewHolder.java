package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.android.R;

/**
 * Row of the forum profile's child list: the child's name with edit and delete icons.
 */
public class BabyForumViewHolder extends RecyclerView.ViewHolder {
	public TextView name;
	public ImageView edit, del;

	public BabyForumViewHolder(View view) {
		super(view);
		name = (TextView) view.findViewById(R.id.name);
		edit = (ImageView) view.findViewById(R.id.edit);
		del = (ImageView) view.findViewById(R.id.del);
	}
}
