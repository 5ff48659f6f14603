/*
 * Provides a screen for creating or editing a doctor-visit record with a title, clinic, doctor,
 * note, a date and time, and up to four photos. When the launch extras carry a nonzero "id",
 * onCreate reads that row from the MAIN table, decodes its DESCR JSON into an ItemDoctor and its
 * SOURCE JSON into mediaItems, then fills the form and the selected date fields. The inner Adapter
 * shows mediaItems in a two-column grid and lets the user remove entries, noting removed remote
 * paths in deletedPaths, while onActivityResult appends newly picked images. The save menu item
 * serializes the form into a MyRecord, inserts or updates MAIN and MEDIA_DRIVE rows, queues
 * removed remote paths in DEL_MEDIA, and may fire the UploadMedia broadcast; delete marks the row
 * through DB.deleteRecord. onDestroy always asks the MyProvider2 home-screen widgets to refresh.
 */
package com.brivovia.android.dialogs;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.ImageItem;
import com.brivovia.android.Items.ItemDoctor;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.R;
import com.brivovia.android.sync.SyncBroad;
import com.brivovia.android.sync.UploadMedia;
import com.brivovia.android.widget.MyProvider2;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Uses isDeviceOnline and the update callback from NewBaseDriveActivity; the override of update at
 * the end simply closes the screen.
 */
public class AddDoctorVisit extends NewBaseDriveActivity {
    /**
     * Holds the last result of the image picker and is handed back to the picker through origin
     * when it is launched again.
     */
    public ArrayList<Image> images = new ArrayList<>();
    /**
     * Reads the outer mediaItems field directly, so when loading replaces that list with a new
     * one, the next notifyDataSetChanged shows the new list without creating a new adapter.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        /**
         * Shared by every bind: each onBindViewHolder overwrites it with the URI of the row being
         * bound.
         */
        Uri imageUri=null;
        /**
         * Caches the drawee image and the delete icon from the item_img layout so binding does not
         * have to look them up again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView img;
            public ImageView del;

            public MyViewHolder(View view) {
                super(view);
                img = (SimpleDraweeView) view.findViewById(R.id.img);
                del = (ImageView) view.findViewById(R.id.del);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_img, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // The local path is checked first, and whether that file exists decides where the
            // image is loaded from.
            File image_file = new File(mediaItems.get(position).path);
            // Kind 1 falls back to the url string parsed as a URI when no local file exists. Kind
            // 2 falls back to <external storage>/Rainbow/Photos/<url>.jpeg, so url "abc" becomes
            // .../Rainbow/Photos/abc.jpeg. Any other kind leaves imageUri as it was after the
            // previous bind.
            if (mediaItems.get(position).vid==1) {
                if (!image_file.exists()) {
                    imageUri = Uri.parse(mediaItems.get(position).url);
                } else {
                    imageUri = Uri.fromFile(image_file);
                }
            }else if (mediaItems.get(position).vid == 2){
                if (!image_file.exists())
                    image_file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Photos/" + mediaItems.get(position).url + ".jpeg");

                imageUri = Uri.fromFile(image_file);
            }
            BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                    Fresco.getImagePipeline().isInBitmapMemoryCache(imageUri);
                }
                @Override
                public void onFailure(String id, Throwable throwable) {

                }};

            // Decodes at most 400x400 with local thumbnail previews enabled, so the grid cells
            // never decode full-size photos.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setResizeOptions(new ResizeOptions(400, 400))
                    .build();

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setControllerListener(controllerListener)
                    .build();

            holder.img.setController(controller);

            // Applies only when editing a stored record: kind 1 items have their delete container
            // hidden and all others have it shown. For a new record, visibility is left as
            // inflated.
            if (extras.getInt("id") != 0) {
                if (mediaItems.get(position).vid==1) {
                    ((View) holder.del.getParent()).setVisibility(View.GONE);
                } else {
                    ((View) holder.del.getParent()).setVisibility(View.VISIBLE);
                }
            }
            // Deleting sets mediaChanged, queues a nonempty path_firebase in deletedPaths so that
            // saving writes a DEL_MEDIA row, and removes the item. The position was captured at
            // bind time, so the size check prevents removing past the end, and the full refresh
            // rebinds every row with current positions.
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mediaChanged = true;
                    if (!mediaItems.get(position).path_firebase.equals("")){
                        deletedPaths.add(mediaItems.get(position).path_firebase);
                    }
                    if (mediaItems.size() > position) {
                        mediaItems.remove(position);
                    }
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mediaItems.size();
        }
    }
    /**
     * The single format used both to parse the DAT column on load and to build formattedDate on
     * save, so stored dates are year-month-day hour:minute:second strings in this pattern.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set to true whenever the photo button or a delete icon is pressed.
     */
    boolean mediaChanged = false;
    /**
     * Keeps the raw SOURCE JSON of a loaded record, left empty for new records or when SOURCE was
     * empty.
     */
    String sourceJson = "";


