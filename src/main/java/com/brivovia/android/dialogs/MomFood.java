/*
 * Lets the user build or edit one logged meal record made of food items picked from a catalog
 * table, with a date, a time and a free-text comment. On start it reads the "ids" extra: a
 * non-empty value loads the matching MAIN row, decodes its TITLE JSON into items, and restores the
 * saved date and time into SY, SM, SD, SH and SMin. The floating button opens a searchable list of
 * SPR_MOM_FOOD catalog rows, served by SprMomFoodAdapter. Tapping a row opens showItemDialog,
 * which appends a copy of that row to items; the list's own button opens a dialog that inserts a
 * new catalog row and appends it too. Every dialog reassigns the shared dialogView field, and
 * GridAdapter writes the chosen icon into it, so the icon picker always updates whichever dialog
 * opened last. The ok menu item serializes items into MAIN and can schedule a sync alarm, and
 * leaving the screen broadcasts a widget refresh.
 */
package com.brivovia.android.dialogs;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.ItemMomFood;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.R;
import com.brivovia.android.sync.SyncBroad;
import com.brivovia.android.widget.MyProvider2;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

// Mom food activity dialog

public class MomFood extends NewBaseDriveActivity {

    /**
     * Found through the same R.id.body view that comm is later assigned to; comm is the reference
     * whose text is saved.
     */
    EditText bodyText;
    private DB db;
    Bundle extras;
    /**
     * Layout of the MAIN.DAT column: onCreate parses it to restore the date fields, and
     * onOptionsItemSelected formats it when saving.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * gson with type turns the items list into the JSON kept in MAIN.TITLE and back again. The
     * TypeToken keeps the element type, so decoded elements come back as ItemMomFood objects.
     */
    private Gson gson;
    private Type type;
    private Adapter adapter;
    RecyclerView recycler;
    /**
     * Food entries of the record being edited, shown by Adapter and saved as JSON. onCreate
     * replaces the whole list when it loads an existing record, so adapters must read this field
     * at each call rather than keep their own reference.
     */
    ArrayList<ItemMomFood> items = new ArrayList<>();
    /**
     * Row id of the loaded MAIN row, read from column 0; it stays 0 for a new record and is passed
     * to MyRecord only when updating.
     */
    private int id_rec;
    /**
     * UNIC_ID of the MAIN record. Empty means a new record, and the first save fills it with a
     * generated id.
     */
    private String ids = "", time_format;
    private TextView start_date, start_time;
    /**
     * Holds the layout of the most recently inflated dialog: the search list, the item dialog or
     * the new-item dialog. ItemFilter, GridAdapter and the Ok handlers look up views in whatever
     * it currently holds, so the order in which dialogs open decides which views they reach.
     */
    View dialogView;
    private EditText comm;
    SQLiteDatabase database;
    Calendar calendar;
    /**
     * Kept so that picking a catalog row can close the search list once the item dialog has been
     * shown.
     */
    AlertDialog searchDialog;
    SprMomFoodAdapter sprAdapter;
    /**
     * Date and time the record is logged for, with SM zero-based as in Calendar, so 0 is January.
     * SY == 0 means no date is set yet.
     */
    private int SY, SM, SD, SH, SMin;
    private AlarmManager am;
    /**
     * Broadcast to SyncBroad under request code 8888888. FLAG_UPDATE_CURRENT returns the same
     * PendingIntent on each call, so the save and delete paths schedule one alarm, not several.
     */
    private PendingIntent pendingIntent;
    private SharedPreferences sp;
    private AdView mAdView;
    private View layout_crud;
    Toolbar toolbar;
    Context context;

