/*
 * Binds a list of sleep statistics to a RecyclerView, choosing a header row or a chart row from
 * each entry's type field. Header rows use the breast header layout and holder and bind nothing.
 * Chart rows show total duration, count and an average (total divided by averageDivisor), plus a
 * single-colour bar chart whose y-axis covers 0 to 86,400,000 ms. The download icon snapshots the
 * chart area on the UI thread, hands it and the row's strings to R_StatSleep on a worker thread,
 * and reports the path back on the UI thread, which needs the context to be an Activity.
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
import com.brivovia.android.pdf.R_StatSleep;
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

public class SleepStatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<SleepStatistic> sleepStatistics = new ArrayList<>();
    int baseCount = 0;
    Context context;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final SharedPreferences sp;

    public SleepStatisticAdapter(Context context, ArrayList<SleepStatistic> bmc, int baseCount) {
        this.context = context;
        sleepStatistics = bmc;
        this.baseCount = baseCount;

        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private boolean isPositionHeader(int position) {
        return sleepStatistics.get(position).type == TYPE_HEADER;
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds by truncating, and shows at most
     * two units. For example, 3,725,000 ms gives hour 1, remainder 125,000, min 2, remainder
     * 5,000, sec 5, and shows "1" h "2" min, dropping the seconds. 45,000 ms has no hours or
     * minutes, so it shows seconds alone.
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
        return sleepStatistics.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The header holder type must match what onCreateViewHolder returns for TYPE_HEADER, or
        // header rows would bind nothing and fall through.
        if (holder instanceof BreastHeaderStatisticViewHolder) {
            // the header row has nothing to bind
        } else if (holder instanceof SleepStatisticViewHolder) {
            final SleepStatisticViewHolder sleepStatisticViewHolder = (SleepStatisticViewHolder) holder;

            sleepStatisticViewHolder.totalText.setText(formatDuration(sleepStatistics.get(position).totalDuration));
            // Appending "" makes this a String, so setText does not treat the int count as a
            // resource id.
            sleepStatisticViewHolder.totalTimesText.setText(sleepStatistics.get(position).count + "");
            String averageTime;
            try {
                // When the division throws, for example with an integer divisor of 0, the catch
                // shows zero seconds instead. The report then receives the same fallback text
                // through averageTime.
                averageTime = formatDuration(sleepStatistics.get(position).totalDuration / sleepStatistics.get(position).averageDivisor);

                sleepStatisticViewHolder.averageText.setText(averageTime);
            } catch (Exception e) {
                averageTime = formatDuration(0);
                sleepStatisticViewHolder.averageText.setText(formatDuration(0));
            }

            // This enables the drawing cache so the click handler can capture the chart area with
            // getDrawingCache.
            sleepStatisticViewHolder.chartLayout.setDrawingCacheEnabled(true);

            final String averageTimeSent = averageTime;

            sleepStatisticViewHolder.downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait), true);
                    // The snapshot is taken on the UI thread before the worker thread starts, so
                    // the worker only receives the bitmap.
                    final Bitmap chartBitmap = Bitmap.createBitmap(sleepStatisticViewHolder.chartLayout.getDrawingCache());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File folder = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/Statistics/");
                            if (!folder.exists())
                                folder.mkdirs();

                            // The total is reformatted here from totalDuration, while the average
                            // reuses the string already computed at bind time.
                            new R_StatSleep(context, chartBitmap,
                                    sp.getString("select_name", "") + " " + sleepStatistics.get(position).title,
                                    sleepStatistics.get(position).period,
                                    sleepStatistics.get(position).periodStart,
                                    sleepStatistics.get(position).periodEnd,
                                    formatDuration(sleepStatistics.get(position).totalDuration),
                                    sleepStatistics.get(position).count + "",
                                    averageTimeSent, sleepStatistics.get(position).year,
                                    sleepStatistics.get(position).month);

                            // The path follows the pattern
                            // /Rainbow/Reports/Statistics/<select_name>_sleep_<year>y<month>m, and
                            // the toast shows it with ".pdf" appended.
                            final String uriTemp = "/Rainbow/Reports/Statistics/" + sp.getString("select_name", "") + "_sleep_" + sleepStatistics.get(position).year + "y" +  sleepStatistics.get(position).month +"m";

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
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

            sleepStatisticViewHolder.titleText.setText(sleepStatistics.get(position).title);
            sleepStatisticViewHolder.periodText.setText(sleepStatistics.get(position).period);

            // Styling is reapplied on every bind because recycled holders may carry another row's
            // chart settings.
            sleepStatisticViewHolder.chart.setPinchZoom(false);
            sleepStatisticViewHolder.chart.setDescription(null);
            sleepStatisticViewHolder.chart.setEnabled(false);
            sleepStatisticViewHolder.chart.setDrawBorders(true);
            sleepStatisticViewHolder.chart.setBorderColor(Color.parseColor("#546E7A"));
            sleepStatisticViewHolder.chart.setDrawGridBackground(false);
            sleepStatisticViewHolder.chart.setDrawBarShadow(false);
            sleepStatisticViewHolder.chart.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            sleepStatisticViewHolder.chart.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            sleepStatisticViewHolder.chart.setDrawValueAboveBar(false);
            sleepStatisticViewHolder.chart.setHighlightFullBarEnabled(false);

            Legend l = sleepStatisticViewHolder.chart.getLegend();
            l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
            l.setWordWrapEnabled(true);

            YAxis leftAxis = sleepStatisticViewHolder.chart.getAxisLeft();
            // Nine forced, evenly spaced labels over the 0 to 86,400,000 ms range fall every
            // 86,400,000 / 8 = 10,800,000 ms, which is every 3 hours.
            leftAxis.setLabelCount(9, true);
            leftAxis.setAxisMinValue(0);
            // Fixes the top of the axis at 86,400,000 ms, which is 24 hours, whatever the data
            // holds.
            leftAxis.setAxisMaxValue(86400000);
            leftAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // This repeats formatDuration's split but never shows seconds. 10,800,000
                    // gives hour 3 and min 0, shown as "3" h " 0" min. Values under one minute
                    // show "0" min.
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
            leftAxis.setAxisMinimum(0f);
            YAxis rightAxis = sleepStatisticViewHolder.chart.getAxisRight();
            rightAxis.setEnabled(false);

            XAxis xAxis = sleepStatisticViewHolder.chart.getXAxis();
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    try {
                        // The try/catch returns null instead of throwing when the truncated value
                        // falls outside the labels list.
                        return sleepStatistics.get(position).labels.get((int) value);
                    } catch (Exception e){
                        return null;
                    }
                }
            });
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

            Legend legend = sleepStatisticViewHolder.chart.getLegend();
            // The legend is hidden because the chart has a single series.
            legend.setEnabled(false);

            BarDataSet set1;
            set1 = new BarDataSet(sleepStatistics.get(position).entries, "");
            // Bars use a single colour, and no stack labels are set.
            int[] colors = new int[] {ContextCompat.getColor(context, R.color.md_indigo_400)};
            set1.setDrawValues(false);
            set1.setColors(colors);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);

            sleepStatisticViewHolder.chart.setData(data);

            sleepStatisticViewHolder.chart.setFitBars(true);
            sleepStatisticViewHolder.chart.invalidate();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // Header rows reuse the breast header layout and holder. onBindViewHolder relies on
            // that holder type to skip them.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_breast_header_stat, parent, false);
            return new BreastHeaderStatisticViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sleep_stat, parent, false);
            return new SleepStatisticViewHolder(v);
        }
        throw new RuntimeException("No match for " + viewType + ".");
    }
}
