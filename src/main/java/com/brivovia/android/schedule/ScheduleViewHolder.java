package com.brivovia.android.schedule;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.android.R;

/**
 * Row of a schedule list (R.layout.item_schedule): label icon on a tinted circle, label name, time
 * span, comment, notification mark, row menu and the "running now" mark.
 */
public class ScheduleViewHolder extends RecyclerView.ViewHolder {
    public ImageView image, status, menu;
    public TextView title, time, descr;
    public View active;

    public ScheduleViewHolder(View view) {
        super(view);
        image = (ImageView) view.findViewById(R.id.image);
        title = (TextView) view.findViewById(R.id.title);
        time = (TextView) view.findViewById(R.id.time);
        descr = (TextView) view.findViewById(R.id.descr);
        status = (ImageView) view.findViewById(R.id.status);
        menu = (ImageView) view.findViewById(R.id.menu);
        active = view.findViewById(R.id.active);
    }
}
