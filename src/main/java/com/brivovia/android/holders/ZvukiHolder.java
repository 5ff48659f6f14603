package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.android.R;

/**
 * Tile of one white-noise sound (Zvuki): its name and icon on a tinted round background (rl).
 */
public class ZvukiHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public ImageView icon;
    public RelativeLayout rl;

    public ZvukiHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.title);
        icon = (ImageView) view.findViewById(R.id.icon);
        rl = (RelativeLayout) view.findViewById(R.id.rl);
    }
}
