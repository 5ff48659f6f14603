/*
 * A settings screen fragment. It shows a fixed list of setting rows in a RecyclerView, stores the
 * chosen values in the default SharedPreferences, and reacts to row taps with choice dialogs,
 * local zip backups and restores, sign-out, and a shared-access flow. In the shared-access flow,
 * Google Drive permissions on the folder id stored under "drive_id" are created or deleted on a
 * background executor. Each change is then mirrored to a remote endpoint through Volley, and
 * loadRules rebuilds the shared users list shown by UsersAdapter. Several paths end by firing an
 * immediate SyncBroad broadcast through AlarmManager, but only when the device is online, "sync"
 * is on and "premium" or "access" is set. onCreateView must run first, because it sets sp, ctx,
 * alarmManager, the name arrays and adapter that the other methods read.
 */
package com.brivovia.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brivovia.android.Items.UserRecord;
import com.brivovia.android.holders.UserHolder;
import com.brivovia.android.sync.SyncBroad;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Permission;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment2 extends Fragment {

    /**
     * Adapter for the main settings list; refreshSettings and the sharing callbacks call
     * notifyDataSetChanged on it, so it must be set before they run.
     */
    MyAdapter adapter;
    /**
     * Display names looked up by the int stored under "unit_w" and "unit_g"; index 0 is metric and
     * index 1 is imperial, matching the position saved by the choice dialogs.
     */
    String[] unitNames;
    /**
     * Names indexed by the int stored under "unit_t"; the choice dialog saves the clicked
     * position, so stored values stay valid indexes into this array.
     */
    String[] tempUnitNames;
    /**
     * Names indexed by the int stored under "f_d_of_w"; two entries, so only 0 and 1 are valid
     * stored values.
     */
    String[] weekdayNames;
    /**
     * Names indexed by the int stored under "mode", loaded from a string-array resource in
     * onCreateView.
     */
    String[] modeNames;
    /**
     * Mirrors the "sync" preference for the switch in row 1; read on bind and updated by the
     * switch listener together with the preference.
     */
    boolean syncEnabled = false;
    /**
     * Mirrors the "breast_start" preference for the switch in row 13; the preference defaults to
     * true, so the switch starts on when the key is absent.
     */
    boolean breastStartEnabled = false;
    private RecyclerView recyclerView;
    /**
     * Row titles from a string-array resource. Its length is the row count, and an empty title
     * marks a header row, so the order of this array must match the positions used in icons,
     * subtitles and the click switch.
     */
    String[] settingTitles;
    /**
     * Subtitle text by row position. Entries that refreshSettings does not fill stay null, and a
     * null entry hides the subtitle view for that row.
     */
    String[] subtitles = new String[21];
    /**
     * Icon resource ids by row position, parallel to settingTitles; onBindViewHolder reads it only
     * for item rows, never for header rows.
     */
    int[] icons = {R.drawable.ic_supervisor_account_black_24dp, R.drawable.ic_sync_black_24dp, R.drawable.ic_account_circle_black_24dp, R.drawable.ic_cloud_upload_black_24dp, R.drawable.ic_cloud_download_black_24dp,
            R.drawable.ic_file_upload_black_24dp, R.drawable.ic_file_download_black_24dp, 0, R.drawable.ic_half_moon_and_sun, R.drawable.ic_weight, R.drawable.ic_ruler,
            R.drawable.ic_thermometer, R.drawable.ic_today_black_24dp, R.drawable.ic_breast, 0, R.drawable.ic_share_black_24dp, R.drawable.ic_star_black_24dp, R.drawable.ic_insert_drive_file_black_24dp, R.drawable.ic_code_black_24dp, 0};
    private View root;
    /**
     * Default shared preferences, set in onCreateView and read by almost every method; calling
     * anything before onCreateView would hit a null here.
     */
    SharedPreferences sp;
    /**
     * Context captured in onCreateView; it is used to build the sync PendingIntent and the backup
     * zip.
     */
    Context ctx;
    /**
     * Used to schedule the immediate SyncBroad broadcast; set in onCreateView.
     */
    AlarmManager alarmManager;
    /**
     * Reassigned whenever a method opens the main database through DatabaseManager; each user
     * closes it through the manager again after use.
     */
    SQLiteDatabase database;
    private SQLiteDatabase database2;
    private DB db;
    private DbBookmark db2;
    /**
     * Backup file names, kept index-aligned with backupPaths and backupSizes; row 6 fills all
     * three in the same order and BackupAdapter removes the same index from all three.
     */
    ArrayList<String> backupTitles = new ArrayList<>();
    ArrayList<String> backupPaths = new ArrayList<>();
    ArrayList<String> backupSizes = new ArrayList<>();
    /**
     * Kept so that a restore started from BackupAdapter can dismiss the backup list dialog before
     * restarting the activity.
     */
    AlertDialog backupDialog;
    /**
     * View of the shared-access dialog, set only when that dialog is built in row 0; loadRules and
     * add_rule reach its progress bar through this field.
     */
    View layoutList;
    /**
     * Shared users list; UsersAdapter is given this same list object, so loadRules changes show up
     * once userAdapter is notified. The first entry is always the owner row added by loadRules.
     */
    public ArrayList<UserRecord> users = new ArrayList<>();
    /**
     * The Volley callbacks below are stored in fields and replaced on every call that builds a
     * request, so each request uses the pair created for it.
     */
    private VolleyCallback2 addUserSuccessCallback;
    private VolleyCallbackError addUserErrorCallback;
    private VolleyCallback2 deleteSuccessCallback;
    private VolleyCallbackError deleteErrorCallback;
    private VolleyCallback2 updateSuccessCallback;
    private VolleyCallbackError updateErrorCallback;
    private VolleyCallback2 getUserSuccessCallback;
    private VolleyCallbackError getUserErrorCallback;
    UsersAdapter userAdapter;
    /**
     * Set to 1 when add_rule opens with a prefilled, locked account and reset to 0 at the start of
     * each add_rule call.
     */
    int accountFixed;

    /**
     * Copies src into dest in 1024-byte chunks, creating or truncating dest. Both streams are
     * closed by try-with-resources even when a read or write throws. Example: a 2500-byte file is
     * written as 1024, 1024 and 452 bytes, then read returns -1 and the loop stops.
     */
    public static void copy(final File src, final File dest) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dest)) {
                final byte[] buf = new byte[1024];
                int read;
                while ((read = in.read(buf)) > 0) {
                    out.write(buf, 0, read);
                }
            }
        }
    }

    /**
     * Answers a sharing invitation on the server: delete 0 accepts and delete 1 declines. Only an
     * accepted invitation with a true "response" changes local state. In that case it stores the
     * owner's folder data, resets the sync bookkeeping keys, zips the current databases to
     * external storage, deletes the local main database, subscribes to the owner's topic and asks
     * for an immediate sync. A decline with a true response changes nothing locally.
     */
    final void updateUser(final String owner, final int delete, final String idKey, final int write) {
        updateSuccessCallback = new VolleyCallback2() {
            @Override
            public void onSuccess(String result) {
                // getBoolean throws JSONException when "response" is missing or not a boolean; the
                // catch below only logs it, so such a reply leaves every preference untouched.
                JSONObject obj = null;
                try {
                    obj = new JSONObject(result);
                    boolean response = obj.getBoolean("response");
                    if (response == true) {
                        if (delete == 0) {
                            // Each key is committed synchronously one at a time, so by the time
                            // the sync broadcast below is scheduled, all of them are already on
                            // disk.
                            sp.edit().putBoolean("connect", true).commit();
                            sp.edit().putBoolean("access", true).commit();
                            sp.edit().putString("owner", owner).commit();
                            sp.edit().putString("id_key", idKey).commit();
                            sp.edit().putString("drive_id", "").commit();

                            // write holds the rule sent by the server: 1 means write access and 0
                            // read-only, matching what add_rule sends as "rule".
                            sp.edit().putInt("write", write).commit();
                            // The sync bookkeeping strings, timestamps and flags are reset to
                            // empty, 0 or false, so any later read sees the defaults rather than
                            // values left from earlier syncs.
                            sp.edit().putString("sync_data_id", "").commit();
                            sp.edit().putLong("sync_data_time", 0).commit();
                            sp.edit().putBoolean("upload", false).commit();
                            sp.edit().putString("select", "").commit();
                            sp.edit().putBoolean("baby_info", false).commit();
                            sp.edit().putLong("sync_data_cr", 0).commit();
                            sp.edit().putLong("db_date", 0).commit();
                            sp.edit().putLong("last_sync", 0).commit();
                            sp.edit().putLong("device_db_date", 0).commit();

                            // Both databases are opened only to learn their file paths, then
                            // closed before zipping, so the zip reads the files while no
                            // connection from these managers is open.
                            DatabaseManager.initializeInstance(new DB(getActivity()));
                            database = DatabaseManager.getInstance().openDatabase();
                            DatabaseManager2.initializeInstance(new DbBookmark(getActivity()));
                            database2 = DatabaseManager2.getInstance().openDatabase();

                            String[] sourcePathes = {database.getPath(), database2.getPath()};
                            DatabaseManager.getInstance().closeDatabase();
                            DatabaseManager2.getInstance().closeDatabase();

                            ZipManager zipManager = new ZipManager();
                            // Name pattern for the backup zip: year, month and day joined by
                            // single underscores, then three underscores before hour and minute.
                            // Two backups within the same minute get the same file name.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd___HH_mm");

                            final Calendar calendar = Calendar.getInstance();
                            String zipfileName = Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + File.separator + "Rainbow"
                                    + File.separator + "Backup"
                                    + File.separator
                                    + sdf.format(calendar.getTime()) + ".zip";

                            File nm = new File(zipfileName);
                            // If zip throws FileNotFoundException, the catch below stops the
                            // handler here. The database is then not deleted and no sync is
                            // scheduled, although the preferences above are already committed.
                            zipManager.zip(getActivity(), sourcePathes, nm.getPath());

                            // The local main database is removed only after the zip call returns,
                            // so it goes only after a backup copy has been written.
                            getActivity().deleteDatabase("brivovia.db");

                            // Rebuilds the subtitles so row 0 now shows the new owner, because
                            // "access" was just set to true.
                            refreshSettings();
                            sp.edit().putBoolean("sync", true).commit();
                            // id_key was just set from idKey, so an empty folder key from the
                            // server skips the topic subscription.
                            if (!sp.getString("id_key", "").equals(""))
                                FirebaseMessaging.getInstance().subscribeToTopic("/topics/user_" + sp.getString("id_key", ""));
                            // The "sync" and "access" flags were both just set to true, so in this
                            // path only the network check can stop the broadcast.
                            if (isDeviceOnline()) {
                                if (sp.getBoolean("sync", false)) {
                                    if (sp.getBoolean("premium", false) || sp.getBoolean("access", false)) {
                                        // Every call site uses request code 12312 with
                                        // FLAG_UPDATE_CURRENT, which yields the same
                                        // PendingIntent. AlarmManager.set then replaces any
                                        // pending alarm for it instead of adding a second one, and
                                        // the trigger time "now" makes it fire right away.
                                        final PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 12312,
                                                new Intent(ctx, SyncBroad.class),
                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                        alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            }
        };
        // Shows the Volley error as a toast, falling back to toString when the message is null;
        // the try keeps a detached fragment (getActivity() null) from crashing.
        updateErrorCallback = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
                try {
                    Toast.makeText(getActivity(), error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            }
        };
        // Parameters are built in getParams when Volley sends the request, so the preference
        // values are the ones current at send time, not at construction.
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                "https://api-host.example/update_user.php",
                new Utils.SListener2(getActivity(), updateSuccessCallback),
                new Utils.SListenerError(getActivity(), updateErrorCallback)) {

            @Override
            public Map<String, String> getParams() {
                // The Android device id is sent as device_id with every request from this
                // fragment.
                String m_androidId = Settings.Secure.getString(getActivity().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                Map<String, String> params = new Hashtable<>();
                // The "secure" value is Constants.md5 over the Drive account joined with a fixed
                // suffix; unlike the other endpoints here, it does not append user_id.
                params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER"));
                params.put("email", sp.getString("drive", ""));
                params.put("owner", owner);
                // del is sent as the text "0" (accept) or "1" (decline).
                params.put("del", delete + "");
                params.put("device_id", m_androidId);

                return params;
            }
        };
        Utils.requestQueue(getActivity()).add(jsonObjReq);
    }

    /**
     * Opens the add or edit user dialog. An empty account gives a free text field; a non-empty
     * account, passed when editing from UsersAdapter, is filled in and locked. access 0 preselects
     * read and any other value preselects write. On OK the input is checked, a Drive permission is
     * created on a background thread, and on success add_user is called on the server with the new
     * permission id.
     */
    public void add_rule(String account, boolean accept, int access, String key) {
        accountFixed = 0;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_add_user, null);
        builder.setTitle(getString(R.string.add_user));

        builder.setView(layout);
        // The positive button gets a null listener here and a real one after show(), so the dialog
        // stays open when the input is rejected; the default handler would dismiss it.
        builder.setPositiveButton("Ok", null);
        if (!account.equals("")) {
            ((EditText) layout.findViewById(R.id.account)).setText(account);
            ((EditText) layout.findViewById(R.id.account)).setEnabled(false);
            accountFixed = 1;
        }
        ((RadioButton) layout.findViewById(access == 0 ? R.id.read : R.id.write)).setChecked(true);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final android.support.v7.app.AlertDialog dialog = builder.show();
        dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String account = ((EditText) layout.findViewById(R.id.account)).getText().toString().toLowerCase().trim();
                String[] split = account.split("@");
                // rule is 1 (write) when the read radio is not checked and 0 (read) when it is; it
                // picks the Drive role and is sent to the server as "rule".
                int rule = !((RadioButton) layout.findViewById(R.id.read)).isChecked() ? 1 : 0;
                // Valid only with exactly one "@" and the domain "gmail.com"; any other domain,
                // such as a different mail host, falls to the same rejection toast.
                if (split.length == 2) {
                    if (split[1].equals("gmail.com")) {
                        // Rejects the user's own account and the fixed service address, and
                        // refuses everything while no Drive account is stored under "drive".
                        if (!account.equals(sp.getString("drive", "")) && !account.equals("service.account@mail.example") && !sp.getString("drive", "").equals("")) {
                            // Shows the spinner in the shared-access dialog; any failure, such as
                            // layoutList not being inflated yet, is ignored.
                            try {
                                ((ProgressBar) layoutList.findViewById(R.id.progress)).setVisibility(View.VISIBLE);
                            } catch (Exception ignored) {
                            }
                            // The Drive call blocks on the network, so it runs on a new
                            // single-thread executor through Tasks.call; the batch callback below
                            // therefore also runs on that thread.
                            Tasks.call(Executors.newSingleThreadExecutor(), () -> {

                                // The batch callback receives the created permission. On success
                                // it posts add_user through Volley, whose listeners are delivered
                                // on the main thread, so the UI work in them is done there.
                                JsonBatchCallback<Permission> callback = new JsonBatchCallback<Permission>() {
                                    @Override
                                    public void onFailure(GoogleJsonError e,
                                                          HttpHeaders responseHeaders)
                                            throws IOException {
                                        // A Drive error is rethrown as IOException, so
                                        // batch.execute throws, the task fails and the failure
                                        // listener shows the message; add_user is never called.
                                        throw new IOException(e.getMessage());
                                    }

                                    @Override
                                    public void onSuccess(Permission permission,
                                                          HttpHeaders responseHeaders) {
                                        // These values are read when Drive answers, not when OK
                                        // was pressed. perm is the new permission id, which the
                                        // server stores and later returns to loadRules as
                                        // "permission_id" for deleteAccess.
                                        String em = sp.getString("drive", "");
                                        String id_key = sp.getString("id_key", "");
                                        String perm = permission.getId();
                                        addUserSuccessCallback = new VolleyCallback2() {
                                            @Override
                                            public void onSuccess(String result) {
                                                JSONObject obj = null;
                                                try {
                                                    obj = new JSONObject(result);
                                                    boolean response = obj.getBoolean("response");
                                                    if (response == true) {
                                                        // On a true response, a row pairing the owner
                                                        // account with the new user's email goes into the
                                                        // local SYNC table.
                                                        ContentValues cv = new ContentValues();
                                                        cv.put("OWNER", sp.getString("drive", ""));
                                                        cv.put("EMAIL", account);
                                                        DatabaseManager.initializeInstance(new DB(getActivity()));
                                                        database = DatabaseManager.getInstance().openDatabase();
                                                        database.insert("SYNC", null, cv);
                                                        // Moves device_db_date back by one day:
                                                        // 24*60*60*1000 = 86,400,000 ms. Example:
                                                        // 1,000,000,000 becomes 913,600,000; an unset value
                                                        // (0) becomes -86,400,000.
                                                        sp.edit().putLong("device_db_date", sp.getLong("device_db_date", 0) -
                                                                (long) (24 * 60 * 60 * 1000)).commit();
                                                        DatabaseManager.getInstance().closeDatabase();
                                                        if (isDeviceOnline()) {
                                                            if (sp.getBoolean("sync", false)) {
                                                                if (sp.getBoolean("premium", false) || sp.getBoolean("access", false)) {
                                                                    final PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 12312,
                                                                            new Intent(ctx, SyncBroad.class),
                                                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                                                    alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                                                                }
                                                            }
                                                        }

                                                        // Rebuilds the shared users list from the server;
                                                        // the main adapter is refreshed as well.
                                                        loadRules();

                                                        adapter.notifyDataSetChanged();
                                                    } else {
                                                        // On a false response the server's "text" is shown;
                                                        // if "text" is missing, getString throws and the
                                                        // catch only logs it.
                                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                                                        builder.setMessage(obj.getString("text"));
                                                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {

                                                            }
                                                        });
                                                        builder.create().show();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    Log.e("err", "" + e.toString());
                                                }

                                            }
                                        };
                                        // Network errors from add_user are only logged; the Drive
                                        // permission created above stays in place.
                                        addUserErrorCallback = new VolleyCallbackError() {
                                            @Override
                                            public void onSuccess(VolleyError error) {
                                                Log.e("err", "e=" + error.toString());
                                            }
                                        };
                                        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                                                "https://api-host.example/add_user.php",
                                                new Utils.SListener2(getActivity(), addUserSuccessCallback),
                                                new Utils.SListenerError(getActivity(), addUserErrorCallback)) {

                                            @Override
                                            public Map<String, String> getParams() {
                                                String m_androidId = Settings.Secure.getString(getActivity().getContentResolver(),
                                                        Settings.Secure.ANDROID_ID);
                                                Map<String, String> params = new Hashtable<>();
                                                // user_id defaults to 0 when it was never stored,
                                                // and 0 is then sent as id_user and used in the
                                                // hash.
                                                params.put("id_user", sp.getInt("user_id", 0) + "");
                                                // New rules start with invitation 0; loadRules reads
                                                // invitation 1 as accepted.
                                                params.put("invitation", 0 + "");
                                                params.put("user", account.trim());
                                                params.put("rule", rule + "");
                                                // folder is the id_key read at Drive success time.
                                                params.put("folder", id_key);
                                                params.put("perm", perm);
                                                // Here the hash input is the account, the fixed
                                                // suffix and the user id appended as text.
                                                params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + sp.getInt("user_id", 0)));
                                                params.put("email", sp.getString("drive", ""));
                                                params.put("device_id", m_androidId);
                                                return params;
                                            }
                                        };
                                        Utils.requestQueue(getActivity()).add(jsonObjReq);

                                        Log.e("Permission ID: ", permission.getId());
                                    }
                                };
                                // The host activity must be MainActivity, because its
                                // googleDriveService is used; any other host throws
                                // ClassCastException inside the task and ends in the failure
                                // listener.
                                Drive service = ((MainActivity) getActivity()).googleDriveService;
                                BatchRequest batch = service.batch();
                                // Grants a user-type permission to the typed email, with the
                                // writer role for rule 1 and reader for rule 0.
                                Permission userPermission = new Permission()
                                        .setType("user")
                                        .setRole(rule == 1 ? "writer" : "reader")
                                        .setEmailAddress(account);
                                // The permission goes on the Drive item whose id is stored under
                                // "drive_id"; setFields("id") asks Drive to return only the id,
                                // which is all the callback reads.
                                service.permissions().create(sp.getString("drive_id", ""), userPermission)
                                        .setFields("id")
                                        .queue(batch, callback);
                                // The batch holds just this one request; execute sends it and runs
                                // the callback on this thread before returning.
                                batch.execute();
                                return null;
                            }).addOnFailureListener(e -> {
                                try {
                                    ((ProgressBar) layoutList.findViewById(R.id.progress)).setVisibility(View.GONE);
                                    Toast.makeText(getActivity(), String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                                } catch (Exception ignored) {
                                }
                            });
                            // The dialog closes as soon as the task starts; the result arrives
                            // later through the Drive and Volley callbacks.
                            dialog.dismiss();
                        } else {
                            // The same "not correct" toast is shown for all three rejection cases:
                            // own or service address, wrong domain, or wrong number of "@" parts.
                            Toast.makeText(getActivity(), getString(R.string.no_correct), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_correct), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_correct), Toast.LENGTH_LONG).show();
                }

            }
        });
        dialog.show();
    }

    /**
     * Confirms and revokes a user's access. On OK a background task deletes the Drive permission
     * permId on the "drive_id" item, then posts delete_user to the server with the user's name. If
     * the Drive call throws, the task fails before the server request is built and the failure
     * listener shows the message.
     */
    public void deleteAccess(final String owner, final String name, final String permId) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(String.format(getString(R.string.remove_user), name));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Tasks.call(Executors.newSingleThreadExecutor(), () -> {
                    Drive service = ((MainActivity) getActivity()).googleDriveService;
                    // execute() blocks and throws on a Drive error, such as an unknown permission
                    // id, so the server entry is removed only after Drive accepted the delete.
                    service.permissions().delete(sp.getString("drive_id", ""), permId).execute();
                    // Built on the executor thread, but Volley runs the listener on the main
                    // thread, so the UI updates below work.
                    deleteSuccessCallback = new VolleyCallback2() {
                        @Override
                        public void onSuccess(String result) {
                            JSONObject obj = null;
                            try {
                                obj = new JSONObject(result);
                                boolean response = obj.getBoolean("response");
                                if (response == true) {
                                    // After a confirmed delete, the shared list is rebuilt and a
                                    // sync is requested under the same online, sync and
                                    // premium-or-access checks used elsewhere.
                                    loadRules();
                                    if (isDeviceOnline()) {
                                        if (sp.getBoolean("sync", false)) {
                                            if (sp.getBoolean("premium", false) || sp.getBoolean("access", false)) {
                                                final PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 12312,
                                                        new Intent(ctx, SyncBroad.class),
                                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                                alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                                            }
                                        }
                                    }


                                    adapter.notifyDataSetChanged();
                                } else {
                                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                                    builder.setMessage(obj.getString("text"));
                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    builder.create().show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    deleteErrorCallback = new VolleyCallbackError() {
                        @Override
                        public void onSuccess(VolleyError error) {
                            try {
                                Toast.makeText(getActivity(), error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                            } catch (Exception ignored) {
                            }
                        }
                    };
                    StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                            "https://api-host.example/delete_user.php",
                            new Utils.SListener2(getActivity(), deleteSuccessCallback),
                            new Utils.SListenerError(getActivity(), deleteErrorCallback)) {

                        @Override
                        public Map<String, String> getParams() {
                            String m_androidId = Settings.Secure.getString(getActivity().getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                            Map<String, String> params = new Hashtable<>();
                            params.put("id_user", sp.getInt("user_id", 0) + "");
                            // The server finds the rule by the trimmed user email, not by the
                            // permission id.
                            params.put("user", name.trim());
                            params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + sp.getInt("user_id", 0)));
                            params.put("email", sp.getString("drive", ""));
                            params.put("device_id", m_androidId);
                            return params;
                        }
                    };
                    Utils.requestQueue(getActivity()).add(jsonObjReq);
                    return null;
                }).addOnFailureListener(e -> {
                    try {
                        Toast.makeText(getActivity(), String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                    }
                });

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Returns true only when ConnectivityManager reports an active network that is connected; it
     * does not test whether a server can actually be reached.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds users: it clears the list, adds the owner row, then asks get_user_rule for the
     * shared users and appends one UserRecord for each JSON object returned. layoutList and
     * userAdapter must already exist, which is why the shared-access dialog creates them before
     * calling this.
     */
    public void loadRules() {
        users.clear();
        ((ProgressBar) layoutList.findViewById(R.id.progress)).setVisibility(View.VISIBLE);
        // The owner row comes first; it passes 1 in the argument position where server rows pass
        // 0, and UsersAdapter hides the edit and delete controls for role 1.
        users.add(new UserRecord(sp.getString("drive", ""), getString(R.string.owner), 0, 1, "", "", false));
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                "https://api-host.example/get_user_rule.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The reply must be a JSON array; anything else throws, the catch
                            // hides the spinner, and the list then holds only the owner row.
                            JSONArray obj = new JSONArray(response);
                            if (obj.length() > 0) {
                                for (int i = 0; i < obj.length(); i++) {
                                    JSONObject jj = obj.getJSONObject(i);
                                    String user = "";
                                    String folder = "";
                                    String descr = "";
                                    String perm = "";
                                    boolean accept = false;
                                    // Each field falls back to a default when it is JSON null: ""
                                    // for strings, false for accept and read for the label. Only
                                    // invitation 1 counts as accepted.
                                    if (!jj.isNull("invitation"))
                                        accept = jj.getInt("invitation") == 1 ? true : false;
                                    if (!jj.isNull("user"))
                                        user = jj.getString("user");
                                    if (!jj.isNull("folder"))
                                        folder = jj.getString("folder");
                                    if (!jj.isNull("rule_write")) {
                                        int rule = jj.getInt("rule_write");
                                        descr = getString(R.string.read);
                                        if (rule == 1)
                                            descr = getString(R.string.write);
                                    } else descr = getString(R.string.read);
                                    // rw keeps the raw rule_write value; add_rule uses it to
                                    // preselect the radio button when the row is edited.
                                    int rw = 0;
                                    if (!jj.isNull("rule_write")) {
                                        rw = jj.getInt("rule_write");
                                    }
                                    // permission_id is what deleteAccess later passes to Drive to
                                    // revoke this user.
                                    if (!jj.isNull("permission_id")) {
                                        perm = jj.getString("permission_id");
                                    }

                                    users.add(new UserRecord(user, descr, rw, 0, folder, perm, accept));
                                }
                            }
                            // The adapter is notified only after all rows are added, so it sees
                            // the owner row plus the server rows in server order.
                            userAdapter.notifyDataSetChanged();
                            ((ProgressBar) layoutList.findViewById(R.id.progress)).setVisibility(View.GONE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            ((ProgressBar) layoutList.findViewById(R.id.progress)).setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            Toast.makeText(getActivity(), error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                        } catch (Exception ignored) {
                        }
                    }
                }) {

            @Override
            public Map<String, String> getParams() {
                String m_androidId = Settings.Secure.getString(getActivity().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                Map<String, String> params = new Hashtable<>();
                // Same hash scheme as add_user: account, fixed suffix and user_id.
                params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + sp.getInt("user_id", 0)));
                params.put("email", sp.getString("drive", ""));
                params.put("id_user", sp.getInt("user_id", 0) + "");
                return params;
            }
        };
        Utils.requestQueue(getActivity()).add(jsonObjReq);
    }

    public SettingsFragment2() {
        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_settings, container, false);
        // ctx and sp are set before anything else here, because the permission request, the
        // database manager and refreshSettings all need them.
        ctx = this.getContext();
        alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        recyclerView.setNestedScrollingEnabled(false);

        // Initializes the main database manager; the sign-out path in row 2 calls
        // DatabaseManager.getInstance() without initializing it and depends on this call.
        DatabaseManager.initializeInstance(new DB(ctx));

        // breast_start defaults to true and sync to false when the keys are absent.
        if (sp.getBoolean("breast_start", true))
            breastStartEnabled = true;
        if (sp.getBoolean("sync", false))
            syncEnabled = true;

        // Asks for external storage write access up front, because backups are written under
        // external storage; the cast requires the context to be MainActivity.
        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((MainActivity) ctx,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }

        // The arrays are filled before refreshSettings, which indexes into them; each array order
        // must match the ints the choice dialogs store.
        unitNames = new String[]{getString(R.string.metric), getString(R.string.empir)};
        tempUnitNames = new String[]{getString(R.string.from_c), getString(R.string.from_f)};
        weekdayNames = new String[]{getString(R.string.sun), getString(R.string.mond)};
        modeNames = getResources().getStringArray(R.array.day_night);

        // The row count and the header positions come from this resource.
        settingTitles = getResources().getStringArray(R.array.sett);
        //init adapter
        LinearLayoutManager llm = new LinearLayoutManager(ctx);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new Divider(ctx));
        // Must come after the adapter is set, because refreshSettings ends with
        // adapter.notifyDataSetChanged().
        refreshSettings();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds every row when the fragment becomes visible again, using the current subtitles
        // and switch fields; it does not re-read the preferences.
        adapter.notifyDataSetChanged();
    }

    /**
     * Fills subtitles by row position from the preferences, then rebinds the list. Every int
     * preference used as an index must be within its array, or this throws; the choice dialogs
     * store only clicked positions, which keeps them valid.
     */
    final void refreshSettings() {
        if (sp.getBoolean("access", false))
            subtitles[0] = sp.getString("owner", "@gmail.com") + " " + getString(R.string.is_owner);
        else
            subtitles[0] = getString(R.string.shared_access2);
        // With no "drive" value the entry is null, so rows 2 to 4 hide their subtitle.
        subtitles[2] = sp.getString("drive", null);
        subtitles[3] = sp.getString("drive", null);
        subtitles[4] = sp.getString("drive", null);
        subtitles[5] = "/Rainbow/Backups/";
        subtitles[6] = "/Rainbow/Backups/";
        // Stored index lookups. Example: "unit_t" 1 shows the second name in tempUnitNames.
        subtitles[8] = modeNames[sp.getInt("mode", 0)];
        subtitles[9] = unitNames[sp.getInt("unit_w", 0)];
        subtitles[10] = unitNames[sp.getInt("unit_g", 0)];
        subtitles[11] = tempUnitNames[sp.getInt("unit_t", 0)];
        subtitles[12] = weekdayNames[sp.getInt("f_d_of_w", 0)];
        subtitles[13] = getString(R.string.count_time);
        subtitles[15] = getString(R.string.share_app);
        subtitles[16] = getString(R.string.likeapp);
        // Row 18 shows the app version name; if the lookup fails, the previous value (or null)
        // stays.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            subtitles[18] = version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Writes a timestamped zip of both databases to the backup folder under external storage,
     * records the time under "backup" and shows a success toast. Any exception, including a failed
     * zip, is only logged, so no toast appears and "backup" keeps its old value.
     */
    final void backupData() {
        try {
            DatabaseManager.initializeInstance(new DB(getActivity()));
            database = DatabaseManager.getInstance().openDatabase();
            DatabaseManager2.initializeInstance(new DbBookmark(getActivity()));
            database2 = DatabaseManager2.getInstance().openDatabase();

            String[] sourcePathes = {database.getPath(), database2.getPath()};

            ZipManager zipManager = new ZipManager();
            // The databases are closed before zipping, so the files are read while the managers
            // hold no open connection.
            DatabaseManager.getInstance().closeDatabase();
            DatabaseManager2.getInstance().closeDatabase();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd___HH_mm");

            final Calendar calendar = Calendar.getInstance();
            String zipfileName = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "Rainbow"
                    + File.separator + "Backup"
                    + File.separator
                    + sdf.format(calendar.getTime()) + ".zip";

            File nm = new File(zipfileName);
            zipManager.zip(ctx, sourcePathes, nm.getPath());

            // Committed only after zip returns without an exception.
            sp.edit().putLong("backup", Calendar.getInstance().getTimeInMillis()).commit();

            Toast.makeText(getActivity(), getString(R.string.backup_success), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("err", String.valueOf(e));
        }
    }

    /**
     * Main settings list. Rows with an empty title use the header layout; all others show a title,
     * icon, optional subtitle and, for rows 1 and 13, a switch. Click actions are chosen by row
     * position, so the position cases here, refreshSettings and the icons array must all follow
     * the order of settingTitles.
     */
    public class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        public MyAdapter() {

        }

        @Override
        public int getItemViewType(int position) {
            // An empty title marks a header, which is bound to the header layout and gets no click
            // action.
            if (settingTitles[position].equals("")) {
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            return settingTitles.length;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public TextView subtitle;
            public ImageView icon;
            public SwitchCompat sw;

            public ViewHolder(final View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                subtitle = (TextView) itemView.findViewById(R.id.subtitle);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                sw = (SwitchCompat) itemView.findViewById(R.id.sw);
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(final View itemView) {
                super(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Header rows have nothing to bind.
            if (holder instanceof MyAdapter.HeaderViewHolder) {

            } else if (holder instanceof MyAdapter.ViewHolder) {
                final ViewHolder holder1 = (ViewHolder) holder;
                holder1.title.setText(settingTitles[position]);
                holder1.icon.setImageResource(icons[position]);
                // VISIBLE is set again in the else branch because holders are recycled; a holder
                // hidden for one row would otherwise stay hidden for the next.
                if (subtitles[position] == null) holder1.subtitle.setVisibility(View.GONE);
                else {
                    holder1.subtitle.setVisibility(View.VISIBLE);
                    holder1.subtitle.setText(subtitles[position]);

                }
                // Only rows 1 and 13 show a switch; every other item row hides it, again because
                // holders are reused.
                if (position == 1) {
                    holder1.sw.setVisibility(View.VISIBLE);
                    if (!syncEnabled)
                        holder1.sw.setChecked(false);
                    else
                        holder1.sw.setChecked(true);
                } else if (position == 13) {
                    holder1.sw.setVisibility(View.VISIBLE);
                    if (!breastStartEnabled)
                        holder1.sw.setChecked(false);
                    else
                        holder1.sw.setChecked(true);
                } else
                    holder1.sw.setVisibility(View.GONE);
                // isPressed is true only for a user touch. When setChecked runs above, a recycled
                // holder may still carry the listener from an earlier bind, and this check keeps
                // that call from writing preferences.
                holder1.sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isEnabled) {
                        if (compoundButton.isPressed()) {
                            if (position == 1) {
                                if (isEnabled) {
                                    // Turning sync on saves the flag first and then asks for an
                                    // immediate sync if online and premium or access is set;
                                    // syncEnabled is updated either way.
                                    sp.edit().putBoolean("sync", true).commit();
                                    if (isDeviceOnline()) {
                                        if (sp.getBoolean("sync", false)) {
                                            if (sp.getBoolean("premium", false) || sp.getBoolean("access", false)) {
                                                final PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 12312,
                                                        new Intent(ctx, SyncBroad.class),
                                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                                alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                                            }
                                        }
                                    }

                                    syncEnabled = true;
                                } else {
                                    // Turning sync off clears "drive_id" and resets the sync
                                    // counters and the "logout" flag along with the switch state.
                                    sp.edit().putBoolean("sync", false).commit();
                                    syncEnabled = false;
                                    sp.edit().putString("drive_id", "").commit();
                                    sp.edit().putLong("new_device_db_date", 0).commit();
                                    sp.edit().putLong("sync_data_cr", 0).commit();
                                    sp.edit().putBoolean("logout", false).commit();

                                }
                            } else if (position == 13) {
                                if (isEnabled) {
                                    // The breast start switch only saves "breast_start" and its
                                    // mirror field.
                                    sp.edit().putBoolean("breast_start", true).commit();
                                    breastStartEnabled = true;
                                } else {
                                    sp.edit().putBoolean("breast_start", false).commit();
                                    breastStartEnabled = false;
                                }
                            }
                        }
                    }
                });
                holder1.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // position is the bound row position captured when this listener was set.
                        switch (position) {
                            case 0:
                                // Row 0 needs a network. If shared access is active, it offers to
                                // leave the owner's data. Otherwise it asks get_user: a true
                                // response means a pending invitation to accept or decline; a
                                // false one opens the dialog for managing this user's own shared
                                // users.
                                if (isDeviceOnline()) {
                                    if (sp.getBoolean("access", false)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage(getString(R.string.sign_out_remove_data))
                                                .setCancelable(false)
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, final int id) {
                                                        // The topic name is built from id_key before the
                                                        // next lines clear it; the order matters.
                                                        FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/user_" + sp.getString("id_key", ""));
                                                        sp.edit().putBoolean("connect", false).commit();
                                                        sp.edit().putBoolean("access", false).commit();
                                                        sp.edit().putString("owner", "").commit();
                                                        sp.edit().putString("id_key", "").commit();
                                                        sp.edit().putInt("write", 0).commit();

                                                        sp.edit().putString("select", "").commit();
                                                        sp.edit().putBoolean("baby_info", false).commit();
                                                        sp.edit().putLong("sync_data_cr", 0).commit();
                                                        sp.edit().putLong("db_date", 0).commit();
                                                        sp.edit().putLong("last_sync", 0).commit();
                                                        sp.edit().putLong("device_db_date", 0).commit();
                                                        sp.edit().putLong("new_device_db_date", 0).commit();
                                                        sp.edit().putString("drive_id", "").commit();
                                                        sp.edit().putBoolean("logout", false).commit();

                                                        // The local main database is deleted before
                                                        // MainActivity is finished and started again with
                                                        // CLEAR_TOP, so the restarted screen opens without
                                                        // the old data.
                                                        getActivity().deleteDatabase("brivovia.db");
                                                        ((MainActivity) getActivity()).finish();
                                                        startActivity(new Intent(getActivity(), MainActivity.class)
                                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                                        refreshSettings();
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, final int id) {

                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    } else {
                                        getUserSuccessCallback = new VolleyCallback2() {
                                            @Override
                                            public void onSuccess(String result) {
                                                JSONObject obj = null;
                                                try {
                                                    obj = new JSONObject(result);
                                                    boolean response = obj.getBoolean("response");
                                                    if (response == true) {
                                                        // owner, folder and rule come from the invitation;
                                                        // getString and getInt throw if any is missing, and
                                                        // the catch only logs it.
                                                        final String owner = obj.getString("owner");
                                                        final String folder = obj.getString("folder");
                                                        final int rule = obj.getInt("rule");

                                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                        builder.setMessage(String.format(getString(R.string.msg_accept), owner));
                                                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // OK accepts (delete 0) and Cancel declines (delete
                                                                // 1); both send the same owner, folder and rule to
                                                                // updateUser.
                                                                updateUser(owner, 0, folder, rule);
                                                            }
                                                        });
                                                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                updateUser(owner, 1, folder, rule);
                                                            }
                                                        });
                                                        builder.create().show();
                                                    } else {
                                                        android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                                                        // layoutList and userAdapter are set before
                                                        // loadRules, because loadRules shows the spinner in
                                                        // layoutList and notifies userAdapter when the reply
                                                        // arrives.
                                                        layoutList = inflater.inflate(R.layout.dialog_list_baby, null);
                                                        builder.setTitle(getString(R.string.shared_access));

                                                        builder.setView(layoutList);
                                                        RecyclerView list = (RecyclerView) layoutList.findViewById(R.id.list);
                                                        list.setLayoutManager(new LinearLayoutManager(getActivity()));
                                                        userAdapter = new UsersAdapter(getActivity(), users);
                                                        list.setAdapter(userAdapter);
                                                        loadRules();
                                                        list.setHasFixedSize(true);
                                                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        // The neutral button gets its real listener after
                                                        // show(), so tapping it keeps this list dialog open
                                                        // behind the add-user dialog.
                                                        builder.setNeutralButton(getString(R.string.add_user), null);
                                                        final AlertDialog dialog = builder.show();
                                                        dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                // Adding users requires "premium"; without it the
                                                                // Premium screen opens instead.
                                                                if (sp.getBoolean("premium", false)) {
                                                                    // An empty account opens an editable form with read
                                                                    // preselected.
                                                                    add_rule("", false, 0, "");
                                                                } else {
                                                                    startActivity(new Intent(getActivity(), Premium.class));
                                                                }
                                                            }
                                                        });

                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        };
                                        getUserErrorCallback = new VolleyCallbackError() {
                                            @Override
                                            public void onSuccess(VolleyError error) {
                                                try {
                                                    Toast.makeText(getActivity(), error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        };
                                        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                                                "https://api-host.example/get_user.php",
                                                new Utils.SListener2(getActivity(), getUserSuccessCallback),
                                                new Utils.SListenerError(getActivity(), getUserErrorCallback)) {

                                            @Override
                                            public Map<String, String> getParams() {
                                                String m_androidId = Settings.Secure.getString(getActivity().getContentResolver(),
                                                        Settings.Secure.ANDROID_ID);
                                                Map<String, String> params = new Hashtable<>();
                                                params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + sp.getInt("user_id", 0)));
                                                params.put("email", sp.getString("drive", ""));
                                                params.put("device_id", m_androidId);
                                                params.put("id_user", sp.getInt("user_id", 0) + "");
                                                return params;
                                            }
                                        };
                                        Utils.requestQueue(getActivity()).add(jsonObjReq);
                                    }
                                } else
                                    Toast.makeText(getActivity(), "No network connection available.", Toast.LENGTH_LONG).show();
                                break;
                            // Row 1 is handled by its switch listener, so a tap on the row itself
                            // does nothing.
                            case 1:
                                break;
                            // Row 2 signs out after confirmation and needs a network. It makes a
                            // local backup first, clears the account and sync preferences,
                            // unsubscribes from the messaging topics, calls MainActivity.signOut
                            // and starts a fresh MainActivity task.
                            case 2:
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                builder.setTitle(getString(R.string.log_out));
                                builder.setMessage(getString(R.string.are_you_sure)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, final int id) {
                                        if (!isDeviceOnline())
                                            Toast.makeText(getActivity(), "No network connection available.", Toast.LENGTH_LONG).show();
                                        else {
                                            // The local backup runs before the account preferences
                                            // are cleared; a backup failure is only logged and
                                            // sign-out continues.
                                            backupData();
                                            sp.edit().putString("drive", "").commit();
                                            sp.edit().putString("accountName", "").commit();
                                            sp.edit().putString("drive_id", "").commit();
                                            sp.edit().putBoolean("upload", false).commit();
                                            sp.edit().putLong("last_backup", 0).commit();
                                            sp.edit().putString("select", "").commit();
                                            sp.edit().putLong("last_sync", 0).commit();
                                            sp.edit().putBoolean("baby_info", false).commit();
                                            sp.edit().putLong("sync_data_cr", 0).commit();
                                            sp.edit().putLong("db_date", 0).commit();
                                            sp.edit().putLong("device_db_date", 0).commit();
                                            sp.edit().putBoolean("g_drive", false).commit();
                                            sp.edit().putLong("new_device_db_date", 0).commit();
                                            sp.edit().putBoolean("logout", false).commit();

                                            // The language code used in topic names is 2 for a
                                            // Russian locale and 1 for any other.
                                            int lang = Locale.getDefault().getLanguage().equals("ru") ? 2 : 1;
                                            database = DatabaseManager.getInstance().openDatabase();
                                            // Each FORUM_NOTIFI row gives a topic to unsubscribe,
                                            // using int columns 1 and 2. Column 1 equal to 1 with
                                            // column 2 equal to 0 means the city topic, skipped
                                            // when "geonameid" is 0. Otherwise column 1 equal to 1
                                            // gives "/topics/post_<lang>_1_<col2>" and any other
                                            // value gives "/topics/post_id_<col2>". Example: lang
                                            // 1 with columns 1 and 5 gives "/topics/post_1_1_5";
                                            // columns 0 and 42 give "/topics/post_id_42".
                                            Cursor cursor = database.query("FORUM_NOTIFI", null, null, null, null, null, null);
                                            if (cursor.moveToFirst()) {
                                                do {
                                                    if (cursor.getInt(1) == 1 && cursor.getInt(2) == 0) {
                                                        if (sp.getInt("geonameid", 0) != 0)
                                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/post_city_" + sp.getInt("geonameid", 0));
                                                    } else {
                                                        StringBuilder sb = new StringBuilder();
                                                        if (cursor.getInt(1) == 1)
                                                            sb.append("/topics/post_").append(lang).append("_").append(cursor.getInt(1)).append("_");
                                                        else sb.append("/topics/post_id_");
                                                        sb.append(cursor.getInt(2));
                                                        FirebaseMessaging.getInstance().unsubscribeFromTopic(sb.toString());
                                                    }
                                                } while (cursor.moveToNext());
                                            }
                                            // The cursor is closed before the database is handed
                                            // back to the manager.
                                            cursor.close();
                                            DatabaseManager.getInstance().closeDatabase();


                                            // The user_id topic is skipped when no user id is
                                            // stored; the id_key topic is dropped unconditionally,
                                            // even when id_key is empty.
                                            if (sp.getInt("user_id", 0) != 0)
                                                FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/user_id_" + sp.getInt("user_id", 0));
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/user_" + sp.getString("id_key", ""));
                                            ((MainActivity) getActivity()).signOut();
                                            // CLEAR_TASK with NEW_TASK removes the whole existing
                                            // task, so the restarted MainActivity is the only
                                            // activity left.
                                            startActivity(new Intent(getActivity(), MainActivity.class)
                                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                        }
                                    }
                                })
                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, final int id) {

                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                                break;
                            // Rows 3 and 4 are handled by MainActivity.create_backup and
                            // MainActivity.recover_list.
                            case 3:
                                ((MainActivity) getActivity()).create_backup();
                                break;
                            case 4:
                                ((MainActivity) getActivity()).recover_list();
                                break;
                            // Row 5 makes a local zip backup.
                            case 5:
                                backupData();
                                break;
                            // Row 6 lists local backups. Without storage permission it only
                            // requests it, and the user must tap the row again after granting.
                            case 6:
                                if (ContextCompat.checkSelfPermission(getActivity(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Constants.MY_PERMISSIONS_REQUEST_WRITE);
                                } else {
                                    // The three lists are cleared together so their indexes stay
                                    // aligned with the files found now.
                                    backupTitles.clear();
                                    backupPaths.clear();
                                    backupSizes.clear();
                                    File directory = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Backup/");
                                    // listFiles returns null when the folder does not exist or
                                    // cannot be read; then no dialog is shown at all.
                                    File[] files = directory.listFiles();
                                    if (files != null) {
                                        // Sorts oldest first by modification time; the three
                                        // reversals below then put the newest first. Example:
                                        // files modified at 100, 300 and 200 are sorted to 100,
                                        // 200, 300 and shown as 300, 200, 100.
                                        Arrays.sort(files, new Comparator() {
                                            public int compare(Object o1, Object o2) {
                                                if (((File) o1).lastModified() < ((File) o2).lastModified())
                                                    return -1;
                                                else if (((File) o1).lastModified() > ((File) o2).lastModified())
                                                    return 1;
                                                else
                                                    return 0;
                                            }
                                        });
                                        for (int i = 0; i < files.length; ++i) {
                                            backupTitles.add(files[i].getName());
                                            backupPaths.add(files[i].getPath());
                                            // Size in whole kilobytes by integer division: 2,560
                                            // bytes shows "2Kb", and a file under 1024 bytes shows
                                            // "0Kb".
                                            backupSizes.add(files[i].length() / 1024 + "Kb");
                                        }
                                        Collections.reverse(backupTitles);
                                        Collections.reverse(backupPaths);
                                        Collections.reverse(backupSizes);
                                        android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(getActivity());
                                        builder1.setTitle(getString(R.string.backups));
                                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                                        final View layout = inflater.inflate(R.layout.dialog_backup, null);
                                        builder1.setView(layout);
                                        RecyclerView list = (RecyclerView) layout.findViewById(R.id.list);
                                        list.setLayoutManager(new LinearLayoutManager(getActivity()));
                                        list.setAdapter(new BackupAdapter(0));
                                        list.setHasFixedSize(true);
                                        builder1.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        // Stored in a field so that BackupAdapter can dismiss this
                                        // dialog when a restore starts.
                                        backupDialog = builder1.create();
                                        backupDialog.show();
                                    }
                                }
                                break;
                            case 7:
                                // The name is fully qualified because the imported
                                // android.provider.Settings would otherwise be picked.
                                startActivity(new Intent(getActivity(), com.brivovia.android.Settings.class));
                                break;
                            case 8:
                                // Saves the chosen mode index, then finishes and restarts
                                // MainActivity in a cleared task, so the screen is rebuilt after
                                // the change.
                                new AlertDialog.Builder(getActivity()).setSingleChoiceItems(modeNames, sp.getInt("mode", 0), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int position) {
                                        dialog.dismiss();
                                        sp.edit().putInt("mode", position).commit();
                                        refreshSettings();
                                        getActivity().finish();
                                        startActivity(new Intent(getActivity(), MainActivity.class)
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                    }
                                })
                                        .setTitle(getString(R.string.mode_night)).show();
                                break;
                            case 9:
                                // The inner position is the clicked choice index and shadows the
                                // row position; it is stored directly and later used as an index
                                // into unitNames.
                                new AlertDialog.Builder(getActivity()).setSingleChoiceItems(unitNames, sp.getInt("unit_w", 0), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int position) {
                                        dialog.dismiss();
                                        sp.edit().putInt("unit_w", position).commit();
                                        refreshSettings();
                                    }
                                })
                                        .setTitle(getString(R.string.units)).show();
                                break;
                            case 10:
                                // Same scheme as row 9, under its own key "unit_g".
                                new AlertDialog.Builder(getActivity()).setSingleChoiceItems(unitNames, sp.getInt("unit_g", 0), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int position) {
                                        dialog.dismiss();
                                        sp.edit().putInt("unit_g", position).commit();
                                        refreshSettings();
                                    }
                                })
                                        .setTitle(getString(R.string.units_grow)).show();
                                break;
                            case 11:
                                // The clicked index is stored under "unit_t" and indexes
                                // tempUnitNames in refreshSettings.
                                new AlertDialog.Builder(getActivity()).setSingleChoiceItems(tempUnitNames, sp.getInt("unit_t", 0), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int position) {
                                        dialog.dismiss();
                                        sp.edit().putInt("unit_t", position).commit();
                                        refreshSettings();
                                    }
                                })
                                        .setTitle(getString(R.string.units_temp)).show();
                                break;
                            case 12:
                                // Stores 0 or 1 under "f_d_of_w", matching the two weekdayNames
                                // entries.
                                new AlertDialog.Builder(getActivity()).setSingleChoiceItems(weekdayNames, sp.getInt("f_d_of_w", 0), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int position) {
                                        dialog.dismiss();
                                        sp.edit().putInt("f_d_of_w", position).commit();
                                        refreshSettings();
                                    }
                                })
                                        .setTitle(getString(R.string.f_d_of_w)).show();
                                break;
                            // Row 13 is handled by its switch listener.
                            case 13:
                                break;
                            // Row 15 opens a share dialog with three icons, each sharing the app's
                            // store link through a different app or web share page.
                            case 15:
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                                View layout = inflater.inflate(R.layout.share, null);
                                ((ImageView) layout.findViewById(R.id.f)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        String urlToShare = "https://play.google.com/store/apps/details?id=com.brivovia.android";
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT, urlToShare);

                                        // See if official Facebook app is found
                                        boolean facebookAppFound = false;
                                        // Looks for an installed app that handles plain-text
                                        // ACTION_SEND and whose package name starts with the given
                                        // prefix; the first match pins the intent to that package.
                                        List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                                        for (ResolveInfo info : matches) {
                                            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                                intent.setPackage(info.activityInfo.packageName);
                                                facebookAppFound = true;
                                                break;
                                            }
                                        }

                                        // As fallback, launch sharer.php in a browser
                                        if (!facebookAppFound) {
                                            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + urlToShare;
                                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
                                        }

                                        startActivity(intent);
                                    }
                                });
                                ((ImageView) layout.findViewById(R.id.v)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        String urlToShare = "https://play.google.com/store/apps/details?id=com.brivovia.android";
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name2));
                                        intent.putExtra(Intent.EXTRA_TEXT, urlToShare);

                                        // See if official VK app is found
                                        boolean facebookAppFound = false;
                                        // Same lookup as the first icon, with a different package
                                        // prefix and a subject line added.
                                        List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                                        for (ResolveInfo info : matches) {
                                            if (info.activityInfo.packageName.toLowerCase().startsWith("com.vkontakte.android")) {
                                                intent.setPackage(info.activityInfo.packageName);
                                                facebookAppFound = true;
                                                break;
                                            }
                                        }

                                        // As fallback, launch share.php in a browser
                                        if (!facebookAppFound) {
                                            String sharerUrl = "http://vk.com/share.php?url=" + urlToShare;
                                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
                                        }

                                        startActivity(intent);
                                    }
                                });
                                ((ImageView) layout.findViewById(R.id.t)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {

                                        // The third icon skips the app lookup and opens a web
                                        // share URL that carries the store link and the app name
                                        // as text.
                                        String urlToShare = "http://www.twitter.com/intent/tweet?url=https://play.google.com/store/apps/details?id=com.brivovia.android&text=" + getString(R.string.app_name2);

                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToShare));

                                        startActivity(intent);
                                    }
                                });
                                builder1.setView(layout);
                                builder1.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog1, int which) {

                                    }
                                });
                                AlertDialog dialog = builder1.create();
                                dialog.show();
                                break;
                            // Row 16 opens the app's store page in whichever app handles the URL.
                            case 16:
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brivovia.android")));
                                break;
                            // Row 17 opens the privacy policy web page.
                            case 17:
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://api-host.example/en/privacy-policy/")));
                                break;
                            // Row 18 shows the version and has no tap action.
                            case 18:

                                break;
                            default:
                                break;
                        }


                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // getItemViewType returns only these two types, so the exception is reached only if a
            // new type is added without a layout.
            if (viewType == TYPE_HEADER) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sett_header,
                        parent, false);
                return new MyAdapter.HeaderViewHolder(view);
            } else if (viewType == TYPE_ITEM) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sett,
                        parent, false);
                return new MyAdapter.ViewHolder(view);
            }
            throw new RuntimeException("No match for " + viewType + ".");
        }
    }

    /**
     * Lists the local backup files from backupTitles, backupSizes and backupPaths, which must stay
     * index-aligned. The delete icon removes the file and its entries; tapping a row unzips that
     * backup into the folder of the main database file and restarts MainActivity.
     */
    public class BackupAdapter extends RecyclerView.Adapter<BackupAdapter.MyViewHolder> {
        int type = 0;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public ImageView del;

            public MyViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.title);
                del = (ImageView) view.findViewById(R.id.del);
            }
        }

        public BackupAdapter(int type) {
            this.type = type;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Each row reads "file name | size", for example "backup.zip | 2Kb".
            holder.title.setText(backupTitles.get(position) + " | " + backupSizes.get(position));
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.do_you_want_to_delete));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The entries are removed from all three lists whether or not
                            // File.delete returns true, keeping the lists aligned with one
                            // another.
                            new File(backupPaths.get(position)).delete();
                            backupTitles.remove(position);
                            backupSizes.remove(position);
                            backupPaths.remove(position);
                            // A full rebind is needed because each listener captured its position
                            // at bind time; after a removal, later rows must be bound again to get
                            // their new positions.
                            notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.rec_bac) + " " + backupTitles.get(position) + "?");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd__HH_mm");
                            String db_name = backupTitles.get(position).replace(".zip", "");
                            ZipManager zipManager = new ZipManager();
                            // The main database is opened only to find the folder holding its
                            // file; it is closed again before unzipping, so no manager connection
                            // is open while the files are written.
                            DatabaseManager.initializeInstance(new DB(getContext()));
                            database = DatabaseManager.getInstance().openDatabase();
                            String oldPath = database.getPath();
                            File f = new File(oldPath);
                            String path = f.getParent();
                            DatabaseManager.getInstance().closeDatabase();
                            // Unzips the chosen backup into the database folder, then dismisses
                            // the list dialog and restarts MainActivity with CLEAR_TOP.
                            zipManager.unzip(getActivity(), backupPaths.get(position), path);
                            backupDialog.dismiss();
                            startActivity(new Intent(getActivity(), MainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                }
            });
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_backup, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return backupTitles.size();
        }
    }

    /**
     * Binds the shared users list. It is given the fragment's users list object, so rows added by
     * loadRules appear after notifyDataSetChanged; edit and delete taps go back to add_rule and
     * deleteAccess.
     */
    public class UsersAdapter extends RecyclerView.Adapter<UserHolder> {
        private List<UserRecord> itemList = new ArrayList<>();
        private Context context;
        private final SharedPreferences sp;

        public UsersAdapter(Context context, List<UserRecord> itemList) {
            this.itemList = itemList;
            this.context = context;
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        @Override
        public void onBindViewHolder(UserHolder holder, final int position) {
            holder.name.setText(itemList.get(position).name);
            holder.descr.setText(itemList.get(position).descr);
            // The owner row (role 1) shows its description and hides the containers of the delete
            // and edit buttons; INVISIBLE keeps their space in the layout. Other rows hide the
            // description and show the delete container.
            if (itemList.get(position).role == 1) {
                holder.descr.setVisibility(View.VISIBLE);
                ((View) holder.delete.getParent()).setVisibility(View.INVISIBLE);
                ((View) holder.edit.getParent()).setVisibility(View.INVISIBLE);
            } else {
                holder.descr.setVisibility(View.GONE);
                ((View) holder.delete.getParent()).setVisibility(View.VISIBLE);
            }
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Editing reopens add_rule with the existing email, which locks the account
                    // field, and with the stored access, which preselects read for 0 and write
                    // otherwise.
                    add_rule(itemList.get(position).name, itemList.get(position).accept, itemList.get(position).access, itemList.get(position).key);
                }
            });
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Passes the permission id that the server returned as "permission_id";
                    // deleteAccess needs it to revoke the Drive permission.
                    deleteAccess(itemList.get(position).key, itemList.get(position).name, itemList.get(position).permissionId);
                }
            });
        }

        @Override
        public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_user, parent, false);
            return new UserHolder(itemView);
        }
    }

}
