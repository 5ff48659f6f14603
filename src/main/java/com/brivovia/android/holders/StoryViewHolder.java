package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivovia.android.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Row of a story collection (ListStory, with its "buy the book" link in url) or of one story
 * (Story, where url stays hidden).
 */
public class StoryViewHolder extends RecyclerView.ViewHolder {

    public TextView title, author, url;
    public SimpleDraweeView img;

    public StoryViewHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.title);
        author = (TextView) view.findViewById(R.id.author);
        url = (TextView) view.findViewById(R.id.url);
        img = (SimpleDraweeView) view.findViewById(R.id.img);
    }
}
