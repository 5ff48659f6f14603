package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.android.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Row of one poem (Poem): title, the text or its first part with a read-more control, the
 * author's picture, and share and like buttons.
 */
public class PoemsViewHolder extends RecyclerView.ViewHolder {

    public TextView title, body, read_more, like_text;
    public SimpleDraweeView img;
    public ImageView like, share;

    public PoemsViewHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.title);
        body = (TextView) view.findViewById(R.id.body);
        read_more = (TextView) view.findViewById(R.id.read_more);
        like_text = (TextView) view.findViewById(R.id.like_text);
        img = (SimpleDraweeView) view.findViewById(R.id.img);
        like = (ImageView) view.findViewById(R.id.like);
        share = (ImageView) view.findViewById(R.id.share);
    }
}