    EditText titleEdit, bodyEdit, clinicEdit, doctorEdit;

    /**
     * imageIndex is a field, and onActivityResult uses it as its loop counter.
     */
    int imageIndex = 0, counter = 0;
    boolean saveRequested = false;

    /**
     * Ties the picker launched in start to the result handled in onActivityResult.
     */
    private static final int RC_CODE_PICKER = 2000;

    ProgressDialog loadingDialog;
    /**
     * UNIC_ID of the record. It is read from the row when editing, or generated for a new record
     * as a UUID with its four dashes stripped, giving 32 hex characters.
     */
    String uniqueId = "";
    /**
     * Backs the adapter and is serialized to JSON for the SOURCE column on save. Loading replaces
     * the whole list rather than filling it.
     */
    ArrayList<ImageItem> mediaItems = new ArrayList<>();
    ProgressDialog progressDialog;
    Uri mediaUri = null;
    RecyclerView recyclerView;
    private Adapter adapter;
    Context context;
    private TextView start_time;
    private TextView start_date;
    /**
     * The selected fields follow Calendar conventions, with the month counted from 0 and the hour
     * from 0 to 23. A selectedYear of 0 means nothing has been chosen yet, and updateDateTime then
     * uses the current time.
     */
    private int selectedYear;
    private int selectedHour;
    private int selectedDay;
    private int selectedMonth;
    private int selectedMinute;
    Calendar calendar;
    /**
     * Picked in onCreate from the device 24-hour setting and used to show start_time.
     */
    private String time_format;
    /**
     * pendingIntent2 targets UploadMedia and is the one handed to the alarm after a save or
     * delete.
     */
    private PendingIntent pendingIntent, pendingIntent2;
    private AlarmManager alarmManager;
    /**
     * Decoded from the DESCR column and supplies the note, clinic and doctor text.
     */
    ItemDoctor visitDetails;
    private SQLiteDatabase database;
    String formattedDate;
    private View rootView;
    private DB db;
    Toolbar toolbar;
    private AdView mAdView;

    private SharedPreferences sp;