    private void load_spr(){
        sprItems.clear();
        database = DatabaseManager.getInstance().openDatabase();
        Cursor c = database.query("SPR_MOM_FOOD", null, "DEL<>1", null, null, null, "LOWER(NAME)");
        if (c.moveToFirst()) {
            do {
                sprItems.add(new ItemMomFood(
                    c.getInt(0),
                    c.getInt(c.getColumnIndex("VID")),
                    c.getString(c.getColumnIndex("NAME")),
                    c.getString(c.getColumnIndex("DESCR")),
                    c.getString(c.getColumnIndex("UNIC_ID")),
                    c.getInt(c.getColumnIndex("UPD")),
                    c.getInt(c.getColumnIndex("DEL"))
                ));
            }
            while (c.moveToNext());
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Called when the time picker closes: it stores the chosen hour and minute and redraws both
     * labels.
     */
    TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            SH = hourOfDay;
            SMin = minute;
            updateDateTimeDisplay();
        }
    };

    /**
     * Builds a Calendar from the stored fields, or from the current moment when SY is still 0,
     * then writes all five fields back from it. The first call, at the end of onCreate, therefore
     * fills the fields that the pickers open with. Writing back also keeps the fields in
     * Calendar's normalized form.
     */
    final void updateDateTimeDisplay() {
        calendar = Calendar.getInstance();
        // Only year through minute are set, so seconds and milliseconds of this display calendar
        // stay at the current moment's values; only the labels use it.
        if (SY != 0) calendar.set(SY, SM, SD, SH, SMin);
        SD = calendar.get(Calendar.DAY_OF_MONTH);
        SM = calendar.get(Calendar.MONTH);
        SY = calendar.get(Calendar.YEAR);
        SMin = calendar.get(Calendar.MINUTE);
        SH = calendar.get(Calendar.HOUR_OF_DAY);
        // time_format comes from the device's 12/24-hour setting; the date label always uses the
        // day, full month name and year pattern.
        start_time.setText(android.text.format.DateFormat.format(time_format, calendar));
        start_date.setText(android.text.format.DateFormat.format("d MMMM yyyy", calendar));
    }

