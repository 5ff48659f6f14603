package com.brivovia.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.android.R;

/**
 * Row of the family-sharing user list: the user's e-mail (name), the access description (descr),
 * and the edit and delete buttons.
 */
public class UserHolder extends RecyclerView.ViewHolder {

    public TextView name, descr;
    public ImageView edit, delete;

    public UserHolder(View view) {
        super(view);
        name = (TextView) view.findViewById(R.id.name);
        descr = (TextView) view.findViewById(R.id.descr);
        edit = (ImageView) view.findViewById(R.id.edit);
        delete = (ImageView) view.findViewById(R.id.delete);
    }
}