    /**
     * Fills the form from the record named by the "id" extra. It expects the edit fields, adapter,
     * recyclerView and the date and time views to exist already, since it writes to all of them.
     * The database is opened and closed as a pair even when the id is 0.
     */
    private void load() {
        database = DatabaseManager.getInstance().openDatabase();
        if (extras.getInt("id")!=0){
            // Matches on id and sorts by DAT descending, and only the first row is read.
            Cursor cursor = database.query("MAIN", null, "id= " + extras.getInt("id"), null, null, null, "DAT DESC");

            if (cursor.moveToFirst()) {

                Gson gson = new Gson();
                Type type = new TypeToken<ItemDoctor>() {
                }.getType();

                visitDetails = gson.fromJson(cursor.getString(cursor.getColumnIndex("DESCR")), type);

                ((EditText) findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("TITLE")));
                bodyEdit.setText(visitDetails.note);
                clinicEdit.setText(visitDetails.clinic);
                doctorEdit.setText(visitDetails.doctor);
                ((EditText) findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("TITLE")));
                Date date = null;
                try {
                    // A parse failure leaves date null, so the selected fields keep their values,
                    // and updateDateTime falls back to the current time if selectedYear is still
                    // 0.
                    date = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DAT")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                uniqueId=cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                if (date != null) {
                    calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(date.getTime());
                    selectedYear = calendar.get(Calendar.YEAR);
                    selectedMonth = calendar.get(Calendar.MONTH);
                    selectedDay = calendar.get(Calendar.DATE);
                    selectedMinute = calendar.get(Calendar.MINUTE);
                    selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
                }
                updateDateTime();

                Gson gson2 = new Gson();
                Type type2 = new TypeToken<ArrayList<ImageItem>>() {
                }.getType();
                // An empty SOURCE means no media. Otherwise the decoded list replaces mediaItems,
                // which the adapter sees because it reads the field.
                if (!cursor.getString(cursor.getColumnIndex("SOURCE")).equals("")) {
                    sourceJson=cursor.getString(cursor.getColumnIndex("SOURCE"));

                    mediaItems = gson2.fromJson(cursor.getString(cursor.getColumnIndex("SOURCE")), type2);
                    adapter.notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    public static Uri resourceToUri(Context context, int resID) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(resID) + '/' +
                context.getResources().getResourceTypeName(resID) + '/' +
                context.getResources().getResourceEntryName(resID) );
    }
    Gson gson;
    Bundle extras;
    private AlertDialog dialog_stick;
    /**
     * Remote paths of items removed while editing; saving an existing record writes one DEL_MEDIA
     * row for each.
     */
    ArrayList<String> deletedPaths = new ArrayList<>();
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_doctor_visit);

        sp= PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        toolbar.setTitle(getString(R.string.doctor_visit));
        titleEdit = (EditText) findViewById(R.id.title);
        bodyEdit = (EditText) findViewById(R.id.body);
        clinicEdit = (EditText) findViewById(R.id.hosp);
        doctorEdit = (EditText) findViewById(R.id.doctor);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        extras = getIntent().getExtras();
        context=this;
        // The alarm manager is used to fire the upload broadcast at the current time right after a
        // save or delete.
        alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        Intent downloader = new Intent(context, SyncBroad.class);
        pendingIntent = PendingIntent.getBroadcast(context, 8888888, downloader, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent downloader2 = new Intent(context, UploadMedia.class);
        pendingIntent2 = PendingIntent.getBroadcast(context, 8888888, downloader2, PendingIntent.FLAG_UPDATE_CURRENT);
        recyclerView=(RecyclerView) findViewById(R.id.recycler);

        // Shows photos in two columns.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        adapter=new Adapter();
        recyclerView.setAdapter(adapter);
        // Must run before the openDatabase call below, since DatabaseManager hands out the
        // database of the instance set here.
        DatabaseManager.initializeInstance(new DB(this));
        rootView = findViewById(R.id.root_view);
        context=this;
        time_format = DateFormat.is24HourFormat(context)? "kk:mm" : "hh:mm a";

        start_date = (TextView) findViewById(R.id.date_start);
        start_time = (TextView) findViewById(R.id.time_start);
        start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both pickers open at the current selected fields, which updateDateTime has
                // already normalized.
                new TimePickerDialog(AddDoctorVisit.this, timeSetListener, selectedHour, selectedMinute, DateFormat.is24HourFormat(context)).show();
            }
        });
        start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(AddDoctorVisit.this, dateSetListener, selectedYear, selectedMonth, selectedDay).show();
            }
        });
        // Performs the same record load as load(), inline, after the adapter and the date and time
        // views are set up.
        database = DatabaseManager.getInstance().openDatabase();
        if (extras.getInt("id")!=0){
            Cursor cursor;

            final String INFO_QUERY = "id= " + extras.getInt("id");
            cursor = database.query("MAIN", null, INFO_QUERY, null, null, null, "DAT DESC");


            if (cursor.moveToFirst()) {

                Gson gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<ItemDoctor>() {
                }.getType();

                // DESCR holds the ItemDoctor JSON; the title comes from the TITLE column instead.
                visitDetails = gson.fromJson(cursor.getString(cursor.getColumnIndex("DESCR")), type);

                ((EditText) findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("TITLE")));
                bodyEdit.setText(visitDetails.note);
                clinicEdit.setText(visitDetails.clinic);
                doctorEdit.setText(visitDetails.doctor);
                ((EditText) findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("TITLE")));
                Date date = null;
                try {
                    date = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DAT")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                uniqueId=cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                if (date != null) {
                    calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(date.getTime());
                    selectedYear = calendar.get(Calendar.YEAR);
                    selectedMonth = calendar.get(Calendar.MONTH);
                    selectedDay = calendar.get(Calendar.DATE);
                    selectedMinute = calendar.get(Calendar.MINUTE);
                    selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
                }
                updateDateTime();

                Gson gson2 = new Gson();
                java.lang.reflect.Type type2 = new TypeToken<ArrayList<ImageItem>>() {
                }.getType();
                // As in load(), an empty SOURCE leaves mediaItems empty and the grid keeps its
                // inflated visibility.
                if (!cursor.getString(cursor.getColumnIndex("SOURCE")).equals("")) {
                    sourceJson=cursor.getString(cursor.getColumnIndex("SOURCE"));

                    mediaItems = gson2.fromJson(cursor.getString(cursor.getColumnIndex("SOURCE")), type2);
                    adapter.notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }

            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        // Runs for every record. For a new one, selectedYear is still 0, so the fields and labels
        // are filled from the current time.
        updateDateTime();


        ImageView photo = (ImageView) findViewById(R.id.photo);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaChanged = true;
                // New images can be picked only while fewer than four items are held; otherwise a
                // "limit" toast is shown.
                if (mediaItems.size() < 4)
                    start();
                else
                    Toast.makeText(context, "limit", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Copies src into dst through a 1024-byte buffer. The loop ends when read returns -1 at the
     * end of input, and FileOutputStream creates or overwrites dst.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only successful results for RC_CODE_PICKER; the inner check repeats the result
        // test and also rejects null data.
        if (resultCode == RESULT_OK
                && requestCode == RC_CODE_PICKER) {
            if (resultCode == RESULT_OK && data != null) {

                recyclerView.setVisibility(View.VISIBLE);
                images = (ArrayList<Image>) ImagePicker.getImages(data);
                for (imageIndex = 0; imageIndex < images.size(); imageIndex++) {


                    // Each picked image becomes a kind-2 item with its local path, an empty second
                    // value and a fresh dash-free UUID, which is the local-photo kind the adapter
                    // resolves.
                    mediaItems.add(new ImageItem(images.get(imageIndex).getPath(), "", UUID.randomUUID().toString().replaceAll("-", ""), 2));

                }
                adapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * Stores the picked hour and minute, then updateDateTime rebuilds the calendar and labels.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            selectedHour = hour;
            selectedMinute = minute;
            updateDateTime();
        }
    };
    /**
     * Stores year, month (0-based) and day, then refreshes through updateDateTime.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            updateDateTime();
        }
    };
    /**
     * Starts from now and, if a year is set, overwrites it with the selected values and seconds
     * set to 0; milliseconds keep the current value. Reading the fields back normalizes them
     * through the lenient Calendar: day 31 with month 3 (April) rolls to month 4 day 1.
     */
    final void updateDateTime() {
        calendar = Calendar.getInstance();
        if (selectedYear != 0)
            calendar.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, 0);
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMinute = calendar.get(Calendar.MINUTE);
        selectedHour = calendar.get(Calendar.HOUR_OF_DAY);

        // Shows the time in time_format and the date as day, full month name and year.
        start_time.setText(DateFormat.format(time_format, calendar));
        start_date.setText(DateFormat.format("d MMMM yyyy", calendar));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save, menu);
        // The first item of the save menu is hidden when there is no stored record yet.
        if (extras.getInt("id") == 0) {
            menu.getItem(0).setVisible(false);
        }
        return true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null)
            loadingDialog.dismiss();
        Intent intent = new Intent(this, MyProvider2.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), MyProvider2.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes without saving. Every other item first needs a network connection and a
        // nonempty title, and each check returns early with a toast.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else {
            if (!isDeviceOnline()) {
                Toast toast = Toast.makeText(this, getString(R.string.no_conn), Toast.LENGTH_LONG);
                toast.show();
                return super.onOptionsItemSelected(item);
            }
            if (titleEdit.getText().toString().equals("")) {
                Toast toast = Toast.makeText(this, getString(R.string.enter_title), Toast.LENGTH_LONG);
                toast.show();
                return super.onOptionsItemSelected(item);
            }
            // A new record gets a fresh UNIC_ID, and the branch below assigns another one before
            // building the record.
            if (extras.getInt("id")==0)
            {
                uniqueId= UUID.randomUUID().toString().replaceAll("-", "");

            }
            Constants.create_folder();
            gson = new Gson();
            // The formatter takes its time zone from the calendar, so formattedDate shows the same
            // moment that getTimeInMillis stores.
            dateFormat.setCalendar(calendar);
            Date date = calendar.getTime();

            formattedDate = dateFormat.format(date);


            final MyRecord itemTemp;
            // A new record is built with id 0 and an existing one with the extra id, and the save
            // branch uses that id to choose insert or update. Both carry the form as ItemDoctor
            // JSON, mediaItems as JSON and the "select" preference.
            if (extras.getInt("id") == 0)
            {
                uniqueId= UUID.randomUUID().toString().replaceAll("-", "");
                itemTemp = new MyRecord(0, 9, formattedDate, calendar.getTimeInMillis(), titleEdit.getText().toString(), gson.toJson(new ItemDoctor(clinicEdit.getText().toString(), doctorEdit.getText().toString(), bodyEdit.getText().toString())), gson.toJson(mediaItems), 0, 0, 0, 0, sp.getString("select", ""), uniqueId, 0, Constants.android_id,1);
            }else{
                itemTemp = new MyRecord(extras.getInt("id"), 9, formattedDate, calendar.getTimeInMillis(), titleEdit.getText().toString(), gson.toJson(new ItemDoctor(clinicEdit.getText().toString(), doctorEdit.getText().toString(), bodyEdit.getText().toString())), gson.toJson(mediaItems), 0, 0, 0, 0, sp.getString("select", ""), uniqueId, 0, Constants.android_id,1);
            }


            if ((id == R.id.done)) {
                database = DatabaseManager.getInstance().openDatabase();

                // Inserts the MAIN row and one MEDIA_DRIVE row per item, each with an empty remote
                // path and keyed to the record's uniqueId.
                if (itemTemp.id == 0) {

                    ContentValues values3 = DB.getContent(itemTemp);
                    database.insert("MAIN", null, values3);
                    for (int i = 0; i < mediaItems.size(); i++) {

                        ContentValues values1 = DB.getMedia(mediaItems.get(i).url, mediaItems.get(i).path, "", uniqueId, mediaItems.get(i).vid, 1,0);
                        database.insert("MEDIA_DRIVE", null, values1);

                    }
                } else {
                    ContentValues initialValues = DB.getContent(itemTemp);
                    // Updates by UNIC_ID rather than id, so the stored UNIC_ID must match the one
                    // loaded in onCreate.
                    database.update("MAIN", initialValues, "UNIC_ID=?", new String[]{ itemTemp.unic_id});
                    for (int i = 0; i < deletedPaths.size(); i++){
                        ContentValues values2 = new ContentValues();
                        values2.put("DISK", deletedPaths.get(i));
                        database.insert("DEL_MEDIA", null, values2);
                    }
                    // Only items without a remote path are written: each updates the MEDIA_DRIVE
                    // row whose UNIC_ID equals the item url, and when no row changes, a new row is
                    // inserted.
                    for (int i = 0; i < mediaItems.size(); i++) {
                        if (mediaItems.get(i).path_firebase.equals("")) {
                            ContentValues initialValues1 = DB.getMedia(mediaItems.get(i).url, mediaItems.get(i).path, mediaItems.get(i).path_firebase, uniqueId, mediaItems.get(i).vid, 1,0);

                            long m = database.update("MEDIA_DRIVE", initialValues1, "UNIC_ID=?", new String[]{mediaItems.get(i).url});
                            if (m==0)
                                database.insert("MEDIA_DRIVE", null, initialValues1);
                        }
                    }

                }
                DatabaseManager.getInstance().closeDatabase();
                // The upload alarm is set only when the device is online, the "drive" preference
                // is nonempty and "image_drive_id" exists; RTC_WAKEUP at the current time makes it
                // fire at once.
                if (isDeviceOnline()) {
                    if (!sp.getString("drive", "").equals("") && sp.getString("image_drive_id", null)!=null) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent2);
                    }
                }
                finish();
            } else if (id == R.id.delete) {
                // Asks for confirmation, and Cancel does nothing.
                final AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setMessage(getString(R.string.do_you_want_to_delete));

                ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Acts only for a stored record, so confirming on a new one just closes
                        // the dialog.
                        if (extras.getInt("id") != 0) {
                            database = DatabaseManager.getInstance().openDatabase();
                            // Marks the row with the values from DB.deleteRecord instead of
                            // removing it.
                            ContentValues initialValues = DB.deleteRecord();
                            database.update("MAIN", initialValues, "UNIC_ID=?", new String[]{ uniqueId });

                            // For each item, a nonempty remote path is queued in DEL_MEDIA and the
                            // local copy at Rainbow/Photos/<url>.jpeg is deleted if present.
                            for (int i = 0; i < mediaItems.size(); i++) {
                                if (!mediaItems.get(i).path_firebase.equals("")) {
                                    ContentValues values2 = new ContentValues();
                                    values2.put("DISK", mediaItems.get(i).path_firebase);
                                    database.insert("DEL_MEDIA", null, values2);
                                }
                                File image_file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Photos/" + mediaItems.get(i).url + ".jpeg");
                                if (image_file.exists())
                                    image_file.delete();
                            }
                            DatabaseManager.getInstance().closeDatabase();
                            if (isDeviceOnline()) {
                                if (!sp.getString("drive", "").equals("") && sp.getString("image_drive_id", null) != null) {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent2);
                                }
                            }

                            finish();
                        }
                    }
                });
                ad.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {

                    }
                });
                ad.create().show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Opens the picker in folder mode with camera capture into "Camera". origin passes the
     * previous selection, and the result arrives in onActivityResult under RC_CODE_PICKER.
     */
    public void start() {

        ImagePicker.create(this) // Activity or Fragment
                .folderMode(true) // folder mode (false by default)
                .folderTitle("Folder") // folder selection title
                .imageTitle("Tap to select") // image selection title
                .single() // single mode
                .showCamera(true)
                .imageDirectory("Camera") // directory name for captured image  ("Camera" folder by default)
                .origin(images) // original selected images, used in multi mode
                .start(RC_CODE_PICKER); // start image picker activity with request code
    }

    /**
     * Base-class callback that just closes this screen.
     */
    @Override
    public void update() {
        finish();
    }


}
