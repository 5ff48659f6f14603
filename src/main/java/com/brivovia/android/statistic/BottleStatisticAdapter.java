/*
 * Feeds a RecyclerView with bottle-feeding statistics. Each BottleStatistic becomes either a
 * header row with two amounts or a card with three labelled amounts and a stacked bar chart.
 * getItemViewType picks the row kind from the element's type field, onCreateViewHolder inflates
 * the matching layout and holder, and onBindViewHolder fills it in. Amounts appear in ml or fluid
 * ounces according to the unit_w preference, which is read again on every bind. A card's download
 * icon snapshots the chart, builds an R_StatBottle on a background thread, then returns to the UI
 * thread to dismiss the progress dialog and toast the report path.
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
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.android.Converter;
import com.brivovia.android.R;
import com.brivovia.android.pdf.R_StatBottle;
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

public class BottleStatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
	/**
	 * The constructor replaces this empty list with historyList itself rather than a copy, so
	 * getItemCount and binding read whatever the caller's list holds at that moment.
	 */
	ArrayList<BottleStatistic> statistics = new ArrayList<BottleStatistic>();
	Context context;
	/**
	 * Default preferences are fetched once here, while unit_w and select_name are looked up on
	 * each bind or click, so a changed setting shows on the next bind.
	 */
	private final SharedPreferences sp;

	public BottleStatisticAdapter(Context context, ArrayList<BottleStatistic> historyList) {
		super();
		this.context = context;
		this.statistics = historyList;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

    /**
     * An element whose type is 0 becomes a header row; any other value gives a chart card.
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
		// Header rows show only the first two amounts, and their percentages are shares of those
		// two alone. A percentage is rounded to one decimal by scaling by 1000, rounding and
		// dividing by 10: 150 and 50 give 150/200*1000 = 750, shown as 75.0%. If both amounts are
		// 0 the division gives NaN, which Math.round turns into 0, so 0.0% is shown.
		if (holder instanceof BreastHeaderStatisticViewHolder) {
            BreastHeaderStatisticViewHolder headerHolder = (BreastHeaderStatisticViewHolder) holder;
            float sum = statistics.get(position).firstAmount + statistics.get(position).secondAmount;
			// unit_w equal to 1 selects fluid ounces, converting with Converter.mlTofl; any other
			// value, including the default 0, shows the amounts unconverted with the ml label.
			if (sp.getInt("unit_w", 0) == 1) {
				headerHolder.leftText.setText(Converter.round1(Converter.mlTofl(statistics.get(position).firstAmount)) + " " + context.getString(R.string.floz) + "\n(" + (float) Math.round(statistics.get(position).firstAmount/sum*100*10)/10 + "%)");
				headerHolder.rightText.setText(Converter.round1(Converter.mlTofl(statistics.get(position).secondAmount)) + " " + context.getString(R.string.floz) + "\n(" + (float) Math.round(statistics.get(position).secondAmount/sum*100*10)/10 + "%)");
			} else {
				headerHolder.leftText.setText(Converter.round1(statistics.get(position).firstAmount) + " " + context.getString(R.string.ml) + "\n(" + (float) Math.round(statistics.get(position).firstAmount/sum*100*10)/10 + "%)");
				headerHolder.rightText.setText(Converter.round1(statistics.get(position).secondAmount) + " " + context.getString(R.string.ml) + "\n(" + (float) Math.round(statistics.get(position).secondAmount/sum*100*10)/10 + "%)");
			}
		} else if (holder instanceof BottleStatisticViewHolder) {
			final BottleStatisticViewHolder bottleHolder = (BottleStatisticViewHolder) holder;
			// Card percentages are shares of all three amounts: 100, 100 and 100 give 100/300*1000
			// = 333.3, rounded to 333, so each shows 33.3%.
			float sum = statistics.get(position).firstAmount + statistics.get(position).secondAmount + statistics.get(position).thirdAmount;
			// The label strings are final so the download listener below can pass the exact
			// on-screen texts into the report.
			final String label1Text;
			final String label2Text;
			final String label3Text;
			if (sp.getInt("unit_w", 0) == 1) {
				label1Text = Converter.round1(Converter.mlTofl(statistics.get(position).firstAmount)) + " " + context.getString(R.string.floz) + " (" + (float) Math.round(statistics.get(position).firstAmount/sum*100*10)/10 + "%)";
				label2Text = Converter.round1(Converter.mlTofl(statistics.get(position).secondAmount)) + " " + context.getString(R.string.floz) + " (" + (float) Math.round(statistics.get(position).secondAmount/sum*100*10)/10 + "%)";
				label3Text = Converter.round1(Converter.mlTofl(statistics.get(position).thirdAmount)) + " " + context.getString(R.string.floz) + " (" + (float) Math.round(statistics.get(position).thirdAmount/sum*100*10)/10 + "%)";
				bottleHolder.label1.setText(label1Text);
				bottleHolder.label2.setText(label2Text);
				bottleHolder.label3.setText(label3Text);
			} else {
				label1Text = Converter.round1(statistics.get(position).firstAmount) + " " + context.getString(R.string.ml) + " (" + (float) Math.round(statistics.get(position).firstAmount/sum*100*10)/10 + "%)";
				label2Text = Converter.round1(statistics.get(position).secondAmount) + " " + context.getString(R.string.ml) + " (" + (float) Math.round(statistics.get(position).secondAmount/sum*100*10)/10 + "%)";
				label3Text = Converter.round1(statistics.get(position).thirdAmount) + " " + context.getString(R.string.ml) + " (" + (float) Math.round(statistics.get(position).thirdAmount/sum*100*10)/10 + "%)";
				bottleHolder.label1.setText(label1Text);
				bottleHolder.label2.setText(label2Text);
				bottleHolder.label3.setText(label3Text);
			}

			// The drawing cache has to be enabled at bind time so the click handler can read
			// getDrawingCache for the chart snapshot.
			bottleHolder.chartLayout.setDrawingCacheEnabled(true);
	            bottleHolder.downButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
			            // The indeterminate progress dialog and the chart bitmap are both created
			            // on the UI thread before the worker starts, and the worker only gets the
			            // finished bitmap.
			            final ProgressDialog dialog = ProgressDialog
					            .show(context, "", context.getString(R.string.please_wait), true);
			            final Bitmap chartBitmap = Bitmap.createBitmap(bottleHolder.chartLayout.getDrawingCache());

			            new Thread(new Runnable() {
				            @Override
				            public void run() {
					            // The report folder under external storage is created when absent;
					            // the result of mkdirs is not checked.
					            File path = new File(Environment.getExternalStorageDirectory(),
							            "/Rainbow/Reports/Statistics/");
					            if (!path.exists()) {
						            //noinspection ResultOfMethodCallIgnored
						            path.mkdirs();
					            }

					            // The report gets the selected name plus the card title as its
					            // heading, the period fields, the three labels built above, and
					            // the year and month. Constructing it is the only call made on it.
					            new R_StatBottle(context, chartBitmap,
							            sp.getString("select_name", "") + " " + statistics.get(position).title,
							            statistics.get(position).period, statistics.get(position).periodStart, statistics.get(position).periodEnd,
							            label1Text, label2Text, label3Text,
							            statistics.get(position).year, statistics.get(position).month);

					            // The toast path has the form folder + select_name + _bottle_ +
					            // year + y + month + m, with .pdf appended when shown.
					            final String fileName = "/Rainbow/Reports/Statistics/" + sp.getString("select_name", "") + "_bottle_" + statistics.get(position).year + "y" + statistics.get(position).month +
							            "m";

					            ((Activity) context).runOnUiThread(new Runnable() {
						            @Override
						            public void run() {
							            // This runs through runOnUiThread on the context cast to
							            // Activity, so the adapter must be built with an Activity
							            // context.
							            dialog.dismiss();
							            Date now = new Date();
							            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
							            String nowString = formatter.format(now);
							            Toast.makeText(context, fileName + ".pdf", Toast.LENGTH_LONG)
									            .show();
						            }
					            });
				            }
			            }).start();

		            }
		        });

	            bottleHolder.titleView.setText(statistics.get(position).title);
	            bottleHolder.periodView.setText(statistics.get(position).period);
			bottleHolder.chart.setPinchZoom(false);
	        bottleHolder.chart.setDescription(null);
	        bottleHolder.chart.setEnabled(false);
	        bottleHolder.chart.setDrawBorders(true);
	        bottleHolder.chart.setBorderColor(Color.parseColor("#546E7A"));
	        bottleHolder.chart.setDrawGridBackground(false);
	        bottleHolder.chart.setDrawBarShadow(false);
	        bottleHolder.chart.setDrawValueAboveBar(false);
	        bottleHolder.chart.setHighlightFullBarEnabled(false);
	        
	        // The legend sits centred below the chart and may wrap onto several lines.
	        Legend l = bottleHolder.chart.getLegend();
	        l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
	        l.setWordWrapEnabled(true);

	        YAxis leftAxis = bottleHolder.chart.getAxisLeft();
	        leftAxis.setAxisMinValue(0f);
			// Left-axis labels truncate the value to an int and append the oz or ml string,
			// checking unit_w each time a label is drawn; the value itself is not converted here.
			leftAxis.setValueFormatter(new IAxisValueFormatter() {
				@Override
				public String getFormattedValue(float value, AxisBase axis) {
					if (sp.getInt("unit_w", 0) == 1) {
						return (int) value + context.getString(R.string.oz);
					} else {
						return (int) value + context.getString(R.string.ml);
					}
				}
			});
	        leftAxis.setAxisMinimum(0f);
	        
	        bottleHolder.chart.getAxisRight().setEnabled(false);
	        bottleHolder.chart.getLegend().setEnabled(true);
	        bottleHolder.chart.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
	        bottleHolder.chart.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
	        bottleHolder.chart.getLegend().setTextColor(ContextCompat.getColor(context, R.color.primary_text));

	        XAxis xAxis = bottleHolder.chart.getXAxis();
	        xAxis.setValueFormatter(new IAxisValueFormatter() {
	        		@Override
				public String getFormattedValue(float value, AxisBase axis) {
					// X values are used as indices into this statistic's labels list, so labels
					// must hold an entry for every x value the chart asks for.
					return statistics.get(position).labels.get((int) value);
				}
	        });
	        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

	        // All entries go into one data set with an empty label; names for the stacked parts
	        // come from the stack labels set below.
	        BarDataSet set = new BarDataSet(statistics.get(position).entries,"");
	        
	        // Amber, light green and light blue pair by index with the stack labels b1, b2 and b3,
	        // first to first.
	        int[] colors = {ContextCompat.getColor(context, R.color.md_amber_400), ContextCompat.getColor(context, R.color.md_light_green_400), ContextCompat.getColor(context, R.color.md_light_blue_400)};
			set.setDrawValues(false);
	        set.setColors(colors);
	        set.setStackLabels(new String[]{context.getString(R.string.b1), context.getString(R.string.b2), context.getString(R.string.b3)});

	        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
	        dataSets.add(set);
	
	        BarData data = new BarData(dataSets);
	        bottleHolder.chart.setData(data);
			// setFitBars comes after setData, and invalidate then redraws the chart with the new
			// data.
			bottleHolder.chart.setFitBars(true);
	        bottleHolder.chart.invalidate();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView;

		// getItemViewType only returns TYPE_HEADER or TYPE_ITEM, so the exception below is reached
		// only for another value. The header reuses BreastHeaderStatisticViewHolder, so
		// item_bottle_header_stat must contain the left and right views it looks up.
		if (viewType == TYPE_HEADER) {
			itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_bottle_header_stat, parent, false);
			return new BreastHeaderStatisticViewHolder(itemView);
		}
		else if (viewType == TYPE_ITEM) {
			itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_bottle_stat, parent, false);
			return new BottleStatisticViewHolder(itemView);
		}
		throw new RuntimeException("No match for " + viewType + ".");
	}
	
}
