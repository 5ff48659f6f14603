/*
 * Lays out a RecyclerView of SleepStatistic rows. A row whose type is 0 becomes a header view with
 * nothing bound, and every other row becomes a card showing text totals and a one-series bar chart
 * built from the row's entries and labels. Each card's download button draws the chart area into a
 * bitmap on the UI thread, then builds an R_StatStroll report on a worker thread, then shows a
 * toast back on the UI thread. The context must be an Activity, because the worker posts its
 * result through runOnUiThread.
 */
package com.brivovia.android.statistic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import com.brivovia.android.pdf.R_StatStroll;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Stroll statistics: one card a month with a bar of stroll time per day (milliseconds, shown as
 * hours and minutes), total, number of strolls, daily average and a PDF export. The bars' axis
 * runs up to the longest day over all months (maxTotal) plus half an hour.
 */
public class StrollStatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor replaces this with the caller's list itself, not a copy, so the caller's
     * later changes reach the adapter only if it is notified.
     */
    ArrayList<SleepStatistic> strollStatistics = new ArrayList<>();
    /**
     * The longest single day in milliseconds, supplied by the caller; it sets the top of every
     * card's y axis.
     */
    long maxTotal = 0;
    Context context;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Read at click time for select_name, which begins both the report title and the toast path.
     */
    private final SharedPreferences sp;

    public StrollStatisticAdapter(Context context, ArrayList<SleepStatistic> bmc, long maxTotal) {
        this.context = context;
        strollStatistics = bmc;
        this.maxTotal = maxTotal;

        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only type 0 counts as a header; any other type value is bound as a stroll card.
     */
    private boolean isPositionHeader(int position) {
        return strollStatistics.get(position).type == TYPE_HEADER;
    }

    /**
     * Shows hours and minutes, or minutes and seconds, or seconds alone, and drops the smaller
     * units. For example, 5,430,000 ms gives hour 1, a remainder of 1,830,000, min 30 and "1h
     * 30min"; 95,000 ms gives min 1, sec 35 and "1min 35sec".
     */
    final String formatDuration(long duration) {
        int hour = (int) (duration / (60 * 60 * 1000));
        long dui = duration - (hour * (60 * 60 * 1000));
        int min = (int)dui / (60*1000);
        dui = dui - (min * 60 * 1000);
        int sec = (int)dui / 1000;

        String time;
        if (hour > 0) {
            time = hour + context.getString(R.string.h) + " " + min + context.getString(R.string.min);
        } else if (min > 0) {
            time = min + context.getString(R.string.min) + " " + sec + context.getString(R.string.sec);
        } else {
            time = sec + context.getString(R.string.sec);
        }

        return time;
    }

    @Override
    public int getItemCount() {
        return strollStatistics.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder gives the header row a BreastHeaderStatisticViewHolder and every
        // other row a SleepStatisticViewHolder, so these are the only two branches.
        if (holder instanceof BreastHeaderStatisticViewHolder) {
            // the header row has nothing to bind
        } else if (holder instanceof SleepStatisticViewHolder) {
            final SleepStatisticViewHolder strollViewHolder = (SleepStatisticViewHolder) holder;

            strollViewHolder.totalText.setText(formatDuration(strollStatistics.get(position).totalDuration));
            strollViewHolder.totalTimesText.setText(strollStatistics.get(position).count + "");
            String averageTime;
            // A divisor of 0 makes the long division throw ArithmeticException, and the catch then
            // shows "0sec". For example, a total of 7,200,000 over 4 days gives 1,800,000 and
            // "30min 0sec".
            try {
                averageTime = formatDuration(strollStatistics.get(position).totalDuration / strollStatistics.get(position).averageDivisor);

                strollViewHolder.averageText.setText(averageTime);
            } catch (Exception e) {
                averageTime = formatDuration(0);
                strollViewHolder.averageText.setText(formatDuration(0));
            }

            // The report image is drawn from the chart area on the UI thread at click time.
            strollViewHolder.chartLayout.setDrawingCacheEnabled(true);

            // A final copy lets the click listener pass the report the same average text the card
            // shows.
            final String averageTimeSent = averageTime;

            strollViewHolder.downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bitmap takes the chart layout's size at click time and is drawn before
                    // any work leaves the UI thread, because views must be drawn on that thread.
                    final Bitmap chartBitmap = Bitmap.createBitmap(strollViewHolder.chartLayout.getWidth(), strollViewHolder.chartLayout.getHeight(), Bitmap.Config.ARGB_8888);
                    strollViewHolder.chartLayout.draw(new Canvas(chartBitmap));
                    // This dialog is indeterminate and can't be cancelled; only the UI runnable
                    // posted after the report is built dismisses it.
                    final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait), true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Reports go under the external storage root, and the folder is
                            // created if it is missing before the report is built.
                            File folder = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/Statistics/");
                            if (!folder.exists())
                                folder.mkdirs();

                            // The report gets the row's title prefixed with select_name, the
                            // period and its bounds, the formatted total, the stroll count, the
                            // average text, and the year and month.
                            new R_StatStroll(context, chartBitmap,
                                    sp.getString("select_name", "") + " " + strollStatistics.get(position).title,
                                    strollStatistics.get(position).period,
                                    strollStatistics.get(position).periodStart,
                                    strollStatistics.get(position).periodEnd,
                                    formatDuration(strollStatistics.get(position).totalDuration),
                                    strollStatistics.get(position).count + "",
                                    averageTimeSent, strollStatistics.get(position).year,
                                    strollStatistics.get(position).month);

                            // This is used only as toast text: the folder, then select_name,
                            // "_walking_", the year plus "y", and the month plus "m".
                            final String uriTemp = "/Rainbow/Reports/Statistics/" + sp.getString("select_name", "") + "_walking_" + strollStatistics.get(position).year + "y" +  strollStatistics.get(position).month +"m";

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread after the report constructor has
                                    // returned, so the dialog stays up for the whole build.
                                    progressDialog.dismiss();
                                    Date now = new Date();
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                                    String dateString = formatter.format(now);
                                    Toast.makeText(context, uriTemp + ".pdf", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }).start();
                }
            });

            strollViewHolder.titleText.setText(strollStatistics.get(position).title);
            strollViewHolder.periodText.setText(strollStatistics.get(position).period);

            strollViewHolder.chart.setPinchZoom(false);
            strollViewHolder.chart.setDescription(null);
            strollViewHolder.chart.setEnabled(false);
            strollViewHolder.chart.setDrawBorders(true);
            strollViewHolder.chart.setBorderColor(Color.parseColor("#546E7A"));
            strollViewHolder.chart.setDrawGridBackground(false);
            strollViewHolder.chart.setDrawBarShadow(false);
            strollViewHolder.chart.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            strollViewHolder.chart.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            strollViewHolder.chart.setDrawValueAboveBar(false);
            strollViewHolder.chart.setHighlightFullBarEnabled(false);

            Legend l = strollViewHolder.chart.getLegend();
            l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
            l.setWordWrapEnabled(true);

            YAxis leftAxis = strollViewHolder.chart.getAxisLeft();
            leftAxis.setAxisMinValue(0);
            // 60L*60*500 is 1,800,000 ms, which is half an hour, worked out in long arithmetic.
            // For example, a maxTotal of 9,000,000 (2h 30min) puts the axis top at 10,800,000,
            // which is 3h.
            leftAxis.setAxisMaxValue(maxTotal + (60L*60*500));
            // The labels drop seconds. A value of 5,400,000 reads "1h 30min", 600,000 reads
            // "10min", and anything under a minute reads "0min".
            leftAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    int hour = (int) ((long) value / (60 * 60 * 1000));
                    long dui = (long) value - ((long) hour * (60 * 60 * 1000));
                    int min = (int)dui / (60*1000);

                    String time;
                    if (hour > 0) {
                        time = hour + context.getString(R.string.h) + " " + min + context.getString(R.string.min);
                    } else if (min > 0) {
                        time = min + context.getString(R.string.min);
                    } else {
                        time = "0" + context.getString(R.string.min);
                    }
                    return time;
                }
            });
            // Sets the same zero minimum again through the newer method name.
            leftAxis.setAxisMinimum(0f);
            YAxis rightAxis = strollViewHolder.chart.getAxisRight();
            rightAxis.setEnabled(false);

            XAxis xAxis = strollViewHolder.chart.getXAxis();
            // Each x value is cast to an index into this row's labels; a value past the end
            // throws, and the catch returns null for that label.
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    try {
                        return strollStatistics.get(position).labels.get((int) value);
                    } catch (Exception e){
                        return null;
                    }
                }
            });
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

            Legend legend = strollViewHolder.chart.getLegend();
            legend.setEnabled(false);

            BarDataSet set1;
            // A single data set in one colour gives one bar per entry, with the value labels
            // hidden.
            set1 = new BarDataSet(strollStatistics.get(position).entries, "");
            int[] colors = new int[] {ContextCompat.getColor(context, R.color.md_light_green_400)};
            set1.setDrawValues(false);
            set1.setColors(colors);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);

            strollViewHolder.chart.setData(data);

            // setFitBars pads the x range so the first and last bars aren't cut off, and
            // invalidate redraws the chart with the new data.
            strollViewHolder.chart.setFitBars(true);
            strollViewHolder.chart.invalidate();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type comes from getItemViewType, which can only be TYPE_HEADER or TYPE_ITEM.
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_breast_header_stat, parent, false);
            return new BreastHeaderStatisticViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sleep_stat, parent, false);
            return new SleepStatisticViewHolder(v);
        }
        // This is reached only if getItemViewType returns a type that this method does not handle.
        throw new RuntimeException("No match for " + viewType + ".");
    }
}
