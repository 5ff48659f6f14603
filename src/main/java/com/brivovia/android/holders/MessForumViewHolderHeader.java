/*
 * Caches the views of a thread's header row. These are the same author, body, like and thank views
 * as a message row, plus title, count, a sort icon, a TagGroup of tags and up to ten attachment
 * image views grouped in containers. All lookups happen once, when the holder is built.
 */
package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.android.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.curioustechizen.ago.RelativeTimeTextView;

import me.gujun.android.taggroup.TagGroup;

public class MessForumViewHolderHeader extends RecyclerView.ViewHolder {

	public TextView name, status,count,title;

	public RelativeTimeTextView v;

	public TextView body;
	public SimpleDraweeView image;

	public ImageView like,thank,sort;
	public TextView  text_like,text_thank;

	public SimpleDraweeView ava;
	public LinearLayout ll_childs;
	public TextView city;
	public ImageView icon_status;
	public LinearLayout ll;

	public TagGroup tags ;


	//Attacments
	public SimpleDraweeView img2;
	public SimpleDraweeView img3;

	public SimpleDraweeView img4, img5, img6;

	public SimpleDraweeView img7, img8, img9, img10;



	public SimpleDraweeView img;
	public LinearLayout ll4;
	public LinearLayout ll2;

	public LinearLayout ll3;



	/**
	 * Fields for ids absent from the inflated header layout stay null, because findViewById
	 * returns null when no child matches.
	 */
	public MessForumViewHolderHeader(View view) {
		super(view);



		name = (TextView) view.findViewById(R.id.name);
		count = (TextView) view.findViewById(R.id.count);
		title = (TextView) view.findViewById(R.id.title);


		status = (TextView) view.findViewById(R.id.status);
		v = (RelativeTimeTextView) view.findViewById(R.id.timestamp);
		body = (TextView) view.findViewById(R.id.body);

		// image here and img further down both come from R.id.img, so both fields refer to the
		// same view and setting either changes it.
		image = (SimpleDraweeView) view.findViewById(R.id.img);

		like = (ImageView) view.findViewById(R.id.like);
		thank = (ImageView) view.findViewById(R.id.thank);
		sort = (ImageView) view.findViewById(R.id.sort);

		text_like = (TextView) view.findViewById(R.id.text_like);
		text_thank = (TextView) view.findViewById(R.id.text_thank);
		ava = (SimpleDraweeView) view.findViewById(R.id.ava);

		ll_childs = (LinearLayout) view.findViewById(R.id.ll_childs);
		city = (TextView) view.findViewById(R.id.city);
		icon_status =  (ImageView) view.findViewById(R.id.status_icon);
		ll = (LinearLayout) view.findViewById(R.id.ll);

		//Attacments
		img = (SimpleDraweeView) view.findViewById(R.id.img);

		ll4 = (LinearLayout) view.findViewById(R.id.ll4);



		// Attachment lookups run container by container: ll2 with img2 and img3, ll3 with img4 to
		// img6, and ll4 with img7 to img10.
		ll2 = (LinearLayout) view.findViewById(R.id.ll2);
		img2 =(SimpleDraweeView) view.findViewById(R.id.img2);
		img3 =(SimpleDraweeView) view.findViewById(R.id.img3);
		ll3 = (LinearLayout) view.findViewById(R.id.ll3);

		img4 =(SimpleDraweeView)view.findViewById(R.id.img4);
		img5 =(SimpleDraweeView) view.findViewById(R.id.img5);
		img6 =(SimpleDraweeView) view.findViewById(R.id.img6);
		ll4 = (LinearLayout) view.findViewById(R.id.ll4);
		img7 =(SimpleDraweeView) view.findViewById(R.id.img7);
		img8 =(SimpleDraweeView) view.findViewById(R.id.img8);
		img9 =(SimpleDraweeView) view.findViewById(R.id.img9);
		img10 =(SimpleDraweeView) view.findViewById(R.id.img10);


		// tags comes from R.id.tag_group, the same id HeaderViewHolder uses for its TagGroup.
		tags = (TagGroup) view.findViewById(R.id.tag_group);

	}
}
