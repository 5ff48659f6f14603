/*
 * Holds every child view a log list row may use, found by id once when the row is created so that
 * binding can reuse them. Lookups run container by container: ll1 with img, ll2 with img2, img3
 * and play, ll3 with img4 to img6, and ll4 with img7 to img10. findViewById returns null for an
 * absent id, so fields for views missing from the inflated layout stay null. One holder class can
 * therefore serve layouts that contain only some of these views.
 */
package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.android.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class LogViewHolders extends RecyclerView.ViewHolder {

	public LinearLayout cont, cont2;
	public TextView read_more, day, digit, title, date, descr;
	public ImageView share;
	public ImageView icon;
	public RelativeLayout backg;


	public RelativeLayout ll1;
	public SimpleDraweeView img;


	public LinearLayout ll4;

	public LinearLayout ll2;
	public SimpleDraweeView img2, img3;
	public ImageView play;


	public LinearLayout ll3;
	public SimpleDraweeView img4, img5, img6;

	public SimpleDraweeView img7, img8, img9, img10;
	public View view;

	public ProgressBar pb;

	public LinearLayout ll_timelapse;

	public TextView timelapse;

	public LinearLayout post;

	public LogViewHolders(View view) {
		super(view);

		cont = (LinearLayout) view.findViewById(R.id.container);
		cont2 = (LinearLayout) view.findViewById(R.id.container2);
		read_more = (TextView) view.findViewById(R.id.read_more);
		day = (TextView) view.findViewById(R.id.day);
		digit = (TextView) view.findViewById(R.id.digit);
		title = (TextView) view.findViewById(R.id.title);
		date = (TextView) view.findViewById(R.id.date);
		descr = (TextView) view.findViewById(R.id.descr);
		share = (ImageView) view.findViewById(R.id.share);
		icon = (ImageView) view.findViewById(R.id.icon);
		backg = (RelativeLayout) view.findViewById(R.id.backg);
		img = (SimpleDraweeView) view.findViewById(R.id.img);
		ll1 = (RelativeLayout) view.findViewById(R.id.ll1);

		ll4 = (LinearLayout) view.findViewById(R.id.ll4);

		ll2 = (LinearLayout) view.findViewById(R.id.ll2);
		img2 =(SimpleDraweeView) view.findViewById(R.id.img2);
		img3 =(SimpleDraweeView) view.findViewById(R.id.img3);
         play = (ImageView) view.findViewById(R.id.play);


		ll3 = (LinearLayout) view.findViewById(R.id.ll3);
		img4 =(SimpleDraweeView)view.findViewById(R.id.img4);
		img5 =(SimpleDraweeView) view.findViewById(R.id.img5);
		img6 =(SimpleDraweeView) view.findViewById(R.id.img6);

		ll4 = (LinearLayout) view.findViewById(R.id.ll4);
		img7 =(SimpleDraweeView) view.findViewById(R.id.img7);
		img8 =(SimpleDraweeView) view.findViewById(R.id.img8);
		img9 =(SimpleDraweeView) view.findViewById(R.id.img9);
		img10 =(SimpleDraweeView) view.findViewById(R.id.img10);


		// The constructor parameter named view is the row root. The field of the same name is
		// reached through this.view and gets the child with id R.id.view, not the root itself.
		this.view = view.findViewById(R.id.view);

		pb = (ProgressBar) view.findViewById(R.id.progressBar);


		ll_timelapse = (LinearLayout) view.findViewById(R.id.ll_timelapse);
		timelapse = (TextView) view.findViewById(R.id.timelapse);

	}
}
