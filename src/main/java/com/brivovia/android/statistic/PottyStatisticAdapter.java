/*
 * Adapts a list of PottyStatistic records into a RecyclerView with header rows and chart cards. A
 * type-0 record becomes a header that shows its pee count. Any other record becomes a card showing
 * pee, poo, target-with-percentage and total counts, plus a stacked bar chart with one colour per
 * stack value. Each card's download icon copies the chart area into a bitmap on the UI thread. It
 * then builds an R_StatPotty report on a worker thread behind a progress dialog, and returns to
 * the UI thread to dismiss the dialog and toast the report path. That last step requires the
 * context to be an Activity.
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
import com.brivovia.android.pdf.R_StatPotty;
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

public class PottyStatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    ArrayList<PottyStatistic> statistics = new ArrayList<>();
    Context context;
    /**
     * Default preferences are read for select_name, which prefixes both the report title and the
     * path shown in the toast.
     */
    private final SharedPreferences sp;

    public PottyStatisticAdapter(Context context, ArrayList<PottyStatistic> statistics) {
        this.context = context;
        this.statistics = statistics;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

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
        // The header's total view shows the record's pee count.
        if (holder instanceof DiaperHeaderStatisticViewHolder) {
            ((DiaperHeaderStatisticViewHolder) holder).total.setText("" + statistics.get(position).pee);
        } else if (holder instanceof PottyStatisticViewHolder) {
            final PottyStatisticViewHolder viewHolder = (PottyStatisticViewHolder) holder;
            // The drawing cache lets the click handler copy the container's current pixels. The
            // container must have been laid out and drawn before the click.
            viewHolder.chartContainer.setDrawingCacheEnabled(true);
            viewHolder.down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens before the worker starts and is dismissed only from the
                    // UI-thread callback at the end of the worker.
                    final ProgressDialog dialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait), true);
                    // The bitmap is copied here on the UI thread, so the worker thread never
                    // touches the view.
                    final Bitmap bitmap = Bitmap.createBitmap(viewHolder.chartContainer.getDrawingCache());
                    // The worker only creates the directory and calls the R_StatPotty constructor.
                    // The instance is not kept afterwards.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File file_dir = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/Statistics/");
                            if (!file_dir.exists()) {
                                file_dir.mkdirs();
                            }

                            // The percentage is target / total * 100, rounded to one decimal by
                            // scaling by 10, rounding and dividing by 10. For example, target 1
                            // and total 3 gives 33.333, then 333.33, then 333, then 33.3, so the
                            // text is "1 (33.3%)". With target 0 and total 0 the division gives
                            // NaN, Math.round returns 0, and the text is "0 (0.0%)".
                            new R_StatPotty(context, bitmap,
                                    sp.getString("select_name", "") + " " + statistics.get(position).title,
                                    statistics.get(position).period,
                                    statistics.get(position).reportFirstArg,
                                    statistics.get(position).reportSecondArg,
                                    "" + statistics.get(position).pee,
                                    "" + statistics.get(position).poo,
                                    "" + statistics.get(position).target + " (" + Math.round(((float)statistics.get(position).target / (float)statistics.get(position).total * 100) * 10) / (float) 10 + "%)",
                                    statistics.get(position).year,
                                    statistics.get(position).month
                            );

                            // The name, "_potty_", the year with "y" and the month with "m" form
                            // the path that the toast shows, with ".pdf" appended there.
                            final String s = "/Rainbow/Reports/Statistics/" + sp.getString("select_name", "") + "_potty_" + statistics.get(position).year + "y" + statistics.get(position).month + "m";

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();

                                    Date now = new Date();
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                                    String date_Now = sdf.format(now);


                                    // The toast shows the path relative to external storage, not
                                    // the full file path.
                                    Toast.makeText(context, s + ".pdf", Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    }).start();

                }
            });
            viewHolder.pee.setText("" + statistics.get(position).pee);
            viewHolder.poo.setText("" + statistics.get(position).poo);
            // This uses the same one-decimal percentage formula as the report argument above.
            viewHolder.target.setText(statistics.get(position).target + " (" + Math.round(((float)statistics.get(position).target / (float)statistics.get(position).total * 100) * 10) / (float) 10 + "%)");
            viewHolder.total.setText("" + statistics.get(position).total);
            viewHolder.title.setText(statistics.get(position).title);
            viewHolder.period.setText(statistics.get(position).period);

            viewHolder.chart.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            viewHolder.chart.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            viewHolder.chart.getLegend().setTextColor(ContextCompat.getColor(context, R.color.primary_text));


            viewHolder.chart.setPinchZoom(false);
            viewHolder.chart.setDescription(null);
            viewHolder.chart.setEnabled(false);
            viewHolder.chart.setDrawBorders(true);
            viewHolder.chart.setBorderColor(Color.parseColor("#546E7A"));
            viewHolder.chart.setDrawGridBackground(false);
            viewHolder.chart.setDrawBarShadow(false);
            // Values are drawn inside the bar segments, which is why their text colour is set to
            // white below.
            viewHolder.chart.setDrawValueAboveBar(false);
            viewHolder.chart.setHighlightFullBarEnabled(false);


            Legend l = viewHolder.chart.getLegend();
            l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
            l.setWordWrapEnabled(true);

            YAxis leftAxis = viewHolder.chart.getAxisLeft();
            leftAxis.setAxisMinValue(0);

            // Below 10, a forced count of maxCount + 2 labels across 0 to maxCount + 1 gives steps
            // of exactly 1. For example, maxCount 4 gives labels 0 to 5. From 10 upward, six
            // labels are used and the maximum is left to the chart.
            if(statistics.get(position).maxCount < 10) {
                leftAxis.setLabelCount(statistics.get(position).maxCount + 2, true);
                leftAxis.setAxisMaxValue(statistics.get(position).maxCount + 1);
            } else {
                leftAxis.setLabelCount(6, false);
                // The maximum is reset because a recycled chart may still hold a fixed maximum
                // from an earlier record with a small count.
                leftAxis.resetAxisMaximum();
            }



            leftAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    try {
                        return "" + (int) value;
                    } catch (Exception e) {
                        return "";
                    }
                }
            });
            leftAxis.setAxisMinimum(0f);
            viewHolder.chart.getAxisRight().setEnabled(false);

            // The legend stays on so the pee and poo stack labels appear with their colours below
            // the chart.
            viewHolder.chart.getLegend().setEnabled(true);

            XAxis xAxis = viewHolder.chart.getXAxis();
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


            BarDataSet set = new BarDataSet(statistics.get(position).entries, "");
            // Colours and stack labels are matched by stack index: the first stack value is cyan
            // and labelled pee, and the second is amber and labelled poo.
            set.setColors(new int[]{ContextCompat.getColor(context, R.color.md_cyan_400), ContextCompat.getColor(context, R.color.md_amber_400)});

            set.setStackLabels(new String[]{context.getString(R.string.pee), context.getString(R.string.poo)});

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set);
            BarData data = new BarData(dataSets);
            // Zero or negative segment values get no text, so empty stacks don't print "0".
            // Positive values are truncated, so 3.0 shows as "3".
            data.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    if(value > 0) {
                        return "" + (int) value;
                    }
                    return "";
                }
            });
            data.setValueTextColor(Color.WHITE);
            viewHolder.chart.setData(data);
            viewHolder.chart.setFitBars(true);




        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the two values that getItemViewType returns arrive here, and any other value
        // throws.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_diaper_header_stat, parent, false);
            return new DiaperHeaderStatisticViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_potty_stat, parent, false);
            return new PottyStatisticViewHolder(view);
        } else {
            throw new RuntimeException("No match for " + viewType + ".");
        }
    }
}
