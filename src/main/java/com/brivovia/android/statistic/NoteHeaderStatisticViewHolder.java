/*
 * Holds the three count views of a note header row, into which NoteStatisticAdapter writes a
 * record's notes, photos and videos counts.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivovia.android.R;

public class NoteHeaderStatisticViewHolder extends RecyclerView.ViewHolder {

    TextView note, photo, video;

    public NoteHeaderStatisticViewHolder(View itemView) {
        super(itemView);
        note = itemView.findViewById(R.id.note);
        photo = itemView.findViewById(R.id.photo);
        video = itemView.findViewById(R.id.video);
    }
}
