/*
 * Builds a list of catalog entries, each with an amount, a unit and a three-level rating, and
 * stores the list as JSON in one row of the MAIN table, together with a comment and a chosen date
 * and time. The catalog lives in SPR_SOLIDS. The floating button opens a searchable picker
 * (showSolidListDialog); tapping an entry opens the amount dialog (showSolidDialog), which adds to
 * or replaces an element of solidItems, and the Adapter shows that list. Premium users can add or
 * edit catalog entries in showSolidEditDialog. There, an image chosen through ImagePicker is
 * copied and cropped into a shared temp.jpeg, then moved to <unic_id>.jpeg and queued in
 * MEDIA_DRIVE when the dialog is confirmed. Fields such as unit, vid, insertMode, solidUnicId and
 * driveId are shared between the dialogs, saveSolid and the upload task, so each dialog must set
 * them before its buttons use them.
 */
package com.brivovia.android.dialogs;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.ItemSolid;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.SprSolid;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.Premium;
import com.brivovia.android.R;
import com.brivovia.android.notifi.MyService;
import com.brivovia.android.sync.SyncBroad;
import com.brivovia.android.sync.UploadMedia;
import com.brivovia.android.widget.MyProvider2;
import com.brivovia.android.widget.WidgetFeeding;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.google.android.gms.ads.AdView;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Solids extends NewBaseDriveActivity {
    Context context;
    Toolbar toolbar;
    /**
     * One pattern serves both directions: onCreate parses the DAT column of an existing record
     * with it, and Done formats the chosen moment with it, always with seconds set to 0.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDraweeView avatarView;

    RecyclerView recyclerView;
    /**
     * The list being edited. It is replaced as a whole in onCreate, from the "data" extra or from
     * the stored record, and Done serializes it with gson.
     */
    ArrayList<ItemSolid> solidItems = new ArrayList<ItemSolid>();
    private SharedPreferences prefs;

    /**
     * UNIC_ID of the MAIN record being edited. It starts as the "ids" extra, and an empty string
     * means a new record; Done then gives it a fresh 32-character id before inserting.
     */
    private String itemIds = "";
    private SQLiteDatabase database;
    private DB db;
    /**
     * State of the catalog entry open in the edit dialog. showSolidEditDialog sets it, and its
     * button handlers and saveSolid's update clause read it later, so it must not change while
     * that dialog is open.
     */
    String solidName, solidUnicId, driveId;
    private Gson gson;
    /**
     * A TypeToken is needed because Gson cannot see the element type of a raw ArrayList at
     * runtime; without it fromJson would build generic maps instead of ItemSolid objects.
     */
    private Type type;

    TextView notifiTimeText;
    ProgressDialog progressDialog;
    private Adapter itemAdapter;

    private AlarmManager am;
    private PendingIntent syncPendingIntent;
    private PendingIntent mediaPendingIntent;
    private String timeFormat;
    private AdView adView;
    private TextView startDateText;
    private TextView startTimeText;
    SwitchCompat switchNotify;
    Bundle intentExtras;
    private View dialogView;
    EditText bodyText;
    String recordId = "";
    /**
     * The last picker selection is passed back to ImagePicker.origin so the picker opens with it
     * already marked; onActivityResult replaces it with each new result.
     */
    public ArrayList<Image> images = new ArrayList<>();
    private final int RC_CODE_PICKER = 2000;

    /**
     * Inserts or updates one SPR_SOLIDS row, chosen by the insertMode field. The update matches on
     * the solidUnicId field rather than on the id argument, so the field must already point at the
     * edited row. Every write resets DEL to 0 and sets UPD to 1, and the path argument is stored
     * in the DRIVE_ID column.
     */
    final void saveSolid(final int unit, final int vid, String name, final String path, final String id) {
        database = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("NAME", name);
        values.put("VID", vid);
        values.put("DRIVE_ID", path);
        values.put("UNIT", unit);
        values.put("DEL", 0);
        values.put("UPD", 1);
        values.put("UNIC_ID", id);
        if (!insertMode) {
            database.update("SPR_SOLIDS", values, "UNIC_ID=?", new String[]{solidUnicId});
        } else {
            database.insert("SPR_SOLIDS", null, values);
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the DRIVE_ID column for the given UNIC_ID, or "" when no row matches. Both branches
     * close the cursor and release the shared database before returning.
     */
    final String getDriveId(String unic) {
        database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.query("SPR_SOLIDS", null, "UNIC_ID=?", new String[]{unic}, null, null, null);
        if (cursor.moveToFirst()) {
            String found = cursor.getString(cursor.getColumnIndex("DRIVE_ID"));
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
            return found;
        } else {
            DatabaseManager.getInstance().closeDatabase();
            cursor.close();
            return "";
        }
    }

    /**
     * Root view of the edit dialog that is currently open; its OK handler reads the name field
     * back from this view when the button is pressed.
     */
    private View crudLayout;

    /**
     * Background task that replaces an image on Google Drive. It deletes the file with
     * driveFileId, uploads the local <fileName>.jpeg into the folder stored in prefs under
     * "image_drive_id", and records the new Drive id through saveSolid. mProgress comes from the
     * base activity and is shown for the whole run.
     */
    public class MakeRequestTaskUpload extends AsyncTask<Void, Void, Void> {
        private Drive mService = null;
        private Exception mLastError = null;
        String fileName, driveFileId, description;

        /**
         * The Drive client is built here, on the caller's thread, from the given credential.
         * fileName serves both as the name on Drive and as the base name of the local file under
         * /Rainbow/Images.
         */
        public MakeRequestTaskUpload(GoogleAccountCredential credential, String fileName, String driveFileId, String description) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Drive.Builder(transport, jsonFactory, credential)
                    .setApplicationName("Drive API Android Quickstart")
                    .build();
            this.fileName = fileName;
            this.driveFileId = driveFileId;
            this.description = description;
        }

        @Override
        protected void onPreExecute() {
            mProgress.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                return uploadInBackground();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }


        private Void uploadInBackground() throws IOException {
            final String folderId = prefs.getString("image_drive_id", null);
            try {
                mService.files().delete(driveFileId).execute();
            } catch (Exception e) {
                // the old file may already be gone from Drive
            }
            // With no folder id in prefs, nothing is uploaded and no row is written, but
            // onPostExecute still runs and reloads the catalog.
            if (folderId != null) {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(fileName);
                fileMetadata.setParents(Collections.singletonList(folderId));
                File filePath = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/" + fileName + ".jpeg");
                FileContent mediaContent = new FileContent("image/jpeg", filePath);
                // setFields limits the Drive response to the id and parents fields; only the id is
                // read afterwards.
                com.google.api.services.drive.model.File file = mService.files().create(fileMetadata, mediaContent)
                        .setFields("id, parents")
                        .execute();
                driveId = file.getId();
                // unit, vid and the insert-or-update choice come from the activity fields at the
                // moment this background line runs, not from the constructor, so a dialog opened
                // in the meantime changes what is written.
                saveSolid(unit, vid, description, driveId, fileName);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            mProgress.hide();
        }

        @Override
        protected void onPostExecute(Void output) {
            finishUpload();
        }

        /**
         * Runs on the main thread after a successful upload. solidAdapter must already exist,
         * which means showSolidListDialog must have run earlier in this activity.
         */
        private void finishUpload() {
            mProgress.hide();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            reloadSolids();
            solidAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With null, prepares a new entry: insertMode is true, a fresh id is generated, vid is 2 and
     * unit is 0. With an entry, it loads that entry's name, image and unit into the form and adds
     * a Delete button. The OK button writes through saveSolid, using whatever image the picker and
     * cropper left in temp.jpeg.
     */
    final void showSolidEditDialog(final SprSolid solid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        crudLayout = inflater.inflate(R.layout.dialog_crud_solid, null);
        // Clearing the leftover temp.jpeg means the OK handler only finds an image picked during
        // this dialog, not one left from an earlier, cancelled dialog.
        new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/temp.jpeg").delete();
        avatarView = (SimpleDraweeView) crudLayout.findViewById(R.id.icon);
        final RadioButton r1 = (RadioButton) crudLayout.findViewById(R.id.r1);
        final RadioButton r2 = (RadioButton) crudLayout.findViewById(R.id.r2);
        final RadioButton r3 = (RadioButton) crudLayout.findViewById(R.id.r3);
        final RadioButton r4 = (RadioButton) crudLayout.findViewById(R.id.r4);
        final RadioButton r5 = (RadioButton) crudLayout.findViewById(R.id.r5);
        final RadioButton r6 = (RadioButton) crudLayout.findViewById(R.id.r6);
        if (solid != null) {
            solidName = solid.name;
            solidUnicId = solid.unic_id;
            driveId = solid.drive_id;
            unit = solid.unit;
            vid = solid.vid;
            insertMode = false;
            EditText editText = (EditText) crudLayout.findViewById(R.id.descr);
            editText.setText(solidName);
            // vid 1 loads a JPEG bundled in the app's assets under solids/. Any other vid looks
            // for a user image on external storage and leaves the default icon when the file is
            // missing.
            if (solid.vid == 1) {
                avatarView.setImageURI(Uri.parse("asset:///solids/" + solid.unic_id + ".jpeg"));
            } else {
                File filePath = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/" + solid.unic_id + ".jpeg");
                if (filePath.exists()) {
                    // The authority must match a FileProvider declared by the app; getUriForFile
                    // throws IllegalArgumentException for a path that provider does not cover.
                    Uri photoURI = FileProvider.getUriForFile(this, "com.brivovia.android.imagepicker.provider", filePath);
                    avatarView.setImageURI(photoURI);
                }
            }
            // Unit codes 0 to 5 map to radio buttons r1 to r6; a code outside that range leaves
            // every button unchecked.
            switch (solid.unit) {
                case 0:
                    r1.setChecked(true);
                    break;
                case 1:
                    r2.setChecked(true);
                    break;
                case 2:
                    r3.setChecked(true);
                    break;
                case 3:
                    r4.setChecked(true);
                    break;
                case 4:
                    r5.setChecked(true);
                    break;
                case 5:
                    r6.setChecked(true);
                    break;
            }
            // The delete is soft: DEL=1 and UPD=1 hide the row from reloadSolids while keeping it
            // for sync. A MEDIA_DRIVE row for the image is then written with the same arguments as
            // the save path, except the last one is 1 instead of 0.
            builder.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    database = DatabaseManager.getInstance().openDatabase();
                    ContentValues values = new ContentValues();
                    driveId = getDriveId(solidUnicId);
                    values.put("DEL", 1);
                    values.put("UPD", 1);
                    database.update("SPR_SOLIDS", values, "UNIC_ID=?", new String[]{solidUnicId});

                    File filePath = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/" + solidUnicId + ".jpeg");
                    ContentValues content = DB.getMedia(solidUnicId, filePath.getPath(), driveId, solidUnicId, 2, 2, 1);
                    // This is an upsert. When no MEDIA_DRIVE row has this UNIC_ID, update returns
                    // 0 and the row is inserted; otherwise the existing row is overwritten rather
                    // than duplicated.
                    int updCount = database.update("MEDIA_DRIVE", content, "UNIC_ID=?", new String[]{solidUnicId});
                    if (updCount == 0) {
                        database.insert("MEDIA_DRIVE", null, content);
                    }

                    DatabaseManager.getInstance().closeDatabase();

                    reloadSolids();
                    solidAdapter.notifyDataSetChanged();

                }
            });
        } else {
            insertMode = true;
            // A random UUID string is 36 characters; removing its four dashes leaves 32 hex
            // characters, which become both the UNIC_ID and the image file name.
            solidUnicId = UUID.randomUUID().toString().replaceAll("-", "");
            driveId = "";
            unit = 0;
            vid = 2;
        }

        // The picker runs in single-selection mode with a camera option. Its result reaches
        // onActivityResult under code 2000; the local RC_CODE_PICKER holds the same value as the
        // field.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                int RC_CODE_PICKER = 2000;
                ImagePicker.create(Solids.this)
                        .folderMode(true)
                        .folderTitle("Folder")
                        .imageTitle("Tap to select")
                        .single()
                        .showCamera(true)
                        .imageDirectory("Camera")
                        .origin(images)
                        .start(RC_CODE_PICKER);

            }

        });
        builder.setView(crudLayout);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A blank or whitespace-only name closes the dialog without writing anything.
                if (!((EditText) crudLayout.findViewById(R.id.descr)).getText().toString().trim().equals("")) {
                    File file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/temp.jpeg");
                    File to = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/" + solidUnicId + ".jpeg");
                    // The unit is recomputed from the radio buttons: r2 to r6 give 1 to 5, and r1
                    // or no selection gives 0.
                    unit = 0;

                    if (r2.isChecked()) {
                        unit = 1;
                    } else if (r3.isChecked()) {
                        unit = 2;
                    } else if (r4.isChecked()) {
                        unit = 3;
                    } else if (r5.isChecked()) {
                        unit = 4;
                    } else if (r6.isChecked()) {
                        unit = 5;
                    }

                    // temp.jpeg exists only if an image was picked and cropped while this dialog
                    // was open. It is copied over <unic_id>.jpeg without a new crop, and vid
                    // becomes 2 so the entry shows the external file instead of a bundled asset.
                    if (file.exists()) {
                        try {
                            // Reading DRIVE_ID from the database first keeps the entry's current
                            // Drive id, so saveSolid writes back the stored value rather than one
                            // left in the field by another task.
                            driveId = getDriveId(solidUnicId);
                            copy(file, to, false);
                            file.delete();
                            if (to.exists()) {
                                vid = 2;
                            }
                            saveSolid(unit, vid, ((EditText) crudLayout.findViewById(R.id.descr)).getText().toString().trim(), driveId, solidUnicId);
                            database = DatabaseManager.getInstance().openDatabase();
                            // Queues the new image in MEDIA_DRIVE under the entry's id, with the
                            // last argument 0, using the same update-then-insert pattern as the
                            // delete path.
                            ContentValues content = DB.getMedia(solidUnicId, to.getPath(), driveId, solidUnicId, 2, 2, 0);
                            int updCount = database.update("MEDIA_DRIVE", content, "UNIC_ID=?", new String[]{solidUnicId});
                            if (updCount == 0) {
                                database.insert("MEDIA_DRIVE", null, content);
                            }
                            DatabaseManager.getInstance().closeDatabase();

                            reloadSolids();
                            solidAdapter.notifyDataSetChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                            saveSolid(unit, vid, ((EditText) crudLayout.findViewById(R.id.descr)).getText().toString().trim(), driveId, solidUnicId);
                            reloadSolids();
                            solidAdapter.notifyDataSetChanged();
                            Toast.makeText(context, "Image could not be copied", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        driveId = getDriveId(solidUnicId);
                        saveSolid(unit, vid, ((EditText) crudLayout.findViewById(R.id.descr)).getText().toString().trim(), driveId, solidUnicId);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        reloadSolids();
                        solidAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog adListDialog = builder.create();
        adListDialog.show();
    }

    /**
     * Amount dialog for one catalog entry. position -1 appends a new ItemSolid, and any other
     * position replaces the element at that index. A non-null item preloads its value, rating and
     * unit. On OK, the chosen unit is also written back to the catalog row.
     */
    final void showSolidDialog(final SprSolid solid, final int position, ItemSolid item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = li.inflate(R.layout.dialog_solid, null);
        if (solid.vid == 1) {
            ((SimpleDraweeView) dialogView.findViewById(R.id.icon)).setImageURI(Uri.parse("asset:///solids/" + solid.unic_id + ".jpeg"));
        } else {
            Uri photoURI = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/" + solid.unic_id + ".jpeg"));
            ((SimpleDraweeView) dialogView.findViewById(R.id.icon)).setImageURI(photoURI);
        }

        // This local Spinner hides the unit field inside the method; the spinner's choice reaches
        // the OK handler only through selectedUnit.
        final Spinner unit = (Spinner) dialogView.findViewById(R.id.unit);

        ((TextView) dialogView.findViewById(R.id.descr)).setText(solid.name);
        unit.setSelection(solid.unit);

        unit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                selectedUnit = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // New items start with rate 1. The first highlight shows rate 0 on the first face, 1 on
        // the second, and any other value, such as the 3 set by the third face, on the third.
        rate = 1;
        if (item != null) {
            rate = item.rate;
            ((EditText) dialogView.findViewById(R.id.val)).setText("" + item.value);
            unit.setSelection(item.unit);
        }

        final ImageView smileOne = (ImageView) dialogView.findViewById(R.id.smile);
        final ImageView smileTwo = (ImageView) dialogView.findViewById(R.id.smile2);
        final ImageView smileThree = (ImageView) dialogView.findViewById(R.id.smile3);
        if (rate == 0)
            smileOne.setBackgroundResource(R.drawable.round_button4);
        else if (rate == 1)
            smileTwo.setBackgroundResource(R.drawable.round_button4);
        else
            smileThree.setBackgroundResource(R.drawable.round_button4);

        // Each face sets rate and swaps the backgrounds, round_button4 marking the chosen face and
        // round_button5 the other two, so exactly one face looks selected.
        smileOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rate = 0;
                smileOne.setBackgroundResource(R.drawable.round_button4);
                smileTwo.setBackgroundResource(R.drawable.round_button5);
                smileThree.setBackgroundResource(R.drawable.round_button5);
            }
        });
        smileTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rate = 1;
                smileOne.setBackgroundResource(R.drawable.round_button5);
                smileTwo.setBackgroundResource(R.drawable.round_button4);
                smileThree.setBackgroundResource(R.drawable.round_button5);
            }
        });
        smileThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rate = 3;
                smileOne.setBackgroundResource(R.drawable.round_button5);
                smileTwo.setBackgroundResource(R.drawable.round_button5);
                smileThree.setBackgroundResource(R.drawable.round_button4);
            }
        });
        builder.setView(dialogView);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // An empty amount field leaves the list unchanged. Text that Float.parseFloat
                // rejects, such as "1,5", does not abort the save: it is stored as 0.
                if (!((EditText) dialogView.findViewById(R.id.val)).getText().toString().trim().equals("")) {
                    try {
                        value = Float.parseFloat(((EditText) dialogView.findViewById(R.id.val)).getText().toString());
                    } catch (Exception e) {
                        value = 0;
                    }

                    if (position == -1)
                        solidItems.add(new ItemSolid(solid, value, rate, selectedUnit));
                    else
                        solidItems.set(position, new ItemSolid(solid, value, rate, selectedUnit));

                    // Stores the chosen unit on the catalog entry as well, so the next amount
                    // dialog for that entry starts with it.
                    database = DatabaseManager.getInstance().openDatabase();
                    ContentValues values = new ContentValues();
                    values.put("UNIT", selectedUnit);
                    database.update("SPR_SOLIDS", values, "UNIC_ID=?", new String[]{solid.unic_id});
                    DatabaseManager.getInstance().closeDatabase();

                    itemAdapter.notifyDataSetChanged();
                    // The no_prod label is shown only while the list is empty; the same check
                    // follows each change to solidItems.
                    if (solidItems.size() > 0)
                        ((TextView) findViewById(R.id.no_prod)).setVisibility(View.GONE);
                    else
                        ((TextView) findViewById(R.id.no_prod)).setVisibility(View.VISIBLE);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog adListDialog = builder.create();
        adListDialog.show();
    }

    /**
     * Refills sprSolidList in place instead of creating a new list, because SprSolidAdapter holds
     * a reference to this same list. Rows with DEL=1 are skipped, names are sorted
     * case-insensitively through LOWER(NAME), and column 0 supplies the first constructor
     * argument.
     */
    final void reloadSolids() {
        sprSolidList.clear();
        database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.query("SPR_SOLIDS", null, "DEL<>1", null, null, null, "LOWER(NAME)");
        if (cursor.moveToFirst()) {
            do {
                sprSolidList.add(new SprSolid(cursor.getInt(0), cursor.getInt(cursor.getColumnIndex("VID")), cursor.getString(cursor.getColumnIndex("PATH")), cursor.getString(cursor.getColumnIndex("DRIVE_ID")),
                        cursor.getString(cursor.getColumnIndex("NAME")), cursor.getInt(cursor.getColumnIndex("UNIT")), cursor.getString(cursor.getColumnIndex("UNIC_ID")),
                        cursor.getInt(cursor.getColumnIndex("UPD")), cursor.getInt(cursor.getColumnIndex("DEL"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private AlertDialog adListDialog;

    /**
     * Builds a fresh SprSolidAdapter over the reloaded catalog each time the picker opens.
     * listType is 0 from the floating button and 1 from the menu. The search box narrows the list
     * on each keystroke.
     */
    final void showSolidListDialog(final int listType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = li.inflate(R.layout.dialog_list_solids, null);
        builder.setTitle(getString(R.string.select_list));
        builder.setView(dialogView);

        reloadSolids();
        solidAdapter = new SprSolidAdapter(listType, sprSolidList);
        RecyclerView listView = (RecyclerView) dialogView.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(solidAdapter);
        listView.setHasFixedSize(true);

        ((EditText) dialogView.findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filtering is a case-insensitive substring match on the name; clearing the box
                // matches every entry again.
                if (solidAdapter != null)
                    solidAdapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // The neutral button is created with no listener and gets its real listener after show().
        // A listener set on the button itself replaces the default one that would dismiss the
        // dialog.
        builder.setNeutralButton(context.getString(R.string.add), null);
        // Kept in a field so a tap on a catalog row can dismiss this dialog before opening the
        // amount dialog.
        adListDialog = builder.show();
        adListDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        adListDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding a catalog entry requires the "premium" pref; otherwise the Premium
                // activity opens.
                boolean premiumMode = prefs.getBoolean("premium", false);
                if (premiumMode) {
                    showSolidEditDialog(null);
                } else {
                    startActivity(new Intent(Solids.this, Premium.class));
                }
            }
        });
    }

    /**
     * Shared between showSolidEditDialog, saveSolid and the upload task; every path that saves
     * must set it first.
     */
    int unit = 0;
    /**
     * Request codes: 200 delivers a picture path, and 400 delivers the result of performCrop's
     * crop intent.
     */
    private final int GALLERY_ACTIVITY_CODE = 200;
    private final int RESULT_CROP = 400;
    private String picturePath;
    /**
     * 1 means the image is a bundled asset, and 2 means a file on external storage; see the
     * icon-loading branches.
     */
    int vid = 2;
    boolean insertMode = true;
    int rate = 1;
    private int selectedUnit;
    float value = 0;
    private Calendar calendar;
    private EditText commentText;
    private int recordRowId;
    /**
     * Date and time chosen for the record. Month is zero-based as in Calendar, and selectedYear 0
     * means no date has been set yet.
     */
    private int selectedDay, selectedMonth, selectedYear, selectedHour, selectedMinute;

    /**
     * Stores the picked time and redraws both labels, keeping the date already chosen.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hour, int minute) {
            selectedHour = hour;
            selectedMinute = minute;
            updateDateTimeLabels();
        }
    };

    /**
     * Updates the time and date labels and keeps the selected date
     * when the date picker was not touched
     */
    final void updateDateTimeLabels() {
        // When selectedYear is still 0, the calendar keeps the current moment, which the lines
        // below then copy into the selected fields.
        calendar = Calendar.getInstance();
        if (selectedYear != 0)
            calendar.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute);
        //refresh the selected fields from the calendar when no date was chosen yet
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMinute = calendar.get(Calendar.MINUTE);
        selectedHour = calendar.get(Calendar.HOUR_OF_DAY);

        // Shows a time of 9:05 in the evening as 21:05 with the 24-hour setting on, or as 09:05 PM
        // with it off.
        startTimeText.setText(DateFormat.format(timeFormat, calendar));
        startDateText.setText(DateFormat.format("d MMMM yyyy", calendar));
    }

    /**
     * monthOfYear from DatePicker is zero-based, the same convention Calendar.set expects, so it
     * is stored unchanged.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            updateDateTimeLabels();
        }
    };
    /**
     * Catalog rows shared by the picker adapter; only reloadSolids refills it.
     */
    ArrayList<SprSolid> sprSolidList = new ArrayList<SprSolid>();
    private SprSolidAdapter solidAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // The picker returns a single image. It is copied to temp.jpeg with cropping on, and the
        // cropper writes its output over the same temp.jpeg, which the edit dialog's OK button
        // later moves.
        if (requestCode == RC_CODE_PICKER && resultCode == RESULT_OK && data!=null) {
            images = (ArrayList<Image>) ImagePicker.getImages(data);




            File from = new File(images.get(0).getPath());
            File to = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/temp.jpeg");

            try {
                copy(from, to, true);
            } catch (IOException e) {
                e.printStackTrace();
            }



        }


        // Only stores the returned path in picturePath.
        if (requestCode == GALLERY_ACTIVITY_CODE && resultCode == RESULT_OK) {
            picturePath = data.getStringExtra("picturePath");
        }

        // The avatar URI for temp.jpeg stays the same while the file's contents change, so
        // Fresco's memory and disk caches are cleared first; otherwise the cached old image would
        // be shown.
        if (requestCode == RESULT_CROP && resultCode == RESULT_OK) {
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            imagePipeline.clearMemoryCaches();
            imagePipeline.clearDiskCaches();
            imagePipeline.clearCaches();
            File file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/temp.jpeg");

            Uri photoURI = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", file);
            avatarView.setImageURI(photoURI);

        }


        // The cropper writes to temp.jpeg, the output URI set in copy, so the avatar reloads from
        // that file after the same cache clearing. A failed crop leaves the avatar unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.clearMemoryCaches();
                imagePipeline.clearDiskCaches();
                imagePipeline.clearCaches();
                File file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/temp.jpeg");
                Uri photoURI = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", file);
                avatarView.setImageURI(photoURI);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }
    }



    /**
     * Reads the launching extras, restores an existing record when "ids" is not empty, wires the
     * notification-interval controls and the date and time pickers, and fills the labels. The
     * intent must carry extras with a non-null "ids"; an empty string starts a new record.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.solids);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        context = this;
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Both broadcasts use the same request code, but their target classes differ, so Android
        // keeps them as two separate PendingIntents.
        syncPendingIntent = PendingIntent.getBroadcast(context, 8888888, new Intent(context, SyncBroad.class), PendingIntent.FLAG_UPDATE_CURRENT);
        mediaPendingIntent = PendingIntent.getBroadcast(context, 8888888, new Intent(context, UploadMedia.class), PendingIntent.FLAG_UPDATE_CURRENT);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));

        // Must run before any openDatabase call in this activity.
        DatabaseManager.initializeInstance(new DB(this));
        intentExtras = getIntent().getExtras();
        itemIds = intentExtras.getString("ids");

        gson = new Gson();
        type = new TypeToken<ArrayList<ItemSolid>>() {
        }.getType();

        // The "data" extra can prefill the list, but a stored record with a non-empty TITLE
        // replaces it below.
        if (intentExtras.getString("data") != null)
            solidItems = gson.fromJson(intentExtras.getString("data"), type);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        toolbar.setTitle(getString(R.string.solid));

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        notifiTimeText = (TextView) findViewById(R.id.time_notifi);
        switchNotify = (SwitchCompat) findViewById(R.id.mswitch);
        // The reminder label uses the "solids_h" and "solids_min" prefs, defaulting to 3 hours and
        // 0 minutes.
        notifiTimeText.setText(getString(R.string.every) + " " + prefs.getInt("solids_h", 3) +
                getString(R.string.h) + " " + prefs.getInt("solids_min", 0) + getString(R.string.min));
        switchNotify.setChecked(prefs.getBoolean("solids_notifi", false));
        switchNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes the preference to disk synchronously before returning.
                prefs.edit().putBoolean("solids_notifi", isChecked).commit();
            }
        });

        notifiTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.every));
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.duration, null);
                final NumberPicker hoursPicker = (NumberPicker) layout.findViewById(R.id.numberPicker);
                // Hours range from 0 to 47 and minutes from 0 to 59, so an interval such as 30
                // hours 15 minutes can be stored. After OK, both prefs are saved, the label is
                // rebuilt, and a MyService task is started.
                hoursPicker.setMaxValue(47);
                hoursPicker.setMinValue(00);
                hoursPicker.setValue(prefs.getInt("solids_h", 3));
                final NumberPicker minutesPicker = (NumberPicker) layout.findViewById(R.id.numberPicker2);
                minutesPicker.setMaxValue(59);
                minutesPicker.setMinValue(0);
                minutesPicker.setValue(prefs.getInt("solids_min", 0));

                builder.setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                prefs.edit().putInt("solids_h", hoursPicker.getValue()).commit();
                                prefs.edit().putInt("solids_min", minutesPicker.getValue()).commit();
                                notifiTimeText.setText(getString(R.string.every) + " " + prefs.getInt("solids_h", 3) +
                                        getString(R.string.h) + " " + prefs.getInt("solids_min", 0) + getString(R.string.min));
                                new MyService(context).execute();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                builder.create();
                builder.show();
            }
        });

        bodyText = (EditText) findViewById(R.id.body);



        // Follows the device's 24-hour setting; the time picker below reads the same setting.
        timeFormat = DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm a";
        startDateText = (TextView) findViewById(R.id.date_start);
        startTimeText = (TextView) findViewById(R.id.time_start);
        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(Solids.this, timeSetListener, selectedHour, selectedMinute,
                        DateFormat.is24HourFormat(context)).show();
            }
        });
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(Solids.this, dateSetListener, selectedYear, selectedMonth, selectedDay).show();
            }
        });

        commentText = (EditText) findViewById(R.id.body);


        // Loads the record by UNIC_ID. The list, comment, row id and date are taken only when
        // TITLE is not empty; otherwise the extras' values and the current time stay.
        if (!itemIds.equals("")) {
            database = DatabaseManager.getInstance().openDatabase();
            // get records
            Cursor cursor = database.query("MAIN", null, " UNIC_ID=?", new String[]{itemIds}, null, null, "DAT DESC");
            if (cursor.moveToFirst()) {
                itemIds = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {
                    solidItems = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), type);
                    commentText.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
                    recordRowId = cursor.getInt(0);

                    Date mDate = null;
                    try {
                        // If DAT cannot be parsed, the selected fields stay at 0, and
                        // updateDateTimeLabels then falls back to the current time.
                        mDate = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DAT")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (mDate != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(mDate.getTime());
                        selectedYear = cal.get(Calendar.YEAR);
                        selectedMonth = cal.get(Calendar.MONTH);
                        selectedDay = cal.get(Calendar.DAY_OF_MONTH);
                        selectedMinute = cal.get(Calendar.MINUTE);
                        selectedHour = cal.get(Calendar.HOUR_OF_DAY);
                    }


                    if (solidItems.size() > 0)
                        ((TextView) findViewById(R.id.no_prod)).setVisibility(View.GONE);
                    else
                        ((TextView) findViewById(R.id.no_prod)).setVisibility(View.VISIBLE);
                }
            }

            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // The Adapter reads the solidItems field on every call instead of keeping its own copy, so
        // later changes to the list show up after notifyDataSetChanged.
        itemAdapter = new Adapter();
        recyclerView.setAdapter(itemAdapter);

        // Fills the labels either from the loaded record's date or from the current moment.
        updateDateTimeLabels();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ((FloatingActionButton) findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSolidListDialog(0);
            }
        });
        // The select_list view just forwards to the floating button, so both open the picker with
        // listType 0.
        findViewById(R.id.select_list).setOnClickListener(v -> findViewById(R.id.fab).performClick());
    }

    /**
     * Shows solidItems with delete and edit controls. Each row shows the name, the amount with a
     * unit label and a colored face for the rating.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView icon;
            public TextView descr;
            public ImageView del;
            public ImageView edit;
            public ImageView smile;

            public MyViewHolder(View view) {
                super(view);
                icon = (SimpleDraweeView) view.findViewById(R.id.icon);
                descr = (TextView) view.findViewById(R.id.descr);
                smile = (ImageView) view.findViewById(R.id.smile);
                del = (ImageView) view.findViewById(R.id.del);
                edit = (ImageView) view.findViewById(R.id.edit);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_solid, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            ((View) holder.del.getParent()).setVisibility(View.VISIBLE);
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position was captured when the row was bound; notifyDataSetChanged rebinds
                    // every visible row, so the remaining rows get their new indices.
                    solidItems.remove(position);
                    itemAdapter.notifyDataSetChanged();
                    if (solidItems.size() > 0)
                        ((TextView) findViewById(R.id.no_prod)).setVisibility(View.GONE);
                    else
                        ((TextView) findViewById(R.id.no_prod)).setVisibility(View.VISIBLE);
                }
            });

            ((View) holder.edit.getParent()).setVisibility(View.VISIBLE);
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("edit", "edit");
                    // Passes the row's index so the amount dialog replaces this element instead of
                    // appending.
                    showSolidDialog(solidItems.get(position).spr, position, solidItems.get(position));
                }
            });

            // Unit codes 0 to 5 choose the label resources ts, cup, pc, oz, g and ml. With another
            // code the text is not set, so a recycled row keeps its old text.
            switch (solidItems.get(position).unit) {
                case 0:
                    holder.descr.setText(solidItems.get(position).spr.name+" "+solidItems.get(position).value+" "+context.getString(R.string.ts));
                    break;
                case 1:
                    holder.descr.setText(solidItems.get(position).spr.name+" "+solidItems.get(position).value+" "+context.getString(R.string.cup));
                    break;
                case 2:
                    holder.descr.setText(solidItems.get(position).spr.name+" "+solidItems.get(position).value+" "+context.getString(R.string.pc));
                    break;
                case 3:
                    holder.descr.setText(solidItems.get(position).spr.name+" "+solidItems.get(position).value+" "+context.getString(R.string.oz));
                    break;
                case 4:
                    holder.descr.setText(solidItems.get(position).spr.name+" "+solidItems.get(position).value+" " + context.getString(R.string.g));
                    break;
                case 5:
                    holder.descr.setText(solidItems.get(position).spr.name+" "+solidItems.get(position).value+ " " +context.getString(R.string.ml));
                    break;


            }

            holder.smile.setVisibility(View.VISIBLE);
            // Rate 0 gives a green face, 1 an amber one, and any other value, including the 3 set
            // by the third face, a red one. MULTIPLY tints the icon.
            if (solidItems.get(position).rate == 0) {
                holder.smile.setImageResource(R.drawable.ic_smile1);
                holder.smile.setColorFilter(ContextCompat.getColor(context, R.color.md_light_green_500), PorterDuff.Mode.MULTIPLY);
            } else if (solidItems.get(position).rate == 1) {
                holder.smile.setImageResource(R.drawable.ic_smile2);
                holder.smile.setColorFilter(ContextCompat.getColor(context, R.color.md_amber_500), PorterDuff.Mode.MULTIPLY);
            } else {
                holder.smile.setImageResource(R.drawable.ic_smile3);
                holder.smile.setColorFilter(ContextCompat.getColor(context, R.color.md_red_500), PorterDuff.Mode.MULTIPLY);
            }


            // When a user image file is missing, the icon is not reset, so a recycled row can keep
            // the previous row's image.
            if (solidItems.get(position).spr.vid == 1) {
                ((SimpleDraweeView) holder.icon).setImageURI(Uri.parse("asset:///solids/" + solidItems.get(position).spr.unic_id + ".jpeg"));
            } else {
                File filePath = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/" + solidItems.get(position).spr.unic_id + ".jpeg");
                if (filePath.exists()) {
                    Uri photoURI = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", filePath);
                    ((SimpleDraweeView) holder.icon).setImageURI(photoURI);
                }
            }
        }

        @Override
        public int getItemCount() {
            return solidItems.size();
        }
    }

    /**
     * Catalog adapter with search. originalData is the full list reloadSolids fills, and
     * filteredData is what is shown. Both start as the same list object, until the first filter
     * result replaces filteredData.
     */
    public class SprSolidAdapter extends RecyclerView.Adapter<SprSolidAdapter.MyViewHolder> implements Filterable {
        int listType;
        private ItemFilter mFilter = new ItemFilter();
        private List<SprSolid> filteredData = null;
        private List<SprSolid> originalData = null;
        Uri placeholderUri;

        class ItemFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence filterSeq) {
                // For example, the query "App" becomes "app" and matches an entry named "Green
                // apple"; an empty query matches every entry, because every string contains "".
                String filterString = filterSeq.toString().toLowerCase();
                FilterResults results = new Filter.FilterResults();
                List<SprSolid> list = originalData;
                int count = list.size();
                final ArrayList<SprSolid> nlist = new ArrayList<SprSolid>(count);

                for (int i = 0; i < count; i++) {
                    if (list.get(i).name.toLowerCase().contains(filterString)) {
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
                // Runs on the main thread and swaps in the new list; originalData is untouched, so
                // later queries always search the full catalog.
                filteredData = (ArrayList<SprSolid>) results.values;
                notifyDataSetChanged();
            }
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView icon;
            public TextView descr;
            public ImageView edit;
            public ImageView smile;

            public MyViewHolder(View view) {
                super(view);
                icon = (SimpleDraweeView) view.findViewById(R.id.icon);
                descr = (TextView) view.findViewById(R.id.descr);
                smile = (ImageView) view.findViewById(R.id.smile);
                edit = (ImageView) view.findViewById(R.id.edit);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_solid, parent, false);
            return new MyViewHolder(itemView);
        }

        public SprSolidAdapter(int listType, List<SprSolid> data) {
            this.listType = listType;
            filteredData = data;
            originalData = data;
            Resources r = Solids.this.getResources();
            placeholderUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(r.getResourcePackageName(R.drawable.no_prod_photo))
                    .appendPath(r.getResourceTypeName(R.drawable.no_prod_photo))
                    .appendPath(r.getResourceEntryName(R.drawable.no_prod_photo))
                    .build();
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            holder.descr.setText(filteredData.get(position).name);

            ((View) holder.edit.getParent()).setVisibility(View.VISIBLE);
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean premiumMode = prefs.getBoolean("premium", false);
                    if (premiumMode) {
                        showSolidEditDialog(filteredData.get(position));
                    } else {
                        startActivity(new Intent(Solids.this, Premium.class));
                    }
                }
            });

            // A tap closes the picker and opens the amount dialog with position -1, which appends
            // a new item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adListDialog.dismiss();
                    showSolidDialog(filteredData.get(position), -1, null);
                }
            });

            // A long press offers the same premium-gated edit as the pencil icon.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean premiumMode = prefs.getBoolean("premium", false);
                    if (premiumMode) {
                        showSolidEditDialog(filteredData.get(position));
                    } else {
                        startActivity(new Intent(Solids.this, Premium.class));
                    }
                    // Returning true consumes the long press, so releasing it does not also run
                    // the click listener.
                    return true;
                }
            });

            // The placeholder is set first so a recycled row never shows another entry's image
            // while this entry's file is missing; the asset or file URI then replaces it.
            holder.icon.setImageURI(placeholderUri);
            if (filteredData.get(position).vid == 1) {
                holder.icon.setImageURI(Uri.parse("asset:///solids/" + filteredData.get(position).unic_id + ".jpeg"));
            } else {
                File filePath = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/" + filteredData.get(position).unic_id + ".jpeg");
                if (filePath.exists()) {
                    Uri photoURI = FileProvider.getUriForFile(Solids.this, "com.brivovia.android.imagepicker.provider", filePath);
                    holder.icon.setImageURI(photoURI);

                }
            }
        }

        @Override
        public int getItemCount() {
            return filteredData.size();
        }
    }

    /**
     * Byte copy through Constants.copy; the target is overwritten. With crop set, it then opens a
     * square 400x400 crop whose output replaces the copied file.
     */
    public void copy(File from, File to, boolean crop) throws IOException {
        Constants.copy(from, to);
        if (crop) {
            File newFile = new File(to.getPath());
            Uri contentUri = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", newFile);
            grantUriPermission("com.android.camera", contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The cropper returns through onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            // Output and input share one URI, so the copied file is overwritten with a square
            // image of the requested 400 by 400 size.
            CropImage.activity(contentUri).setAspectRatio(1, 1).setRequestedSize(400, 400).setOutputUri(contentUri).start(this);
        }
    }

    /**
     * Sends the system crop intent for the file at picUri with a 1:1 aspect and a 400 by 400
     * output written to temp.jpeg; the result arrives under RESULT_CROP. Read and write grants go
     * to the "com.android.camera" package for both the input and output URIs.
     */
    private void performCrop(String picUri) {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            File f = new File(picUri);
            Uri contentUri = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", f);
            grantUriPermission("com.android.camera", contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.setDataAndType(contentUri, "image/*");
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 400);
            cropIntent.putExtra("outputY", 400);

            File file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/temp.jpeg");
            Uri uri = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", file);
            grantUriPermission("com.android.camera", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // With return-data false, the cropped image is written to the EXTRA_OUTPUT URI and not
            // returned as a bitmap in the result intent.
            cropIntent.putExtra("return-data", false);
            startActivityForResult(cropIntent, RESULT_CROP);
        } catch (ActivityNotFoundException anfe) {
            String errorMessage = "your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.directory, menu);
        // A new record (empty "ids") hides the menu's second item.
        if (intentExtras.getString("ids").equals(""))
            menu.getItem(1).setVisible(false);
        return true;
    }

    /**
     * Sends an APPWIDGET_UPDATE broadcast to both widget providers, WidgetFeeding and MyProvider2,
     * with all their widget ids, so home-screen widgets redraw after this screen closes;
     * super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        Intent widgetWeekIntent = new Intent(this, WidgetFeeding.class);
        widgetWeekIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds
                (new ComponentName(getApplication(), WidgetFeeding.class));
        widgetWeekIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(widgetWeekIntent);

        Intent widgetProviderIntent = new Intent(this, MyProvider2.class);
        widgetProviderIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds
                (new ComponentName(getApplication(), MyProvider2.class));
        widgetProviderIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(widgetProviderIntent);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Solids.this.finish();
        } else if (id == R.id.done) {
            // With an empty list, Done does nothing and the screen stays open.
            if (solidItems.size() > 0) {
                Calendar cal = Calendar.getInstance();
                cal.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, 0);
                // The formatter uses this calendar's time zone, so the text timestamp and
                // dateMillis describe the same moment.
                dateFormat.setCalendar(cal);
                String timeStamp = dateFormat.format(cal.getTime());
                long dateMillis = cal.getTimeInMillis();
                database = DatabaseManager.getInstance().openDatabase();
                if (itemIds.equals("")) {
                    //новое событие
                    itemIds = UUID.randomUUID().toString().replaceAll("-", "");
                    // A new record is inserted with row id 0 and a fresh UNIC_ID. onCreate later
                    // reads the JSON list back from TITLE and the comment from DESCR.
                    MyRecord myRecord = new MyRecord(0, 12, timeStamp, dateMillis, gson.toJson(solidItems),
                            commentText.getText().toString(), "", 0, 0,
                            0, 0, prefs.getString("select", ""), itemIds, 0, Constants.android_id, 1);
                    ContentValues content = DB.getContent(myRecord);
                    database.insert("MAIN", null, content);
                } else {
                    //редактируем событие
                    MyRecord myRecord = new MyRecord(recordRowId, 12, timeStamp, dateMillis, gson.toJson(solidItems),
                            commentText.getText().toString(), "", 0, 0,
                            0, 0, prefs.getString("select", ""), itemIds, 0, Constants.android_id, 1);
                    ContentValues content = DB.getContent(myRecord);
                    database.update("MAIN", content, "UNIC_ID=?", new String[]{myRecord.unic_id});
                }
                DatabaseManager.getInstance().closeDatabase();

                boolean isOnline = isDeviceOnline();
                boolean driveLinked = !prefs.getString("drive", "").equals("");
                String image_drive_id = prefs.getString("image_drive_id", null);
                // The media-upload alarm is set for the current time, so it fires at once. It is
                // set only when online, when the "drive" pref is non-empty and when a Drive image
                // folder id is stored.
                if (isOnline && driveLinked && image_drive_id != null) {
                    Calendar calendarMedia = Calendar.getInstance();
                    long alarm = calendarMedia.getTimeInMillis();
                    am.set(AlarmManager.RTC_WAKEUP, alarm, mediaPendingIntent);
                }
                // The activity finishes first, and a MyService task is still started with this
                // activity's context.
                Solids.this.finish();
                new MyService(context).execute();
            }
        } else if (id == R.id.list) {
            showSolidListDialog(1);
        } else if (id == R.id.delete) {
            // Marks the record with the values from DB.deleteRecord, matched by UNIC_ID. A sync
            // alarm follows only when the device is online, sync is on and either "premium" or
            // "access" is set.
            database = DatabaseManager.getInstance().openDatabase();
            ContentValues content = DB.deleteRecord();
            database.update("MAIN", content, "UNIC_ID=?", new String[]{itemIds});
            DatabaseManager.getInstance().closeDatabase();

            boolean isOnline = isDeviceOnline();
            boolean turn_on_sync = prefs.getBoolean("sync", false);
            boolean isPremium = prefs.getBoolean("premium", false);
            boolean isLifeTime = prefs.getBoolean("access", false);
            if (isOnline && turn_on_sync && (isPremium || isLifeTime)) {
                Calendar calendar = Calendar.getInstance();
                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), syncPendingIntent);
            }
            Solids.this.finish();
            new MyService(context).execute();
        }
        // Each handled item still falls through to the superclass, which receives the same item.
        return super.onOptionsItemSelected(item);
    }
}
