package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.android.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Row of the baby chooser (BabyAdapter): name, birth date, photo and an edit button.
 */
public class BabyHolder extends RecyclerView.ViewHolder {
	public TextView name, date;
	public SimpleDraweeView photo;
	public ImageView edit;

	public BabyHolder(View view) {
		super(view);
		name = (TextView) view.findViewById(R.id.name);
		date = (TextView) view.findViewById(R.id.date);
		photo = (SimpleDraweeView) view.findViewById(R.id.photo);
		edit = (ImageView) view.findViewById(R.id.edit);
	}
}
