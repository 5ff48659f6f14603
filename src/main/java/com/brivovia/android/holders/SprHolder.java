package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.android.R;

/**
 * Row of a catalogue list (SprAdapter, layout item_spr): the item's name and its edit button.
 */
public class SprHolder extends RecyclerView.ViewHolder {
    public TextView name;
    public ImageView edit;

    public SprHolder(View view) {
        super(view);
        name = (TextView) view.findViewById(R.id.name);
        edit = (ImageView) view.findViewById(R.id.edit);
    }
}
