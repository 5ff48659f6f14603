/*
 * Screen that adds or edits one baby record. The intent extra "baby" carries the record as JSON,
 * and an empty string means a new record with a fresh id; otherwise Gson parses it, and its name,
 * gender, birth date and photo prefill the form. Name, gender index, birth date fields and the
 * photo are held in the activity until Done; the picker result copies the photo to
 * Rainbow/temp.jpg. Done moves that photo to <baby_id>.jpg and inserts or updates the BABY row,
 * while Delete instead sets DEL to 1. Each database call opens and closes the shared
 * DatabaseManager instance, which onCreate initializes first.
 */
package com.brivovia.android;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.ContextWrapper;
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
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.android.Items.BabyRecord;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class AddBaby extends AppCompatActivity {

    private Bundle extras;
    /**
     * Gender index, 0 or 1, into the labels array built in onCreate (boy first); it is preselected
     * in the gender dialog and saved as SEX.
     */
    private int gend;

    /**
     * baby_id is a record's unic_id, or 32 hex digits from a dash-free UUID for a new one, and
     * also names the photo file; url_ava is the record's url or "", stored as DRIVE_ID and used as
     * the image fallback.
     */
    private String baby_id, baby_string, url_ava;
    private Gson gson;
    /**
     * Null means add mode: it sets the toolbar title, hides the first menu item and makes Done
     * insert instead of update.
     */
    BabyRecord babyRecord;

    private SimpleDraweeView baby_photo;

    Type babyType = new TypeToken<BabyRecord>() {
    }.getType();

    /**
     * dateFormat is the stored birth format, parsed in onCreate and written on save;
     * displayDateFormat only feeds the date TextView.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM, yyyy");

    /**
     * Calendar-style values with a 0-based month; onCreate overwrites the zeros before the date
     * dialog or a save can read them.
     */
    private int birthDay = 0, birthMonth = 0, birthYear = 0;
    private DB db;
    private SQLiteDatabase database;
    private SharedPreferences preferences;
    private Toolbar toolbar;

    /**
     * The picker is started with the literal 2000, so that call and this value must change
     * together for onActivityResult to match.
     */
    private final int RC_CODE_PICKER = 2000;
    /**
     * Passed to the picker as its origin and replaced by each successful pick result.
     */
    private ArrayList<Image> images = new ArrayList<>();

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar today = Calendar.getInstance();
            // Calendar months run 0 to 11 and days to 31, so month*100+day stays under 10000 and
            // the packed numbers compare in calendar order; for example month 4 day 7 packs to
            // year*10000+407, which sorts below month 5 day 1 at year*10000+501.
            int selectedDay = year * 10000 + month * 100 + day;
            int todayDay = today.get(Calendar.YEAR) * 10000 + today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH);
            // Today itself is accepted; only later dates are rejected.
            if (selectedDay <= todayDay) {
                birthYear = year;
                birthMonth = month;
                birthDay = day;
                // The today Calendar is reused only to format the chosen date for display.
                today.set(birthYear, birthMonth, birthDay);
                ((TextView) findViewById(R.id.date)).setText(displayDateFormat.format(today.getTime()));
            } else {
                // A future date shows this toast and leaves the stored birth fields as they were.
                Toast.makeText(AddBaby.this, getString(R.string.feature), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_baby);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Must run before crudBaby or queryBaby, which both fetch this instance with getInstance.
        DatabaseManager.initializeInstance(new DB(AddBaby.this));

        gson = new Gson();
        extras = getIntent().getExtras();

        // Callers must pass a "baby" extra: a null value here would throw on equals, and ""
        // selects add mode.
        baby_string = extras.getString("baby");
        babyRecord = !baby_string.equals("") ? gson.fromJson(baby_string, babyType) : null;

        Calendar today = Calendar.getInstance();
        if (babyRecord == null) {
            baby_id = UUID.randomUUID().toString().replaceAll("-", "");
            gend = 0;
            url_ava = "";
        } else {
            baby_id = babyRecord.unic_id;
            gend = babyRecord.gender;
            url_ava = babyRecord.url;
            // If parsing fails, the trace is printed and today keeps the current date, so the form
            // shows today as the birth date.
            try {
                today.setTimeInMillis(dateFormat.parse(babyRecord.birth).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Copying from today means a new record, or one with an unparsable birth, starts at the
        // current date.
        birthDay = today.get(Calendar.DAY_OF_MONTH);
        birthMonth = today.get(Calendar.MONTH);
        birthYear = today.get(Calendar.YEAR);
        final String[] labels = new String[]{getString(R.string.boy), getString(R.string.girl)};

        baby_photo = (SimpleDraweeView) findViewById(R.id.image);
        ((TextView) findViewById(R.id.date)).setText(displayDateFormat.format(today.getTime()));
        ((TextView) findViewById(R.id.bg)).setText(labels[gend]);

        if (babyRecord != null) {
            ((EditText) findViewById(R.id.name)).setText(babyRecord.name);
            try {
                // Inside get_image the local file Rainbow/<unic_id>.jpg wins over the stored url;
                // any exception is swallowed and the view keeps its default.
                get_image(Environment.getExternalStorageDirectory() + "/Rainbow/" + babyRecord.unic_id + ".jpg", baby_photo, url_ava);
            } catch (Exception e) {
            }
        }

        baby_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single-image pick with a camera option; the result comes back in
                // onActivityResult under request code 2000.
                ImagePicker.create(AddBaby.this)
                        .folderMode(true)
                        .single()
                        .limit(1)
                        .showCamera(true)
                        .imageDirectory("Camera")
                        .origin(images)
                        .start(2000);
            }
        });

        ((TextView) findViewById(R.id.bg)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item click listener is null, so the choice is read only when OK is pressed,
                // from the list's checked position.
                new android.support.v7.app.AlertDialog.Builder(AddBaby.this)
                        .setSingleChoiceItems(labels, gend, null)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                di.dismiss();

                                int selectedPosition = ((android.support.v7.app.AlertDialog) di).getListView().getCheckedItemPosition();
                                gend = selectedPosition;
                                ((TextView) findViewById(R.id.bg)).setText(labels[gend]);
                            }
                        })
                        .show();
            }
        });

        ((TextView) findViewById(R.id.date)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextWrapper context = AddBaby.this;

                // On Samsung devices running API 21 or 22, the dialog is built on a Holo light
                // dialog theme instead of the activity context.
                if (Constants.isBrokenSamsungDevice()) {
                    context = new ContextThemeWrapper(AddBaby.this, android.R.style.Theme_Holo_Light_Dialog);
                }
                // The dialog opens on the current birth fields, so reopening it shows the last
                // accepted date.
                new DatePickerDialog(context, dateSetListener, birthYear, birthMonth, birthDay).show();
            }
        });

        toolbar.setTitle(babyRecord == null ? getString(R.string.add_baby) : getString(R.string.edit_baby));
    }

    /**
     * Flag 1 inserts and sets the "check" preference to true, and flag 2 updates; other flags do
     * nothing. Both paths pass UPD as 1.
     */
    private void crud(int flag, BabyRecord newOrUpdBaby) {
        int upd = 1;

        if (flag == 1) {
            crudBaby(newOrUpdBaby, 1, upd);
            preferences.edit().putBoolean("check", true).commit();
        } else if (flag == 2) {
            crudBaby(newOrUpdBaby, 2, upd);
        }
    }

    /**
     * Maps the record's fields to BABY columns and writes them by crudFlag: 1 inserts, 2 updates
     * the row with the same UNIC_ID, and any other value updates that row with DEL forced to 1, so
     * a delete keeps the row. The database is opened from DatabaseManager at the start and closed
     * at the end.
     */
    public void crudBaby(BabyRecord t, int crudFlag, int updFlag) {
        database = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        values.clear();

        values.put("NAME", t.name);
        values.put("BIRTH", t.birth);
        values.put("SEX", t.gender);
        values.put("UNIC_ID", t.unic_id);
        values.put("DRIVE_ID", t.url);
        values.put("DEL", t.del);
        values.put("UPD", updFlag);

        if (crudFlag == 1) {
            database.insert("BABY", null, values);
        } else {
            if (crudFlag == 2) {
                database.update("BABY", values, "UNIC_ID=?", new String[]{t.unic_id});
            } else {
                values.put("DEL", 1);
                database.update("BABY", values, "UNIC_ID=?", new String[]{t.unic_id});
            }
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Shows a photo in draweeView: an existing local file at url is served through the
     * FileProvider authority, otherwise url_ava is parsed when it is non-empty.
     */
    public void get_image(String url, SimpleDraweeView draweeView, String url_ava) {
        int inRequest = 150;

        Uri uri;
        File fl = new File(url);

        if (fl.exists()) {
            uri = FileProvider.getUriForFile(this, "com.brivovia.android.imagepicker.provider", new File(url));
        } else {
            if (!url_ava.equals("")) {
                uri = Uri.parse(url_ava);
            } else {
                uri = null;
            }
        }

        // Evicting this uri from memory and both disk caches first makes a file rewritten at the
        // same path, such as temp.jpg, load fresh instead of from cache.
        Fresco.getImagePipeline().evictFromMemoryCache(uri);
        Fresco.getImagePipelineFactory().getMainDiskStorageCache().remove(new SimpleCacheKey(uri.toString()));
        Fresco.getImagePipelineFactory().getSmallImageDiskStorageCache().remove(new SimpleCacheKey(uri.toString()));

        BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFailure(String id, Throwable throwable) {
            }

            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.clearMemoryCaches();
                imagePipeline.clearDiskCaches();
                imagePipeline.clearCaches();
            }
        };

        // Decodes at about 150 by 150 pixels and allows a local thumbnail preview first.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setLocalThumbnailPreviewsEnabled(true)
                .setResizeOptions(new ResizeOptions(inRequest, inRequest))
                .build();

        draweeView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        if (babyRecord == null) {
            // In add mode the first item of the save menu is hidden, since there is no stored
            // record yet.
            menu.getItem(0).setVisible(false);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the DatabaseManager database once more when the screen goes away.
        DatabaseManager.getInstance().closeDatabase();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Home finishes without saving, so nothing typed or picked is written.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.done) {
            // An empty name blocks saving and shows the R.string.name toast, keeping the screen
            // open.
            if (!((EditText) findViewById(R.id.name)).getText().toString().equals("")) {
                int mode = 1;
                Calendar today = Calendar.getInstance();
                // Rebuilds the birth date from the fields and formats it as yyyy-MM-dd for
                // storage.
                today.set(birthYear, birthMonth, birthDay);
                BabyRecord newOrUpdBaby = new BabyRecord(0, ((EditText) findViewById(R.id.name)).getText().toString(), gend, dateFormat.format(today.getTime()), baby_id, 1, 0, 0, url_ava);

                // Edit mode updates the existing row under the same baby_id instead of inserting.
                if (babyRecord != null) {
                    mode = 2;
                }

                // temp.jpg holds the latest picked photo and moves to <baby_id>.jpg only here, on
                // Done. If no photo was picked, the file step is skipped, and the record is still
                // saved.
                File sdCardDirectory = new File(Environment.getExternalStorageDirectory() + "/Rainbow/temp.jpg");
                // Final photo path, named by baby_id so onCreate finds it on the next edit.
                File image = new File(Environment.getExternalStorageDirectory() + "/Rainbow/" + baby_id + ".jpg");

                try {
                    if (sdCardDirectory.exists()) {
                        if (!image.exists()) {
                            image.delete();
                            image.createNewFile();
                        }
                        Constants.copy(sdCardDirectory, image);
                        sdCardDirectory.delete();
                    }
                } catch (IOException e) {
                    // A copy failure is only logged, and the save below still runs.
                    e.printStackTrace();
                }
                crud(mode, newOrUpdBaby);
                finish();
            } else {
                Toast.makeText(AddBaby.this, getString(R.string.name), Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (id == R.id.delete) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.do_you_want_to_delete));
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Mode 3 makes crudBaby keep the row but set DEL to 1, then babyList is
                    // reloaded with rows whose DEL is not 1 before the screen closes.
                    int mode = 3;
                    crudBaby(babyRecord, mode, 1);
                    babyList = queryBaby("DEL<>1", null, babyList);
                    finish();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // User cancelled the dialog
                }
            });
            android.support.v7.app.AlertDialog dialogGo = builder.create();
            dialogGo.show();
        }
        // Home and delete also fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    ArrayList<BabyRecord> babyList = new ArrayList<>();

    /**
     * Clears myList and refills it with one BabyRecord per row matching where and args, then
     * returns the same list. Columns are read by position, so this depends on the BABY column
     * order: column 3 goes to the third constructor argument, column 2 to the fourth and column 7
     * to the last.
     */
    public ArrayList<BabyRecord> queryBaby(String where, String[] args, ArrayList<BabyRecord> myList) {
        database = DatabaseManager.getInstance().openDatabase();

        myList.clear();

        Cursor cursor = database.query("BABY", null, where, args, null, null, null);

        // No matching rows leaves the list empty.
        if (cursor.moveToFirst()) {
            do {
                BabyRecord baby = new BabyRecord(cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getInt(3),
                        cursor.getString(2),
                        cursor.getString(4),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        (long) 0,
                        cursor.getString(7));

                myList.add(baby);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return myList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, other request codes and null data are ignored.
        if (requestCode == RC_CODE_PICKER && resultCode == RESULT_OK && data != null) {

            images = (ArrayList<Image>) ImagePicker.getImages(data);
            try {
                File sdCardDirectory = new File(Environment.getExternalStorageDirectory() + "/Rainbow/temp.jpg");
                if (!sdCardDirectory.exists()) {
                    sdCardDirectory.createNewFile();
                }
                // The first picked image overwrites Rainbow/temp.jpg, which stays there until Done
                // moves it; the preview then shows that file.
                Constants.copy(new File(images.get(0).getPath()), sdCardDirectory);

                setTempImg();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes "" as the fallback, so only the temp file can be shown.
     */
    public void setTempImg() {
        get_image(Environment.getExternalStorageDirectory() + "/Rainbow/temp.jpg", baby_photo, "");
    }
}
