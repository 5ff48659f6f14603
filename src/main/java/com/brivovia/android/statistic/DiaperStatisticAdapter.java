/*
 * Feeds a RecyclerView of diaper statistics, drawing each entry either as a header holding one
 * count or as a card with wet, dirty and combined counts, their total and a stacked bar chart.
 * getItemViewType reads each entry's type field, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills whichever holder comes back. On a card, the download icon snapshots
 * the chart layout and builds an R_StatDiaper report on a worker thread. It then posts back to the
 * UI thread to close the progress dialog and toast the report path. The adapter keeps a reference
 * to the list it is given rather than copying it.
 */
package com.brivovia.android.statistic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brivovia.android.R;
import com.brivovia.android.pdf.R_StatDiaper;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DiaperStatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	/**
	 * Used for resources, dialogs and toasts. The download handler casts it to Activity, so that
	 * path needs an Activity here.
	 */
	Context context;
    /**
     * Compared against each entry's type field, not only returned as a view type.
     */
    static final private int TYPE_HEADER = 0;
    static final private int TYPE_ITEM = 1;
    /**
     * The empty list is replaced by the constructor argument, so it only matters if the
     * constructor is bypassed.
     */
    ArrayList<DiaperStatistic> statistics = new ArrayList<DiaperStatistic>();
    /**
     * Read for "select_name", which prefixes both the report title and the report file name.
     */
    private final SharedPreferences sp;

    public DiaperStatisticAdapter(Context context, ArrayList<DiaperStatistic> statistics) {
        this.context = context;
        this.statistics = statistics;

        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * An entry counts as a header only when its type is 0. Any other value is rendered as an item
     * card.
     */
    private boolean isPositionHeader(int position) {
        return statistics.get(position).type == TYPE_HEADER;
    }

    @Override
    public int getItemCount() {
        return statistics.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Dispatches on the holder's class, which onCreateViewHolder chose from the view type, so
        // the two layouts cannot be crossed.
        if (holder instanceof DiaperHeaderStatisticViewHolder) {

            final DiaperHeaderStatisticViewHolder viewHolder = (DiaperHeaderStatisticViewHolder) holder;
            // The header shows only the entry's pee field, under the view named total.
            viewHolder.total.setText("" + statistics.get(position).pee);
        } else if (holder instanceof DiaperStatisticViewHolder) {

            final DiaperStatisticViewHolder viewHolder = (DiaperStatisticViewHolder) holder;
            viewHolder.peeView.setText("" + statistics.get(position).pee);
            viewHolder.pooView.setText("" + statistics.get(position).poo);
            viewHolder.peePooView.setText("" + statistics.get(position).peePoo);
            // Sums the three stack values. For example, pee 4, poo 2 and peePoo 1 display 7.
            int total = statistics.get(position).peePoo + statistics.get(position).pee + statistics.get(position).poo;
            viewHolder.totalView.setText("" + total);

            // getDrawingCache in the click handler returns a bitmap only while caching is enabled
            // on the layout.
            viewHolder.chartLayout.setDrawingCacheEnabled(true);
            viewHolder.downView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Snapshot of the chart layout for the PDF report, taken on the UI thread
                    final Bitmap cache = viewHolder.chartLayout.getDrawingCache();
                    // With no cache bitmap the click ends here, before any dialog or thread is
                    // started.
                    if (cache == null) {
                        return;
                    }
                    // b is the bitmap the worker hands to the report.
                    final Bitmap b = Bitmap.createBitmap(cache);
                    // The indeterminate dialog stays up until the worker posts back to the UI
                    // thread.
                    final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait), true);
                    // Folder creation and report construction run here, off the UI thread. The
                    // captured position and viewHolder are the ones from this bind.
                    Thread logoThread = new Thread(new Runnable() {
                        public void run() {
                            String book_title = "";

                            File sdCard = Environment.getExternalStorageDirectory();
                            // mkdirs creates any missing parent directories under the external
                            // storage root.
                            File folder = new File(sdCard, "/Rainbow/Reports/Statistics/");
                            if (!folder.exists()) {
                                folder.mkdirs();
                            }

                            // The title is select_name, a space, then the entry title. The three
                            // counts go in as strings through + "".
                            R_StatDiaper report = new R_StatDiaper(context, b, sp.getString("select_name", "") + " " + statistics.get(position).title,
                                    statistics.get(position).period, statistics.get(position).rangeStart, statistics.get(position).rangeEnd,
                                    statistics.get(position).pee + "", statistics.get(position).poo + "", statistics.get(position).peePoo + "",
                                    statistics.get(position).year,	statistics.get(position).month);
                            // For example, select_name "B", year 3 and month 7 give
                            // "/Rainbow/Reports/Statistics/B_diaper_3y7m".
                            book_title = "/Rainbow/Reports/Statistics/" + sp.getString("select_name", "") + "_diaper_" + statistics.get(position).year
                                    + "y" + statistics.get(position).month + "m";
                            // The final copy lets the UI Runnable capture it. Dismissing the
                            // dialog and showing the toast must happen on the UI thread.
                            final String finalBook_title = book_title;
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    Date dt = new Date();
                                    new SimpleDateFormat("yyyyMMdd").format(dt);

                                    // The toast shows the path built above with ".pdf" appended.
                                    Toast.makeText(context, finalBook_title + ".pdf", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                    logoThread.start();
                }
            });

            viewHolder.titleView.setText(statistics.get(position).title);

            viewHolder.periodView.setText(statistics.get(position).period);

            // Pinch zoom is off, there is no description, and setEnabled(false) is applied. A
            // bordered frame is drawn in a fixed colour.
            viewHolder.chartView.setPinchZoom(false);
            viewHolder.chartView.setDescription(null);
            viewHolder.chartView.setEnabled(false);
            viewHolder.chartView.setDrawBorders(true);
            viewHolder.chartView.setBorderColor(Color.parseColor("#546E7A"));

            viewHolder.chartView.setDrawGridBackground(false);
            viewHolder.chartView.setDrawBarShadow(false);
            viewHolder.chartView.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            viewHolder.chartView.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            viewHolder.chartView.getLegend().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            // Values are drawn inside the bars, which is why the value text colour below is white.
            viewHolder.chartView.setDrawValueAboveBar(false);
            viewHolder.chartView.setHighlightFullBarEnabled(false);

            // The legend sits centred below the chart and wraps, so the three stack labels fit
            // narrow cards.
            Legend l = viewHolder.chartView.getLegend();
            l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
            l.setWordWrapEnabled(true);
            YAxis leftAxis = viewHolder.chartView.getAxisLeft();
            leftAxis.setAxisMinValue(0f);
            // Below 10, the axis gets maxValue + 2 forced labels and a top of maxValue + 1, giving
            // one label per integer. For example, maxValue 4 gives 6 labels from 0 to 5. Otherwise
            // 6 unforced labels are used and the maximum is reset to automatic.
            if (statistics.get(position).maxValue < 10) {
                leftAxis.setLabelCount(statistics.get(position).maxValue + 2, true);
                leftAxis.setAxisMaxValue(statistics.get(position).maxValue + 1);
            } else {
                leftAxis.setLabelCount(6, false);
                leftAxis.resetAxisMaximum();
            }
            // Labels are cast to int, so fractional axis steps show truncated, for example 2.5
            // becomes "2".
            leftAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return "" + (int)value;
                }
            });
            leftAxis.setAxisMinimum(0f);

            // Only the left axis carries a scale.
            viewHolder.chartView.getAxisRight().setEnabled(false);
            viewHolder.chartView.getLegend().setEnabled(true);

            XAxis xAxis = viewHolder.chartView.getXAxis();
            // Labels are looked up in the entry's labels list by x index; for example, x 2.0 reads
            // labels.get(2). Any exception, such as an index past the end or a null list, yields
            // an empty label.
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    String year = "";
                    try {
                        year = statistics.get(position).labels.get((int) value);
                    } catch (Exception e) {
                    }

                    return year;
                }
            });
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

            // There is a single stacked data set with an empty name. The legend shows the stack
            // labels set below.
            BarDataSet set1 = new BarDataSet(statistics.get(position).entries, "");
            // Colours are applied by stack index and line up with the stack labels: wet cyan,
            // dirty amber, wet-and-dirty light green.
            set1.setColors(ContextCompat.getColor(context, R.color.md_cyan_400),
                    ContextCompat.getColor(context, R.color.md_amber_400),
                    ContextCompat.getColor(context, R.color.md_light_green_400));
            set1.setStackLabels(new String[]{context.getString(R.string.wet),
                    context.getString(R.string.dirty),
                    context.getString(R.string.wet_dirty)
            });
            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);
            BarData data = new BarData(dataSets);
            // Segments of 0 or less get no label. For example, a stack of 3, 0 and 1 shows "3" and
            // "1" only.
            data.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                                ViewPortHandler viewPortHandler) {
                    if (value > 0) {
                        return "" + (int)value;
                    }
                    return "";
                }
            });
            data.setValueTextColor(Color.WHITE);

            viewHolder.chartView.setData(data);
            // setFitBars widens the x range by half a bar on each side, so the edge bars are not
            // clipped.
            viewHolder.chartView.setFitBars(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_diaper_header_stat, parent, false);
            return new DiaperHeaderStatisticViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_diaper_stat, parent, false);
            return new DiaperStatisticViewHolder(v);
        }
        // getItemViewType yields only 0 or 1, so this is reached only if those constants change.
        throw new RuntimeException("No match for " + viewType + ".");
    }
}
