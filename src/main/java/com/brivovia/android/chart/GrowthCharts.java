/*
 * Draws one growth chart. build styles the LineChart, adds one dashed data set per table row with
 * the month index as x, then adds the selected baby's measurements placed by age. The two
 * fragments supply the table, the axis range and a Value that extracts and converts the
 * measurement, so the same steps serve both weight and length. The zoom icon only starts ZoomChart
 * with a position number and draws nothing itself.
 */
package com.brivovia.android.chart;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.R;
import com.brivovia.android.ZoomChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.joda.time.DateTime;
import org.joda.time.Period;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shared set-up of ChartWeight and ChartHeight, done as ChartHead does it: five dashed reference
 * curves, then the selected baby's measurements against age in months (years*12 + months +
 * weeks/4), read from MAIN rows with VID 3.
 */
final class GrowthCharts {
    /** The measurement a chart plots (negative: the record has none) and the unit conversion of the tables. */
    interface Value {
        /**
         * Returns the measurement to plot in display units, or a value of 0 or less to leave the
         * record out.
         */
        float of(MyRecord record);

        /**
         * Converts one table value into the display unit, so curves and measurements share a
         * scale.
         */
        float reference(float value);
    }

    /**
     * Legend names of the curves, indexed by table row, so LABELS and COLORS need an entry for
     * every row of the table passed in.
     */
    private static final String[] LABELS = {"-3", "-2", "0", "2", "3"};
    /**
     * The colours mirror around the median: both outer curves share one colour and both inner
     * curves another.
     */
    private static final int[] COLORS = {R.color.md_deep_orange_400, R.color.md_orange_400, R.color.md_green_400,
            R.color.md_orange_400, R.color.md_deep_orange_400};

    private GrowthCharts() {
    }

    /**
     * zoomPos goes to ZoomChart as the "pos" extra; min and max must already be in display units.
     */
    static void build(final Fragment fragment, View view, final int zoomPos, float[][] table, float min, float max,
                      int descriptionRes, Value value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
        // Sets up the manager that the measurement query below goes through.
        DatabaseManager.initializeInstance(new DB(fragment.getContext()));
        LineChart chart = (LineChart) view.findViewById(R.id.chart1);
        view.findViewById(R.id.zoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent d = new Intent(fragment.getContext(), ZoomChart.class);
                Bundle b = new Bundle();
                b.putInt("pos", zoomPos);
                d.putExtras(b);
                fragment.startActivity(d);
            }
        });
        chart.setDrawGridBackground(false);
        YAxis leftAxis = chart.getAxisLeft();
        // The y range is fixed, so values outside it fall off the chart instead of widening the
        // axis.
        leftAxis.setAxisMaximum(max);
        leftAxis.setAxisMinimum(min);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getAxisRight().setEnabled(false);
        chart.setDrawBorders(true);
        chart.setBorderWidth(1f);
        chart.setBorderColor(Color.parseColor("#dcdcdc"));
        int text = ContextCompat.getColor(fragment.getContext(), R.color.primary_text);
        chart.getXAxis().setTextColor(text);
        chart.getAxisLeft().setTextColor(text);
        chart.getLegend().setTextColor(text);

        ArrayList<ILineDataSet> sets = new ArrayList<>();
        // x is the month index, so each row of 25 values spans ages 0 to 24 months.
        for (int curve = 0; curve < table.length; curve++) {
            ArrayList<Entry> values = new ArrayList<>();
            for (int month = 0; month < table[curve].length; month++) {
                values.add(new Entry(month, value.reference(table[curve][month])));
            }
            LineDataSet set = new LineDataSet(values, LABELS[curve]);
            set.enableDashedLine(10f, 5f, 0f);
            set.setColor(ContextCompat.getColor(fragment.getContext(), COLORS[curve]));
            set.setLineWidth(1f);
            set.setDrawValues(false);
            set.setDrawCircles(false);
            sets.add(set);
        }

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Stays null if select_birth is missing or not in yyyy-MM-dd form, in which case every
        // measurement below is skipped and the baby's line is empty.
        Date birth = null;
        try {
            birth = dateFormat.parse(sp.getString("select_birth", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ArrayList<Entry> own = new ArrayList<>();
        // Reads the rows of the baby named by the "select" preference that have VID 3 and are not
        // marked deleted.
        for (MyRecord record : new ChartHead().queryDB("VID=3 AND DEL<>1 AND BABY_ID=?", new String[]{sp.getString("select", "")}, new ArrayList<MyRecord>())) {
            float v = value.of(record);
            // Skips records the Value marks as empty.
            if (v <= 0 || birth == null) continue;
            Date measured = null;
            try {
                // Measurement times are stored as yyyy-MM-dd HH:mm:ss.
                measured = dateTimeFormat.parse(record.dat);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Period p = new Period(birth == null ? null : new DateTime(birth), measured == null ? null : new DateTime(measured));
            // Age in fractional months, built from the period's years, months and weeks, with days
            // dropped: 1 year, 2 months and 3 weeks gives 12 + 2 + 0.75 = 14.75.
            own.add(new Entry(p.getYears() * 12f + p.getMonths() + p.getWeeks() / 4f, v));
        }
        // The line is named after the selected baby, or "baby" when no name is stored.
        LineDataSet mine = new LineDataSet(own, sp.getString("select_name", "baby"));
        int blue = ContextCompat.getColor(fragment.getContext(), R.color.md_light_blue_400);
        mine.setColor(blue);
        mine.setCircleColor(blue);
        mine.setLineWidth(2f);
        mine.setDrawValues(false);
        mine.setDrawCircles(true);
        sets.add(mine);
        // The baby's set is added last, after all the reference curves.
        chart.setData(new LineData(sets));
        Description description = new Description();
        description.setText(fragment.getString(descriptionRes));
        chart.setDescription(description);
    }
}
