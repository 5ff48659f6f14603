/*
 * Shows the schedule entries of one weekday as a list and lets the user edit, delete or copy each
 * one. When the view is created it reads the SCHEDULE rows for the fragment's weekDay that have
 * DEL<>1 and VID=1, ordered by FROM_HM. It joins each row to its LABEL row to get a color, an icon
 * and a name, formats the start time and the optional end time, and fills scheduleList, which the
 * inner adapter displays. The row menu can open AddSchedule, set DEL=1 after a confirmation, or
 * insert copies of the row with new ids on other weekdays and then run MyService. All database
 * access goes through the shared DatabaseManager, and every block of work pairs openDatabase with
 * closeDatabase.
 */
package com.brivovia.android.schedule;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Divider;
import com.brivovia.android.Helper;
import com.brivovia.android.Items.ItemSchedule;
import com.brivovia.android.Items.RecSchedule;
import com.brivovia.android.R;
import com.brivovia.android.WrapContentLinearLayoutManager;
import com.brivovia.android.dialogs.AddSchedule;
import com.brivovia.android.notifi.MyService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class FragmentDay extends Fragment {
    /**
     * Vertical, non-reversed manager created in onCreateView and attached to recyclerView there.
     */
    private WrapContentLinearLayoutManager mManager;

    RecyclerView recyclerView;
    SQLiteDatabase database;
    /**
     * Scratch field rewritten for every row in both loading loops, so after a load it holds only
     * the last row's time text.
     */
    String timeText;
    /**
     * The copy menu pairs 1 with the sun string and 7 with the sat string, so day numbers run from
     * 1 (Sunday) to 7 (Saturday), the same order as Calendar.DAY_OF_WEEK.
     */
    int weekDay;
    private View root;
    /**
     * This same list object is handed to FragmentDayAdapter, so clearing and refilling it changes
     * what the adapter shows once the adapter is notified.
     */
    ArrayList<ItemSchedule> scheduleList = new ArrayList<>();
    private SharedPreferences sp;
    private FragmentDayAdapter schedule_adapter;
    private DB db;
    /**
     * Set in onCreateView from the device's 24-hour setting; load reads it, so load needs
     * onCreateView to have run first.
     */
    private String time_format;

    /**
     * Stores the day twice: in the field for immediate use and in the arguments bundle, which
     * onCreate reads back.
     */
    public FragmentDay(int weekDay) {
        this.weekDay = weekDay;
        // The bundle must be attached before the put, because getArguments returns whatever
        // setArguments stored.
        setArguments(new Bundle());
        getArguments().putInt("weekDay", weekDay);
    }

    // The system recreates the page with this one; onCreate then reads the day from the arguments.
    public FragmentDay() {
    }

    /**
     * Rebuilds scheduleList for the given day with the same query and formatting as onCreateView,
     * then toggles the empty-list placeholder. It uses root and time_format, so it only works
     * after the view exists. It does not notify the adapter itself.
     */
    private void load(int day) {
        // Clearing first keeps repeated loads from appending the same entries again.
        scheduleList.clear();
        Calendar cal = Calendar.getInstance();
        database = DatabaseManager.getInstance().openDatabase();
        // Soft-deleted rows (DEL=1) and rows whose VID is not 1 are left out, and ordering by
        // FROM_HM puts the earliest start at the top.
        Cursor cursor2 = database.query("SCHEDULE", null, "DEL<>1 AND VID=1 AND W_DAY=" + day, null, null, null, "FROM_HM");
        if (cursor2.moveToFirst()) {
            do {
                // One Calendar is reused for every row; only hour and minute change, and the date
                // part is ignored by the time-only patterns.
                cal.set(Calendar.HOUR_OF_DAY, cursor2.getInt(cursor2.getColumnIndex("FROM_H")));
                cal.set(Calendar.MINUTE, cursor2.getInt(cursor2.getColumnIndex("FROM_M")));
                // Example: FROM_H=9 and FROM_M=5 give "09:05" with the 24-hour pattern and "09:05
                // AM" with the 12-hour one.
                timeText = DateFormat.format(time_format, cal).toString();
                // A positive TO_HM means the entry has an end time. For example, 9:05 to 10:30
                // gives "09:05 - 10:30". Zero keeps only the start time.
                if(cursor2.getInt(cursor2.getColumnIndex("TO_HM"))>0) {
                    cal.set(Calendar.HOUR_OF_DAY, cursor2.getInt(cursor2.getColumnIndex("TO_H")));
                    cal.set(Calendar.MINUTE, cursor2.getInt(cursor2.getColumnIndex("TO_M")));
                    timeText += " - " + DateFormat.format(time_format, cal).toString();
                }
                // Any positive NOTIFI counts as on and becomes status 1, which makes the adapter
                // show the status view.
                boolean status = cursor2.getInt(cursor2.getColumnIndex("NOTIFI")) > 0;
                // The schedule row's LABEL column holds the UNIC_ID of a LABEL row, looked up here
                // with a bound argument.
                Cursor cursor = database.query("LABEL", null, "UNIC_ID=?", new String[]{cursor2.getString(cursor2.getColumnIndex("LABEL"))}, null, null, null);
                // A schedule row whose label row cannot be found is skipped and never appears in
                // the list.
                if (cursor.moveToFirst()) {
                    // COLOR and ICON from the label row are used as indexes into Helper.color and
                    // Helper.icons, so they must be valid positions in those arrays.
                    scheduleList.add(new ItemSchedule(cursor2.getString(cursor2.getColumnIndex("UNIC_ID")), Helper.color[cursor.getInt(cursor.getColumnIndex("COLOR"))], Helper.icons[cursor.getInt(cursor.getColumnIndex("ICON"))], timeText, cursor.getString(cursor.getColumnIndex("NAME")), cursor2.getString(cursor2.getColumnIndex("DESCR")), status ? 1 : 0));
                }
                cursor.close();
            } while (cursor2.moveToNext());
        }
        // The outer cursor is closed before the connection is handed back to DatabaseManager.
        cursor2.close();
        DatabaseManager.getInstance().closeDatabase();
        // The ll_no placeholder is hidden when there is at least one entry and shown when the day
        // is empty.
        if(scheduleList.size()>0) {
            ((LinearLayout)root.findViewById(R.id.ll_no)).setVisibility(View.GONE);
            return;
        }
        ((LinearLayout)root.findViewById(R.id.ll_no)).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the day from the arguments, so a page recreated by the system gets back the day
        // set by the one-argument constructor.
        weekDay = getArguments().getInt("weekDay");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_day, container, false);
        // The manager must be initialized before the openDatabase call further down, which relies
        // on it.
        DatabaseManager.initializeInstance(new DB(getContext()));
        recyclerView = (RecyclerView)root.findViewById(R.id.recycler_view);

        sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Every time in this page is formatted with this pattern, chosen once per view creation
        // from the device setting.
        time_format = DateFormat.is24HourFormat(getContext()) ? "kk:mm" : "hh:mm a";
        // The loading below repeats load(weekDay) step for step, including the skip of rows
        // without a label and the placeholder toggle.
        int selDay = weekDay;
        scheduleList.clear();
        Calendar cal = Calendar.getInstance();
        database = DatabaseManager.getInstance().openDatabase();
        // Same filter and order as in load: live rows with VID=1 for this day, sorted by start
        // time.
        Cursor cursor2 = database.query("SCHEDULE", null, "DEL<>1 AND VID=1 AND W_DAY=" + selDay, null, null, null, "FROM_HM");
        if (cursor2.moveToFirst()) {
            do {
                cal.set(Calendar.HOUR_OF_DAY, cursor2.getInt(cursor2.getColumnIndex("FROM_H")));
                cal.set(Calendar.MINUTE, cursor2.getInt(cursor2.getColumnIndex("FROM_M")));
                timeText = DateFormat.format(time_format, cal).toString();
                if(cursor2.getInt(cursor2.getColumnIndex("TO_HM"))>0) {
                    cal.set(Calendar.HOUR_OF_DAY, cursor2.getInt(cursor2.getColumnIndex("TO_H")));
                    cal.set(Calendar.MINUTE, cursor2.getInt(cursor2.getColumnIndex("TO_M")));
                    timeText += " - " + DateFormat.format(time_format, cal).toString();
                }
                boolean status = cursor2.getInt(cursor2.getColumnIndex("NOTIFI")) > 0;
                // Label lookup as in load; the row is only added if the LABEL row exists.
                Cursor cursor = database.query("LABEL", null, "UNIC_ID=?", new String[]{cursor2.getString(cursor2.getColumnIndex("LABEL"))}, null, null, null);
                if (cursor.moveToFirst()) {
                    scheduleList.add(new ItemSchedule(cursor2.getString(cursor2.getColumnIndex("UNIC_ID")), Helper.color[cursor.getInt(cursor.getColumnIndex("COLOR"))], Helper.icons[cursor.getInt(cursor.getColumnIndex("ICON"))], timeText, cursor.getString(cursor.getColumnIndex("NAME")), cursor2.getString(cursor2.getColumnIndex("DESCR")), status ? 1 : 0));
                }
                cursor.close();
            } while (cursor2.moveToNext());
        }
        cursor2.close();
        // Released before the adapter is built; the delete and copy handlers open the database
        // again on their own.
        DatabaseManager.getInstance().closeDatabase();
        if(scheduleList.size()>0) {
            ((LinearLayout)root.findViewById(R.id.ll_no)).setVisibility(View.GONE);
        } else
            ((LinearLayout)root.findViewById(R.id.ll_no)).setVisibility(View.VISIBLE);

        mManager = new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mManager);
        // The Divider decoration draws the separators between rows.
        recyclerView.addItemDecoration(new Divider(getContext()));
        // The adapter receives scheduleList itself rather than a copy of its entries.
        schedule_adapter = new FragmentDayAdapter(scheduleList);
        recyclerView.setAdapter(schedule_adapter);
        return root;
    }

    /**
     * Binds ItemSchedule entries to item_schedule rows and attaches the click and popup-menu
     * handlers that edit, soft-delete or copy the underlying SCHEDULE row.
     */
    public class FragmentDayAdapter extends RecyclerView.Adapter<ScheduleViewHolder> {
        ArrayList<ItemSchedule> items = new ArrayList<>();
        private final ProgressDialog Progress;

        public FragmentDayAdapter(ArrayList<ItemSchedule> items) {
            this.items = items;

            // getContext and getString are called here, so the adapter can only be built while the
            // fragment is attached, as it is in onCreateView.
            Progress = new ProgressDialog(getContext());
            Progress.setCancelable(false);
            Progress.setMessage(getString(R.string.please_wait));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_schedule, parent, false);
            return new ScheduleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ScheduleViewHolder holder, final int position) {
            // mutate gives this row's background its own drawable state, so the tint does not
            // spread to other rows that share the same background. The color resource id is
            // resolved to a color value first.
            holder.image.getBackground().mutate().setColorFilter(ContextCompat.getColor(getContext(), items.get(position).color), PorterDuff.Mode.MULTIPLY);
            holder.image.setImageResource(items.get(position).img);
            holder.title.setText(items.get(position).title);
            // Holders are recycled, so the description view is set back to VISIBLE whenever the
            // text is not empty.
            if (items.get(position).descr.equals(""))
                holder.descr.setVisibility(View.GONE);
            else {
                holder.descr.setVisibility(View.VISIBLE);
                holder.descr.setText(items.get(position).descr);
            }
            holder.time.setText(items.get(position).time);

            // Status 0 hides the status view and any other value shows it; both branches are
            // needed because of recycling.
            if (items.get(position).status == 0)
                holder.status.setVisibility(View.GONE);
            else
                holder.status.setVisibility(View.VISIBLE);

            // A tap on the row opens AddSchedule with the same three extras the edit menu item
            // sends.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(getContext(), AddSchedule.class);
                    bundle.putInt("day", weekDay);
                    bundle.putInt("id", 1);
                    // position is captured at bind time and used when the click happens.
                    bundle.putString("unic_id", items.get(position).unic_id);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View self) {
                    // The popup is anchored to the menu button that was tapped.
                    PopupMenu popup = new PopupMenu(getContext(), self);
                    popup.inflate(R.menu.popup_schedule);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            // Every item in the menu returns true below, which marks the click as
                            // handled.
                            switch (menuItem.getItemId()) {
                                case R.id.edit:
                                    Bundle bundle = new Bundle();
                                    Intent intent = new Intent(getContext(), AddSchedule.class);
                                    bundle.putInt("day", weekDay);
                                    bundle.putInt("id", 1);
                                    bundle.putString("unic_id", items.get(position).unic_id);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    break;
                                case R.id.delete:
                                    // Deleting asks for confirmation first; Cancel does nothing.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setMessage(getString(R.string.do_you_want_to_delete));
                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                    // The database is opened again for each confirmed
                                                    // delete and closed after the cursor.
                                                    database = DatabaseManager.getInstance().openDatabase();
                                                    Cursor cursor = database.query("SCHEDULE", null, "UNIC_ID=?", new String[]{items.get(position).unic_id}, null, null, null);
                                                    if (cursor.moveToFirst()) {

                                                        // Reads a snapshot of the row into a RecSchedule
                                                        // with the fragment's weekDay before it is flagged.
                                                        RecSchedule un = new RecSchedule(cursor.getString(cursor.getColumnIndex("LABEL")),
                                                                cursor.getString(cursor.getColumnIndex("DESCR")),
                                                                cursor.getString(cursor.getColumnIndex("CAT")),
                                                                cursor.getInt(cursor.getColumnIndex("NOTIFI")),
                                                                weekDay,
                                                                cursor.getInt(cursor.getColumnIndex("FROM_H")),
                                                                cursor.getInt(cursor.getColumnIndex("FROM_M")),
                                                                cursor.getInt(cursor.getColumnIndex("FROM_HM")),
                                                                cursor.getInt(cursor.getColumnIndex("VID")),
                                                                cursor.getInt(cursor.getColumnIndex("TO_H")),
                                                                cursor.getInt(cursor.getColumnIndex("TO_M")),
                                                                cursor.getInt(cursor.getColumnIndex("TO_HM")),
                                                                items.get(position).unic_id, 1,
                                                                cursor.getLong(cursor.getColumnIndex("DAT")),
                                                                cursor.getInt(cursor.getColumnIndex("COLOR")),
                                                                cursor.getInt(cursor.getColumnIndex("ICON")),
                                                                cursor.getInt(cursor.getColumnIndex("H1")),
                                                                cursor.getInt(cursor.getColumnIndex("H2")));
                                                        // Soft delete: the row is only flagged
                                                        ContentValues cv = new ContentValues();
                                                        cv.put("DEL", 1);
                                                        // Once DEL is 1, the row no longer passes the DEL<>1
                                                        // filter used by both list queries.
                                                        database.update("SCHEDULE", cv, "UNIC_ID=?", new String[]{items.get(position).unic_id});

                                                        // The host must be a Schedule activity, or this cast
                                                        // throws ClassCastException. Its adapter_p is then
                                                        // told the data changed.
                                                        Schedule activity = (Schedule) getContext();
                                                        activity.adapter_p.notifyDataSetChanged();
                                                    }
                                                    cursor.close();
                                                    DatabaseManager.getInstance().closeDatabase();
                                        }
                                    });
                                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    builder.create().show();
                                    break;
                                case R.id.copy:

                                    // st and nd are parallel arrays: st[i] names day nd[i],
                                    // starting with Sunday as 1.
                                    final String[] st = new String[]{getString(R.string.sun), getString(R.string.mond), getString(R.string.tue), getString(R.string.wed), getString(R.string.thu), getString(R.string.fri), getString(R.string.sat)};
                                    final Integer[] nd = new Integer[]{1, 2, 3, 4, 5, 6, 7};
                                    // There are six slots because the current day is left out.
                                    // weekDay must be 1 to 7 so that exactly one day is skipped;
                                    // otherwise the seventh write would run past the end. Example:
                                    // weekDay=3 gives stl = sun, mond, wed, thu, fri, sat and ndl
                                    // = 1, 2, 4, 5, 6, 7.
                                    final String[] stl = new String[6];
                                    final int[] ndl = new int[6];
                                    int c = 0;
                                    // All week days except the current one
                                    for (int i = 0; i < 7; i++) {
                                        if (weekDay != nd[i]) {
                                            stl[c] = st[i];
                                            ndl[c] = nd[i];
                                            c++;
                                        }
                                    }

                                    // Indexes line up with stl and ndl, so selections[i] says
                                    // whether day ndl[i] is a copy target. All days start
                                    // unchecked.
                                    final boolean[] selections = new boolean[]{false, false, false, false, false, false};
                                    AlertDialog.Builder builderList = new AlertDialog.Builder(getContext());
                                    builderList.setTitle(getString(R.string.clone_to));
                                    builderList.setMultiChoiceItems(stl, selections, new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                            // Keeps the array in step with each checkbox, since
                                            // the Ok handler reads only this array.
                                            if (isChecked) {
                                                selections[which] = true;
                                            } else {
                                                selections[which] = false;
                                            }
                                        }
                                    });
                                    builderList.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // On Ok, the source row is read once by its UNIC_ID
                                            // and one new row is inserted for each checked day.
                                            database = DatabaseManager.getInstance().openDatabase();
                                            Cursor cursor = database.query("SCHEDULE", null, "UNIC_ID=?", new String[]{items.get(position).unic_id}, null, null, null);
                                            if (cursor.moveToFirst()) {
                                                for (int i = 0; i < selections.length; i++) {
                                                    if (selections[i]) {
                                                        // Each copy gets a new 32-character hex id (a UUID
                                                        // with its dashes removed), so copies never share
                                                        // the source's UNIC_ID.
                                                        String random = UUID.randomUUID().toString().replaceAll("-", "");
                                                        RecSchedule un2 = new RecSchedule(cursor.getString(cursor.getColumnIndex("LABEL")),
                                                                cursor.getString(cursor.getColumnIndex("DESCR")),
                                                                cursor.getString(cursor.getColumnIndex("CAT")),
                                                                cursor.getInt(cursor.getColumnIndex("NOTIFI")),
                                                                ndl[i],
                                                                cursor.getInt(cursor.getColumnIndex("FROM_H")),
                                                                cursor.getInt(cursor.getColumnIndex("FROM_M")),
                                                                cursor.getInt(cursor.getColumnIndex("FROM_HM")),
                                                                cursor.getInt(cursor.getColumnIndex("VID")),
                                                                cursor.getInt(cursor.getColumnIndex("TO_H")),
                                                                cursor.getInt(cursor.getColumnIndex("TO_M")),
                                                                cursor.getInt(cursor.getColumnIndex("TO_HM")),
                                                                random, 0,
                                                                cursor.getLong(cursor.getColumnIndex("DAT")),
                                                                cursor.getInt(cursor.getColumnIndex("COLOR")),
                                                                cursor.getInt(cursor.getColumnIndex("ICON")),
                                                                cursor.getInt(cursor.getColumnIndex("H1")),
                                                                cursor.getInt(cursor.getColumnIndex("H2")));
                                                        // The copy gets the source's label, description,
                                                        // category, notify flag and times. VID is fixed to 1
                                                        // so the copy shows in the list queries, and UPD and
                                                        // DEL start at 0.
                                                        ContentValues cv = new ContentValues();
                                                        cv.put("LABEL", un2.label);
                                                        cv.put("DESCR", un2.descr);
                                                        cv.put("CAT", un2.cat);
                                                        cv.put("NOTIFI", un2.notifi);
                                                        cv.put("W_DAY", un2.w_day);
                                                        cv.put("FROM_H", un2.from_h);
                                                        cv.put("FROM_M", un2.from_m);
                                                        cv.put("FROM_HM", un2.from_hm);
                                                        cv.put("VID", 1);
                                                        cv.put("TO_H", un2.to_h);
                                                        cv.put("TO_M", un2.to_m);
                                                        cv.put("TO_HM", un2.to_hm);
                                                        cv.put("UPD", 0);
                                                        cv.put("DEL", 0);
                                                        cv.put("UNIC_ID", un2.unic_id);

                                                        // Inserted as a new row; the source row is left
                                                        // unchanged.
                                                        database.insert("SCHEDULE", null, cv);
                                                        // The host's adapter_p is notified once for each
                                                        // inserted copy.
                                                        Schedule activity = (Schedule) getContext();
                                                        activity.adapter_p.notifyDataSetChanged();
                                                    }
                                                }
                                                // Runs once after all copies are inserted, and only
                                                // when the source row was found.
                                                new MyService(getActivity()).execute();
                                            }
                                            // Closed whether or not the source row was found,
                                            // before the connection is released.
                                            cursor.close();
                                            DatabaseManager.getInstance().closeDatabase();
                                        }
                                    });
                                    builderList.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    // Nothing is written until Ok is pressed; Cancel discards the
                                    // selections.
                                    builderList.create().show();
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });

        }
    }

}
