/*
 * Shows one string on a pager page: newInstance stores it in the fragment arguments, onCreate
 * reads it back into localData, and onCreateView puts it in the layout's title view.
 */
package com.brivovia.android.chart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivovia.android.R;

public class ChartBottle extends Fragment {

    private static final String DATA_ARG_KEY = "DataFragment.DATA_ARG_KEY";
    private String localData;

    public static ChartBottle newInstance(String data) {
        ChartBottle frag = new ChartBottle();
        Bundle args = new Bundle();
        args.putString(DATA_ARG_KEY, data);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been made by newInstance; otherwise getArguments returns
        // null and this line throws.
        localData = getArguments().getString(DATA_ARG_KEY);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_bottle, container, false);
        TextView data = (TextView) view.findViewById(R.id.title);
        // Appending an empty string makes a null argument show as the text "null".
        data.setText(localData + "");
        return view;
    }

}
