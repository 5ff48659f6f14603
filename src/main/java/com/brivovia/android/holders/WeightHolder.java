/*
 * Caches the text views of one weight record row, found once by id when the row is built. These
 * are date and age, the values w, h and he, the _w, _h and _he views, and the unit labels unitw,
 * unith and unithe.
 */
package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivovia.android.R;

public class WeightHolder extends RecyclerView.ViewHolder {

	public TextView date, age, w,h,he;
	public TextView _w,_h,_he;
	public TextView unith,unitw,unithe;


	public WeightHolder(View view) {
		super(view);
		date = (TextView) view.findViewById(R.id.date);
		age = (TextView) view.findViewById(R.id.age);
		w = (TextView) view.findViewById(R.id.w);
		h = (TextView) view.findViewById(R.id.h);
		he = (TextView) view.findViewById(R.id.he);

		_w = (TextView) view.findViewById(R.id._w);
		_h = (TextView) view.findViewById(R.id._h);
		_he = (TextView) view.findViewById(R.id._he);
		unith= (TextView) view.findViewById(R.id.unith);
		unitw= (TextView) view.findViewById(R.id.unitw);
		unithe= (TextView) view.findViewById(R.id.unithe);

	}
}
