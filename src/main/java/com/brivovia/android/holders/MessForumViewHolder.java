/*
 * Caches the views of one forum message row, each found once by id when the row is built. These
 * are the author name, status, city and status icon, avatar, body and image, the like and thank
 * icons with their counts, a relative timestamp, a child container and a delete text.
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

public class MessForumViewHolder extends RecyclerView.ViewHolder {

	public TextView name, status;
	public RelativeTimeTextView v;
	public TextView body;
	public SimpleDraweeView image;
	public ImageView like,thank;
	public TextView  text_like,text_thank;
	public SimpleDraweeView ava;
	public LinearLayout ll_childs;
	public TextView city;
	public ImageView icon_status;
	public LinearLayout ll;



	public TextView del;



	/**
	 * Field names do not always match ids. v comes from R.id.timestamp, image from R.id.img, and
	 * icon_status from R.id.status_icon, so search by id when changing the layout.
	 */
	public MessForumViewHolder(View view) {
		super(view);
		name = (TextView) view.findViewById(R.id.name);
		status = (TextView) view.findViewById(R.id.status);
		v = (RelativeTimeTextView) view.findViewById(R.id.timestamp);
		body = (TextView) view.findViewById(R.id.body);
		image = (SimpleDraweeView) view.findViewById(R.id.img);
		like = (ImageView) view.findViewById(R.id.like);
		thank = (ImageView) view.findViewById(R.id.thank);
		text_like = (TextView) view.findViewById(R.id.text_like);
		text_thank = (TextView) view.findViewById(R.id.text_thank);
		ava = (SimpleDraweeView) view.findViewById(R.id.ava);

		ll_childs = (LinearLayout) view.findViewById(R.id.ll_childs);
		city = (TextView) view.findViewById(R.id.city);
		icon_status =  (ImageView) view.findViewById(R.id.status_icon);
		ll = (LinearLayout) view.findViewById(R.id.ll);
		del = (TextView) view.findViewById(R.id.del);

	}
}
