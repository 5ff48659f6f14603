/*
 * Adapts a list of NoteStatistic records into a RecyclerView that has header rows and chart cards.
 * A record with type 0 becomes a header showing its notes, photos and videos counts. Any other
 * record becomes a card with the same counts plus a title, a period and a bar chart built from the
 * record's entries and labels. The chart is fully reconfigured on every bind, because the holders
 * are recycled between records.
 */
package com.brivovia.android.statistic;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivovia.android.R;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;

public class NoteStatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    ArrayList<NoteStatistic> statistics = new ArrayList<>();
    Context context;

    public NoteStatisticAdapter(Context context, ArrayList<NoteStatistic> statistics) {
        this.context = context;
        this.statistics = statistics;
    }

    /**
     * A record is a header only when its type field is 0, and any other value gives an item card.
     */
    private boolean isPositionHeader(int position) {
        return statistics.get(position).type == 0;
    }

    @Override
    public int getItemCount() {
        return statistics.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Headers and cards show the same three counts, but only cards have a title, a period and
        // a chart.
        if (holder instanceof NoteHeaderStatisticViewHolder) {
            ((NoteHeaderStatisticViewHolder) holder).note.setText("" + statistics.get(position).notes);
            ((NoteHeaderStatisticViewHolder) holder).photo.setText("" + statistics.get(position).photos);
            ((NoteHeaderStatisticViewHolder) holder).video.setText("" + statistics.get(position).videos);
        } else if (holder instanceof NoteStatisticViewHolder) {
            ((NoteStatisticViewHolder) holder).note.setText("" + statistics.get(position).notes);
            ((NoteStatisticViewHolder) holder).photo.setText("" + statistics.get(position).photos);
            ((NoteStatisticViewHolder) holder).video.setText("" + statistics.get(position).videos);
            ((NoteStatisticViewHolder) holder).title.setText(statistics.get(position).title);
            ((NoteStatisticViewHolder) holder).period.setText(statistics.get(position).period);

            ((NoteStatisticViewHolder) holder).chart.setPinchZoom(false);
            ((NoteStatisticViewHolder) holder).chart.setDescription(null);
            ((NoteStatisticViewHolder) holder).chart.setEnabled(false);
            ((NoteStatisticViewHolder) holder).chart.setDrawBorders(true);
            ((NoteStatisticViewHolder) holder).chart.setBorderColor(Color.parseColor("#546E7A"));

            ((NoteStatisticViewHolder) holder).chart.setDrawGridBackground(false);
            ((NoteStatisticViewHolder) holder).chart.setDrawBarShadow(false);
            ((NoteStatisticViewHolder) holder).chart.setDrawValueAboveBar(true);
            ((NoteStatisticViewHolder) holder).chart.setHighlightFullBarEnabled(false);

            YAxis leftAxis = ((NoteStatisticViewHolder) holder).chart.getAxisLeft();
            // Up to maxCount + 2 labels span 0 to maxCount + 1 at whole-number steps. For
            // example, maxCount 3 gives labels 0, 1, 2, 3, 4, leaving one empty step above the
            // tallest bar.
            leftAxis.setLabelCount(statistics.get(position).maxCount + 2, false);
            // A granularity of 1 keeps the axis from putting ticks at fractional values.
            // Fractional ticks would collapse into repeated labels such as 0, 0, 1 once the
            // formatter below truncates them.
            leftAxis.setGranularity(1f);
            leftAxis.setAxisMinValue(0);
            leftAxis.setAxisMaxValue(statistics.get(position).maxCount + 1);
            // The cast truncates toward zero, so a tick at 2.0 shows as "2".
            leftAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return String.valueOf((int) value);
                }
            });
            leftAxis.setAxisMinimum(0f);
            ((NoteStatisticViewHolder) holder).chart.getAxisRight().setEnabled(false);

            ((NoteStatisticViewHolder) holder).chart.getLegend().setEnabled(false);

            XAxis xAxis = ((NoteStatisticViewHolder) holder).chart.getXAxis();
            // Each x label is taken from the record's labels list, using the truncated tick value
            // as the index. For example, a tick at 1.0 shows labels[1]. An index outside the list,
            // or a null list, throws, and the catch turns it into an empty label. The formatter
            // keeps the bind-time position and reads the list whenever the chart draws.
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    try {
                        return statistics.get(position).labels.get((int) value);
                    } catch (Exception e) {
                        return "";
                    }
                }
            });
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

            ((NoteStatisticViewHolder) holder).chart.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            ((NoteStatisticViewHolder) holder).chart.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.primary_text));

            // The record's entries are used as they are, with values hidden on the bars. The set
            // label is empty because the legend is switched off.
            BarDataSet set1 = new BarDataSet(statistics.get(position).entries, "");
            set1.setDrawValues(false);
            set1.setColor(ContextCompat.getColor(context, R.color.md_amber_400));

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);
            // After the new data and setFitBars, invalidate makes a recycled chart redraw instead
            // of still showing the previous record.
            BarData data = new BarData(dataSets);
            ((NoteStatisticViewHolder) holder).chart.setData(data);
            ((NoteStatisticViewHolder) holder).chart.setFitBars(true);
            ((NoteStatisticViewHolder) holder).chart.invalidate();//refresh
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the two values that getItemViewType returns arrive here, and any other value
        // throws.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_note_header_stat, parent, false);
            return new NoteHeaderStatisticViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_note_stat, parent, false);
            return new NoteStatisticViewHolder(view);
        } else {
            throw new RuntimeException("No match for " + viewType + ".");
        }
    }
}
