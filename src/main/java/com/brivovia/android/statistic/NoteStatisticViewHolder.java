/*
 * Looks up the three count views, the title, the period and the bar chart of an item_note_stat
 * card once. NoteStatisticAdapter then fills and reconfigures them on each bind.
 */
package com.brivovia.android.statistic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivovia.android.R;
import com.github.mikephil.charting.charts.BarChart;

public class NoteStatisticViewHolder extends RecyclerView.ViewHolder {

    TextView note, photo, video, title, period;
    BarChart chart;

    public NoteStatisticViewHolder(View itemView) {
        super(itemView);
        note = itemView.findViewById(R.id.note);
        photo = itemView.findViewById(R.id.photo);
        video = itemView.findViewById(R.id.video);
        title = itemView.findViewById(R.id.title);
        period = itemView.findViewById(R.id.period);
        chart = itemView.findViewById(R.id.chart1);
    }
}
