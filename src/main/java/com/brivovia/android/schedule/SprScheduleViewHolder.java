package com.brivovia.android.schedule;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.android.R;

/**
 * Row of the label list (R.layout.item_spr_schedule): icon on a tinted circle, name, and the edit
 * and delete buttons shown when the list is editable.
 */
public class SprScheduleViewHolder extends RecyclerView.ViewHolder {
    public ImageView image, edit, del;
    public TextView title;

    public SprScheduleViewHolder(View view) {
        super(view);
        image = (ImageView) view.findViewById(R.id.image);
        title = (TextView) view.findViewById(R.id.title);
        edit = (ImageView) view.findViewById(R.id.edit);
        del = (ImageView) view.findViewById(R.id.del);
    }
}
