/*
 * Shows one of three chart fragments full screen, chosen by the intent's integer extra "pos".
 */
package com.brivovia.android;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.brivovia.android.chart.ChartHead;
import com.brivovia.android.chart.ChartHeight;
import com.brivovia.android.chart.ChartWeight;

public class ZoomChart extends AppCompatActivity {
    private FragmentManager fragmentManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoom_chart);

        // Any failure, including an intent without extras, is only printed and leaves the
        // container empty.
        try {
            Bundle bundle = getIntent().getExtras();
            Class WhichFragment = null;
            // 0 picks the weight chart, 1 the height chart and any other value the head chart.
            if (bundle.getInt("pos") == 0)
                WhichFragment = ChartWeight.class;
            else if (bundle.getInt("pos") == 1)
                WhichFragment = ChartHeight.class;
            else
                WhichFragment = ChartHead.class;
            // newInstance needs a public no-argument constructor on the chosen fragment class.
            Fragment someFragment = (Fragment) WhichFragment.newInstance();
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, someFragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
