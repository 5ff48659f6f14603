/*
 * Lists the one-off reminders in an activity and refreshes the list each time it resumes. load()
 * queries SCHEDULE into the shared items list and notifies the inline adapter, which binds each
 * row into ScheduleViewHolder. Tapping a row or either add button calls open(), which passes an id
 * and unic_id pair to AddNotifi. The list changes only through that screen.
 */
package com.brivovia.android.schedule;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Helper;
import com.brivovia.android.Items.ItemTodaySchedule;
import com.brivovia.android.R;
import com.brivovia.android.dialogs.AddNotifi;

import java.util.ArrayList;

/**
 * The one-off reminders (SCHEDULE rows with VID 2) in date order. A row opens AddNotifi to edit
 * it; the button opens AddNotifi for a new reminder.
 */
public class Notification extends AppCompatActivity {
    /**
     * Shared between load and the adapter; load refills this same list in place, so the adapter's
     * reference stays valid.
     */
    private final ArrayList<ItemTodaySchedule> items = new ArrayList<>();
    private RecyclerView.Adapter<ScheduleViewHolder> adapter;
    private String time_format;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminders);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setTitle(getString(R.string.reminders));
        DatabaseManager.initializeInstance(new DB(this));
        // Read once at creation from the device's 24-hour setting and used for every row's time.
        time_format = DateFormat.is24HourFormat(this) ? "kk:mm" : "hh:mm a";

        RecyclerView list = (RecyclerView) findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter<ScheduleViewHolder>() {
            @Override
            public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ScheduleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_schedule, parent, false));
            }

            @Override
            public void onBindViewHolder(ScheduleViewHolder holder, int position) {
                final ItemTodaySchedule item = items.get(position);
                // mutate gives this row its own copy of the background, so the MULTIPLY tint does
                // not change other views that share the drawable.
                holder.image.getBackground().mutate().setColorFilter(ContextCompat.getColor(Notification.this, item.color), PorterDuff.Mode.MULTIPLY);
                holder.image.setImageResource(item.img);
                holder.title.setText(item.title);
                holder.time.setText(item.time);
                // load turns a null DESCR into "", so this check is enough to hide an empty
                // description.
                holder.descr.setVisibility(item.descr.equals("") ? View.GONE : View.VISIBLE);
                holder.descr.setText(item.descr);
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setImageResource(R.drawable.ic_status_reminder);
                ((View) holder.menu.getParent()).setVisibility(View.GONE);
                holder.active.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Edit mode is id 1 with the row's UNIC_ID; new mode is 0 with an empty
                        // unic_id (see the button below).
                        open(1, item.unic_id);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        list.setAdapter(adapter);

        ((FloatingActionButton) findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(0, "");
            }
        });
        // The second add control only forwards to the floating button, so both controls take the
        // same path.
        findViewById(R.id.new_reminder).setOnClickListener(v -> findViewById(R.id.fab).performClick());
    }

    private void open(int id, String unic_id) {
        Bundle b = new Bundle();
        b.putInt("id", id);
        b.putString("unic_id", unic_id);
        startActivity(new Intent(this, AddNotifi.class).putExtras(b));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows what AddNotifi added or changed once the user comes
        // back.
        load();
    }

    private void load() {
        items.clear();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // VID 2 selects the one-off reminders, DEL 1 rows are left out, and DAT sorts them by time
        // in ascending order.
        Cursor c = db.query("SCHEDULE", null, "VID=2 AND DEL<>1", null, null, null, "DAT");
        while (c.moveToNext()) {
            long dat = c.getLong(c.getColumnIndex("DAT"));
            String descr = c.getString(c.getColumnIndex("DESCR"));
            // COLOR and ICON must be valid indexes into Helper.color and Helper.icons; DAT is used
            // as a millisecond time for both the date and the time text.
            items.add(new ItemTodaySchedule(0, 1, "", c.getString(c.getColumnIndex("UNIC_ID")),
                    Helper.color[c.getInt(c.getColumnIndex("COLOR"))], Helper.icons[c.getInt(c.getColumnIndex("ICON"))],
                    DateFormat.format(getString(R.string.date_format3), dat) + " " + DateFormat.format(time_format, dat),
                    c.getString(c.getColumnIndex("LABEL")), descr == null ? "" : descr, 2, c.getInt(c.getColumnIndex("NOTIFI")), 0));
        }
        c.close();
        // Paired with the openDatabase above, so each load leaves the shared database open count
        // where it was.
        DatabaseManager.getInstance().closeDatabase();
        // The empty-state view replaces the list when no reminders remain.
        findViewById(R.id.ll_no).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
