/*
 * Draws a line chart of one child's measurements against five reference curves, all built once in
 * onCreateView. The gender preference picks which reference tables are plotted, and the unit
 * preference decides whether centimetre values pass through Converter.cmToIn; the same unit choice
 * sets the left axis range. queryDB reads the child's rows from the MAIN table through the
 * DatabaseManager singleton, which onCreateView initialises first. Each record with a parsed birth
 * date and a positive value becomes a point at the child's age in months. A zoom icon opens
 * ZoomChart.
 */
package com.brivovia.android.chart;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivovia.android.Constants;
import com.brivovia.android.Converter;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class ChartHead extends Fragment {
    private LineChart mChart;
    private SharedPreferences sp;
    private DB db;
    private SQLiteDatabase database;
    int[] months = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60};
    /**
     * Element i of each reference table is plotted at x = i, the same axis on which the child's
     * age in months is plotted. The boys and girls arrays of a pair are read with one shared
     * index, bounded by the boys array's length, so the two arrays of a pair must keep equal
     * lengths.
     */
    float[] boysHeightMinus3Sd = new float[]{31.7f, 34.3f, 36.0f, 37.2f, 38.2f, 39.0f, 39.7f, 40.4f, 40.9f, 41.3f, 41.7f, 42.0f, 42.3f, 42.6f, 42.9f, 43.1f, 43.3f, 43.5f, 43.6f, 43.8f, 44.0f, 44.1f, 44.3f, 44.4f, 44.6f, 44.7f, 44.8f, 44.9f, 45.1f, 45.2f, 45.3f, 45.4f, 45.5f, 45.6f, 45.7f, 45.8f, 45.9f, 45.9f, 46.0f, 46.1f, 46.2f, 46.2f, 46.3f, 46.4f, 46.4f, 46.5f, 46.5f, 46.6f, 46.7f, 46.7f, 46.8f, 46.8f, 46.9f, 46.9f, 47.0f, 47.0f, 47.1f, 47.1f, 47.2f, 47.2f, 47.2f};
    float[] boysHeightMinus2Sd = new float[]{32.7f, 35.3f, 37.0f, 38.2f, 39.3f, 40.1f, 40.8f, 41.5f, 42.0f, 42.4f, 42.8f, 43.2f, 43.5f, 43.8f, 44.0f, 44.2f, 44.4f, 44.6f, 44.8f, 45.0f, 45.1f, 45.3f, 45.4f, 45.6f, 45.7f, 45.9f, 46.0f, 46.1f, 46.3f, 46.4f, 46.5f, 46.6f, 46.7f, 46.8f, 46.9f, 47.0f, 47.0f, 47.1f, 47.2f, 47.3f, 47.4f, 47.4f, 47.5f, 47.6f, 47.6f, 47.7f, 47.7f, 47.8f, 47.9f, 47.9f, 48.0f, 48.0f, 48.1f, 48.1f, 48.2f, 48.2f, 48.3f, 48.3f, 48.4f, 48.4f, 48.4f};
    float[] boysHeightMedian = new float[]{33.9f, 36.5f, 38.3f, 39.5f, 40.6f, 41.5f, 42.2f, 42.8f, 43.4f, 43.8f, 44.2f, 44.6f, 44.9f, 45.2f, 45.4f, 45.7f, 45.9f, 46.1f, 46.2f, 46.4f, 46.6f, 46.7f, 46.9f, 47.0f, 47.2f, 47.3f, 47.5f, 47.6f, 47.7f, 47.8f, 47.9f, 48.0f, 48.1f, 48.2f, 48.3f, 48.4f, 48.5f, 48.6f, 48.7f, 48.7f, 48.8f, 48.9f, 49.0f, 49.0f, 49.1f, 49.2f, 49.2f, 49.3f, 49.3f, 49.4f, 49.4f, 49.5f, 49.5f, 49.6f, 49.6f, 49.7f, 49.7f, 49.8f, 49.8f, 49.9f, 49.9f};
    float[] boysHeightPlus2Sd = new float[]{35.1f, 37.8f, 39.5f, 40.8f, 41.9f, 42.8f, 43.5f, 44.2f, 44.7f, 45.2f, 45.6f, 46.0f, 46.3f, 46.6f, 46.8f, 47.1f, 47.3f, 47.5f, 47.7f, 47.8f, 48.0f, 48.2f, 48.3f, 48.5f, 48.6f, 48.8f, 48.9f, 49.0f, 49.2f, 49.3f, 49.4f, 49.5f, 49.6f, 49.7f, 49.8f, 49.9f, 50.0f, 50.1f, 50.1f, 50.2f, 50.3f, 50.4f, 50.4f, 50.5f, 50.6f, 50.6f, 50.7f, 50.7f, 50.8f, 50.9f, 50.9f, 51.0f, 51.0f, 51.1f, 51.1f, 51.2f, 51.2f, 51.3f, 51.3f, 51.4f, 51.4f};
    float[] boysHeightPlus3Sd = new float[]{36.1f, 38.8f, 40.5f, 41.9f, 43.0f, 43.9f, 44.6f, 45.3f, 45.9f, 46.3f, 46.8f, 47.1f, 47.5f, 47.7f, 48.0f, 48.2f, 48.5f, 48.7f, 48.8f, 49.0f, 49.2f, 49.4f, 49.5f, 49.7f, 49.8f, 49.9f, 50.1f, 50.2f, 50.3f, 50.5f, 50.6f, 50.7f, 50.8f, 50.9f, 51.0f, 51.1f, 51.2f, 51.3f, 51.3f, 51.4f, 51.5f, 51.6f, 51.6f, 51.7f, 51.8f, 51.8f, 51.9f, 51.9f, 52.0f, 52.1f, 52.1f, 52.2f, 52.2f, 52.3f, 52.3f, 52.4f, 52.4f, 52.5f, 52.5f, 52.6f, 52.6f};
    float[] girlsHeightMinus3Sd = new float[]{32.1f, 35.1f, 36.9f, 38.3f, 39.4f, 40.3f, 41.0f, 41.7f, 42.2f, 42.6f, 43.0f, 43.4f, 43.6f, 43.9f, 44.1f, 44.3f, 44.5f, 44.7f, 44.9f, 45.0f, 45.2f, 45.3f, 45.4f, 45.6f, 45.7f, 45.8f, 45.9f, 46.0f, 46.1f, 46.2f, 46.3f, 46.4f, 46.5f, 46.6f, 46.6f, 46.7f, 46.8f, 46.9f, 46.9f, 47.0f, 47.0f, 47.1f, 47.2f, 47.2f, 47.3f, 47.3f, 47.4f, 47.4f, 47.5f, 47.5f, 47.5f, 47.6f, 47.6f, 47.7f, 47.7f, 47.7f, 47.8f, 47.8f, 47.9f, 47.9f, 47.9f};
    float[] girlsHeightMinus2Sd = new float[]{33.1f, 36.1f, 37.9f, 39.3f, 40.4f, 41.3f, 42.1f, 42.7f, 43.2f, 43.7f, 44.1f, 44.4f, 44.7f, 45.0f, 45.2f, 45.5f, 45.6f, 45.8f, 46.0f, 46.2f, 46.3f, 46.4f, 46.6f, 46.7f, 46.8f, 47.0f, 47.1f, 47.2f, 47.3f, 47.4f, 47.5f, 47.6f, 47.7f, 47.8f, 47.8f, 47.9f, 48.0f, 48.1f, 48.1f, 48.2f, 48.3f, 48.3f, 48.4f, 48.4f, 48.5f, 48.5f, 48.6f, 48.6f, 48.7f, 48.7f, 48.8f, 48.8f, 48.9f, 48.9f, 49.0f, 49.0f, 49.0f, 49.1f, 49.1f, 49.2f, 49.2f};
    float[] girlsHeightMedian = new float[]{34.5f, 37.3f, 39.1f, 40.5f, 41.6f, 42.6f, 43.3f, 44.0f, 44.5f, 45.0f, 45.4f, 45.8f, 46.1f, 46.3f, 46.6f, 46.8f, 47.0f, 47.2f, 47.4f, 47.5f, 47.7f, 47.8f, 48.0f, 48.1f, 48.3f, 48.4f, 48.5f, 48.6f, 48.7f, 48.8f, 48.9f, 49.0f, 49.1f, 49.2f, 49.3f, 49.4f, 49.5f, 49.5f, 49.6f, 49.7f, 49.7f, 49.8f, 49.9f, 49.9f, 50.0f, 50.1f, 50.1f, 50.2f, 50.2f, 50.3f, 50.3f, 50.4f, 50.4f, 50.4f, 50.5f, 50.5f, 50.6f, 50.6f, 50.7f, 50.7f, 50.7f};
    float[] girlsHeightPlus2Sd = new float[]{35.8f, 38.5f, 40.3f, 41.7f, 42.9f, 43.8f, 44.6f, 45.3f, 45.8f, 46.3f, 46.7f, 47.1f, 47.4f, 47.7f, 47.9f, 48.2f, 48.4f, 48.6f, 48.7f, 48.9f, 49.1f, 49.2f, 49.4f, 49.5f, 49.7f, 49.8f, 49.9f, 50.0f, 50.2f, 50.3f, 50.4f, 50.5f, 50.6f, 50.7f, 50.8f, 50.8f, 50.9f, 51.0f, 51.1f, 51.2f, 51.2f, 51.3f, 51.4f, 51.4f, 51.5f, 51.6f, 51.6f, 51.7f, 51.7f, 51.8f, 51.8f, 51.9f, 51.9f, 52.0f, 52.0f, 52.1f, 52.1f, 52.2f, 52.2f, 52.2f, 52.3f};
    float[] girlsHeightPlus3Sd = new float[]{36.9f, 39.5f, 41.3f, 42.7f, 43.9f, 44.8f, 45.6f, 46.3f, 46.9f, 47.4f, 47.8f, 48.2f, 48.5f, 48.8f, 49.0f, 49.3f, 49.5f, 49.7f, 49.9f, 50.0f, 50.2f, 50.4f, 50.5f, 50.7f, 50.8f, 50.9f, 51.1f, 51.2f, 51.3f, 51.4f, 51.6f, 51.7f, 51.8f, 51.9f, 52.0f, 52.0f, 52.1f, 52.2f, 52.3f, 52.4f, 52.4f, 52.5f, 52.6f, 52.7f, 52.7f, 52.8f, 52.8f, 52.9f, 53.0f, 53.0f, 53.1f, 53.1f, 53.2f, 53.2f, 53.3f, 53.3f, 53.4f, 53.4f, 53.5f, 53.5f, 53.5f};
    /**
     * onCreateView overwrites this from the "gend" preference; 1 selects the boys tables and any
     * other value selects the girls tables.
     */
    int gender = 1;
    /**
     * Parses each record's stored timestamp, while the birth date uses the date-only pattern
     * below; a string that does not match raises ParseException, which is logged and leaves the
     * date null.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Wraps both dates as Joda DateTimes and returns their difference as a standard Period, split
     * into years, months, weeks, days and smaller fields. Joda reads a null instant as the current
     * time, so a null endDate measures up to now.
     */
    private Period calcDiff(Date startDate, Date endDate) {
        DateTime start = startDate == null ? null : new DateTime(startDate);
        DateTime end = endDate == null ? null : new DateTime(endDate);
        return new Period(start, end);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chart_height, container, false);

        sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Must run before queryDB, which fetches this singleton through
        // DatabaseManager.getInstance(); a new DB is passed in each time the view is created.
        DatabaseManager.initializeInstance(new DB(getContext()));
        mChart = (LineChart) view.findViewById(R.id.chart1);
        mChart.setDrawGridBackground(false);
        YAxis leftAxis = mChart.getAxisLeft();
        ImageView setZoom = (ImageView) view.findViewById(R.id.zoom);
        // Opens ZoomChart with the extra "pos" set to 2.
        setZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent d = new Intent(getContext(), ZoomChart.class);
                Bundle b = new Bundle();
                b.putInt("pos", 2);
                d.putExtras(b);
                startActivity(d);
            }
        });
        gender = sp.getInt("gend", 1);

        // A "unit_g" value of 1 switches every height value to inches through Converter.cmToIn,
        // including this 20 to 60 axis range; 0, the default, and any other value keep
        // centimetres.
        if (sp.getInt("unit_g", 0) == 1) {
            leftAxis.setAxisMaximum(Converter.cmToIn(60f));
            leftAxis.setAxisMinimum(Converter.cmToIn(20f));
        } else {
            leftAxis.setAxisMaximum(60f);
            leftAxis.setAxisMinimum(20f);
        }
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawLimitLinesBehindData(true);


        mChart.getXAxis()
                .setPosition(XAxis.XAxisPosition.BOTTOM);
        mChart.getAxisRight()
                .setEnabled(false);
        mChart.setDescription(null);
        mChart.setDrawBorders(true);
        mChart.setBorderWidth(1f);
        mChart.setBorderColor(Color.parseColor("#dcdcdc"));
        mChart.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
        mChart.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
        mChart.getLegend().setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));

        // All six data sets go into this one list, in the order -3, -2, 0, 2, 3 and then the
        // child's own line.
        ArrayList<ILineDataSet> sets = new ArrayList<>();
        ArrayList<Entry> yVals1 = new ArrayList<>();
        // For index i the point is (i, table[i]) in centimetres, or (i, cmToIn(table[i])) when the
        // inch unit is set; the gender branch picks the boys or girls table.
        for (int index = 0; index < boysHeightMinus3Sd.length; index++) {
            if (gender == 1) {
                if (sp.getInt("unit_g", 0) == 1) {
                    yVals1.add(new Entry(index, Converter.cmToIn(boysHeightMinus3Sd[index])));
                } else {
                    yVals1.add(new Entry(index, boysHeightMinus3Sd[index]));
                }
            } else {
                if (sp.getInt("unit_g", 0) == 1) {
                    yVals1.add(new Entry(index, Converter.cmToIn(girlsHeightMinus3Sd[index])));
                } else {
                    yVals1.add(new Entry(index, girlsHeightMinus3Sd[index]));
                }

            }
        }
        // The label names the curve's offset in the legend. The outer -3 and 3 curves share deep
        // orange, -2 and 2 share orange, and the median is green; all five are dashed, without
        // circles or value labels.
        LineDataSet set1 = new LineDataSet(yVals1, "-3");
        set1.enableDashedLine(10f, 5f, 0f);
        set1.enableDashedHighlightLine(10f, 5f, 0f);
        set1.setColor(ContextCompat.getColor(getContext(), R.color.md_deep_orange_400));
        set1.setLineWidth(1f);
        set1.setDrawValues(false);
        set1.setDrawCircles(false);
        sets.add(set1);
        // The LineData is built and handed to the chart while its list holds only the first curve.
        // Sets 2 to 6 are appended to the same list afterwards and reach the chart through
        // notifyDataChanged and the second setData at the end.
        LineData data = new LineData(sets);
        mChart.setData(data);

        ArrayList<Entry> yVals2 = new ArrayList<>();
        // Same month-by-month build as the -3 curve, here from the -2 tables.
        for (int index = 0; index < boysHeightMinus2Sd.length; index++) {
            if (gender == 1) {
                if (sp.getInt("unit_g", 0) == 1) {
                    yVals2.add(new Entry(index, Converter.cmToIn(boysHeightMinus2Sd[index])));
                } else {
                    yVals2.add(new Entry(index, boysHeightMinus2Sd[index]));
                }

            } else {
                if (sp.getInt("unit_g", 0) == 1) {
                    yVals2.add(new Entry(index, Converter.cmToIn(girlsHeightMinus2Sd[index])));
                } else {
                    yVals2.add(new Entry(index, girlsHeightMinus2Sd[index]));
                }
            }
        }
        LineDataSet set2 = new LineDataSet(yVals2, "-2");
        set2.enableDashedLine(10f, 5f, 0f);
        set2.enableDashedHighlightLine(10f, 5f, 0f);
        set2.setColor(ContextCompat.getColor(getContext(), R.color.md_orange_400));
        set2.setLineWidth(1f);
        set2.setDrawValues(false);
        set2.setDrawCircles(false);
        sets.add(set2);

        ArrayList<Entry> yVals3 = new ArrayList<>();
        // Same build again, from the median tables.
        for (int index = 0; index < boysHeightMedian.length; index++) {
            if (gender == 1) {
                if (sp.getInt("unit_g", 0) == 1) {
                    yVals3.add(new Entry(index, Converter.cmToIn(boysHeightMedian[index])));
                } else {
                    yVals3.add(new Entry(index, boysHeightMedian[index]));
                }
            } else {
                if (sp.getInt("unit_g", 0) == 1) {
                    yVals3.add(new Entry(index, Converter.cmToIn(girlsHeightMedian[index])));
                } else {
                    yVals3.add(new Entry(index, girlsHeightMedian[index]));
                }
            }
        }
        // The median curve, labelled "0" and drawn in green.
        LineDataSet set3 = new LineDataSet(yVals3, "0");
        set3.enableDashedLine(10f, 5f, 0f);
        set3.enableDashedHighlightLine(10f, 5f, 0f);
        set3.setColor(ContextCompat.getColor(getContext(), R.color.md_green_400));
        set3.setLineWidth(1f);
        set3.setDrawValues(false);
        set3.setDrawCircles(false);
        sets.add(set3);

        ArrayList<Entry> yVals4 = new ArrayList<>();
        // Same build, from the +2 tables; it shares the -2 curve's orange.
        for (int index = 0; index < boysHeightPlus2Sd.length; index++) {
            if (gender == 1) {
                if (sp.getInt("unit_g", 0) == 1) {
                    yVals4.add(new Entry(index, Converter.cmToIn(boysHeightPlus2Sd[index])));
                } else {
                    yVals4.add(new Entry(index, boysHeightPlus2Sd[index]));
                }
            } else {
                if (sp.getInt("unit_g", 0) == 1) {
                    yVals4.add(new Entry(index, Converter.cmToIn(girlsHeightPlus2Sd[index])));
                } else {
                    yVals4.add(new Entry(index, girlsHeightPlus2Sd[index]));
                }
            }
        }
        LineDataSet set4 = new LineDataSet(yVals4, "2");
        set4.enableDashedLine(10f, 5f, 0f);
        set4.enableDashedHighlightLine(10f, 5f, 0f);
        set4.setColor(ContextCompat.getColor(getContext(), R.color.md_orange_400));
        set4.setLineWidth(1f);
        set4.setDrawValues(false);
        set4.setDrawCircles(false);
        sets.add(set4);

        ArrayList<Entry> yVals5 = new ArrayList<>();
        // Last reference curve, from the +3 tables, coloured like the -3 curve.
        for (int index = 0; index < boysHeightPlus3Sd.length; index++) {
            if (gender == 1) {
                if (sp.getInt("unit_g", 0) == 1) {
                    yVals5.add(new Entry(index, Converter.cmToIn(boysHeightPlus3Sd[index])));
                } else {
                    yVals5.add(new Entry(index, boysHeightPlus3Sd[index]));
                }
            } else {
                if (sp.getInt("unit_g", 0) == 1) {
                    yVals5.add(new Entry(index, Converter.cmToIn(girlsHeightPlus3Sd[index])));
                } else {
                    yVals5.add(new Entry(index, girlsHeightPlus3Sd[index]));
                }
            }
        }
        LineDataSet set5 = new LineDataSet(yVals5, "3");
        set5.enableDashedLine(10f, 5f, 0f);
        set5.enableDashedHighlightLine(10f, 5f, 0f);
        set5.setColor(ContextCompat.getColor(getContext(), R.color.md_deep_orange_400));
        set5.setLineWidth(1f);
        set5.setDrawValues(false);
        set5.setDrawCircles(false);
        sets.add(set5);

        ArrayList<Entry> yVals6 = new ArrayList<>();
        ArrayList<MyRecord> records = new ArrayList<>();
        // Selects this child's rows: VID equal to 3, DEL anything but 1, and BABY_ID equal to the
        // "select" preference, ordered by DAT so the points join in date order. queryDB clears the
        // passed list and returns that same object.
        records = queryDB("VID=3 AND DEL<>1 AND BABY_ID=?", new String[]{sp.getString("select", "")}, records);
        for (int index = 0; index < records.size(); index++) {
            Date convertedDate = null, birth = null;
            try {
                // A timestamp that fails to parse stays null, and calcDiff then measures from
                // birth up to the current time.
                convertedDate = dateTimeFormat.parse(records.get(index).dat);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                // The birth date is re-parsed on every pass from "select_birth"; if it does not
                // parse, birth stays null and the record is skipped below.
                birth = dateFormat.parse(sp.getString("select_birth", ""));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Age at the measurement, in months
            Period p = calcDiff(birth, convertedDate);
            // calcDiff with a null birth would measure from now, so birth is checked here. Records
            // whose value is zero or negative are dropped as well.
            if (birth != null && records.get(index).he > 0) {
                if (sp.getInt("unit_g", 0) == 1) {
                    // x is the age in months, years*12 + months + weeks/4, with the Period's days
                    // and smaller fields dropped. For 1 year, 2 months, 3 weeks and 5 days, x = 12
                    // + 2 + 0.75 = 14.75. The value goes through cmToIn for inches, then through
                    // Converter.round1.
                    yVals6.add(new Entry(p.getYears() * 12f + p.getMonths() + p.getWeeks() / 4f, Converter.round1(Converter.cmToIn(records.get(index).he))));
                } else {
                    yVals6.add(new Entry(p.getYears() * 12f + p.getMonths() + p.getWeeks() / 4f, Converter.round1(records.get(index).he)));
                }
            }
        }
        // The child's line is solid light blue, twice the reference width, with circles marking
        // each measurement; its legend label is the "select_name" preference, defaulting to
        // "baby".
        LineDataSet set6 = new LineDataSet(yVals6, sp.getString("select_name", "baby"));
        set6.setColor(ContextCompat.getColor(getContext(), R.color.md_light_blue_400));
        set6.setCircleColor(ContextCompat.getColor(getContext(), R.color.md_light_blue_400));
        set6.setLineWidth(2f);
        set6.setDrawValues(false);
        set6.setDrawCircles(true);
        sets.add(set6);
        // notifyDataChanged makes the LineData recompute its ranges over all six sets before
        // setData hands it to the chart again.
        data.notifyDataChanged();
        mChart.setData(data);
        // Replaces the null description set earlier with the text of the zscores_h string.
        Description description = new Description();
        description.setText(getString(R.string.zscores_h));
        mChart.setDescription(description);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clears list, then fills it with one MyRecord per row of the MAIN table that matches whereStr
     * and agrs, ordered by DAT, and returns that same list; no match gives an empty list. The
     * database is opened and closed through the DatabaseManager singleton on each call, so
     * initializeInstance must have run first. Each record gets Constants.android_id instead of a
     * column value.
     */
    public ArrayList<MyRecord> queryDB(String whereStr, String[] agrs, ArrayList<MyRecord> list) {
        list.clear();
        database = DatabaseManager.getInstance().openDatabase();
        Cursor c = database.query("MAIN", null, whereStr, agrs, null, null, "DAT");

        // moveToFirst returns false on an empty cursor, so the do-while body never runs when no
        // rows match.
        if (c.moveToFirst()) {
            do {
                MyRecord myRecord = new MyRecord(c.getInt(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("VID")),
                        c.getString(c.getColumnIndex("DAT")), c.getLong(c.getColumnIndex("TIMESTAMP")),
                        c.getString(c.getColumnIndex("TITLE")), c.getString(c.getColumnIndex("DESCR")),
                        c.getString(c.getColumnIndex("SOURCE")),
                        c.getFloat(c.getColumnIndex("H")),
                        c.getFloat(c.getColumnIndex("WE")), c.getFloat(c.getColumnIndex("HE")),
                        c.getInt(c.getColumnIndex("TOOTH")),
                        c.getString(c.getColumnIndex("BABY_ID")), c.getString(c.getColumnIndex("UNIC_ID")),
                        c.getInt(c.getColumnIndex("DEL")), Constants.android_id, c.getInt(c.getColumnIndex("UPD")));
                list.add(myRecord);
            } while (c.moveToNext());
        }
        // The cursor is closed before the database is released back through DatabaseManager.
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return list;
    }
}
