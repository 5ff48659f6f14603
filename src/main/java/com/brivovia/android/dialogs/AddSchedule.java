/*
 * An activity screen that creates or edits one schedule entry for a weekday, and manages the
 * labels an entry can be filed under. onCreate builds the form from the intent extras: a non-empty
 * "unic_id" loads that SCHEDULE row and its LABEL into the fields, and otherwise the current time
 * becomes the start. Time pickers, the notification list and the label dialogs write into shared
 * fields (start and end times, notifiIndex, labelUnicId), which the toolbar actions read when they
 * save to SCHEDULE or mark the row deleted. The labels list is reloaded by loadLabels after label
 * dialogs close or change, and two nested adapters show labels and a colour or icon grid. After a
 * save or delete, a broadcast to SyncBroad is scheduled through AlarmManager when the device is
 * online and the preferences allow it.
 */
package com.brivovia.android.dialogs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Helper;
import com.brivovia.android.Items.ItemSprSchedule;
import com.brivovia.android.Items.RecSchedule;
import com.brivovia.android.Items.RecSprSchedule;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.R;
import com.brivovia.android.notifi.MyService;
import com.brivovia.android.schedule.SprScheduleViewHolder;
import com.brivovia.android.sync.SyncBroad;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class AddSchedule extends NewBaseDriveActivity {

    /**
     * Intent extras holding "unic_id", "id" and "day"; read in onCreate, the menu callbacks and
     * the save and delete paths.
     */
    private Bundle b;
    private Context ctx;
    private DB db;
    private SharedPreferences sp;
    /**
     * Replaced by a fresh instance on every updateStartTime or updateEndTime call, so only its
     * hour and minute matter.
     */
    Calendar calendar;
    Toolbar toolbar;

    /**
     * Notification choices from R.array.time_list; notifiIndex indexes this array and is stored as
     * NOTIFI, and index 0 is the one that hides the vibrate and sound boxes.
     */
    private String[] arr;
    /**
     * Chosen from the device 24-hour setting and used by both time-label updates.
     */
    private String time_format;
    /**
     * Start and end are 24-hour values as the TimePicker reports them; vibro and sound are 0 or 1,
     * read from the checkboxes when a toolbar item is picked.
     */
    private int startHour, startMin, endHour, endMin, vibro = 0, sound = 0;
    int notifiIndex = 0;
    private ProgressDialog Progress;
    /**
     * Rebuilt from the current form on every toolbar action other than home.
     */
    private RecSchedule rec;
    private AlarmManager am;
    /**
     * Fixed request code 8888888 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
     * so a new am.set replaces any alarm still pending for it.
     */
    private PendingIntent pendingIntent;
    /**
     * ad_list is set by showLabelList and dismissed when a label row is picked; ad_grid is set by
     * showIconGrid and dismissed when a grid cell is picked.
     */
    private AlertDialog ad_list, ad_grid;
    private SprScheduleAdapter adapter_spr;

    /**
     * Generated only when saving a new entry.
     */
    private String unic_id;
    /**
     * UNIC_ID of the chosen label, written to the LABEL column on save.
     */
    String labelUnicId;
    private TextView start_time, end_time, body, title, notifi;

    /**
     * Shared by showLabelList and showIconGrid; each call replaces it with a newly inflated
     * layout.
     */
    private View layout_spr;
    /**
     * Reassigned on every openDatabase call; each use is paired with
     * DatabaseManager.closeDatabase.
     */
    SQLiteDatabase database;
    private ImageView image_label;
    /**
     * Indexes into Helper.icons and Helper.color, shared between showLabelEditor and GridAdapter
     * clicks and saved when the label editor's Save button is pressed.
     */
    int icon, color;
    /**
     * Labels not flagged deleted, sorted by NAME; the same list object is handed to
     * SprScheduleAdapter, so reloads show up after notifyDataSetChanged.
     */
    ArrayList<ItemSprSchedule> labels = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_schedule);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        Progress = new ProgressDialog(this);
        Progress.setCancelable(false);
        Progress.setMessage(getString(R.string.please_wait));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        toolbar.setTitle(getString(R.string.new_activity));
        b = getIntent().getExtras();
        ctx = this;
        am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        // Broadcast to SyncBroad, used by the save and delete paths to start a sync right away.
        pendingIntent = PendingIntent.getBroadcast(
                ctx, 8888888, new Intent(ctx, SyncBroad.class), PendingIntent.FLAG_UPDATE_CURRENT
        );
        // The manager must be initialized before any openDatabase call below or in loadLabels.
        DatabaseManager.initializeInstance(new DB(ctx));
        database = DatabaseManager.getInstance().openDatabase();
        // Clears label rows lacking a UNIC_ID before the labels are read.
        database.delete("LABEL", "UNIC_ID IS NULL", null);
        DatabaseManager.getInstance().closeDatabase();
        time_format = DateFormat.is24HourFormat(ctx) ? "kk:mm" : "hh:mm a";
        start_time = (TextView) findViewById(R.id.time_start);
        end_time = (TextView) findViewById(R.id.time_end);
        start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the current field values, so reopening it shows the last
                // choice.
                new TimePickerDialog(
                        AddSchedule.this,
                        startTimeListener,
                        startHour,
                        startMin,
                        DateFormat.is24HourFormat(ctx)
                ).show();
            }
        });
        end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerDialog(
                        AddSchedule.this,
                        endTimeListener,
                        endHour,
                        endMin,
                        DateFormat.is24HourFormat(ctx)
                ).show();
            }
        });
        // A new entry starts at the current time; endHour and endMin stay 0, which updateEndTime
        // treats as lasting until the next activity.
        calendar = Calendar.getInstance();
        startMin = calendar.get(Calendar.MINUTE);
        startHour = calendar.get(Calendar.HOUR_OF_DAY);
        start_time.setText(DateFormat.format(time_format, calendar));
        arr = getResources().getStringArray(R.array.time_list);
        body = (TextView) findViewById(R.id.body);
        notifi = (TextView) findViewById(R.id.notifi);
        // New entries default to the first choice with vibrate and sound hidden.
        notifi.setText(arr[0]);
        setVibroSoundVisible(false);
        notifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setItems(arr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifi.setText(arr[which]);
                        notifiIndex = which;
                        // Choosing any index above 0 shows and checks both boxes; choosing 0 hides
                        // and unchecks them.
                        setVibroSoundVisible(notifiIndex > 0);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        title = (TextView) findViewById(R.id.title);
        // Must run before the edit branch: loadLabels picks the first label by name as the
        // default, and the edit branch below overrides it with the stored label.
        loadLabels();
        if (labels.size() > 0) {
            title.setText(labels.get(0).title);
        }
        // Opens the list in picking mode, where tapping a row selects that label.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLabelList(false);
            }
        });
        database = DatabaseManager.getInstance().openDatabase();
        // An empty "unic_id" extra means a new entry, so the SCHEDULE query runs only when
        // editing.
        if (!b.getString("unic_id").equals("")) {
            toolbar.setTitle(getString(R.string.edit_activity));
            Cursor cursor = database.query(
                    "SCHEDULE",
                    null,
                    "UNIC_ID=?",
                    new String[]{b.getString("unic_id")},
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {
                // The stored LABEL value is looked up by UNIC_ID; if no row matches, the title and
                // labelUnicId keep the first label chosen by loadLabels.
                Cursor cursor_label = database.query("LABEL", null, "UNIC_ID=?", new String[]{cursor.getString(cursor.getColumnIndex("LABEL"))},
                        null, null, null);
                if (cursor_label.moveToFirst()) {
                    title.setText(cursor_label.getString(cursor_label.getColumnIndex("NAME")));
                    labelUnicId = cursor.getString(cursor.getColumnIndex("LABEL"));
                }
                // NOTIFI is used as an index into arr.
                notifiIndex = cursor.getInt(cursor.getColumnIndex("NOTIFI"));
                if (notifiIndex > 0) {
                    setVibroSoundVisible(true);
                } else {
                    setVibroSoundVisible(false);
                }
                notifi.setText(arr[notifiIndex]);
                body.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
                startMin = cursor.getInt(cursor.getColumnIndex("FROM_M"));
                startHour = cursor.getInt(cursor.getColumnIndex("FROM_H"));
                endMin = cursor.getInt(cursor.getColumnIndex("TO_M"));
                endHour = cursor.getInt(cursor.getColumnIndex("TO_H"));
                // These restores come after setVibroSoundVisible, which checks or unchecks both
                // boxes; in the other order the stored H1 and H2 values would be overwritten.
                if (cursor.getInt(cursor.getColumnIndex("H1")) == 1) {
                    ((CheckBox) findViewById(R.id.vibra)).setChecked(true);
                } else {
                    ((CheckBox) findViewById(R.id.vibra)).setChecked(false);
                }
                if (cursor.getInt(cursor.getColumnIndex("H2")) == 1) {
                    ((CheckBox) findViewById(R.id.sound)).setChecked(true);
                } else {
                    ((CheckBox) findViewById(R.id.sound)).setChecked(false);
                }
                // Redraws both time labels from the loaded hours and minutes.
                updateStartTime();
                updateEndTime();
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Stores the picked start time and redraws its label; endTimeListener below does the same for
     * the end time.
     */
    TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            startHour = hourOfDay;
            startMin = minute;
            updateStartTime();
        }
    };

    TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            endHour = hourOfDay;
            endMin = minute;
            updateEndTime();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.directory, menu);
        // For a new entry ("id" extra 0) the second item of R.menu.directory is hidden.
        if (b.getInt("id") == 0) {
            menu.getItem(1).setVisible(false);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets today's date to the chosen hour and minute and shows only the time, e.g. 9 and 5 with
     * "kk:mm" gives 09:05.
     */
    final void updateStartTime() {
        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMin);
        start_time.setText(DateFormat.format(time_format, calendar));
    }

    /**
     * For example, end 0:00 shows the next_activity text, while end 0:30 shows the formatted time.
     */
    final void updateEndTime() {
        calendar = Calendar.getInstance();
        // 00:00 means the activity lasts until the next one
        if (endHour == 0 && endMin == 0) {
            end_time.setText(getString(R.string.next_activity));
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, endHour);
            calendar.set(Calendar.MINUTE, endMin);
            end_time.setText(DateFormat.format(time_format, calendar));
        }
    }

    /**
     * Refills the shared labels list in place from LABEL rows whose DEl is not 1; in SQLite a NULL
     * in that column also fails the test, so such rows are left out.
     */
    final void loadLabels() {
        labels.clear();
        database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.query(
                "LABEL",
                null,
                "DEl<>1",
                null,
                null,
                null,
                "NAME"
        );
        if (cursor.moveToFirst()) {
            do {
                labels.add(new ItemSprSchedule(cursor.getString(cursor.getColumnIndex("UNIC_ID")), cursor.getInt(cursor.getColumnIndex("COLOR")),
                        cursor.getInt(cursor.getColumnIndex("ICON")), cursor.getString(cursor.getColumnIndex("NAME"))));
            } while (cursor.moveToNext());
            // The first label by name is only chosen while none is, so the reloads the dialogs
            // below make on cancel or after a label edit keep the label already chosen. An empty
            // result leaves it unchanged.
            if (labelUnicId == null) labelUnicId = labels.get(0).unic_id;
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Showing also checks both boxes and hiding also unchecks them, so any stored flags must be
     * restored after this call.
     */
    final void setVibroSoundVisible(boolean visible) {
        ((CheckBox) findViewById(R.id.vibra)).setVisibility(visible ? View.VISIBLE : View.GONE);
        ((CheckBox) findViewById(R.id.sound)).setVisibility(visible ? View.VISIBLE : View.GONE);
        ((CheckBox) findViewById(R.id.vibra)).setChecked(visible);
        ((CheckBox) findViewById(R.id.sound)).setChecked(visible);
    }

    /**
     * Home just finishes; every other item first builds rec from the current form and checkbox
     * states.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id.home){
            finish();
        }else{
            vibro = 0;
            sound = 0;
            if (((CheckBox) findViewById(R.id.vibra)).isChecked()) {
                vibro = 1;
            }
            if (((CheckBox) findViewById(R.id.sound)).isChecked()) {
                sound = 1;
            }
            // An "id" extra of 0 means a new entry, which gets a random UUID with its dashes
            // removed, 32 hex characters.
            if (b.getInt("id") == 0) {
                unic_id = UUID.randomUUID().toString().replaceAll("-", "");
                // FROM_HM and TO_HM pack hour and minute as hour*100+minute, e.g. 14:30 becomes
                // 1430 and 0:00 becomes 0.
                rec = new RecSchedule(labelUnicId, ((EditText) findViewById(R.id.body)).getText().toString(),
                        "cat1", notifiIndex, b.getInt("day"), startHour, startMin, startHour * 100 + startMin, 1, endHour, endMin,
                        endHour * 100 + endMin, unic_id, 0, 0L, 0, 0, vibro, sound);
            } else {
                rec = new RecSchedule(labelUnicId, ((EditText) findViewById(R.id.body)).getText().toString(),
                        "cat1", notifiIndex, b.getInt("day"), startHour, startMin, startHour * 100 + startMin, 1, endHour, endMin,
                        endHour * 100 + endMin, b.getString("unic_id"), 0, 0L, 0, 0, vibro, sound);
            }
            if (id == R.id.done)
            {
                // The row mirrors rec's fields, with UPD set to 1 and DEL to 0 on every save.
                ContentValues values = new ContentValues();
                values.put("LABEL", labelUnicId);
                values.put("DESCR", ((EditText) findViewById(R.id.body)).getText().toString());
                values.put("CAT", "cat1");
                values.put("NOTIFI", notifiIndex);
                values.put("W_DAY", b.getInt("day"));
                values.put("FROM_H", startHour);
                values.put("FROM_M", startMin);
                values.put("FROM_HM", startHour * 100 + startMin);
                values.put("VID", 1);
                values.put("TO_H", endHour);
                values.put("TO_M", endMin);
                values.put("TO_HM", endHour * 100 + endMin);
                values.put("UPD", 1);
                values.put("DEL", 0);
                values.put("DAT", 0);
                values.put("ICON", 0);
                values.put("COLOR", 0);
                values.put("H1", vibro);
                values.put("H2", sound);
                database = DatabaseManager.getInstance().openDatabase();
                // Existing entries are updated by the "unic_id" extra; new ones are inserted with
                // the UNIC_ID made above.
                if (b.getInt("id") != 0) {
                    database.update("SCHEDULE", values, "UNIC_ID=?", new String[]{b.getString("unic_id")});
                } else {
                    values.put("UNIC_ID", unic_id);
                    database.insert("SCHEDULE", null, values);
                }
                DatabaseManager.getInstance().closeDatabase();
                // MyService is run after every save, once the database is closed.
                new MyService(this).execute();
                // The sync alarm is set only when online, "sync" is on, and either "premium" or
                // "access" is true; RTC_WAKEUP at the current time makes it due at once.
                if (isDeviceOnline() && sp.getBoolean("sync", false) && (sp.getBoolean("premium", false) ||
                        sp.getBoolean("access", false))) {
                    am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                }
                finish();
                return true;
            }else if (id == R.id.delete) {
                // Deletion asks first, then sets DEL and UPD to 1 on the row instead of removing
                // it, and closes the screen.
                AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
                adb.setMessage(getString(R.string.do_you_want_to_delete));
                adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                        rec.del = 1;
                        database = DatabaseManager.getInstance().openDatabase();
                        ContentValues values = new ContentValues();
                        values.put("DEL", 1);
                        values.put("UPD", 1);
                        database.update("SCHEDULE", values, "UNIC_ID=?", new String[]{b.getString("unic_id")});
                        DatabaseManager.getInstance().closeDatabase();
                        if (isDeviceOnline() && sp.getBoolean("sync", false) && (sp.getBoolean("premium", false) ||
                                sp.getBoolean("access", false))) {
                            am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                        }
                        finish();
                    }});
                adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}});
                adb.create().show();
            }else if (id == R.id.list) {
                // Opens the list in editing mode, with edit controls per row and an Add button.
                showLabelList(true);
            }
        }
        // Done returns true itself after finishing; delete, list and any other item fall through
        // to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * In picking mode (editable false) rows select a label; in editing mode rows offer edit
     * controls and an Add button opens the label editor. Cancel and back both reload the labels.
     */
    final void showLabelList(boolean editable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        layout_spr = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_list_baby, null);
        builder.setView(layout_spr);
        RecyclerView list = (RecyclerView) layout_spr.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(ctx));
        adapter_spr = new SprScheduleAdapter(labels, editable);
        list.setAdapter(adapter_spr);
        list.setHasFixedSize(true);
        builder.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                loadLabels();
            }
        });
        if (editable) {
            // The Add button gets a null listener here and its real one after show, so a tap opens
            // the editor without the dialog dismissing itself.
            builder.setNeutralButton(ctx.getString(R.string.add), null);
        }
        // Buttons exist only once the dialog is shown, so the listeners below are attached after
        // show.
        ad_list = builder.show();
        ad_list.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                loadLabels();
            }
        });
        ad_list.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLabelEditor(null);
            }
        });
    }

    /**
     * Binds label rows; it keeps the list passed in, which is the activity's labels list, so
     * reloads by loadLabels are seen.
     */
    public class SprScheduleAdapter extends RecyclerView.Adapter<SprScheduleViewHolder> {
        ArrayList<ItemSprSchedule> labels = new ArrayList<>();
        boolean editable;

        public SprScheduleAdapter(ArrayList<ItemSprSchedule> labels, boolean editable) {
            this.labels = labels;
            this.editable = editable;
        }

        @Override
        public int getItemCount() {
            return labels.size();
        }

        @Override
        public void onBindViewHolder(SprScheduleViewHolder holder, final int position) {
            // mutate keeps the colour tint on this row's background drawable instead of on shared
            // drawable state.
            holder.image.getBackground().mutate().setColorFilter(ContextCompat.getColor(AddSchedule.this, Helper.color[labels.get(position).color]),
                    PorterDuff.Mode.MULTIPLY);
            holder.image.setImageResource(Helper.icons[labels.get(position).icon]);
            holder.title.setText(labels.get(position).title);
            if (editable) {
                holder.edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position captured at bind time picks which label the editor opens
                        // on.
                        showLabelEditor(labels.get(position));
                    }
                });
                holder.del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }else {
                ((View) holder.del.getParent()).setVisibility(View.GONE);
                ((View) holder.edit.getParent()).setVisibility(View.GONE);
                // Picking a row sets the title and labelUnicId, then closes the list dialog.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        title.setText(labels.get(position).title);
                        labelUnicId = labels.get(position).unic_id;
                        ad_list.dismiss();
                    }
                });
            }
        }

        @Override
        public SprScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_spr_schedule, parent, false);
            return new SprScheduleViewHolder(itemView);
        }
    }

    /**
     * A null label means a new one. The one-element array lets the inner Save listener store the
     * generated id; icon and color start from the label, or 0 for a new one.
     */
    final void showLabelEditor(final ItemSprSchedule label) {
        final String[] unic_spr_id = new String[1];
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_label, null);
        final EditText name = (EditText) v.findViewById(R.id.name);
        image_label = (ImageView) v.findViewById(R.id.image);
        if (label == null) {
            icon = 0;
            color = 0;
        } else {
            icon = label.icon;
            color = label.color;
            name.setText(label.title);
        }
        // The preview shows the current colour and icon and is updated by GridAdapter clicks.
        image_label.getBackground().mutate().setColorFilter(ContextCompat.getColor(AddSchedule.this, Helper.color[color]), PorterDuff.Mode.MULTIPLY);
        image_label.setImageResource(Helper.icons[icon]);
        ((ImageView) v.findViewById(R.id.color)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 1 opens the colour grid; the icon button passes 2, which the grid treats as
                // icons.
                showIconGrid(1, image_label);
            }
        });
        ((ImageView) v.findViewById(R.id.icon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIconGrid(2, image_label);
            }
        });
        AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
        adb.setView(v).setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public RecSprSchedule spr_rec;
            public void onClick(DialogInterface dialog, int id){
                // A blank or whitespace-only name is rejected with a toast; the dialog still
                // closes, since this is a standard dialog button.
                if (name.getText().toString().trim().equals("")) {
                    Toast.makeText(ctx, getString(R.string.enter_name), Toast.LENGTH_LONG).show();
                } else {
                    if (label == null) {
                        unic_spr_id[0] = UUID.randomUUID().toString().replaceAll("-", "");
                    }
                    ContentValues values = new ContentValues();
                    values.put("NAME", name.getText().toString());
                    values.put("ICON", icon);
                    values.put("COLOR", color);
                    values.put("UPD", 1);
                    values.put("DEL", 0);
                    database = DatabaseManager.getInstance().openDatabase();
                    if (label == null) {
                        values.put("UNIC_ID", unic_spr_id[0]);
                        database.insert("LABEL", null, values);
                    } else {
                        database.update("LABEL", values, "UNIC_ID=?", new String[]{label.unic_id});
                    }
                    DatabaseManager.getInstance().closeDatabase();
                    // Reloads labels and refreshes adapter_spr, the adapter of the list dialog
                    // opened last.
                    loadLabels();
                    adapter_spr.notifyDataSetChanged();
                }
            }}).
                setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                        dialog.cancel();
                }}).
                setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    // Delete asks for confirmation, closes the editor, and marks the label with
                    // DEL and UPD set to 1 instead of removing the row.
                    public void onClick(final DialogInterface dialog, int id){
                        AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
                        adb.setMessage(getString(R.string.do_you_want_to_delete));
                        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public RecSprSchedule spr_rec;
                            public void onClick(DialogInterface dialog1, int which){
                                dialog.cancel();
                                database = DatabaseManager.getInstance().openDatabase();
                                spr_rec = new RecSprSchedule(
                                        name.getText().toString(), icon, color, 1, label.unic_id
                                );
                                ContentValues values = new ContentValues();
                                values.put("UPD", 1);
                                values.put("DEL", 1);
                                if(label!=null){
                                    database.update("LABEL", values, "UNIC_ID=?", new String[]{label.unic_id});
                                }
                                DatabaseManager.getInstance().closeDatabase();
                                loadLabels();
                                adapter_spr.notifyDataSetChanged();
                            }});
                        adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}});
                        adb.create().show();
                    }});
        AlertDialog ad = adb.create();
        ad.show();
        // A new label has nothing to delete, so the Delete button is hidden once the dialog is
        // shown.
        if (label == null) {
            ad.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
        }
    }

    /**
     * Shows a 4-column grid of colours when mode is 1, otherwise of icons; a picked cell updates
     * target and the shared icon or color field.
     */
    final void showIconGrid(int mode, ImageView target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        layout_spr = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list, null);
        builder.setView(layout_spr);
        RecyclerView list = (RecyclerView) layout_spr.findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(ctx, 4));
        list.setAdapter(new GridAdapter(mode, target));
        list.setHasFixedSize(true);
        builder.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancelling the grid also reloads the labels.
                loadLabels();
            }
        });
        ad_grid = builder.show();
    }

    public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridHolder> {
        // 1 = choose a color, otherwise choose an icon
        int mode;
        ImageView target;
        public GridAdapter(int mode, ImageView target) {
            this.mode = mode;
            this.target = target;
        }

        @Override
        public int getItemCount() {
            // One cell per entry of Helper.color in colour mode, or of Helper.icons otherwise.
            return mode == 1 ? Helper.color.length : Helper.icons.length;
        }

        @Override
        public void onBindViewHolder(GridHolder holder, final int position) {
            if (mode == 1) {
                holder.image.getBackground().mutate().setColorFilter(ContextCompat.getColor(AddSchedule.this, Helper.color[position]), PorterDuff.Mode.MULTIPLY);
            } else {
                holder.image.setImageResource(Helper.icons[position]);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A pick changes only the preview and the shared field; nothing is saved until
                    // the label editor's Save button is pressed.
                    ad_grid.dismiss();
                    if (mode == 1) {
                        color = position;
                        target.getBackground().setColorFilter(ContextCompat.getColor(ctx, Helper.color[position]), PorterDuff.Mode.MULTIPLY);
                    } else {
                        icon = position;
                        target.setImageResource(Helper.icons[position]);
                    }
                }
            });
        }

        @Override
        public GridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid, parent, false);
            return new GridHolder(itemView);
        }

        public class GridHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public GridHolder(View itemView) {
                super(itemView);
                image = (ImageView)itemView.findViewById(R.id.image);
            }
        }
    }
}
