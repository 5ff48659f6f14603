/*
 * Builds the weight-for-age chart the same way as ChartHeight: preferences pick the table and the
 * unit, and GrowthCharts.build draws the curves and the baby's weights. Stored weights are in
 * grams while the tables hold kilograms, so the Value divides by 1000 before any conversion.
 */
package com.brivovia.android.chart;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivovia.android.Converter;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.R;

/**
 * Weight-for-age chart: the WHO reference curves (-3, -2, median, +2, +3 SD, birth to 24 months)
 * for the selected gender and the selected baby's weights (MAIN VID 3, WE in grams), in kg or, with
 * unit_w 1, in lb. The zoom icon opens ZoomChart with pos 0.
 */
public class ChartWeight extends Fragment {
    /** Kilograms by month of age; rows are -3, -2, 0, +2, +3 SD. */
    static final float[][] BOYS = {
            {2.1f, 2.9f, 3.8f, 4.4f, 4.9f, 5.3f, 5.7f, 5.9f, 6.2f, 6.4f, 6.6f, 6.8f, 6.9f, 7.1f, 7.2f, 7.4f, 7.5f, 7.7f, 7.8f, 8.0f, 8.1f, 8.2f, 8.4f, 8.5f, 8.6f},
            {2.5f, 3.4f, 4.3f, 5.0f, 5.6f, 6.0f, 6.4f, 6.7f, 6.9f, 7.1f, 7.4f, 7.6f, 7.7f, 7.9f, 8.1f, 8.3f, 8.4f, 8.6f, 8.8f, 8.9f, 9.1f, 9.2f, 9.4f, 9.5f, 9.7f},
            {3.3f, 4.5f, 5.6f, 6.4f, 7.0f, 7.5f, 7.9f, 8.3f, 8.6f, 8.9f, 9.2f, 9.4f, 9.6f, 9.9f, 10.1f, 10.3f, 10.5f, 10.7f, 10.9f, 11.1f, 11.3f, 11.5f, 11.8f, 12.0f, 12.2f},
            {4.4f, 5.8f, 7.1f, 8.0f, 8.7f, 9.3f, 9.8f, 10.3f, 10.7f, 11.0f, 11.4f, 11.7f, 12.0f, 12.3f, 12.6f, 12.8f, 13.1f, 13.4f, 13.7f, 13.9f, 14.2f, 14.5f, 14.7f, 15.0f, 15.3f},
            {5.0f, 6.6f, 8.0f, 9.0f, 9.7f, 10.4f, 10.9f, 11.4f, 11.9f, 12.3f, 12.7f, 13.0f, 13.3f, 13.7f, 14.0f, 14.3f, 14.6f, 14.9f, 15.3f, 15.6f, 15.9f, 16.2f, 16.5f, 16.8f, 17.1f}};
    /**
     * Five rows of 25 monthly kilogram values, the same shape as BOYS.
     */
    static final float[][] GIRLS = {
            {2.0f, 2.7f, 3.4f, 4.0f, 4.4f, 4.8f, 5.1f, 5.3f, 5.6f, 5.8f, 5.9f, 6.1f, 6.3f, 6.4f, 6.6f, 6.7f, 6.9f, 7.0f, 7.2f, 7.3f, 7.5f, 7.6f, 7.8f, 7.9f, 8.1f},
            {2.4f, 3.2f, 3.9f, 4.5f, 5.0f, 5.4f, 5.7f, 6.0f, 6.3f, 6.5f, 6.7f, 6.9f, 7.0f, 7.2f, 7.4f, 7.6f, 7.7f, 7.9f, 8.1f, 8.2f, 8.4f, 8.6f, 8.7f, 8.9f, 9.0f},
            {3.2f, 4.2f, 5.1f, 5.8f, 6.4f, 6.9f, 7.3f, 7.6f, 7.9f, 8.2f, 8.5f, 8.7f, 8.9f, 9.2f, 9.4f, 9.6f, 9.8f, 10.0f, 10.2f, 10.4f, 10.6f, 10.9f, 11.1f, 11.3f, 11.5f},
            {4.2f, 5.5f, 6.6f, 7.5f, 8.2f, 8.8f, 9.3f, 9.8f, 10.2f, 10.5f, 10.9f, 11.2f, 11.5f, 11.8f, 12.1f, 12.4f, 12.6f, 12.9f, 13.2f, 13.5f, 13.7f, 14.0f, 14.3f, 14.6f, 14.8f},
            {4.8f, 6.2f, 7.5f, 8.5f, 9.3f, 10.0f, 10.6f, 11.1f, 11.6f, 12.0f, 12.4f, 12.8f, 13.1f, 13.5f, 13.8f, 14.1f, 14.5f, 14.8f, 15.1f, 15.4f, 15.7f, 16.0f, 16.4f, 16.7f, 17.0f}};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chart_height, container, false);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // unit_w 1 means pounds; an unset or any other value keeps kilograms.
        final boolean pounds = sp.getInt("unit_w", 0) == 1;
        // The girls' table is used when gend is 1 or unset. The y axis starts at 0 in either unit
        // and tops out at 18 kg or its pound equivalent.
        GrowthCharts.build(this, view, 0, sp.getInt("gend", 1) == 1 ? GIRLS : BOYS,
                0f, pounds ? Converter.kgToLb(18f) : 18f, R.string.zscores_w,
                new GrowthCharts.Value() {
                    @Override
                    public float of(MyRecord record) {
                        // A weight of 0 or less yields -1, so build leaves the record out. For
                        // example, 3450 g becomes 3.45 kg, which is rounded to one decimal in
                        // kilograms and converted as it stands in pounds.
                        return record.w > 0 ? (pounds ? Converter.kgToLb(record.w / 1000f) : Converter.round1(record.w / 1000f)) : -1f;
                    }

                    @Override
                    public float reference(float kg) {
                        // Converts the kilogram table to pounds only when the pound setting is on.
                        return pounds ? Converter.kgToLb(kg) : kg;
                    }
                });
        return view;
    }
}
