/*
 * Caches the views of a message row, each found once by id when the row is built. These are the
 * title, date, body, like count, the like, spam and reply icons, a photo and a relative timestamp.
 */
package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.android.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.curioustechizen.ago.RelativeTimeTextView;

public class MessViewHolder extends RecyclerView.ViewHolder {

	public TextView titleView,date,count_like;

	public RelativeTimeTextView v;
	public TextView bodyView;
	public ImageView like,spam,reply;

	public SimpleDraweeView img;




	/**
	 * count_like comes from R.id.like_count, img from R.id.photo and v from R.id.timestamp; the
	 * other fields follow their ids.
	 */
	public MessViewHolder(View view) {
		super(view);
		titleView = (TextView) view.findViewById(R.id.title);
		date = (TextView) view.findViewById(R.id.date);
		count_like = (TextView) view.findViewById(R.id.like_count);
		like = (ImageView) view.findViewById(R.id.like);
		spam = (ImageView) view.findViewById(R.id.spam);
		reply = (ImageView) view.findViewById(R.id.reply);
		bodyView = (TextView) view.findViewById(R.id.body);
		img = (SimpleDraweeView) view.findViewById(R.id.photo);
		v = (RelativeTimeTextView) view.findViewById(R.id.timestamp);

	}
}
