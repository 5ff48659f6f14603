/*
 * Builds the length-for-age chart by handing GrowthCharts.build three things: the reference table
 * for the stored gender, a fixed axis range, and a Value that reads and converts lengths. Unit and
 * gender are read from the default preferences on each onCreateView, so a changed setting shows
 * only after the view is rebuilt.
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
 * Length-for-age chart: the WHO reference curves (-3, -2, median, +2, +3 SD, birth to 24 months)
 * for the selected gender and the selected baby's lengths (MAIN VID 3, H in cm), in cm or, with
 * unit_g 1, in inches. The zoom icon opens ZoomChart with pos 1.
 */
public class ChartHeight extends Fragment {
    /** Centimetres by month of age; rows are -3, -2, 0, +2, +3 SD. */
    static final float[][] BOYS = {
            {44.2f, 48.9f, 52.4f, 55.3f, 57.6f, 59.6f, 61.2f, 62.7f, 64.0f, 65.2f, 66.4f, 67.6f, 68.6f, 69.6f, 70.6f, 71.6f, 72.5f, 73.3f, 74.2f, 75.0f, 75.8f, 76.5f, 77.2f, 78.0f, 78.7f},
            {46.1f, 50.8f, 54.4f, 57.3f, 59.7f, 61.7f, 63.3f, 64.8f, 66.2f, 67.5f, 68.7f, 69.9f, 71.0f, 72.1f, 73.1f, 74.1f, 75.0f, 76.0f, 76.9f, 77.7f, 78.6f, 79.4f, 80.2f, 81.0f, 81.7f},
            {49.9f, 54.7f, 58.4f, 61.4f, 63.9f, 65.9f, 67.6f, 69.2f, 70.6f, 72.0f, 73.3f, 74.5f, 75.7f, 76.9f, 78.0f, 79.1f, 80.2f, 81.2f, 82.3f, 83.2f, 84.2f, 85.1f, 86.0f, 86.9f, 87.8f},
            {53.7f, 58.6f, 62.4f, 65.5f, 68.0f, 70.1f, 71.9f, 73.5f, 75.0f, 76.5f, 77.9f, 79.2f, 80.5f, 81.8f, 83.0f, 84.2f, 85.4f, 86.5f, 87.7f, 88.8f, 89.8f, 90.9f, 91.9f, 92.9f, 93.9f},
            {55.6f, 60.6f, 64.4f, 67.6f, 70.1f, 72.2f, 74.0f, 75.7f, 77.2f, 78.7f, 80.1f, 81.5f, 82.9f, 84.2f, 85.5f, 86.7f, 88.0f, 89.2f, 90.4f, 91.5f, 92.6f, 93.8f, 94.9f, 95.9f, 97.0f}};
    /**
     * Same layout as BOYS: five rows of 25 monthly values, which become x values 0 to 24 in
     * GrowthCharts.
     */
    static final float[][] GIRLS = {
            {43.6f, 47.8f, 51.0f, 53.5f, 55.6f, 57.4f, 58.9f, 60.3f, 61.7f, 62.9f, 64.1f, 65.2f, 66.3f, 67.3f, 68.3f, 69.3f, 70.2f, 71.1f, 72.0f, 72.8f, 73.7f, 74.5f, 75.2f, 76.0f, 76.7f},
            {45.4f, 49.8f, 53.0f, 55.6f, 57.8f, 59.6f, 61.2f, 62.7f, 64.0f, 65.3f, 66.5f, 67.7f, 68.9f, 70.0f, 71.0f, 72.0f, 73.0f, 74.0f, 74.9f, 75.8f, 76.7f, 77.5f, 78.4f, 79.2f, 80.0f},
            {49.1f, 53.7f, 57.1f, 59.8f, 62.1f, 64.0f, 65.7f, 67.3f, 68.7f, 70.1f, 71.5f, 72.8f, 74.0f, 75.2f, 76.4f, 77.5f, 78.6f, 79.7f, 80.7f, 81.7f, 82.7f, 83.7f, 84.6f, 85.5f, 86.4f},
            {52.9f, 57.6f, 61.1f, 64.0f, 66.4f, 68.5f, 70.3f, 71.9f, 73.5f, 75.0f, 76.4f, 77.8f, 79.2f, 80.5f, 81.7f, 83.0f, 84.2f, 85.4f, 86.5f, 87.6f, 88.7f, 89.8f, 90.8f, 91.9f, 92.9f},
            {54.7f, 59.5f, 63.2f, 66.1f, 68.6f, 70.7f, 72.5f, 74.2f, 75.8f, 77.4f, 78.9f, 80.3f, 81.7f, 83.1f, 84.4f, 85.7f, 87.0f, 88.2f, 89.4f, 90.6f, 91.7f, 92.9f, 94.0f, 95.0f, 96.1f}};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chart_height, container, false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Only the value 1 selects inches; an unset or any other value keeps centimetres.
        final boolean inches = sp.getInt("unit_g", 0) == 1;
        // gend defaults to 1, so with no stored gender the girls' table is used, and any other
        // stored value picks the boys' table. The axis runs from 40 to 100 cm and is converted
        // with the same converter as the curves, so both stay on one scale.
        GrowthCharts.build(this, view, 1, sp.getInt("gend", 1) == 1 ? GIRLS : BOYS,
                inches ? Converter.cmToIn(40f) : 40f, inches ? Converter.cmToIn(100f) : 100f, R.string.zscores_h,
                new GrowthCharts.Value() {
                    @Override
                    public float of(MyRecord record) {
                        // Records with no length (h not above 0) return -1, which build skips;
                        // real lengths are converted if needed and rounded to one decimal.
                        return record.h > 0 ? Converter.round1(inches ? Converter.cmToIn(record.h) : record.h) : -1f;
                    }

                    @Override
                    public float reference(float cm) {
                        // Table values are centimetres, so they are converted only under the inch
                        // setting.
                        return inches ? Converter.cmToIn(cm) : cm;
                    }
                });
        return view;
    }
}
