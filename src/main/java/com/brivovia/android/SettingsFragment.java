/*
 * Runs a preference screen for app settings, the signed-in account, shared access to the account's
 * Drive folder, and local and server backups. onCreate loads the preference XML, fills summaries
 * from the default SharedPreferences and attaches click or change listeners; most listeners write
 * their choice back to those same preferences, which every method here reads through the field sp.
 * Server calls are Volley POST requests signed with a digest of the stored email. Drive permission
 * changes run in SetPermission and server restores in DownloadTask, both AsyncTasks sharing one
 * progress dialog. Local backups are zip files on external storage, listed and restored through
 * showBackupDialog and BackupAdapter, and several flows end by deleting the local database or
 * restarting MainActivity.
 */
package com.brivovia.android;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brivovia.android.Items.BabyRecord;
import com.brivovia.android.Items.ItemMomFood;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.RecSchedule;
import com.brivovia.android.Items.RecSprSchedule;
import com.brivovia.android.Items.SprItem;
import com.brivovia.android.Items.SprSolid;
import com.brivovia.android.Items.UserRecord;
import com.brivovia.android.backup.Recover;
import com.brivovia.android.holders.UserHolder;
import com.brivovia.android.task.MakeRequestTaskBackup;
import com.google.android.gms.drive.DriveId;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.model.Permission;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.jenzz.materialpreference.Preference;
import com.jenzz.materialpreference.PreferenceCategory;
import com.jenzz.materialpreference.SwitchPreference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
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

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several handlers cast getActivity() to Settings to reach its mCredential and signOut, so this
 * fragment only works while hosted by that activity.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Default SharedPreferences of the host activity, assigned in onCreate; handlers and helpers
     * read and write the account, sync, access and unit keys through it, so it must be set before
     * any of them runs.
     */
    SharedPreferences sp;
    Preference recoverPreference;
    Preference backupPreference;
    Preference accessPreference;
    Preference recover_server;
    View layout_list;
    /**
     * Set to 1 by add_rule when it opens for an existing account, and back to 0 at the start of
     * every add_rule call.
     */
    int editMode;
    /**
     * Rows for the shared-access list: loadRules clears it, adds the signed-in owner row first and
     * then appends one row per server record.
     */
    public ArrayList<UserRecord> users = new ArrayList<>();
    /**
     * DB helper created by updateUser only when the main database file is missing, so the zip step
     * has a file to copy.
     */
    private DB db;
    private SwitchPreference sync;
    PreferenceCategory backupCategory;
    private PreferenceCategory cat_acc;
    /**
     * backupNames, backupPaths and backupSizes are parallel lists: index i in each describes the
     * same file, so showBackupDialog fills and reverses them together and BackupAdapter removes
     * the same index from all three.
     */
    ArrayList<String> backupNames = new ArrayList<>();
    ArrayList<String> backupPaths = new ArrayList<>();
    ArrayList<String> backupSizes = new ArrayList<>();

    private Preference backup_local;
    private Preference recover_local;

    /**
     * Gson plus one reflected Type per record class; DownloadTask parses each restored record with
     * the Type chosen by its vid value.
     */
    private Gson gson = new Gson();
    Type myRecordType = new TypeToken<MyRecord>() {
    }.getType();
    Type babyRecordType = new TypeToken<BabyRecord>() {
    }.getType();
    Type sprItemType = new TypeToken<SprItem>() {
    }.getType();
    Type itemMomFoodType = new TypeToken<ItemMomFood>() {
    }.getType();
    Type sprSolidType = new TypeToken<SprSolid>() {
    }.getType();
    Type recScheduleType = new TypeToken<RecSchedule>() {
    }.getType();
    Type recSprScheduleType = new TypeToken<RecSprSchedule>() {
    }.getType();
    /**
     * Volley callback pairs kept as fields; updateUser, SetPermission and the access preference
     * each assign their pair right before queuing a request and hand it to the Utils listeners.
     */
    VolleyCallback2 userCallback;
    VolleyCallbackError userErrorCallback;
    UsersAdapter adapter;
    VolleyCallback2 deleteCallback;
    VolleyCallbackError deleteErrorCallback;
    VolleyCallback2 callbackSuccess;
    VolleyCallbackError callbackError;
    private VolleyCallback2 voll;
    private VolleyCallbackError voll2;
    private DriveId mFolderDriveId;
    /**
     * Shared progress dialog: created in onCreate, shown and hidden by SetPermission, and replaced
     * by each new DownloadTask, which shows and dismisses its own.
     */
    private ProgressDialog mProgress;
    /**
     * Handle taken from DatabaseManager during logout and server restore; each use closes it
     * through DatabaseManager after its queries.
     */
    SQLiteDatabase database;

    /**
     * Rebuilds the parallel backup lists from the backup folder, newest first, and shows them in a
     * dialog whose rows restore or delete a file. Called by recover_local when the storage
     * permission is already granted, or by onRequestPermissionsResult once it is granted.
     */
    void showBackupDialog() {
        // Clearing all three lists first keeps their indices aligned and stops entries from piling
        // up when the dialog is opened again.
        backupNames.clear();
        backupPaths.clear();
        backupSizes.clear();

        File file3 = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Backup/");
        //Сортируем файлы по дате изменения
        File[] fList = file3.listFiles();
        // listFiles returns null when the folder does not exist or cannot be read; an empty array
        // lets the dialog open with no rows instead of throwing.
        if (fList == null) {
            fList = new File[0];
        }
        // Sorts by last-modified time, oldest first; the three reverse calls below then make it
        // newest first. For files modified at times 100 and 200, the sort gives 100, 200, and
        // after reversing the 200 file sits at index 0 in every list.
        Arrays.sort(fList, new Comparator() {
            public int compare(Object o1, Object o2) {
                if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                    return -1;
                } else if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        //Добавляет имя бэкапа
        for (File aFList : fList) {
            backupNames.add(aFList.getName());
            backupPaths.add(aFList.getPath());
            // Integer division, so a 5000-byte file shows as 4Kb and any file under 1024 bytes as
            // 0Kb.
            backupSizes.add(aFList.length() / 1024 + "Kb");
        }
        // Reversing each list the same way keeps index i pointing at one file across names, paths
        // and sizes.
        Collections.reverse(backupNames);
        Collections.reverse(backupPaths);
        Collections.reverse(backupSizes);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.backups));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_backup, null);
        dialog.setView(view);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // BackupAdapter reads backupNames, backupPaths and backupSizes directly, so the lists must
        // be filled before it is attached to the list view.
        BackupAdapter adapter = new BackupAdapter(0);
        list.setAdapter(adapter);
        list.setHasFixedSize(true);
        dialog.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                }
        );
        dialog.show();
    }

    /**
     * Posts owner, del and the device id to update_user. When the reply's response flag is true
     * and del is 0, it stores owner, idKey and write as the access keys, resets the sync markers,
     * zips the current databases into a timestamped backup, deletes the local main database,
     * subscribes to the new user topic and refreshes the access rows. With any other del a true
     * reply changes nothing locally.
     */
    final void updateUser(final String owner, final int del, final String idKey, final int write) {
        voll = new VolleyCallback2() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject resp = new JSONObject(result);
                    // A reply without a boolean response field throws JSONException, which is
                    // caught and printed with the preferences left untouched.
                    if (resp.getBoolean("response")) {
                        if (del == 0) {
                            // Each key is committed on its own; commit writes synchronously, so
                            // later reads in this callback already see the new values.
                            sp.edit().putBoolean("connect", true).commit();
                            sp.edit().putBoolean("access", true).commit();
                            sp.edit().putString("owner", owner).commit();
                            sp.edit().putString("id_key", idKey).commit();
                            sp.edit().putInt("write", write).commit();

                            // The sync ids, flags and timestamps are reset to empty, false or 0,
                            // so the stored sync state starts from nothing for the newly joined
                            // data.
                            sp.edit().putString("sync_data_id", "").commit();
                            sp.edit().putLong("sync_data_time", 0).commit();
                            sp.edit().putBoolean("upload", false).commit();
                            sp.edit().putString("select", "").commit();
                            sp.edit().putBoolean("baby_info", false).commit();
                            sp.edit().putLong("sync_data_cr", 0).commit();
                            sp.edit().putLong("db_date", 0).commit();
                            sp.edit().putLong("last_sync", 0).commit();
                            sp.edit().putLong("device_db_date", 0).commit();

                            String[] pathsToBackup = null;
                            //Сохроняем данные
                            File oldFile = getActivity().getDatabasePath("brivovia.db");
                            // Two paths go into the zip: the main database first and bookmarks.db
                            // second.
                            pathsToBackup = new String[2];
                            // When the main database file is missing, opening a writable database
                            // through the DB helper creates it, so the first path always names an
                            // existing file.
                            if (!oldFile.exists()) {
                                db = new DB(getActivity());
                                DatabaseManager.initializeInstance(db);
                                db.getWritableDatabase();
                            }

                            pathsToBackup[0] = oldFile.getAbsolutePath();
                            pathsToBackup[1] = getActivity().getDatabasePath("bookmarks.db").getAbsolutePath();

                            ZipManager zip = new ZipManager();
                            // The pattern gives names made of year, month and day, three
                            // underscores, then hour and minute; two backups within the same
                            // minute map to the same zip path.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd___HH_mm");
                            Calendar calendar = Calendar.getInstance();
                            String date = df.format(calendar.getTime());
                            String backupFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Rainbow" + File.separator + "Backup" + File.separator + date + ".zip";
                            File backupFile = new File(backupFilePath);

                            zip.zip(getActivity(), pathsToBackup, backupFile.getPath());
                            // The main database is deleted only after the zip call returns, so the
                            // backup holds the file as it was before deletion.
                            getActivity().deleteDatabase("brivovia.db");

                            // Selects on the shared credential the device account whose name
                            // equals the stored drive email; if none matches, the credential keeps
                            // whatever account it had.
                            AccountManager accountManager = AccountManager.get(getActivity());
                            Account[] accounts = accountManager.getAccounts();
                            for (Account account : accounts) {
                                String possibleEmail = sp.getString("drive", "");
                                if (possibleEmail.equals(account.name)) {
                                    ((Settings) getActivity()).mCredential.setSelectedAccount(account);
                                }
                            }

                            // access was committed as true above, so this branch always shows the
                            // owner summary here.
                            if (sp.getBoolean("access", true)) {
                                accessPreference.setSummary(sp.getString("owner", "@gmail.com") + " " + getString(R.string.is_owner));
                            } else {
                                accessPreference.setSummary(getString(R.string.shared_access2));
                            }

                            sp.edit().putBoolean("sync", true).commit();
                            // Subscribes to the push topic named after the new id_key; the access
                            // sign-out handler in onCreate unsubscribes from the same topic name.
                            FirebaseMessaging.getInstance().subscribeToTopic("/topics/user_" + sp.getString("id_key", ""));

                            // With access now true this always adds recover_server back to the
                            // backup category.
                            if (sp.getBoolean("premium", false) || sp.getBoolean("access", false)) {
                                backupCategory.addPreference(recover_server);
                            } else {
                                backupCategory.removePreference(recover_server);
                            }
                        }
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        };

        voll2 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
                try {
                    // getMessage can be null for Volley errors, so toString is the fallback; the
                    // surrounding catch swallows any failure of the toast, for example when the
                    // fragment has no activity any more.
                    Toast.makeText(getActivity(), error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }

        };

        // Volley calls getParams when it builds the POST body, so values are read from preferences
        // at send time, not when the request is created. The secure field is the MD5 of the stored
        // email joined with a fixed string, computed by Constants.md5.
        StringRequest getRequest = new StringRequest(Request.Method.POST, "http://app-backend.example/update_user.php", new Utils.SListener2(getActivity(), voll), new Utils.SListenerError(getActivity(), voll2)) {
            @Override
            public final Map<String, String> getParams() {
                String android_id = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                Map<String, String> params = new Hashtable<String, String>();
                params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER"));
                params.put("email", sp.getString("drive", ""));
                params.put("owner", owner);
                params.put("del", del + "");
                params.put("device_id", android_id);
                return params;
            }
        };
        Utils.requestQueue(getActivity()).add(getRequest);
    }

    /**
     * Shows the add or edit dialog for a shared user and, on a valid entry, grants that account
     * read or write permission on the Drive folder through SetPermission. A non-empty account
     * fills and locks the email field; write picks which radio button starts checked, read for 0
     * and write for any other value.
     */
    public void add_rule(final String account, boolean accept, int write, final String fileId) {
        editMode = 0;
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_add_user, null);
        dialog.setTitle(getString(R.string.add_user));
        dialog.setView(view);
        // Passing null here and attaching a listener to the shown button below keeps the dialog
        // open when validation fails; a listener given to the builder would close it on every
        // click.
        dialog.setPositiveButton("Ok", null);

        if (!account.equals("")) {
            ((EditText) view.findViewById(R.id.account)).setText(account);
            ((EditText) view.findViewById(R.id.account)).setEnabled(false);
            editMode = 1;
        }

        ((RadioButton) view.findViewById(write == 0 ? R.id.read : R.id.write)).setChecked(true);
        dialog.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // show() returns the dialog, and getButton only returns the button once the dialog is
        // shown, so the positive listener is attached after this call.
        final android.support.v7.app.AlertDialog d = dialog.show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String acc = ((EditText) view.findViewById(R.id.account)).getText().toString().toLowerCase().trim();
                String[] s = acc.split("@");
                // 0 for read and 1 for write; SetPermission turns this into the reader or writer
                // role.
                int rule_write = ((RadioButton) view.findViewById(R.id.read)).isChecked() ? 0 : 1;

                if (s.length == 2) {
                    if (s[1].equals("gmail.com")) {
                        // The signed-in user cannot add their own email; it gets the same error
                        // toast as a malformed address or another domain.
                        if (!acc.equals(sp.getString("drive", ""))) {

                            AccountManager accountManager = AccountManager.get(getActivity());
                            Account[] accounts = accountManager.getAccounts();
                            for (Account account : accounts) {
                                String possibleEmail = sp.getString("drive", "");
                                if (possibleEmail.equals(account.name)) {
                                    ((Settings) getActivity()).mCredential.setSelectedAccount(account);
                                }
                            }
                            // del 0 selects the create path, where the empty permission id is
                            // never used. The dialog closes only on this valid path.
                            new SetPermission(getActivity(), ((Settings) getActivity()).mCredential,
                                    acc, rule_write, "", 0).execute();
                            d.dismiss();
                        } else {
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
        d.show();
    }

    /**
     * Asks for confirmation, then deletes the Drive permission permissionId through SetPermission
     * with del 1, which also tells the server to drop the user. caption is both the name shown in
     * the message and the email handed to SetPermission.
     */
    public void deleteAccess(final String email, final String caption, final String permissionId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(String.format(getString(R.string.remove_user), caption))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AccountManager accountManager = AccountManager.get(getActivity());
                        Account[] accounts = accountManager.getAccounts();
                        for (Account account : accounts) {
                            String possibleEmail = sp.getString("drive", "");
                            if (possibleEmail.equals(account.name)) {
                                ((Settings) getActivity()).mCredential.setSelectedAccount(account);
                            }
                        }

                        // The 1 only sets the role on the Permission object, which the delete path
                        // does not send.
                        new SetPermission(getActivity(), ((Settings) getActivity()).mCredential,
                                caption, 1, permissionId, 1).execute();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create().show();
    }

    /**
     * True only when an active network exists and reports connected; with no active network
     * getActiveNetworkInfo returns null and the result is false. The access, account and Drive
     * switch handlers use it as a gate.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Adds or removes one user's permission on the Drive folder whose id is stored under drive_id,
     * on a background thread, with the shared progress dialog shown meanwhile. del 0 creates a
     * reader or writer permission for email; any other del deletes permissionId and then posts the
     * removal to delete_user.
     */
    public class SetPermission extends AsyncTask<Void, Void, Void> {
        private com.google.api.services.drive.Drive mService = null;
        private Exception mLastError = null;
        final SharedPreferences sp;
        Context context;
        public String email;
        public int write;
        public int del;
        public String permissionId;
        final SettingsFragment fragment = SettingsFragment.this;

        /**
         * Builds its own Drive client from the given credential, so the account has to be selected
         * on that credential first, as add_rule and deleteAccess do just before creating this
         * task.
         */
        SetPermission(Context context, GoogleAccountCredential credential, String email, int write, String permissionId, int del) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new com.google.api.services.drive.Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(context.getString(R.string.app_name))
                    .build();
            this.context = context;
            this.email = email;
            this.write = write;
            this.permissionId = permissionId;
            this.del = del;
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception is stored and the task cancelled, so onCancelled runs instead of
            // onPostExecute, hides the dialog and shows the message.
            try {
                getDataFromApi();
                return null;
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        private void getDataFromApi() throws IOException {
            setPermission(mService, sp.getString("drive_id", ""), email);
        }

        @Override
        protected void onPreExecute() {
            // The try blocks around the dialog calls swallow failures, so a dialog that can no
            // longer be shown or hidden does not break the task.
            try {
                mProgress.show();
            } catch (Exception b) {

            }
        }

        @Override
        protected void onPostExecute(Void output) {
            try {
                mProgress.hide();
            } catch (Exception b) {

            }
        }

        @Override
        protected void onCancelled() {
            try {
                mProgress.hide();
                if (mLastError != null) {
                    Toast.makeText(context, String.valueOf(mLastError.getMessage()), Toast.LENGTH_LONG).show();
                }
            } catch (Exception b) {

            }
        }

        /**
         * folderId is the stored drive_id, and the delete branch reads drive_id again, so both
         * branches act on the same folder.
         */
        private void setPermission(final com.google.api.services.drive.Drive service, final String folderId,
                                   final String email) throws IOException {

            // The success callback does nothing; the failure callback rethrows the API error as an
            // IOException, which leaves through b.execute() and reaches the catch in
            // doInBackground.
            JsonBatchCallback<Permission> callback = new JsonBatchCallback<Permission>() {
                @Override
                public void onSuccess(Permission permission, HttpHeaders responseHeaders) {
                }

                @Override
                public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
                    throw new IOException(e.getMessage());
                }
            };
            BatchRequest b;
            b = service.batch();
            // Role is reader for write 0 and writer for any other value; the email identifies the
            // user to grant.
            Permission userPermission = new Permission()
                    .setType("user")
                    .setRole(write == 0 ? "reader" : "writer")
                    .setEmailAddress(email);
            // Create goes through a one-request batch so the callback above can turn an API error
            // into an exception; delete runs directly and throws on failure itself.
            if (del == 0) {
                service.permissions().create(folderId, userPermission).queue(b, callback);
                b.execute();
            } else {
                service.permissions().delete(sp.getString("drive_id", ""), permissionId).execute();
                // Reached only when the Drive delete returned without throwing. The success
                // callback only checks that the reply parses; the error callback shows a toast.
                deleteCallback = new VolleyCallback2() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject resp = new JSONObject(result);
                            resp.getBoolean("response");
                        } catch (final JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };

                deleteErrorCallback = new VolleyCallbackError() {
                    @Override
                    public void onSuccess(VolleyError error) {
                        try {
                            Toast.makeText(getActivity(), error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {

                        }
                    }

                };
                StringRequest getRequest = new StringRequest(Request.Method.POST, "http://app-backend.example/delete_user.php", new Utils.SListener2(getActivity(), deleteCallback), new Utils.SListenerError(getActivity(), deleteErrorCallback)) {
                    @Override
                    public final Map<String, String> getParams() {
                        String android_id = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                        Map<String, String> params = new Hashtable<String, String>();
                        params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER"));
                        params.put("email", sp.getString("drive", ""));
                        params.put("owner", email);
                        params.put("device_id", android_id);
                        return params;
                    }
                };
                Utils.requestQueue(getActivity()).add(getRequest);
            }
        }
    }

    /**
     * Rebuilds users with the signed-in owner first, then appends one row per record returned by
     * get_user_rule, showing the progress bar in layout_list while the request runs. Missing or
     * null fields fall back to defaults: empty user, folder and permission id, read access and no
     * invitation.
     */
    public void loadRules() {
        users.clear();
        // layout_list must already hold a view with the progress id, otherwise findViewById
        // returns null and setVisibility throws.
        final ProgressBar progressData = (ProgressBar) layout_list.findViewById(R.id.progress);
        progressData.setVisibility(View.VISIBLE);

        // The owner row is added before the request is sent, so it stays first and remains in the
        // list even if the request fails.
        users.add(new UserRecord(sp.getString("drive", ""), getString(R.string.owner), 0, 1, "", "", false));

        StringRequest getRequest = new StringRequest(Request.Method.POST, "http://app-backend.example/get_user_rule.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            String user = "";
                            int rule_write = 0;
                            int invitation = 0;
                            String folder = "";
                            String permission_id = "";

                            if (!jsonObject.isNull("invitation")) {
                                // invitation counts only when it equals 1; any other number leaves
                                // the row marked as not invited.
                                if (jsonObject.getInt("invitation") == 1) {
                                    invitation = 1;
                                }
                            }

                            if (!jsonObject.isNull("user")) {
                                user = jsonObject.getString("user");
                            }

                            if (!jsonObject.isNull("folder")) {
                                folder = jsonObject.getString("folder");
                            }

                            if (!jsonObject.isNull("rule_write")) {
                                rule_write = jsonObject.getInt("rule_write");
                            }

                            if (!jsonObject.isNull("permission_id")) {
                                permission_id = jsonObject.getString("permission_id");
                            }

                            // rule_write 1 shows the write label; 0 or any other value shows the
                            // read label.
                            String role = getString(R.string.read);
                            if (rule_write == 1) {
                                role = getString(R.string.write);
                            }

                            users.add(new UserRecord(user, role, rule_write, 0, folder, permission_id, invitation == 1 ? true : false));
                        }
                    }
                    // A reply that is not a JSON array is caught below, which also hides the
                    // progress bar and leaves only the owner row.
                    progressData.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressData.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Toast.makeText(getActivity(), error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }
        }) {
            @Override
            public final Map<String, String> getParams() {
                String android_id = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                Map<String, String> params = new Hashtable<String, String>();
                // Unlike the other requests, this digest also mixes in the stored user_id, which
                // is sent as id_user too; user_id defaults to 0.
                params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + sp.getInt("user_id", 0)));
                params.put("email", sp.getString("drive", ""));
                params.put("id_user", "" + sp.getInt("user_id", 0));
                return params;
            }
        };
        RequestQueue mRequestQueue = Utils.requestQueue(getActivity());
        mRequestQueue.add(getRequest);
    }

    /**
     * Binds UserRecord rows to the user list layout and routes each row's edit and delete buttons
     * to add_rule and deleteAccess of the enclosing fragment.
     */
    public class UsersAdapter extends RecyclerView.Adapter<UserHolder> {
        private Context context;
        private List<UserRecord> itemList = new ArrayList<>();
        private final SharedPreferences sp;

        public UsersAdapter(Context context, List<UserRecord> itemList) {
            // Keeps the given list itself rather than a copy, so later changes to that list show
            // up once the adapter is notified.
            this.itemList = itemList;
            this.context = context;
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        @Override
        public void onBindViewHolder(final UserHolder holder, final int position) {
            holder.name.setText(itemList.get(position).name);
            holder.descr.setText(itemList.get(position).descr);
            // Rows with role 1 show their description and hide the parents of both delete and
            // edit; other rows hide the description and show the delete container.
            if (itemList.get(position).role == 1) {
                holder.descr.setVisibility(View.VISIBLE);
                ((View) holder.delete.getParent()).setVisibility(View.INVISIBLE);
                ((View) holder.edit.getParent()).setVisibility(View.INVISIBLE);
            } else {
                holder.descr.setVisibility(View.GONE);
                ((View) holder.delete.getParent()).setVisibility(View.VISIBLE);
            }

            // Listeners read itemList.get(position) when clicked, using the position captured at
            // bind time.
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // name, accept, access and key go in as add_rule's account, accept, write and
                    // fileId, so the dialog opens with the email locked and the radio set from
                    // access.
                    add_rule(itemList.get(position).name,
                            itemList.get(position).accept,
                            itemList.get(position).access,
                            itemList.get(position).key);
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // key goes in as email and name as caption; deleteAccess shows and sends the
                    // name, and permissionId picks the Drive permission to delete.
                    deleteAccess(itemList.get(position).key, itemList.get(position).name,
                            itemList.get(position).permissionId);
                }
            });
        }

        @Override
        public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_user, parent, false);
            return new UserHolder(view);
        }
    }

    /**
     * Lists the local backup files from the fragment's parallel lists; tapping a row restores that
     * file, and tapping its delete icon removes the file and its entries after confirmation.
     */
    public class BackupAdapter extends RecyclerView.Adapter<BackupAdapter.MyViewHolder> {

        int mode = 0;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public ImageView del;

            public MyViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.title);
                del = (ImageView) view.findViewById(R.id.del);
            }
        }

        public BackupAdapter(int mode) {
            this.mode = mode;
        }

        @Override
        public BackupAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_backup, parent, false);

            return new BackupAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final BackupAdapter.MyViewHolder holder, final int position) {
            // Row text joins name and size, for example name.zip | 4Kb.
            holder.title.setText(backupNames.get(position) + " | " + backupSizes.get(position));
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder
                            .setMessage(getString(R.string.do_you_want_to_delete))
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    File f = new File(backupPaths.get(position));
                                    f.delete();

                                    // The same index is removed from all three lists so they stay
                                    // aligned; notifyDataSetChanged then rebinds every row,
                                    // refreshing the positions their listeners captured.
                                    backupNames.remove(position);
                                    backupSizes.remove(position);
                                    backupPaths.remove(position);

                                    notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    }
                            );

                    builder.create().show();
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder
                            .setMessage(getString(R.string.rec_bac) + " " + backupNames.get(position) + "?")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {

                                    // The name without .zip decides the restore route: if its
                                    // leading text parses with this pattern, Recover handles the
                                    // file; if parse throws ParseException, the zip is extracted
                                    // straight into the database folder and MainActivity is
                                    // started.
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd__HH_mm");
                                    String strDate = backupNames.get(position).replace(".zip", "");

                                    try {
                                        df.parse(strDate);
                                        Log.e("true", "true");
                                        // Recover gets the credential, the file's path and name
                                        // and three boolean flags, and runs as its own task.
                                        new Recover(((Settings) getActivity()).mCredential, getActivity(), false,
                                                backupPaths.get(position), backupNames.get(position), false, true).execute();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        Log.e("false", "false");

                                        ZipManager zm = new ZipManager();
                                        File oldFile = getActivity().getDatabasePath("brivovia.db");
                                        // Target is the parent of the main database path, the
                                        // directory that holds the app's databases.
                                        String absolutePath = oldFile.getParent();
                                        zm.unzip(getActivity(), backupPaths.get(position), absolutePath);

                                        // CLEAR_TOP brings an existing MainActivity to the front
                                        // and removes activities above it in the task.
                                        startActivity(new Intent(getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    }
                            );
                    builder.create().show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return backupNames.size();
        }
    }


    /**
     * Loads the preference XML, fills summaries from stored values and attaches the listeners.
     * Every key passed to findPreference here must exist in that XML, since the results are used
     * without null checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref);
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Not cancelable, so it cannot be dismissed by the user while a SetPermission task runs;
        // DownloadTask later replaces it with its own dialog.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setCancelable(false);
        mProgress.setMessage(getString(R.string.please_wait));

        try {
            // Shows the installed versionName as the summary of the version row; a missing package
            // is only logged.
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            Preference s = (Preference) findPreference("version");
            s.setSummary(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The two-item arrays are indexed by the ints stored under unit_w, unit_g, unit_t and
        // f_d_of_w, and mode by the int under mode. A stored index past the end of its array
        // throws when the summary is set.
        final String[] unit = {getString(R.string.metric), getString(R.string.empir)};
        final String[] unit2 = {getString(R.string.from_c), getString(R.string.from_f)};
        final String[] char_typeId = {getString(R.string.sun), getString(R.string.mond)};
        final String[] mode = getResources().getStringArray(R.array.day_night);

        final Preference unitWeightPreference = (Preference) findPreference("unit_w");
        final Preference modeNightPreference = (Preference) findPreference("mode_night");
        final Preference firstDayPreference = (Preference) findPreference("f_d_of_w");
        final Preference unitGramPreference = (Preference) findPreference("unit_g");
        final Preference unitTempPreference = (Preference) findPreference("unit_t");
        findPreference("notifi");
        sync = (SwitchPreference) findPreference("sync");
        accessPreference = (Preference) findPreference("access");

        // access defaults to true, so a device that never stored it shows the owner summary: the
        // stored owner, or @gmail.com when none is stored, followed by the owner label.
        if (sp.getBoolean("access", true)) {
            accessPreference.setSummary(sp.getString("owner", "@gmail.com") + " " + getString(R.string.is_owner));
        } else {
            accessPreference.setSummary(getString(R.string.shared_access2));
        }

        // Offline it only shows a toast. With access true it confirms a sign-out that clears the
        // access keys and deletes the local main database; with access false it asks get_user on
        // the server, whose reply is only parsed.
        accessPreference.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {
                if (isDeviceOnline()) {
                    if (sp.getBoolean("access", true)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder
                                .setMessage(getString(R.string.sign_out_remove_data))
                                .setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {

                                        // The unsubscribe reads id_key before it is cleared just
                                        // below, otherwise the topic name would lose its key.
                                        FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/user_" + sp.getString("id_key", ""));
                                        sp.edit().putBoolean("connect", false).commit();
                                        sp.edit().putBoolean("access", false).commit();
                                        sp.edit().putString("owner", "").commit();
                                        sp.edit().putString("id_key", "").commit();
                                        sp.edit().putInt("write", 0).commit();

                                        //обновить данные
                                        sp.edit().putString("select", "").commit();
                                        sp.edit().putBoolean("baby_info", false).commit();
                                        sp.edit().putLong("sync_data_cr", 0).commit();
                                        sp.edit().putLong("db_date", 0).commit();
                                        sp.edit().putLong("last_sync", 0).commit();
                                        sp.edit().putLong("device_db_date", 0).commit();
                                        // Deleting the database file drops all local records; the
                                        // markers zeroed above reset the sync state to match.
                                        getActivity().deleteDatabase("brivovia.db");

                                        // access was just committed as false, so this always shows
                                        // the shared-access text, and the next check keeps
                                        // recover_server only for premium users.
                                        if (sp.getBoolean("access", true)) {
                                            accessPreference.setSummary(sp.getString("owner", "@gmail.com") + " " + getString(R.string.is_owner));
                                        } else {
                                            accessPreference.setSummary(getString(R.string.shared_access2));
                                        }

                                        if (sp.getBoolean("premium", false) || sp.getBoolean("access", false)) {
                                            backupCategory.addPreference(recover_server);
                                        } else {
                                            backupCategory.removePreference(recover_server);
                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                    }
                                });

                        builder.create().show();
                    } else {
                        // The reply is only parsed for its response flag; nothing from it is
                        // stored or shown.
                        userCallback = new VolleyCallback2() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject resp = new JSONObject(result);
                                    resp.getBoolean("response");
                                } catch (final JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        userErrorCallback = new VolleyCallbackError() {
                            @Override
                            public void onSuccess(VolleyError error) {
                                try {
                                    Toast.makeText(getActivity(), error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {

                                }
                            }

                        };

                        StringRequest getRequest = new StringRequest(Request.Method.POST, "http://app-backend.example/get_user.php", new Utils.SListener2(getActivity(), userCallback), new Utils.SListenerError(getActivity(), userErrorCallback)) {
                            @Override
                            public final Map<String, String> getParams() {
                                String android_id = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                                Map<String, String> params = new Hashtable<String, String>();
                                params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER"));
                                params.put("email", sp.getString("drive", ""));
                                params.put("device_id", android_id);
                                return params;
                            }
                        };

                        Utils.requestQueue(getActivity()).add(getRequest);
                    }
                } else {
                    Toast.makeText(getActivity(), "No network connection available.", Toast.LENGTH_LONG).show();
                }
                // Returning false lets the default click handling run after this listener.
                return false;
            }
        });

        final Preference acc = (Preference) findPreference("acc");
        // An empty stored drive email means signed out, so the title offers sign in; the summary
        // falls back to a default address.
        acc.setTitle(getString(sp.getString("drive", "").equals("") ? R.string.sign_in : R.string.log_out));
        acc.setSummary(sp.getString("drive", "_@gmail.com"));
        // Confirms logout. Online, it selects the stored account on the credential, starts
        // MakeRequestTaskBackup with it, clears the drive and sync keys, unsubscribes every forum
        // and user push topic, signs out and restarts MainActivity in a fresh task. Offline it
        // only shows a toast.
        acc.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.log_out));
                builder
                        .setMessage(getString(R.string.are_you_sure))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                                if (isDeviceOnline()) {

                                    AccountManager accountManager = AccountManager.get(getActivity());
                                    Account[] accounts = accountManager.getAccounts();
                                    for (Account account : accounts) {
                                        String possibleEmail = sp.getString("drive", "");
                                        if (possibleEmail.equals(account.name)) {
                                            ((Settings) getActivity()).mCredential.setSelectedAccount(account);
                                        }
                                    }

                                    // The task starts before the drive keys are cleared, using the
                                    // credential selected just above; clearing preferences does
                                    // not touch that credential object.
                                    MakeRequestTaskBackup mRequest =
                                            new MakeRequestTaskBackup(((Settings) getActivity()).mCredential, getActivity(), true, true);
                                    mRequest.execute();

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
                                    acc.setTitle(getString(R.string.sign_in));

                                    //удаляем подписки
                                    int selected_lang;
                                    // Language code 2 for Russian locales and 1 for all others; it
                                    // is part of the forum topic names unsubscribed below.
                                    if (Locale.getDefault().getLanguage().equals("ru")) {
                                        selected_lang = 2;
                                    } else {
                                        selected_lang = 1;
                                    }

                                    // Re-initialises DatabaseManager with a fresh DB helper, opens
                                    // it and walks every FORUM_NOTIFI row; the ints at column
                                    // index 1 and 2 pick the topic.
                                    DatabaseManager.initializeInstance(new DB(getActivity()));
                                    database = DatabaseManager.getInstance().openDatabase();
                                    Cursor c = database.query("FORUM_NOTIFI", null, null, null, null, null, null);
                                    if (c.moveToFirst()) {
                                        do {
                                            // Index 1 equal to 1 with index 2 equal to 0 means the
                                            // city topic, skipped when geonameid is 0; index 1
                                            // equal to 1 otherwise gives the language topic; any
                                            // other value gives the post id topic. With an English
                                            // locale, row (1, 0) and geonameid 42 give
                                            // /topics/post_city_42, row (1, 7) gives
                                            // /topics/post_1_1_7, row (0, 7) gives
                                            // /topics/post_id_7.
                                            if (c.getInt(1) == 1 && c.getInt(2) == 0) {
                                                if (sp.getInt("geonameid", 0) != 0) {
                                                    FirebaseMessaging.getInstance().unsubscribeFromTopic(
                                                            "/topics/post_city_" + sp.getInt("geonameid", 0));
                                                }
                                            } else {
                                                if (c.getInt(1) == 1) {
                                                    FirebaseMessaging.getInstance().unsubscribeFromTopic(
                                                            "/topics/post_" + selected_lang + "_" + c.getInt(1) + "_" + c.getInt(2));
                                                } else {
                                                    FirebaseMessaging.getInstance().unsubscribeFromTopic(
                                                            "/topics/post_id_" + c.getInt(2));
                                                }
                                            }
                                        } while (c.moveToNext());
                                    }
                                    c.close();
                                    DatabaseManager.getInstance().closeDatabase();

                                    // user_id 0 means no user id is stored, so no user id topic is
                                    // unsubscribed.
                                    if (sp.getInt("user_id", 0) != 0) {
                                        FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/user_id_" + sp.getInt("user_id", 0));
                                    }
                                    // id_key is read for the topic name before it is cleared on
                                    // the next line.
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/user_" + sp.getString("id_key", ""));
                                    sp.edit().putString("id_key", "").commit();

                                    ((Settings) getActivity()).signOut();
                                    // Finishing first and then starting with NEW_TASK and
                                    // CLEAR_TASK leaves MainActivity as the only activity in a new
                                    // task.
                                    getActivity().finish();
                                    startActivity(new Intent(getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                } else {
                                    Toast.makeText(getActivity(), "No network connection available.", Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });

                builder.create().show();
                return false;
            }
        });
        // Each single-choice dialog starts on the stored index; picking an item dismisses it,
        // stores the chosen index and updates the summary to that label.
        unitWeightPreference.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(unit, sp.getInt("unit_w", 0), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                sp.edit().putInt("unit_w", which).commit();
                                unitWeightPreference.setSummary(unit[which]);
                            }
                        }).setTitle(unitWeightPreference.getTitle()).show();
                return false;
            }
        });
        // mode labels come from the day_night array resource; the stored index defaults to 0.
        modeNightPreference.setSummary(mode[sp.getInt("mode", 0)]);
        modeNightPreference.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(mode, sp.getInt("mode", 0), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                sp.edit().putInt("mode", which).commit();
                                modeNightPreference.setSummary(mode[which]);
                                // Changing mode finishes this screen and starts MainActivity in a
                                // cleared task, so every screen is created again.
                                getActivity().finish();
                                startActivity(new Intent(getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            }
                        }).setTitle(modeNightPreference.getTitle()).show();
                return false;
            }
        });

        //f_d_of_w
        firstDayPreference.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(char_typeId, sp.getInt("f_d_of_w", 0), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                sp.edit().putInt("f_d_of_w", which).commit();
                                firstDayPreference.setSummary(char_typeId[which]);
                            }
                        }).setTitle(firstDayPreference.getTitle()).show();
                return false;
            }
        });

        // unit_g reuses the two weight labels but is stored under its own key.
        unitGramPreference.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(unit, sp.getInt("unit_g", 0), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                sp.edit().putInt("unit_g", which).commit();
                                unitGramPreference.setSummary(unit[which]);
                            }
                        }).setTitle(unitGramPreference.getTitle()).show();
                return false;
            }

        });

        // Opens a dialog with three share buttons; each shares the app's store link, the first two
        // preferring an installed app and falling back to a web share page.
        Preference share = (Preference) findPreference("share");
        share.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View view = inflater.inflate(R.layout.share, null);
                ((ImageView) view.findViewById(R.id.f)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.brivovia.android");

                        boolean facebookAppFound = false;
                        // Takes the first ACTION_SEND handler whose package name starts with the
                        // wanted prefix and pins the intent to it; with none found, a browser
                        // intent to the web share page replaces the send intent.
                        List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(sharingIntent, 0);
                        for (ResolveInfo info : matches) {
                            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                sharingIntent.setPackage(info.activityInfo.packageName);
                                facebookAppFound = true;
                                break;
                            }
                        }

                        if (!facebookAppFound) {
                            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + "https://play.google.com/store/apps/details?id=com.brivovia.android";
                            sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));

                        }

                        startActivity(sharingIntent);
                    }
                });

                ((ImageView) view.findViewById(R.id.v)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name2));
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.brivovia.android");

                        // Same lookup as the first button, with a subject added and a different
                        // package prefix.
                        boolean vkAppFound = false;
                        List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(sharingIntent, 0);
                        for (ResolveInfo info : matches) {
                            if (info.activityInfo.packageName.toLowerCase().startsWith("com.vkontakte.android")) {
                                sharingIntent.setPackage(info.activityInfo.packageName);
                                vkAppFound = true;
                                break;
                            }
                        }

                        if (!vkAppFound) {
                            String sharerUrl = "http://vk.com/share.php?url=" + "https://play.google.com/store/apps/details?id=com.brivovia.android";
                            sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));

                        }


                        startActivity(sharingIntent);
                    }
                });

                ((ImageView) view.findViewById(R.id.t)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The third button does no app lookup and always opens the web intent
                        // carrying the link and app name.
                        String sharerUrl = "http://www.twitter.com/intent/tweet?url=" + "https://play.google.com/store/apps/details?id=com.brivovia.android&text=" + getString(R.string.app_name2);
                        Intent sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));

                        startActivity(sharingIntent);
                    }
                });

                dialog.setView(view);

                dialog.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                );
                dialog.create().show();
                return false;
            }

        });

        unitTempPreference.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(unit2, sp.getInt("unit_t", 0), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                sp.edit().putInt("unit_t", which).commit();
                                unitTempPreference.setSummary(unit2[which]);
                            }
                        }).setTitle(unitTempPreference.getTitle()).show();
                return false;
            }

        });

        // Summaries are filled from the stored indices, each defaulting to the first label.
        unitWeightPreference.setSummary(unit[sp.getInt("unit_w", 0)]);

        unitGramPreference.setSummary(unit[sp.getInt("unit_g", 0)]);
        unitTempPreference.setSummary(unit2[sp.getInt("unit_t", 0)]);
        firstDayPreference.setSummary(char_typeId[sp.getInt("f_d_of_w", 0)]);

        backupPreference = (Preference) findPreference("backup");
        recoverPreference = (Preference) findPreference("recover");
        recover_server = (Preference) findPreference("recover_server");
        // After confirmation, asks recover_data for the server copy; on a true response,
        // DownloadTask fetches the file stored under id_key and restores it together with the
        // records in that reply.
        recover_server.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder
                        .setMessage(getString(R.string.s195))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {


                                StringRequest getRequest = new StringRequest(Request.Method.POST, "http://app-backend.example/recover_data.php", new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            JSONObject resp = new JSONObject(response);
                                            if (resp.getBoolean("response")) {
                                                // The URL nests the first three characters of id_key
                                                // as folders: id_key abc123 gives
                                                // .../data/a/b/c/abc123. An id_key shorter than
                                                // three characters makes subSequence throw.
                                                new DownloadTask(getActivity(), resp).execute("http://app-backend.example/data/" + sp.getString("id_key", "no_key").subSequence(0, 1) + "/" + sp.getString("id_key", "no_key").subSequence(1, 2) + "/" + sp.getString("id_key", "no_key").subSequence(2, 3) + "/" + sp.getString("id_key", "no_key"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        try {
                                            Toast.makeText(getActivity(), error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {

                                        }
                                    }
                                }) {
                                    @Override
                                    public final Map<String, String> getParams() {
                                        try {
                                            String android_id = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                                            Map<String, String> params = new Hashtable<String, String>();
                                            params.put("user_drive", sp.getString("id_key", ""));
                                            params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER"));
                                            params.put("email", sp.getString("drive", ""));
                                            params.put("device_id", android_id);

                                            return params;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // On failure getParams returns null, and Volley then
                                            // sends the request with no body.
                                            return null;
                                        }
                                    }
                                };

                                RequestQueue mRequestQueue = Utils.requestQueue(getActivity());
                                getRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                mRequestQueue.add(getRequest);

                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });
                builder.create().show();
                return false;
            }
        });

        // Summary shows the stored drive email, or a default address when none is stored; the
        // click listener only returns false.
        backupPreference.setSummary(sp.getString("drive", "_@gmail.com"));
        backupPreference.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {

                return false;
            }
        });

        recoverPreference.setSummary(sp.getString("drive", "_@gmail.com"));
        recoverPreference.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {

                return false;
            }
        });

        backup_local = (Preference) findPreference("backup_local");
        backup_local.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {

                // Starts the backup task with the flags true and false, where logout passes true
                // and true.
                MakeRequestTaskBackup mRequest =
                        new MakeRequestTaskBackup(((Settings) getActivity()).mCredential, getActivity(), true, false);
                mRequest.execute();

                return false;
            }
        });

        recover_local = (Preference) findPreference("recover_local");
        recover_local.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {
                // Backups are listed only with write access to external storage; when it is
                // missing, the result of the request arrives in onRequestPermissionsResult, which
                // opens the dialog if it was granted.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            Constants.MY_PERMISSIONS_REQUEST_WRITE);
                } else {
                    showBackupDialog();
                }

                return false;
            }
        });

        backupCategory = (PreferenceCategory) findPreference("backup_cat");
        cat_acc = (PreferenceCategory) findPreference("acc_cat");
        // g_drive on shows the Drive backup, restore, sync and access rows; off hides sync and
        // access only, leaving the backup and restore rows as the XML defines them.
        if (sp.getBoolean("g_drive", false)) {
            backupCategory.addPreference(backupPreference);
            backupCategory.addPreference(recoverPreference);
            cat_acc.addPreference(sync);
            cat_acc.addPreference(accessPreference);
        } else {
            cat_acc.removePreference(sync);
            cat_acc.removePreference(accessPreference);
        }

        // recover_server is visible for premium users or when access is set; the same check is
        // repeated after each access change.
        if (sp.getBoolean("premium", false) || sp.getBoolean("access", false)) {
            backupCategory.addPreference(recover_server);
        } else {
            backupCategory.removePreference(recover_server);
        }

        SwitchPreference breast_start = (SwitchPreference) findPreference("breast_start");
        // Switch state follows breast_start, which defaults to on.
        breast_start.setChecked(sp.getBoolean("breast_start", true));

        SwitchPreference g_drive = (SwitchPreference) findPreference("g_drive");
        // Runs before the new value is saved: offline it returns false so the switch keeps its old
        // state; online it returns true so the new value is stored. Turning on opens GoogleDrive
        // with recover false and shows the Drive rows; turning off hides them and clears drive_id.
        g_drive.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {

                if (isDeviceOnline()) {

                    // Acts only when the value actually changes; an unchanged value is accepted
                    // with no side effects.
                    if (((SwitchPreference) preference).isChecked() != (Boolean) newValue) {
                        if ((Boolean) newValue) {
                            Bundle b = new Bundle();
                            Intent intent = new Intent(getActivity(), GoogleDrive.class);
                            b.putBoolean("recover", false);
                            intent.putExtras(b);
                            startActivity(intent);

                            backupCategory.addPreference(backupPreference);
                            backupCategory.addPreference(recoverPreference);
                            cat_acc.addPreference(sync);
                            cat_acc.addPreference(accessPreference);
                        } else {
                            backupCategory.removePreference(backupPreference);
                            backupCategory.removePreference(recoverPreference);
                            cat_acc.removePreference(sync);
                            cat_acc.removePreference(accessPreference);

                            sp.edit().putString("drive_id", "").commit();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "No network connection available.", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });

        Preference rate = (Preference) findPreference("rate");
        rate.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brivovia.android")));
                return false;
            }
        });

        Preference policy = (Preference) findPreference("policy");
        policy.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final android.preference.Preference preference) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-backend.example/en/privacy-policy/")));
                return false;
            }
        });
    }

    /**
     * Opens the backup dialog only for the write-permission request code and only when the first
     * result is granted; a cancelled request gives empty arrays, so nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == Constants.MY_PERMISSIONS_REQUEST_WRITE
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showBackupDialog();
        }
    }

    /**
     * Downloads the server backup zip to a fixed file on external storage, then on the main thread
     * extracts it into the database folder, upserts each record from the recover_data reply into
     * its table and restarts MainActivity.
     */
    class DownloadTask extends AsyncTask<String, Void, Void> {

        private Context context;
        JSONObject response;
        private boolean failed = false;

        public DownloadTask(Context context, JSONObject response) {
            this.context = context;
            this.response = response;
            // Replaces the fragment's shared progress dialog, so onPreExecute and onPostExecute
            // show and dismiss this new one.
            mProgress = new ProgressDialog(getActivity());
            mProgress.setCancelable(false);
            mProgress.setMessage(getString(R.string.please_wait));

        }

        @Override
        protected Void doInBackground(String... arg0) {
            OutputStream output = null;
            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                URL url = new URL(arg0[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                connection.getContentLength();
                input = connection.getInputStream();
                try {
                    // The zip always goes to the same file in the app folder, created if absent;
                    // FileOutputStream truncates an existing file, so it is overwritten from the
                    // start.
                    final File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Rainbow" + File.separator + "backup.zip");
                    if (!f.exists())
                        f.createNewFile();
                    output = new FileOutputStream(f.getPath());
                } catch (Exception l) {

                }

                // Copies in 4096-byte chunks and checks for cancellation between chunks, closing
                // the input and returning early when cancelled.
                byte data[] = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {

                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any error while connecting, opening or copying marks the download failed, so
                // onPostExecute deletes the partial file and shows the server error.
                failed = true;
            } finally {
                // Streams and the connection are closed whether the copy finished, failed or was
                // cancelled; close errors are ignored.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SettingsFragment.this.mProgress.show();
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (failed) {
                new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Rainbow" + File.separator + "backup.zip").delete();
                SettingsFragment.this.mProgress.dismiss();
                Toast.makeText(context, context.getString(R.string.server_err), Toast.LENGTH_LONG).show();
                return;
            }

            // Extracts into the directory that holds the main database, then deletes the
            // downloaded zip.
            ZipManager zm = new ZipManager();
            File oldFile = getActivity().getDatabasePath("brivovia.db");
            String absolutePath = oldFile.getParent();
            zm.unzip(getActivity(), Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Rainbow" + File.separator + "backup.zip", absolutePath);
            File f2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Rainbow" + File.separator + "backup.zip");
            f2.delete();

            // Records from the reply are applied after the extracted files are in place, so they
            // update or add rows in the restored database.
            DatabaseManager.initializeInstance(new DB(getActivity()));
            database = DatabaseManager.getInstance().openDatabase();
            try {
                // data is a JSON array encoded as a string; each element's vid picks the record
                // class and table: 1 MAIN, 2 BABY, 3 SPR, 4 SPR_MOM_FOOD, 5 SPR_SOLIDS, 6
                // SCHEDULE, 7 LABEL. Other vid values are skipped, and an error outside a single
                // record ends the loop through the outer catch.
                JSONArray jsonArray = new JSONArray(response.getString("data"));
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jobj = new JSONObject(jsonArray.get(i).toString());
                    if (jobj.getInt("vid") == 1) {
                        try {
                            // trim drops surrounding whitespace and lenient parsing accepts
                            // loosely formed JSON in the record text.
                            JsonReader reader = new JsonReader(new StringReader(jobj.getString("data").trim()));
                            reader.setLenient(true);
                            MyRecord customer = gson.fromJson(reader, myRecordType);

                            // Each restored row is written with UPD 0, as every branch below does.
                            customer.upd = 0;
                            // unescapeJava turns escape sequences back into characters, so the
                            // two-character text backslash-n in a body becomes a real line break.
                            customer.body = StringEscapeUtils.unescapeJava(customer.body);
                            customer.title = StringEscapeUtils.unescapeJava(customer.title);
                            ContentValues cv = DB.getContent(customer);
                            // Upsert by UNIC_ID: update first and insert only when no row matched,
                            // so restoring the same record again does not add a second row.
                            if (database.update("MAIN", cv, "UNIC_ID=?",
                                    new String[]{customer.unic_id}) == 0) {
                                database.insert("MAIN", null, cv);
                            }
                        } catch (Exception e) {
                            // A failure in one record is logged and skipped; the loop continues
                            // with the next element.
                            Log.e("errr", "eeer1");
                        }
                    } else if (jobj.getInt("vid") == 2) {
                        try {
                            JsonReader reader = new JsonReader(new StringReader(jobj.getString("data").trim()));
                            reader.setLenient(true);
                            BabyRecord customer = gson.fromJson(reader, babyRecordType);

                            ContentValues cv = new ContentValues();
                            cv.clear();
                            // BABY stores the record's gender in SEX and its url field in
                            // DRIVE_ID.
                            cv.put("NAME", customer.name);
                            cv.put("BIRTH", customer.birth);
                            cv.put("SEX", customer.gender);
                            cv.put("UNIC_ID", customer.unic_id);
                            cv.put("DEL", customer.del);
                            cv.put("DRIVE_ID", customer.url);
                            cv.put("UPD", 0);
                            if (database.update("BABY", cv, "UNIC_ID=?", new String[]{customer.unic_id}) == 0) {
                                database.insert("BABY", null, cv);
                            }
                        } catch (Exception e) {
                            Log.e("errr", "eeer2");
                        }
                    } else if (jobj.getInt("vid") == 3) {
                        try {
                            JsonReader reader = new JsonReader(new StringReader(jobj.getString("data").trim()));
                            reader.setLenient(true);
                            SprItem customer = gson.fromJson(reader, sprItemType);

                            ContentValues cv = new ContentValues();
                            cv.clear();
                            cv.put("NAME", customer.name);
                            cv.put("SEL", customer.sel);
                            cv.put("VID", customer.vid);
                            cv.put("UNIC_ID", customer.unic_id);
                            cv.put("UPD", 0);
                            cv.put("DEL", customer.del);

                            if (database.update("SPR", cv, "UNIC_ID=?",
                                    new String[]{customer.unic_id}) == 0) {
                                database.insert("SPR", null, cv);
                            }

                        } catch (Exception e) {
                            Log.e("errr", "eeer3");
                        }
                    } else if (jobj.getInt("vid") == 4) {
                        try {
                            JsonReader reader = new JsonReader(new StringReader(jobj.getString("data").trim()));
                            reader.setLenient(true);
                            ItemMomFood customer = gson.fromJson(reader, itemMomFoodType);


                            ContentValues cv = new ContentValues();
                            cv.clear();
                            cv.put("NAME", customer.name);
                            cv.put("DESCR", customer.descr);
                            cv.put("VID", customer.vid);
                            cv.put("UNIC_ID", customer.unic_id);

                            cv.put("UPD", 0);
                            cv.put("DEL", customer.del);

                            if (database.update("SPR_MOM_FOOD", cv, "UNIC_ID=?",
                                    new String[]{customer.unic_id}) == 0) {
                                database.insert("SPR_MOM_FOOD", null, cv);
                            }

                        } catch (Exception e) {
                            Log.e("errr", "eeer4");
                        }
                    } else if (jobj.getInt("vid") == 5) {
                        try {
                            JsonReader reader = new JsonReader(new StringReader(jobj.getString("data").trim()));
                            reader.setLenient(true);
                            SprSolid customer = gson.fromJson(reader, sprSolidType);

                            ContentValues cv = new ContentValues();
                            cv.put("NAME", customer.name);
                            cv.put("PATH", customer.path);
                            cv.put("DRIVE_ID", customer.drive_id);
                            cv.put("VID", customer.vid);
                            cv.put("UNIT", customer.unit);
                            cv.put("UNIC_ID", customer.unic_id);

                            cv.put("UPD", 0);
                            cv.put("DEL", customer.del);

                            if (database.update("SPR_SOLIDS", cv, "UNIC_ID=?",
                                    new String[]{customer.unic_id}) == 0) {
                                database.insert("SPR_SOLIDS", null, cv);
                            }

                        } catch (Exception e) {
                            Log.e("errr", "eeer5");
                        }
                    } else if (jobj.getInt("vid") == 6) {
                        try {
                            JsonReader reader = new JsonReader(new StringReader(jobj.getString("data").trim()));
                            reader.setLenient(true);
                            RecSchedule customer = gson.fromJson(reader, recScheduleType);
                            ContentValues cv = new ContentValues();
                            // Every schedule field is copied column by column, with UPD forced to
                            // 0 and UNIC_ID used as the upsert key.
                            cv.put("LABEL", customer.label);
                            cv.put("DESCR", customer.descr);
                            cv.put("CAT", customer.cat);
                            cv.put("DAT", customer.dat);
                            cv.put("COLOR", customer.color);
                            cv.put("ICON", customer.icon);
                            cv.put("NOTIFI", customer.notifi);
                            cv.put("W_DAY", customer.w_day);
                            cv.put("FROM_H", customer.from_h);
                            cv.put("FROM_M", customer.from_m);
                            cv.put("FROM_HM", customer.from_hm);
                            cv.put("VID", customer.vid);
                            cv.put("TO_H", customer.to_h);
                            cv.put("TO_M", customer.to_m);
                            cv.put("TO_HM", customer.to_hm);
                            cv.put("UPD", 0);
                            cv.put("DEL", customer.del);
                            cv.put("UNIC_ID", customer.unic_id);

                            if (database.update("SCHEDULE", cv, "UNIC_ID=?",
                                    new String[]{customer.unic_id}) == 0) {
                                database.insert("SCHEDULE", null, cv);
                            }

                        } catch (Exception e) {
                            Log.e("errr", "eeer6");
                        }
                    } else if (jobj.getInt("vid") == 7) {
                        try {
                            JsonReader reader = new JsonReader(new StringReader(jobj.getString("data").trim()));
                            reader.setLenient(true);
                            RecSprSchedule customer = gson.fromJson(reader, recSprScheduleType);

                            ContentValues cv = new ContentValues();

                            cv.put("NAME", customer.name);
                            cv.put("ICON", customer.icon);
                            cv.put("COLOR", customer.color);
                            cv.put("UNIC_ID", customer.unic_id);

                            cv.put("UPD", 0);
                            cv.put("DEL", customer.del);

                            if (database.update("LABEL", cv, "UNIC_ID=?",
                                    new String[]{customer.unic_id}) == 0) {
                                database.insert("LABEL", null, cv);
                            }

                        } catch (Exception e) {
                            Log.e("errr", "eeer7");
                        }
                    }
                }
            } catch (Exception e) {

            }
            // After the loop the database is closed, the dialog dismissed and MainActivity
            // restarted in a fresh task, even when the records could not be read.
            DatabaseManager.getInstance().closeDatabase();

            SettingsFragment.this.mProgress.dismiss();

            getActivity().finish();
            startActivity(new Intent(getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }
}
