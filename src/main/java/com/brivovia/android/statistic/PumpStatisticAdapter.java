/*
 * Binds a list of pump statistics to a RecyclerView, choosing a header row or a chart row for each
 * entry from its type field. Header rows show only the entry's left amount as a total. Chart rows
 * show the total, right and left amounts with percentage shares, plus a stacked left/right bar
 * chart built from the entry's entries and labels. Amounts are shown in fluid ounces when the
 * "unit_w" preference is 1 and in millilitres otherwise. Tapping a row's download icon snapshots
 * the chart layout on the UI thread, hands the snapshot and the row's strings to R_StatPump on a
 * worker thread, then returns to the UI thread, so the context must be an Activity.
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

import com.brivovia.android.Converter;
import com.brivovia.android.R;
import com.brivovia.android.pdf.R_StatPump;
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

public class PumpStatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the caller's list by reference, because the constructor replaces this empty initial
     * list. Later changes to that list show up on the next bind.
     */
    ArrayList<PumpStatistic> pumpStatistics = new ArrayList<>();
    Context context;

    /**
     * TYPE_HEADER must equal the type value stored in header entries; any other type value is
     * treated as TYPE_ITEM.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Read on every bind and by the axis formatter, so a change to the unit preference takes
     * effect when rows are rebound.
     */
    private final SharedPreferences sp;

    public PumpStatisticAdapter(Context context, ArrayList<PumpStatistic> bmc) {
        this.context = context;
        pumpStatistics = bmc;

        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only an exact match with TYPE_HEADER gives a header row, so unknown type values fall through
     * to chart rows.
     */
    private boolean isPositionHeader(int position) {
        return pumpStatistics.get(position).type == TYPE_HEADER;
    }

    @Override
    public int getItemCount() {
        return pumpStatistics.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof PumpHeaderStatisticViewHolder) {
            PumpHeaderStatisticViewHolder headerStatisticViewHolder = (PumpHeaderStatisticViewHolder) holder;
            // When "unit_w" is missing, the default 0 selects millilitres. The header shows
            // leftAmount alone, not a left plus right sum.
            if (sp.getInt("unit_w", 0) == 1){
                headerStatisticViewHolder.total.setText(Converter.round1(Converter.mlTofl(pumpStatistics.get(position).leftAmount))  + " " + context.getString(R.string.floz));
            } else {
                headerStatisticViewHolder.total.setText(Converter.round1(pumpStatistics.get(position).leftAmount) + " " + context.getString(R.string.ml));
            }
        } else if (holder instanceof PumpStatisticViewHolder) {
            final PumpStatisticViewHolder pumpStatisticViewHolder = (PumpStatisticViewHolder) holder;

            // This sum is the denominator of both percentages. When both amounts are 0, 0/0f gives
            // NaN, Math.round(NaN) returns 0, and the row shows "0.0%".
            final float total = pumpStatistics.get(position).leftAmount + pumpStatistics.get(position).rightAmount;

            String  totalS, rightS, leftS;
            if (sp.getInt("unit_w", 0) == 1){
                totalS  = Converter.round1(Converter.mlTofl(total)) + " " + context.getString(R.string.floz);
                // The percentage is computed from the millilitre values, so the unit choice does
                // not change it. For example, right = 30 and total = 120 gives 30/120*100*10 =
                // 250, which rounds to 250 and divided by 10f gives "(25.0%)".
                rightS  = Converter.round1(Converter.mlTofl(pumpStatistics.get(position).rightAmount)) + " " + context.getString(R.string.floz) + " (" + Math.round(pumpStatistics.get(position).rightAmount / total * 100 * 10) / 10f + "%)";
                leftS   = Converter.round1(Converter.mlTofl(pumpStatistics.get(position).leftAmount)) + " " + context.getString(R.string.floz) + " (" + Math.round(pumpStatistics.get(position).leftAmount / total * 100 * 10) / 10f + "%)";

                pumpStatisticViewHolder.totalText.setText(totalS);
                pumpStatisticViewHolder.rightText.setText(rightS);
                pumpStatisticViewHolder.leftText.setText(leftS);
            } else {
                // This branch is the same as the ounce branch but keeps the raw amounts and
                // appends the ml string.
                totalS  = Converter.round1(total)  + " " + context.getString(R.string.ml);
                rightS  = Converter.round1(pumpStatistics.get(position).rightAmount)  + " " + context.getString(R.string.ml) + " (" + Math.round(pumpStatistics.get(position).rightAmount / total * 100 * 10) / 10f + "%)";
                leftS   = Converter.round1(pumpStatistics.get(position).leftAmount)  + " " + context.getString(R.string.ml) + " (" + Math.round(pumpStatistics.get(position).leftAmount / total * 100 * 10) / 10f + "%)";

                pumpStatisticViewHolder.totalText.setText(totalS);
                pumpStatisticViewHolder.rightText.setText(rightS);
                pumpStatisticViewHolder.leftText.setText(leftS);
            }

            // The drawing cache must be enabled before the click handler calls getDrawingCache to
            // snapshot the chart area.
            pumpStatisticViewHolder.chartLayout.setDrawingCacheEnabled(true);

            // These final copies let the anonymous listener pass the report exactly the strings
            // shown in the row.
            final String finalTotalS = totalS;
            final String finalRightS = rightS;
            final String finalLeftS  = leftS;

            pumpStatisticViewHolder.downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is shown on the UI thread before the worker starts. It is
                    // dismissed only in the runOnUiThread callback below.
                    final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait), true);
                    // The bitmap is taken here on the UI thread, before the worker thread starts,
                    // so the worker never reads view state.
                    final Bitmap chartBitmap = Bitmap.createBitmap(pumpStatisticViewHolder.chartLayout.getDrawingCache());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Creates the Rainbow/Reports/Statistics folder tree under external
                            // storage when it does not exist yet.
                            File folder = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/Statistics/");
                            if (!folder.exists())
                                folder.mkdirs();

                            // The title passed on is the "select_name" preference, a space, and
                            // the entry title. The entry is looked up by the position captured at
                            // bind time, when the click happens.
                            new R_StatPump(context, chartBitmap, sp.getString("select_name", "")+ " " + pumpStatistics.get(position).title, pumpStatistics.get(position).period, pumpStatistics.get(position).periodStart, pumpStatistics.get(position).periodEnd, finalTotalS, finalRightS, finalLeftS, pumpStatistics.get(position).year, pumpStatistics.get(position).month);

                            // The path follows the pattern
                            // /Rainbow/Reports/Statistics/<select_name>_pump_<year>y<month>m,
                            // relative to the external storage root.
                            final String uriTemp = "/Rainbow/Reports/Statistics/" + sp.getString("select_name", "") + "_pump_" + pumpStatistics.get(position).year + "y" +  pumpStatistics.get(position).month +"m";

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Date now = new Date();
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                                    String dateString = formatter.format(now);
                                    // The toast shows that path with ".pdf" appended.
                                    Toast.makeText(context, uriTemp + ".pdf", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }).start();
                }
            });

            pumpStatisticViewHolder.titleText.setText(pumpStatistics.get(position).title);
            pumpStatisticViewHolder.periodText.setText(pumpStatistics.get(position).period);

            // Chart styling is reapplied on every bind because a recycled holder may arrive
            // already configured by another row.
            pumpStatisticViewHolder.chart.setPinchZoom(false);
            pumpStatisticViewHolder.chart.setDescription(null);
            pumpStatisticViewHolder.chart.setEnabled(false);
            pumpStatisticViewHolder.chart.setDrawBorders(true);
            pumpStatisticViewHolder.chart.setBorderColor(Color.parseColor("#546E7A"));
            pumpStatisticViewHolder.chart.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            pumpStatisticViewHolder.chart.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            pumpStatisticViewHolder.chart.setDrawGridBackground(false);
            pumpStatisticViewHolder.chart.setDrawBarShadow(false);
            pumpStatisticViewHolder.chart.setDrawValueAboveBar(false);
            pumpStatisticViewHolder.chart.setHighlightFullBarEnabled(false);

            Legend l = pumpStatisticViewHolder.chart.getLegend();
            l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
            l.setWordWrapEnabled(true);

            YAxis leftAxis = pumpStatisticViewHolder.chart.getAxisLeft();
            leftAxis.setAxisMinValue(0f);
            // Y-axis labels truncate the value to an int and append the oz or ml string, chosen by
            // the same "unit_w" preference as the text rows.
            leftAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    if (sp.getInt("unit_w", 0) == 1){
                        return ((int)value) + context.getString(R.string.oz);
                    } else {
                        return ((int)value) + context.getString(R.string.ml);
                    }
                }
            });
            leftAxis.setAxisMinimum(0f);
            YAxis rightAxis = pumpStatisticViewHolder.chart.getAxisRight();
            rightAxis.setEnabled(false);
            Legend legend = pumpStatisticViewHolder.chart.getLegend();
            legend.setEnabled(true);

            XAxis xAxis = pumpStatisticViewHolder.chart.getXAxis();
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // The x value, truncated to an int, indexes the entry's labels list, so the
                    // list must cover every x position the chart asks to label.
                    return pumpStatistics.get(position).labels.get((int)value);
                }
            });
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

            BarDataSet set1;
            // There is one data set. The two colours and the Left/Right stack labels are applied
            // in order to the stacked values of each bar entry.
            set1 = new BarDataSet(pumpStatistics.get(position).entries, "");
            int[] colors = new int[] {ContextCompat.getColor(context, R.color.md_amber_400), ContextCompat.getColor(context, R.color.md_light_green_400)};
            set1.setDrawValues(false);
            set1.setColors(colors);
            set1.setStackLabels(new String[]{context.getString(R.string.left), context.getString(R.string.right) });

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);

            pumpStatisticViewHolder.chart.setData(data);

            // setFitBars pads the x-axis so the first and last bars are drawn in full. invalidate
            // then redraws the chart with the new data.
            pumpStatisticViewHolder.chart.setFitBars(true);

            pumpStatisticViewHolder.chart.invalidate();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, which returns only TYPE_HEADER or TYPE_ITEM. Any
        // other value reaches the exception below.
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pump_header_stat, parent, false);
            return new PumpHeaderStatisticViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pump_stat, parent, false);
            return new PumpStatisticViewHolder(v);
        }
        throw new RuntimeException("No match for " + viewType + ".");
    }
}
