/*
 * Feeds a RecyclerView of feeding statistics, drawing each entry as either a header with breast,
 * bottle and solid counts or a card with those counts, their total and a stacked bar chart. The
 * view type comes from each entry's type field. onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills the holder and configures the chart. On a card, the download icon
 * captures the chart layout as a bitmap and builds an R_StatFeed report from it and the entry's
 * counts on a worker thread. It then returns to the UI thread to close the progress dialog and
 * toast the report path.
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
import com.brivovia.android.pdf.R_StatFeed;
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

public class FeedingStatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must be an Activity whenever the download icon is used, because the worker casts it to post
     * back to the UI thread.
     */
    Context context;
    /**
     * Also compared with each entry's type field to pick headers.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * The empty list is overwritten in the constructor by the caller's list, which the adapter
     * shares rather than copies.
     */
    ArrayList<FeedingStatistic> statistics = new ArrayList<>();
    /**
     * Supplies "select_name", used in both the report title and its file name.
     */
    private final SharedPreferences sp;

    public FeedingStatisticAdapter(Context context, ArrayList<FeedingStatistic> statistics) {
        this.context = context;

        sp = PreferenceManager.getDefaultSharedPreferences(context);

        this.statistics = statistics;
    }

    /**
     * Only type 0 marks a header. Every other type value renders as a card.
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
        // Chooses the fill by holder class, which onCreateViewHolder fixed from the view type.
        if (holder instanceof FeedingHeaderStatisticViewHolder) {

            final FeedingHeaderStatisticViewHolder viewHolder = (FeedingHeaderStatisticViewHolder) holder;
            // Unlike the diaper header, this header shows all three counts rather than a single
            // one.
            viewHolder.breastView.setText("" + statistics.get(position).breast);
            viewHolder.bottleView.setText("" + statistics.get(position).bottle);
            viewHolder.solidView.setText("" + statistics.get(position).solid);
        } else if (holder instanceof FeedingStatisticViewHolder) {

            final FeedingStatisticViewHolder viewHolder = (FeedingStatisticViewHolder) holder;

            // Enabled before the click so getDrawingCache in the click handler has a bitmap to
            // return instead of null.
            viewHolder.chartLayout.setDrawingCacheEnabled(true);

            viewHolder.downView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Snapshot of the chart layout for the PDF report, taken on the UI thread
                    viewHolder.chartLayout.buildDrawingCache();
                    // getDrawingCache can still return null, for example if the layout has zero
                    // size. The check below then ends the click with no dialog.
                    Bitmap cache = viewHolder.chartLayout.getDrawingCache();
                    if (cache == null) {
                        return;
                    }
                    final Bitmap b = Bitmap.createBitmap(cache);
                    // Indeterminate and shown at once. It is dismissed only from the UI Runnable
                    // posted by the worker.
                    final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait), true);
                    // Report construction happens on this background thread to keep
                    // the UI responsive.
                    Thread logoThread = new Thread(new Runnable() {
                        public void run() {
                            String book_title = "";

                            File sdCard = Environment.getExternalStorageDirectory();
                            // mkdirs creates the whole nested path under the external storage root
                            // when it is missing.
                            File folder = new File(sdCard,"/Rainbow/Reports/Statistics/");
                            if(!folder.exists()) {
                                folder.mkdirs();
                            }
                            // The counts are passed as they are, not as strings, alongside the
                            // bitmap, title, period, range, year and month.
                            R_StatFeed report = new R_StatFeed(context, b, sp.getString("select_name", "") + " " + statistics.get(position).title,
                                    statistics.get(position).period, statistics.get(position).rangeStart, statistics.get(position).rangeEnd,
                                    statistics.get(position).breast, statistics.get(position).bottle, statistics.get(position).solid,
                                    statistics.get(position).year,	statistics.get(position).month);
                            // For example, select_name "B", year 3 and month 7 give
                            // "/Rainbow/Reports/Statistics/B_feeding_3y7m".
                            book_title = "/Rainbow/Reports/Statistics/" + sp.getString("select_name", "") + "_feeding_" + statistics.get(position).year
                                    + "y" + statistics.get(position).month + "m";
                            // The final copy lets the UI Runnable capture it. Dismissal and the
                            // toast must run on the UI thread.
                            final String finalBook_title = book_title;
                            ((Activity)context).runOnUiThread(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    Date dt = new Date();
                                    SimpleDateFormat dfDate= new SimpleDateFormat("yyyyMMdd");
                                    String c = dfDate.format(dt);

                                    // The toast shows the built path with ".pdf" appended.
                                    Toast.makeText(context, finalBook_title + ".pdf", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                    logoThread.start();
                }
            });

            viewHolder.breastView.setText("" + statistics.get(position).breast);
            viewHolder.bottleView.setText("" + statistics.get(position).bottle);
            viewHolder.solidView.setText("" + statistics.get(position).solid);
            // For example, solid 1, breast 5 and bottle 2 show a total of 8.
            int total = statistics.get(position).solid + statistics.get(position).breast + statistics.get(position).bottle;
            viewHolder.totalView.setText("" + total);

            viewHolder.titleView.setText(statistics.get(position).title);
            viewHolder.periodView.setText(statistics.get(position).period);

            // Axis and legend text use the primary text colour resource, so they follow the app's
            // theme colour rather than the chart default.
            viewHolder.chartView.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            viewHolder.chartView.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            viewHolder.chartView.getLegend().setTextColor(ContextCompat.getColor(context, R.color.primary_text));

            viewHolder.chartView.setPinchZoom(false);
            viewHolder.chartView.setDescription(null);
            // setEnabled(false) is applied, along with no pinch zoom, no description and a
            // bordered frame in a fixed colour.
            viewHolder.chartView.setEnabled(false);
            viewHolder.chartView.setDrawBorders(true);
            viewHolder.chartView.setBorderColor(Color.parseColor("#546E7A"));

            viewHolder.chartView.setDrawGridBackground(false);
            viewHolder.chartView.setDrawBarShadow(false);
            // Values sit inside the bars, and the white value text set below keeps them readable
            // on the coloured stacks.
            viewHolder.chartView.setDrawValueAboveBar(false);
            viewHolder.chartView.setHighlightFullBarEnabled(false);

            Legend l = viewHolder.chartView.getLegend();
            // Centred under the chart, with wrapping so the three stack labels can take more than
            // one row.
            l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
            l.setWordWrapEnabled(true);
            YAxis leftAxis = viewHolder.chartView.getAxisLeft();
            leftAxis.setAxisMinValue(0f);
            // Under 10, maxValue + 2 forced labels on a 0 to maxValue + 1 range give one label per
            // integer. For example, maxValue 2 gives 4 labels from 0 to 3. From 10 up, 6 unforced
            // labels with an automatic maximum are used instead.
            if (statistics.get(position).maxValue < 10) {
                leftAxis.setLabelCount(statistics.get(position).maxValue + 2, true);
                leftAxis.setAxisMaxValue(statistics.get(position).maxValue + 1);
            } else {
                leftAxis.setLabelCount(6, false);
                leftAxis.resetAxisMaximum();
            }
            // Truncates to int, so axis values show as whole numbers.
            leftAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return String.valueOf((int)value);
                }
            });
            leftAxis.setAxisMinimum(0f);

            // Disabling the right axis leaves only the left scale.
            viewHolder.chartView.getAxisRight().setEnabled(false);
            viewHolder.chartView.getLegend().setEnabled(true);

            XAxis xAxis = viewHolder.chartView.getXAxis();
            // Each x value indexes the entry's labels list. Any exception there, whether from an
            // index out of range or a null list, is swallowed and gives an empty label.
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

            // One stacked data set with no name. The legend entries come from the stack labels.
            BarDataSet set1 = new BarDataSet(statistics.get(position).entries, "");
            // Colours follow stack order: breastfeed amber, bottle light blue, solid light green,
            // matching the stack labels by index.
            set1.setColors(ContextCompat.getColor(context, R.color.md_amber_400),
                    ContextCompat.getColor(context, R.color.md_light_blue_400),
                    ContextCompat.getColor(context, R.color.md_light_green_400));
            set1.setStackLabels(new String[]{context.getString(R.string.breastfeed),
                    context.getString(R.string.bottle),
                    context.getString(R.string.solid)
            });
            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);
            BarData data = new BarData(dataSets);
            // A zero or negative segment shows no text. For example, a stack of 0, 2 and 1 labels
            // only "2" and "1".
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
            // Pads the x range by half a bar width on each side so the first and last bars are not
            // clipped.
            viewHolder.chartView.setFitBars(true);

            // Requests a redraw so a recycled holder shows the new data at once.
            viewHolder.chartView.invalidate();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_HEADER) {
            // Passes the parent for layout params but does not attach, since RecyclerView adds the
            // view itself.
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_feed_header_stat, parent, false);
            return new FeedingHeaderStatisticViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_feed_stat, parent, false);
            return new FeedingStatisticViewHolder(v);
        }
        // Unreachable while getItemViewType returns only 0 or 1.
        throw new RuntimeException("No match for " + viewType + ".");
    }
}