    /**
     * Called when the date picker closes: it stores year, zero-based month and day, then redraws.
     */
    DatePickerDialog.OnDateSetListener dl = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            SY = year ;
            SM = monthOfYear;
            SD = dayOfMonth;
            updateDateTimeDisplay();
        }
    };

    /**
     * Catalog rows shown in the search list. It is cleared and refilled each time the floating
     * button opens that list, and it is handed to SprMomFoodAdapter.
     */
    ArrayList<ItemMomFood> sprItems = new ArrayList<>();

    /**
     * Adapter for the catalog list inside the search dialog. It shows filteredData and filters
     * against originalData, and each row can open the item dialog or be soft-deleted.
     */
    public class SprMomFoodAdapter extends RecyclerView.Adapter<SprMomFoodAdapter.MyViewHolder> implements Filterable {
        private ItemFilter mFilter = new ItemFilter();
        private List<ItemMomFood> filteredData = null;
        private List<ItemMomFood> originalData = null;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public ImageView icon, del;
            public MyViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(R.id.icon);
                name = (TextView) view.findViewById(R.id.name);
                del = (ImageView) view.findViewById(R.id.del);
            }
        }

        /**
         * Both fields point to the same list at first. Until the first filter run replaces
         * filteredData, removing from originalData also removes the row on screen.
         */
        public SprMomFoodAdapter(List<ItemMomFood> filteredData) {
            this.filteredData = filteredData;
            this.originalData = filteredData;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            holder.name.setText(filteredData.get(position).name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Re-reads the row by UNIC_ID so the item dialog shows the stored description
                    // and icon, skipping rows marked deleted. If the row is gone, the tap does
                    // nothing and the search list stays open.
                    database = DatabaseManager.getInstance().openDatabase();
                    Cursor c = database.query("SPR_MOM_FOOD", null, "DEL<>1 AND UNIC_ID=?", new String[]{filteredData.get(position).unic_id}, null, null, null);
                    if (c.moveToFirst()) {
                        showItemDialog(new ItemMomFood(
                                c.getInt(0),
                                c.getInt(c.getColumnIndex("VID")),
                                c.getString(c.getColumnIndex("NAME")),
                                c.getString(c.getColumnIndex("DESCR")),
                                c.getString(c.getColumnIndex("UNIC_ID")),
                                c.getInt(c.getColumnIndex("UPD")),
                                c.getInt(c.getColumnIndex("DEL"))
                        ));
                        // showItemDialog has already swapped dialogView to the item dialog, so
                        // closing the search list here leaves the item dialog in front.
                        searchDialog.dismiss();
                    }
                    c.close();
                    DatabaseManager.getInstance().closeDatabase();
                }
            });
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Soft delete: DEL = 1 hides the row from every DEL<>1 query, and UPD = 1
                    // flags it as changed. The row stays in the table.
                    database = DatabaseManager.getInstance().openDatabase();
                    ContentValues content = new ContentValues();
                    content.put("DEL", 1);
                    content.put("UPD", 1);
                    database.update("SPR_MOM_FOOD", content, "UNIC_ID=?", new String[] {filteredData.get(position).unic_id});
                    DatabaseManager.getInstance().closeDatabase();
                    // After the row is dropped from originalData, clearing the search box fires
                    // the TextWatcher. filter("") then rebuilds filteredData from originalData,
                    // because every name contains the empty string.
                    originalData.remove(filteredData.get(position));
                    ((EditText)dialogView.findViewById(R.id.search)).setText("");
                    notifyDataSetChanged();
                }
            });

        }

        @Override
        public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mom_food, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return filteredData.size();
        }

        class ItemFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a case-insensitive substring test: "app" keeps "Apple" and
                // "Pineapple", and an empty query keeps every row.
                String filterString = constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();

                List<ItemMomFood> list = originalData;
                int count = list.size();
                // A new list is built on each run, so filteredData no longer shares storage with
                // originalData after the first filter.
                final ArrayList<ItemMomFood> nlist = new ArrayList<>(count);
                String filterableString;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i).name;
                    if (filterableString.toLowerCase().contains(filterString)) {
                        nlist.add(list.get(i));
                    }
                }
                results.values = nlist;
                results.count = nlist.size();

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the main thread, so the new list and the "no results"
                // label change together. The label is looked up in dialogView, which must still be
                // the search dialog.
                filteredData = (ArrayList<ItemMomFood>) results.values;
                notifyDataSetChanged();
                if(filteredData.size()==0)
                    ((TextView)dialogView.findViewById(R.id.no)).setVisibility(View.VISIBLE);
                else ((TextView)dialogView.findViewById(R.id.no)).setVisibility(View.GONE);

            }

        }
    }

    /**
     * Index into iconResIds, from 0 to 15, shared by the item dialog, the new-item dialog and
     * GridAdapter's click handler.
     */
    int selectedIconId = 0;
    View gridView;
    /**
     * Icon picker dialog, kept so GridAdapter can close it as soon as an icon is tapped.
     */
    AlertDialog iconDialog;

    /**
     * Shows a catalog item with its icon, name and editable description. Ok appends a copy with
     * the edited description and chosen icon to items, and also writes them back into the catalog
     * row, so later picks of the same item start with these values. Cancel changes nothing.
     */
    final void showItemDialog(final ItemMomFood item) {
        // Seeded from the item, so pressing Ok without opening the picker keeps the item's current
        // icon.
        selectedIconId = item.vid;
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Replacing dialogView here is what lets GridAdapter update this dialog's icon.
        dialogView = inflater.inflate(R.layout.dialog_mom_food, null);

        final RelativeLayout select_icon = (RelativeLayout)dialogView.findViewById(R.id.select_icon);
        select_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                gridView = inflater.inflate(R.layout.dialog_list_baby, null);
                adb.setView(gridView);

                final RecyclerView list = (RecyclerView) gridView.findViewById(R.id.list);
                // Four columns over the 16 icons give four rows.
                list.setLayoutManager(new GridLayoutManager(context, 4));
                list.setAdapter(new GridAdapter());
                list.setHasFixedSize(true);

                adb.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                // Stored so GridAdapter can dismiss it on selection.
                iconDialog = adb.show();

            }
        });

        ((ImageView) dialogView.findViewById(R.id.icon)).setImageResource(iconResIds[item.vid]);
        ((TextView) dialogView.findViewById(R.id.name)).setText(item.name);
        ((EditText) dialogView.findViewById(R.id.descr)).setText(item.descr);
        adb.setView(dialogView);

        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                // The description is read from the field at the moment Ok is pressed, and the
                // catalog row's id, UNIC_ID, UPD and DEL are copied unchanged.
                items.add(new ItemMomFood(item.id, selectedIconId, item.name, ((EditText)dialogView.findViewById(R.id.descr)).getText().toString(), item.unic_id, item.upd, item.del));
                database = DatabaseManager.getInstance().openDatabase();
                ContentValues content = new ContentValues();
                content.put("DESCR", ((EditText)dialogView.findViewById(R.id.descr)).getText().toString());
                content.put("VID", selectedIconId);
                content.put("UPD", 1);
                // Matching on UNIC_ID updates only this catalog row; UPD = 1 marks it for the next
                // sync.
                database.update("SPR_MOM_FOOD", content, "UNIC_ID=?", new String[]{item.unic_id});
                DatabaseManager.getInstance().closeDatabase();
                adapter.notifyDataSetChanged();
                // The "no products" label is shown only while items is empty.
                if(items.size()>0) ((TextView) findViewById(R.id.no_prod)).setVisibility(View.GONE);
                else ((TextView) findViewById(R.id.no_prod)).setVisibility(View.VISIBLE);
            }
        });

        adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        adb.create().show();
    }

    /**
     * Wires the screen, loads an existing record when one is named, and sets up the add-product
     * flow.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mom_food);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        context = this;
        am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Made once here and reused by both the save and delete branches of onOptionsItemSelected.
        pendingIntent = PendingIntent.getBroadcast(context, 8888888, new Intent(context, SyncBroad.class), PendingIntent.FLAG_UPDATE_CURRENT);
        extras = getIntent().getExtras();
        // The launching intent must carry an "ids" string extra; an empty string starts a new
        // record.
        ids = extras.getString("ids");
        gson = new Gson();
        // Captures ArrayList<ItemMomFood> for Gson, which loses generic element types without it.
        type = new TypeToken<ArrayList<ItemMomFood>>(){}.getType();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        toolbar.setTitle(getString(R.string.mom_food));

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(context));

        // Must run before any openDatabase call in this activity, including the record load below.
        DatabaseManager.initializeInstance(new DB(this));
        bodyText = (EditText) findViewById(R.id.body);

        // Picks a 24-hour or 12-hour-with-AM/PM label according to the device setting.
        time_format = android.text.format.DateFormat
                .is24HourFormat(context) ? "kk:mm" : "hh:mm a";
        start_date = (TextView) findViewById(R.id.date_start);
        start_time = (TextView) findViewById(R.id.time_start);
        start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at SH and SMin, which updateDateTimeDisplay has already filled with the
                // loaded or current time.
                new TimePickerDialog(MomFood.this, t, SH, SMin,
                        android.text.format.DateFormat.is24HourFormat(context)).show();
            }
        });

        start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(MomFood.this, dl, SY, SM, SD).show();
            }
        });

        comm = (EditText) findViewById(R.id.body);

        // Loads the existing record; ordering by DAT DESC makes the newest row win if several
        // share the UNIC_ID.
        if (!ids.equals("")) {
            database = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = database.query("MAIN", null, " UNIC_ID=?", new String[]{ids}, null, null, "DAT DESC");
            if (cursor.moveToFirst()) {
                ids = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                // With an empty TITLE, items stays empty and the comment, row id and date are not
                // loaded, so the screen shows the current time.
                if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {
                    // Replaces the list object itself; the adapter created below reads the field
                    // afresh.
                    items = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), type);
                    comm.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
                    id_rec = cursor.getInt(0);
                    Date dat = null;
                    try {
                        // If parsing fails, dat stays null, the date fields stay 0, and
                        // updateDateTimeDisplay falls back to the current moment.
                        dat = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DAT")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (dat != null) {
                        Calendar calend = Calendar.getInstance();
                        calend.setTimeInMillis(dat.getTime());
                        SY = calend.get(Calendar.YEAR);
                        SM = calend.get(Calendar.MONTH);
                        SD = calend.get(Calendar.DAY_OF_MONTH);
                        SMin = calend.get(Calendar.MINUTE);
                        SH = calend.get(Calendar.HOUR_OF_DAY);
                    }
                    if(items.size()>0) ((TextView) findViewById(R.id.no_prod)).setVisibility(View.GONE);
                    else ((TextView) findViewById(R.id.no_prod)).setVisibility(View.VISIBLE);
                }
            }
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // Created after the load so the first bind shows the loaded items.
        adapter = new Adapter();
        recycler.setAdapter(adapter);
        // Fills the date fields and both labels before any picker can open.
        updateDateTimeDisplay();

        // Keeps the keyboard hidden when the screen opens, even though the comment field is on it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The "enter product" view simply delegates to the floating button's handler.
        findViewById(R.id.enter_product).setOnClickListener(v -> fab.performClick());
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Builds the catalog search dialog. The catalog is reloaded each time so inserts
                // and deletions from earlier dialogs show up.
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setTitle(getString(R.string.enter_product));
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                dialogView = inflater.inflate(R.layout.dialog_list_mom_food, null);
                adb.setView(dialogView);

                // Clearing first avoids duplicate rows when the dialog is opened again.
                sprItems.clear();
                database = DatabaseManager.getInstance().openDatabase();
                Cursor cursor = database.query("SPR_MOM_FOOD", null, "DEL<>1", null, null, null, "LOWER(NAME)");
                if (cursor.moveToFirst()) {
                    do {
                        sprItems.add(new ItemMomFood(
                            cursor.getInt(0),
                            cursor.getInt(cursor.getColumnIndex("VID")),
                            cursor.getString(cursor.getColumnIndex("NAME")),
                            cursor.getString(cursor.getColumnIndex("DESCR")),
                            cursor.getString(cursor.getColumnIndex("UNIC_ID")),
                            cursor.getInt(cursor.getColumnIndex("UPD")),
                            cursor.getInt(cursor.getColumnIndex("DEL"))
                        ));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                DatabaseManager.getInstance().closeDatabase();

                // A new adapter over the freshly loaded list, so filter state from an earlier
                // opening does not carry over.
                sprAdapter = new SprMomFoodAdapter(sprItems);

                //noinspection ConstantConditions
                ((TextView)dialogView.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                    // Opens a dialog to create a new catalog item, which is inserted into
                    // SPR_MOM_FOOD and also added to the current record.
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setTitle(getString(R.string.new_item));
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // dialogView now points to the new-item layout, so the icon picker and the
                        // Ok handler below read and update this dialog.
                        dialogView = inflater.inflate(R.layout.dialog_add_mom_food, null);
                        selectedIconId = 0;
                        ((ImageView) dialogView.findViewById(R.id.icon)).setImageResource(iconResIds[selectedIconId]);

                        // Same icon picker as in showItemDialog; GridAdapter writes the choice
                        // into this dialog's icon.
                        final RelativeLayout select_icon = (RelativeLayout)dialogView.findViewById(R.id.select_icon);
                        select_icon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                gridView = inflater.inflate(R.layout.dialog_list_baby, null);
                                adb.setView(gridView);

                                final RecyclerView list = (RecyclerView) gridView.findViewById(R.id.list);
                                list.setLayoutManager(new GridLayoutManager(context, 4));
                                list.setAdapter(new GridAdapter());
                                list.setHasFixedSize(true);

                                adb.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                iconDialog = adb.show();

                            }
                        });

                        adb.setView(dialogView);
                        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                database = DatabaseManager.getInstance().openDatabase();
                                ContentValues content = new ContentValues();
                                // Name and description are read when Ok is pressed and stored as
                                // typed, empty strings included.
                                String name = ((EditText)dialogView.findViewById(R.id.name)).getText().toString();
                                String descr = ((EditText)dialogView.findViewById(R.id.descr)).getText().toString();
                                content.put("NAME", name);
                                content.put("DESCR", descr);
                                // selectedIconId is reset to the first icon when this dialog
                                // opens, so it holds the icon shown or picked in this dialog.
                                content.put("VID", selectedIconId);
                                content.put("DEL", 0);
                                content.put("UPD", 1);
                                // This local ids shadows the field, so the catalog row gets its
                                // own 32-hex-character id and the record's UNIC_ID is untouched.
                                String ids = UUID.randomUUID().toString().replaceAll("-", "");
                                content.put("UNIC_ID", ids);
                                // The new catalog row starts with DEL = 0 and UPD = 1, so it is
                                // visible and flagged for sync.
                                database.insert("SPR_MOM_FOOD", null, content);
                                DatabaseManager.getInstance().closeDatabase();
                                // The item joins the record with id 0, carrying the same icon,
                                // name, description, UNIC_ID, UPD and DEL values just inserted.
                                items.add(new ItemMomFood(0, selectedIconId, name, descr, ids, 1, 0));
                                adapter.notifyDataSetChanged();
                                ((TextView) findViewById(R.id.no_prod)).setVisibility(View.GONE);
                            }
                        });

                        adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        AlertDialog dialog = adb.create();
                        dialog.show();
                    }
                });

                // Catalog list inside the search dialog, driven by sprAdapter.
                RecyclerView list = (RecyclerView)dialogView.findViewById(R.id.list);
                list.setLayoutManager(new LinearLayoutManager(context));
                list.setAdapter(sprAdapter);
                list.setHasFixedSize(true);

                ((EditText)dialogView.findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {}

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String filterString = s.toString();
                        // Each keystroke starts a Filter run, and publishResults swaps in the
                        // matching rows when it finishes.
                        sprAdapter.getFilter().filter(filterString);
                    }
                });

                adb.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                // Kept so that picking a row can close this dialog.
                searchDialog = adb.show();

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // For a new record, identified by an empty "ids" extra, the first menu item is hidden.
        getMenuInflater().inflate(R.menu.ok, menu);
        if (extras.getString("ids").equals("")) menu.getItem(0).setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {

        // After the screen goes away, sends an update broadcast to MyProvider2 listing every
        // widget id it owns, so placed widgets redraw from the current data.
        super.onDestroy();
        Intent intent = new Intent(this, MyProvider2.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), MyProvider2.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles close, save and delete; save and delete both finish the activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.ok:
                // Saving requires at least one item; with an empty list the tap does nothing and
                // the screen stays open.
                if (items.size() > 0) {
                    ContentValues content;
                    Calendar calendar = Calendar.getInstance();
                    // Seconds are zeroed, and SM is used as is because it is already zero-based.
                    calendar.set(SY, SM, SD, SH, SMin, 0);
                    // Gives the formatter this calendar, so DAT is written with the same time zone
                    // the fields were set in.
                    dateFormat.setCalendar(calendar);
                    String dat = dateFormat.format(calendar.getTime());
                    // Milliseconds since the epoch, stored next to the formatted DAT string.
                    long seconds = calendar.getTimeInMillis();
                    database = DatabaseManager.getInstance().openDatabase();
                    // An empty ids means the record was never saved: a UNIC_ID is generated and
                    // the row inserted. Otherwise the loaded row is updated by UNIC_ID with the
                    // same id_rec.
                    if (ids.equals("")) {
                        ids = UUID.randomUUID().toString().replaceAll("-", "");
                        // The record carries the items as JSON, the comment text, the "select"
                        // preference value, the new UNIC_ID and Constants.android_id.
                        content = DB.getContent(new MyRecord(0, 20, dat, seconds, gson.toJson(items), comm.getText().toString(), "", 0, 0, 0, 0, sp.getString("select", ""), ids, 0, Constants.android_id, 1));
                        database.insert("MAIN", null, content);
                    } else {
                        MyRecord rec = new MyRecord(id_rec, 20, dat, seconds, gson.toJson(items), comm.getText().toString(), "", 0, 0, 0, 0, sp.getString("select", ""), ids, 0, Constants.android_id, 1);
                        content = DB.getContent(rec);
                        database.update("MAIN", content, "UNIC_ID=?", new String[]{rec.unic_id});
                    }
                    DatabaseManager.getInstance().closeDatabase();
                    // A sync is scheduled only when the device is online, the sync preference is
                    // on, and either the premium or the access flag is set. The alarm time is now,
                    // so it fires right away.
                    if(isDeviceOnline() && sp.getBoolean("sync", false) && (sp.getBoolean("premium", false) || sp.getBoolean("access", false))){
                        am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                    }
                    finish();
                }
                break;
            case R.id.delete:
                database = DatabaseManager.getInstance().openDatabase();
                // DB.deleteRecord supplies the values that mark the MAIN row deleted, applied by
                // UNIC_ID; the same sync rule follows.
                ContentValues content = DB.deleteRecord();
                database.update("MAIN", content, "UNIC_ID=?", new String[] {ids});
                DatabaseManager.getInstance().closeDatabase();
                if(isDeviceOnline() && sp.getBoolean("sync", false) && (sp.getBoolean("premium", false) || sp.getBoolean("access", false))){
                    am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                }
                finish();
                break;
        }
        // Returning super's result lets the base class see the selection as well.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Icons for food items, indexed by ItemMomFood.vid and selectedIconId. Valid indexes are 0 to
     * 15, and any other vid fails when Adapter or showItemDialog looks it up.
     */
    int[] iconResIds = {
            R.drawable.ic_food_1,
            R.drawable.ic_food_2,
            R.drawable.ic_food_3,
            R.drawable.ic_food_4,
            R.drawable.ic_food_5,
            R.drawable.ic_food_6,
            R.drawable.ic_food_7,
            R.drawable.ic_food_8,
            R.drawable.ic_food_9,
            R.drawable.ic_food_10,
            R.drawable.ic_food_11,
            R.drawable.ic_food_12,
            R.drawable.ic_food_13,
            R.drawable.ic_food_14,
            R.drawable.ic_food_15,
            R.drawable.ic_food_16
    };

    /**
     * Grid of all 16 icons in the picker; tapping one records its index and shows it in the
     * current dialog.
     */
    public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridHolder> {

        public class GridHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public GridHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.image);
            }
        }

        @Override
        public int getItemCount() {
            return iconResIds.length;
        }

        @Override
        public void onBindViewHolder(final GridHolder holder, final int position) {
            holder.image.setImageResource(iconResIds[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker closes first; then the tapped position becomes the icon index,
                    // and dialogView's icon shows it. dialogView is whichever item dialog opened
                    // the picker.
                    iconDialog.dismiss();
                    selectedIconId = position;
                    ((ImageView) dialogView.findViewById(R.id.icon)).setImageResource(iconResIds[position]);
                }
            });
        }

        @Override
        public GridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid2, parent, false);
            return new GridHolder(itemView);
        }

    }


    boolean visible = true;

    /**
     * Shows the current record's items. Deleting a row edits items in place, so the saved JSON
     * reflects it.
     */
    @SuppressWarnings("ALL")
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon, del;
            public TextView name;
            public MyViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(R.id.icon);
                name = (TextView) view.findViewById(R.id.name);
                del = (ImageView) view.findViewById(R.id.del);
            }
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Name and description share one label with a space between them; an empty description
            // leaves just the name and a trailing space.
            holder.name.setText(items.get(position).name + " " + items.get(position).descr);
            // vid indexes iconResIds directly, so it must lie between 0 and 15.
            holder.icon.setImageResource(iconResIds[items.get(position).vid]);
            holder.icon.setVisibility(View.VISIBLE);
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes by the position captured at bind time; notifyDataSetChanged rebinds
                    // every row, so the captured positions are refreshed after each removal.
                    items.remove(position);
                    adapter.notifyDataSetChanged();
                    if(items.size()>0) ((TextView) findViewById(R.id.no_prod)).setVisibility(View.GONE);
                    else ((TextView) findViewById(R.id.no_prod)).setVisibility(View.VISIBLE);
                }
            });

        }

        @Override
        public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Uses the same row layout as the catalog list, so the row's icon and delete views are
            // found under the same ids.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mom_food, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

}
