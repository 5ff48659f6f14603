/*
 * Lets the user pick which quick-add menu entries a WidgetIcons widget shows, and saves the choice
 * for that widget id. onCreate closes on a launch without a widget id, lists the first 20 entries
 * of R.array.menu with multiple choice, and unticks any tick past six. save writes the ticked
 * positions, redraws the widget, and returns RESULT_OK with the id.
 */
package com.brivovia.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.brivovia.android.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Configuration screen of WidgetIcons: the user ticks up to six entries of the quick-add menu
 * (positions 0–19 of R.array.menu, the order WidgetIcons uses). The positions are saved as a Gson
 * list under "widget_text_<appWidgetId>" in the "widget_pref" file that WidgetIcons reads.
 */
public class WidgetIconsConfigure extends AppCompatActivity {
    static final int MAX_CELLS = 6;
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Backing out leaves the widget unplaced.
        setResult(Activity.RESULT_CANCELED);
        if (getIntent().getExtras() != null) {
            appWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a widget id there is nothing to configure, so the screen closes with the
        // RESULT_CANCELED set above.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_widget_icons_configure);
        // The last menu entry ("more") has no widget cell.
        String[] menu = getResources().getStringArray(R.array.menu);
        list = (ListView) findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Row positions in this list are the menu positions themselves, which is what save stores.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, Arrays.copyOf(menu, 20)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click has already toggled the row, so a seventh tick makes the count 7 and
                // is undone here; unticking is never blocked.
                if (list.isItemChecked(position) && list.getCheckedItemCount() > MAX_CELLS) {
                    list.setItemChecked(position, false);
                    Toast.makeText(WidgetIconsConfigure.this, R.string.widget_icons_max, Toast.LENGTH_SHORT).show();
                }
            }
        });
        ((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    void save() {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        // Rows are walked in order, so the saved list is ascending: ticks on rows 5, 0 and 12 save
        // [0,5,12].
        for (int i = 0; i < list.getCount(); i++) {
            if (checked.get(i)) {
                positions.add(i);
            }
        }
        SharedPreferences sp = getSharedPreferences("widget_pref", MODE_PRIVATE);
        // commit finishes the write before the widget is redrawn on the next lines.
        sp.edit().putString("widget_text_" + appWidgetId, new Gson().toJson(positions)).commit();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The widget is drawn once here directly, with only its own id.
        new WidgetIcons().onUpdate(this, appWidgetManager, new int[]{appWidgetId});
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // RESULT_OK with the same widget id tells the host to keep the widget.
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
