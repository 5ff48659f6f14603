/*
 * Feeds a RecyclerView with breast-feeding statistics. Each BreastStatistic appears either as a
 * header row with left and right durations or as a card with left, right, total and average times
 * plus a stacked bar chart. Rows with type 0 become headers and the others become cards, and
 * onCreateViewHolder inflates the matching layout. Durations are treated as milliseconds and
 * turned into hour, minute and second text by formatDuration, while the chart's left axis is
 * scaled from the maxDuration given to the constructor. A card's arrow icon snapshots the chart
 * and builds an R_StatBreast on a background thread, then dismisses the dialog and toasts the
 * report path on the UI thread.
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
import com.brivovia.android.pdf.R_StatBreast;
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

public class BreastStatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
	/**
	 * The constructor replaces this empty list with the caller's historyList itself, not a copy.
	 */
	ArrayList<BreastStatistic> statistics = new ArrayList<>();
	Context context;
	/**
	 * Sets the top of the left axis once 30 minutes are added at bind time; it is unboxed there,
	 * so it must not be null.
	 */
	Long maxDuration;
	private final SharedPreferences sp;

	public BreastStatisticAdapter(Context context, ArrayList<BreastStatistic> historyList, Long maxDuration) {
		super();
		this.context = context;
		this.statistics = historyList;
		this.maxDuration = maxDuration;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

    /**
     * An element whose type is 0 becomes a header row; any other value gives a chart card.
     */
    private boolean isPositionHeader(int position) {
        return statistics.get(position).type == 0;
    }

	/**
	 * Splits milliseconds into whole hours, minutes and seconds. It shows hours and minutes once
	 * there is at least an hour, minutes and seconds once there is at least a minute, and
	 * otherwise seconds alone. For example, 3,725,000 gives 1 h 2 min with the 5 s dropped,
	 * 125,000 gives 2 min 5 s, and 0 gives 0 s; the unit texts come from string resources.
	 */
	final String formatDuration(long millis) {

		int hours = (int) (millis / (60 * 60 * 1000));
		long remainder = millis - (hours * (60 * 60 * 1000));
		int minutes = (int) (remainder) / (60 * 1000);
		remainder = remainder - (minutes * (60 * 1000));
		int seconds = (int) (remainder) / 1000;

		if (hours > 0)
			return hours + context.getString(R.string.h) + " " + minutes + context.getString(R.string.min);
		else if (minutes > 0)
				return minutes + context.getString(R.string.min) + " "+ seconds + context.getString(R.string.sec);
			else return seconds + context.getString(R.string.sec);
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
		// Header percentages use a float sum: two durations of 60,000 each give
		// 60,000/120,000*1000 = 500, shown as 50.0%. Two zeros give NaN, which Math.round maps to
		// 0, so 0.0% is shown.
		if (holder instanceof BreastHeaderStatisticViewHolder) {
            BreastHeaderStatisticViewHolder headerHolder = (BreastHeaderStatisticViewHolder) holder;
            float sum = statistics.get(position).leftDuration + statistics.get(position).rightDuration;
            headerHolder.leftText.setText(formatDuration(statistics.get(position).leftDuration) +
					"\n(" + (float) Math.round(statistics.get(position).leftDuration/sum*100*10)/10 + "%)");
            headerHolder.rightText.setText(formatDuration(statistics.get(position).rightDuration) +
            "\n(" + (float) Math.round(statistics.get(position).rightDuration/sum*100*10)/10 + "%)");
		} else if (holder instanceof BreastStatisticViewHolder) {
			final BreastStatisticViewHolder breastHolder = (BreastStatisticViewHolder) holder;
			// The card's sum is a long, so each duration is cast to float before dividing; a long
			// division would give only 0 or 1, and a zero sum gives NaN, shown as 0.0%.
			long sum = statistics.get(position).leftDuration + statistics.get(position).rightDuration;
			breastHolder.leftValue.setText(formatDuration(statistics.get(position).leftDuration) + " (" + (float) Math.round((float) statistics.get(position).leftDuration/sum*100*10)/10 + "%)");
		    breastHolder.rightValue.setText(formatDuration(statistics.get(position).rightDuration) + " (" + (float) Math.round((float) statistics.get(position).rightDuration/sum*100*10)/10 + "%)");
			breastHolder.totalValue.setText(formatDuration(statistics.get(position).leftDuration + statistics.get(position).rightDuration));
			// The average is the total divided by count with integer division, dropping any
			// fraction of a millisecond; count must not be 0, or the division throws.
			breastHolder.averageValue.setText(formatDuration(
					(statistics.get(position).leftDuration + statistics.get(position).rightDuration) /
							statistics.get(position).count));
			breastHolder.titleText.setText(statistics.get(position).title);
			breastHolder.periodText.setText(statistics.get(position).period);

			// The drawing cache has to be enabled at bind time so the click handler can read
			// getDrawingCache for the snapshot.
			breastHolder.chartLayout.setDrawingCacheEnabled(true);
			breastHolder.arrowImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The dialog and the chart bitmap are made on the UI thread before the worker
					// thread starts.
					final ProgressDialog dialog = ProgressDialog
							.show(context, "", context.getString(R.string.please_wait), true);
					final Bitmap chartBitmap = Bitmap.createBitmap(breastHolder.chartLayout.getDrawingCache());

					new Thread(new Runnable() {
						@Override
						public void run() {
							// The report folder under external storage is created when absent; the
							// result of mkdirs is not checked.
							File path = new File(Environment.getExternalStorageDirectory(),
									"/Rainbow/Reports/Statistics/");
							if (!path.exists()) {
								//noinspection ResultOfMethodCallIgnored
								path.mkdirs();
							}

							// The total, side percentages and average are recomputed from the
							// statistic in the same way as the card texts, using the long sum
							// captured at bind time.
							new R_StatBreast(context,
									chartBitmap,
									sp.getString("select_name", "") + " " + statistics.get(position).title,
									statistics.get(position).period, statistics.get(position).periodStart,
									statistics.get(position).periodEnd,
									formatDuration(statistics.get(position).leftDuration + statistics.get(position).rightDuration),
									formatDuration(statistics.get(position).leftDuration) + " (" + (float) Math
											.round((float) statistics.get(position).leftDuration / sum * 100 * 10) / 10 + "%)",
									formatDuration(statistics.get(position).rightDuration) + " (" + (float) Math
											.round((float) statistics.get(position).rightDuration / sum * 100 * 10) / 10 + "%)",
									formatDuration(
											(statistics.get(position).leftDuration + statistics.get(position).rightDuration) /
													statistics.get(position).count),
									statistics.get(position).year, statistics.get(position).month);

							// The toast path has the form folder + select_name + _breast_ + year +
							// y + month + m, with .pdf appended when shown.
							final String fileName =
									"/Rainbow/Reports/Statistics/" + sp.getString("select_name", "") +
											"_breast_" + statistics.get(position).year + "y" +
											statistics.get(position).month + "m";

							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// This runs on the UI thread of the context cast to Activity,
									// so this adapter needs an Activity context.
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

	            breastHolder.chart.setPinchZoom(false);
	            breastHolder.chart.setDescription(null);
	            breastHolder.chart.setEnabled(false);
	            breastHolder.chart.setDrawBorders(true);
	            breastHolder.chart.setBorderColor(Color.parseColor("#546E7A"));
	            breastHolder.chart.setDrawGridBackground(false);
	            breastHolder.chart.setDrawBarShadow(false);
	            breastHolder.chart.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
	            breastHolder.chart.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.primary_text));
	            breastHolder.chart.setDrawValueAboveBar(false);
	            breastHolder.chart.setHighlightFullBarEnabled(false);
		        
		        Legend l = breastHolder.chart.getLegend();
		        l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
		        l.setWordWrapEnabled(true);

		        YAxis leftAxis = breastHolder.chart.getAxisLeft();
		        // Nine evenly spaced labels are forced on the left axis, and its top is
		        // maxDuration plus 1,800,000 ms (60*60*500), leaving half an hour above
		        // maxDuration.
		        leftAxis.setLabelCount(9, true);
		        leftAxis.setAxisMinValue(0f);
		        leftAxis.setAxisMaxValue(maxDuration + (60L*60*500));
		        // Axis labels treat the value as milliseconds, truncated through an int, and
		        // unlike formatDuration they show minutes alone once there is at least a minute.
		        // For example, 5,400,000 gives 1 h 30 min and 150,000 gives 2 min.
		        leftAxis.setValueFormatter(new IAxisValueFormatter() {
		        	@Override
					public String getFormattedValue(float value, AxisBase axis) {

						long millis = (int) value;
						int hours = (int) (millis / (60 * 60 * 1000));
						long remainder = millis - (hours * (60 * 60 * 1000));
						int minutes = (int) (remainder) / (60 * 1000);
						remainder = remainder - (minutes * (60 * 1000));
						int seconds = (int) (remainder) / 1000;

						if (hours > 0) return hours + context.getString(R.string.h) + " " + minutes + context.getString(R.string.min);
						else if (minutes > 0) return minutes + context.getString(R.string.min);
						else return seconds + context.getString(R.string.sec);
					}
			    });
		        leftAxis.setAxisMinimum(0f);
		        
		        breastHolder.chart.getAxisRight().setEnabled(false);
		        breastHolder.chart.getLegend().setEnabled(true);
		
		        XAxis xAxis = breastHolder.chart.getXAxis();
		        xAxis.setValueFormatter(new IAxisValueFormatter() {
		        	@Override
					public String getFormattedValue(float value, AxisBase axis) {
						// X values index this statistic's labels, and any index the list cannot
						// serve yields null instead of an exception.
						try {
							return statistics.get(position).labels.get((int) value);
						} catch (Exception e) {
							return null;
						}
					}
		        });
		        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		
		        BarDataSet set = new BarDataSet(statistics.get(position).entries,"");
		        
		        // Amber and light green pair by index with the left and right stack labels.
		        int[] colors = {ContextCompat.getColor(context, R.color.md_amber_400), ContextCompat.getColor(context, R.color.md_light_green_400)};
				set.setDrawValues(false);
		        set.setColors(colors);
		        set.setStackLabels(new String[]{context.getString(R.string.left), context.getString(R.string.right)});
		
		        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
		        dataSets.add(set);
		
		        BarData data = new BarData(dataSets);
		        breastHolder.chart.setData(data);
				breastHolder.chart.setFitBars(true);
		        breastHolder.chart.invalidate();

		    }
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView;

		// Only TYPE_HEADER and TYPE_ITEM come from getItemViewType; the exception covers any other
		// value. Headers reuse BreastHeaderStatisticViewHolder, which needs left and right views
		// in item_breast_header_stat.
		if (viewType == TYPE_HEADER) {
			itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_breast_header_stat, parent, false);
			return new BreastHeaderStatisticViewHolder(itemView);
		}
		else if (viewType == TYPE_ITEM) {
			itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_breast_stat, parent, false);
			return new BreastStatisticViewHolder(itemView);
		}
		throw new RuntimeException("No match for " + viewType + ".");
	}
	
}
