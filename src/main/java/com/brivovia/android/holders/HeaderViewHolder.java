/*
 * Caches a header row's title text and its TagGroup of tags, both found once by id when the holder
 * is built, ready for an adapter to fill.
 */
package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivovia.android.R;

import me.gujun.android.taggroup.TagGroup;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
	public TextView headerTitle;
	public TagGroup tags;



	public HeaderViewHolder(View view) {
		super(view);
		headerTitle = (TextView) view.findViewById(R.id.header_id);
		tags = (TagGroup) view.findViewById(R.id.tag_group);


	}
}
