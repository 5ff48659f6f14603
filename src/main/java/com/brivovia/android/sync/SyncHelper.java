/*
 * Activity that signs the user in with Google and Firebase, builds a Drive client, and backs up
 * and restores the app's local SQLite databases and media files through Google Drive. onStart
 * hands the current Firebase user to updateUI, which either sets up DriveServiceHelper, runs the
 * daily backup and starts folder discovery, or handles the signed-out case. Folder discovery
 * chains searchFolders, searchFolders2 and searchFolders3, storing Drive folder ids in default
 * SharedPreferences under keys such as drive_id and image_drive_id, which later methods read back.
 * Media recovery fills two parallel path lists, then recover_file downloads them one by one,
 * advancing recoverIndex from its async callbacks. recover_list shows the Drive backups in a
 * dialog whose adapter deletes or restores each one.
 */
package com.brivovia.android.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.DatabaseManager2;
import com.brivovia.android.DbBookmark;
import com.brivovia.android.Items.ImageItem;
import com.brivovia.android.MainActivity;
import com.brivovia.android.R;
import com.brivovia.android.Utils;
import com.brivovia.android.VolleyCallback2;
import com.brivovia.android.VolleyCallbackError;
import com.brivovia.android.ZipManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the shared sign-in, Drive and backup state; mDriveServiceHelper is only set in updateUI,
 * so most Drive work first checks it for null.
 */
public class SyncHelper extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult by signIn; a result handler has to match on
     * this value to pick up the sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final String TAG = "TAG";
    public Drive googleDriveService;
    public DriveServiceHelper mDriveServiceHelper;
    /**
     * Starts true, set false by updateUI when a Firebase user is present and back to true when
     * none is.
     */
    public boolean usernull = true;
    SQLiteDatabase database;
    AlertDialog dialog;
    ProgressDialog pd;
    /**
     * Filled by recover_list and read by MyAdapter by position; a successful delete in the adapter
     * removes the matching entry.
     */
    ArrayList<TypeBackup> backups = new ArrayList<>();
    /**
     * Parallel to localPaths: entry i here is the Drive file downloaded to entry i there, and
     * recover_media always adds to both together, so their sizes match.
     */
    ArrayList<String> remotePaths = new ArrayList<>();
    ArrayList<String> localPaths = new ArrayList<>();
    /**
     * Index of the next pair to download; recover_file stops once it reaches recoverTotal.
     */
    int recoverIndex = 0;
    int recoverTotal = 0;
    private FirebaseAuth mAuth;
    private ProgressDialog mProgressDialog;
    private DB db;
    private Gson gson;
    private Type type;
    private DbBookmark db2;
    private SQLiteDatabase database2;
    private MyAdapter list_adapter;
    private RequestQueue mRequestQueue;
    private GoogleSignInClient mGoogleSignInClient;
    private SharedPreferences sp;
    private VolleyCallback2 voll5;
    private VolleyCallbackError voll6;

    /**
     * Downloads one remotePaths/localPaths pair and then calls itself again from the completion
     * callback, so downloads run one after another rather than all at once. With three pairs, each
     * success moves the index 0→1→2→3 and the progress bar with it; at 3 == recoverTotal the
     * dialog closes.
     */
    private void recover_file() {
        if (mDriveServiceHelper != null) {
            // Covers a call when nothing is left to fetch, for example when recoverTotal is 0, by
            // just closing the progress dialog.
            if (recoverIndex < recoverTotal) {
                SyncHelper helper = this;

                mDriveServiceHelper.recover(remotePaths.get(recoverIndex), localPaths.get(recoverIndex))
                        .addOnSuccessListener(v -> {
                            recoverIndex++;
                            // The bar's maximum is set to the pair count in recover_media, so the
                            // progress value is the number of files finished.
                            if (mProgressDialog != null) mProgressDialog.setProgress(recoverIndex);
                            if (recoverTotal == recoverIndex) {
                                if (mProgressDialog != null) mProgressDialog.dismiss();
                            } else recover_file();
                        })
                        .addOnFailureListener(e -> {
                            // A failed download still advances the index, so the remaining files
                            // are still fetched.
                            recoverIndex++;
                            if (recoverTotal != recoverIndex) recover_file();
                            else if (mProgressDialog != null) mProgressDialog.dismiss();
                        });
            } else {
                if (mProgressDialog != null) mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Signs out of Firebase at once, then revokes the Google grant; updateUI(null) runs only after
     * the revoke completes.
     */
    private void revokeAccess() {
        // Firebase sign out
        mAuth.signOut();

        // Google revoke access
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        updateUI(null);
                    }
                });
    }

    /**
     * Given the id of the top-level folder, looks in it for the per-user folder, named by the
     * first 12 characters of id_key. It creates that folder when the parent is empty, otherwise
     * uses a matching child, stores its id as drive_id, and continues in searchFolders3. id_key
     * must hold at least 12 characters, or substring throws.
     */
    private void searchFolders2(final String id) {
        if (mDriveServiceHelper != null) {
            SyncHelper helper = this;
            mDriveServiceHelper.queryFiles("'" + id + "' in parents")
                    .addOnSuccessListener(fileList -> {
                        Log.e("size", "=" + fileList.getFiles().size());
                        // A folder is created only when the parent has no children at all; if it
                        // has children but none with the matching name, nothing is created and
                        // drive_id stays unset.
                        if (fileList.getFiles().size() == 0) {
                            if (mDriveServiceHelper != null) {
                                Log.e(TAG, "Creating folder.");
                                mDriveServiceHelper.createFolder(sp.getString("id_key", "NewFolderAppMedia").substring(0, 12), id)
                                        .addOnSuccessListener(s -> {
                                            // commit() writes synchronously, so drive_id is stored
                                            // before searchFolders3 starts.
                                            sp.edit().putString("drive_id", s).commit();

                                            helper.searchFolders3(s);
                                        })
                                        .addOnFailureListener(e -> Log.e(TAG, "Couldn't create folder.", e));
                            }
                        } else {
                            // Every child with the matching name triggers searchFolders3 and
                            // overwrites drive_id, so with duplicates the last one listed wins.
                            for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                                Log.e("find2===" + sp.getString("id_key", "NewFolderAppMedia").substring(0, 12) + file.getName(), "" + file.getId());
                                if (file.getName().equals(sp.getString("id_key", "NewFolderAppMedia").substring(0, 12))) {

                                    sp.edit().putString("drive_id", file.getId()).commit();

                                    helper.searchFolders3(file.getId());
                                }
                            }
                        }
                    })
                    .addOnFailureListener(e -> Log.e(TAG, "Unable to query files.", e));
        }
    }

    /**
     * Inside the per-user folder, sets up the Images, Videos and Photos subfolders and stores
     * their ids as image_drive_id, video_drive_id and photo_drive_id. When the folder is empty,
     * the three creates run independently, and each one stores its own id when it succeeds.
     */
    private void searchFolders3(final String id) {
        if (mDriveServiceHelper != null) {
            SyncHelper helper = this;
            mDriveServiceHelper.queryFiles("'" + id + "' in parents")
                    .addOnSuccessListener(fileList -> {
                        Log.e("size", "=" + fileList.getFiles().size());
                        if (fileList.getFiles().size() == 0) {
                            if (mDriveServiceHelper != null) {
                                Log.e(TAG, "Creating folder.");
                                mDriveServiceHelper.createFolder("Images", id)
                                        .addOnSuccessListener(s -> {
                                            sp.edit().putString("image_drive_id", s).commit();
                                        })
                                        .addOnFailureListener(e -> Log.e(TAG, "Couldn't create folder.", e));
                                mDriveServiceHelper.createFolder("Videos", id)
                                        .addOnSuccessListener(s -> {
                                            sp.edit().putString("video_drive_id", s).commit();
                                        })
                                        .addOnFailureListener(e -> Log.e(TAG, "Couldn't create folder.", e));
                                mDriveServiceHelper.createFolder("Photos", id)
                                        .addOnSuccessListener(s -> {
                                            sp.edit().putString("photo_drive_id", s).commit();
                                        })
                                        .addOnFailureListener(e -> Log.e(TAG, "Couldn't create folder.", e));


                            }

                        } else {
                            // Existing children are matched by exact name and others are ignored;
                            // if any child exists, missing subfolders are not created.
                            for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                                Log.e("find3" + file.getName(), "" + file.getId());

                                if (file.getName().equals("Images")) {
                                    sp.edit().putString("image_drive_id", file.getId()).commit();
                                } else if (file.getName().equals("Videos")) {
                                    sp.edit().putString("video_drive_id", file.getId()).commit();
                                } else if (file.getName().equals("Photos")) {
                                    sp.edit().putString("photo_drive_id", file.getId()).commit();
                                }

                            }
                        }
                    })
                    .addOnFailureListener(e -> Log.e(TAG, "Unable to query files.", e));
        }
    }

    /**
     * Opens each database only to read its file path and closes both before zipping, so the
     * archive is made after this class has released its handles. It then writes a timestamped zip
     * to the Backup folder on external storage, records the backup time, and uploads the zip to
     * Drive when a helper and an account email are available.
     */
    public void create_backup() {
        DatabaseManager.initializeInstance(new DB(SyncHelper.this));
        database = DatabaseManager.getInstance().openDatabase();
        String PATH = database.getPath();

        DatabaseManager2.initializeInstance(new DbBookmark(SyncHelper.this));
        database2 = DatabaseManager2.getInstance().openDatabase();
        String PATH2 = database2.getPath();


        ZipManager zipManager = new ZipManager();
        DatabaseManager.getInstance().closeDatabase();

        DatabaseManager2.getInstance().closeDatabase();

        // The name is year, month and day, then three underscores, then hour and minute, so two
        // backups made in the same minute get the same file name.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy_MM_dd___HH_mm");
        Calendar calendar = Calendar.getInstance();
        String file_name = dateFormatter.format(calendar.getTime()) + ".zip";
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + java.io.File.separator + "Rainbow" + java.io.File.separator + "Backup" + java.io.File.separator + file_name;

        java.io.File dest = new java.io.File(path);
        String[] _files = {PATH, PATH2};
        try {
            zipManager.zip(SyncHelper.this, _files, dest.getPath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // Stored once the local zip succeeds, whether or not the upload that follows succeeds.
        sp.edit().putLong("backup", Calendar.getInstance().getTimeInMillis()).commit();

        // The "drive" preference holds the account email (send_user sends it as email); uploading
        // needs both that and a Drive helper.
        if (mDriveServiceHelper != null && sp.getString("drive", null) != null) {
            pd.show();
            SyncHelper helper = this;
            mDriveServiceHelper.create_backup(file_name, dest.getPath()).addOnSuccessListener(v -> {
                        helper.pd.dismiss();
                        Toast.makeText(helper, helper.getString(R.string.backup_success), Toast.LENGTH_LONG).show();
                    })
                    .addOnFailureListener(e -> {
                        helper.pd.dismiss();
                        Toast.makeText(helper, e.getMessage(), Toast.LENGTH_LONG).show();
                    });
        }
    }

    /**
     * Turns the Google ID token into a Firebase credential; the ID token is only present because
     * the sign-in options call requestIdToken. Either outcome goes to updateUI, with the user on
     * success and null on failure.
     */
    public void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.e("tag_app", "firebaseAuthWithGoogle:" + acct.getId());

        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.e("tag_app", "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            updateUI(user);
                        } else {
                            Log.e("tag_app", "signInWithCredential:failure", task.getException());
                            updateUI(null);
                        }
                    }
                });
    }

    /**
     * Returns false when there is no active network, or when the active one is not connected.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(false);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);


        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"), new Scope("https://www.googleapis.com/auth/drive"), new Scope("https://www.googleapis.com/auth/drive.metadata"))
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();


        mRequestQueue = Volley.newRequestQueue(getApplicationContext());


    }

    @Override
    protected void onDestroy() {
        // Stopping the queue stops its dispatchers, so pending send_user requests are not
        // processed after the activity is destroyed.
        if (mRequestQueue != null) mRequestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        updateUI(currentUser);
    }

    /**
     * Lists the backup files from queryFiles3 into backups and shows them in a dialog with
     * MyAdapter. The wait dialog is shown before the helper null check.
     */
    public void recover_list() {

        pd.show();

        if (mDriveServiceHelper != null) {
            SyncHelper helper = this;

            mDriveServiceHelper.queryFiles3().addOnSuccessListener(f -> {
                helper.backups.clear();
                for (com.google.api.services.drive.model.File file : f.getFiles()) {
                    // Size in whole kilobytes by integer division: 2048 bytes gives 2, and 1000
                    // bytes gives 0.
                    Log.e("size" + (file.getSize() == 0 ? 0 : file.getSize().longValue() / 1024), file.getName() + "=" + file.getCreatedTime());

                    helper.backups.add(new TypeBackup(file.getId(), file.getName(), (file.getSize().longValue() == 0 ? 0 : file.getSize().longValue() / 1024)));
                }

                helper.pd.dismiss();

                AlertDialog.Builder dialog = new AlertDialog.Builder(helper);
                View dialogView = helper.getLayoutInflater().inflate(R.layout.dialog_list_backup, null);
                RecyclerView recycler = dialogView.findViewById(R.id.recycler);
                recycler.setLayoutManager(new LinearLayoutManager(helper));
                // A new adapter is built on each call, reading the shared backups list.
                helper.list_adapter = new MyAdapter();
                recycler.setAdapter(helper.list_adapter);
                recycler.setHasFixedSize(true);
                dialog.setView(dialogView);
                dialog.setNegativeButton(helper.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                // Kept in a field so the adapter's restore click can close the list after a
                // download.
                helper.dialog = dialog.create();
                helper.dialog.show();
            }).addOnFailureListener(e -> {
                Log.e(TAG, "Unable to query files.", e);
                helper.pd.dismiss();
            });
        }

    }

    /**
     * Collects media files that are missing locally but have a remote copy, then downloads them.
     * From MAIN rows with VID 1 or 9, a non-empty SOURCE and DEL = 0, it parses SOURCE as a JSON
     * list of ImageItem and maps each missing item to a local file by its vid. From SPR_SOLIDS
     * rows with a DRIVE_ID, it maps to an image named by UNIC_ID.
     */
    public void recover_media() {
        gson = new Gson();
        type = new TypeToken<ArrayList<ImageItem>>() {
        }.getType();

        remotePaths.clear();
        localPaths.clear();

        java.io.File file = null;

        DatabaseManager.initializeInstance(new DB(SyncHelper.this));
        database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.query("MAIN", null, "(VID=1 OR VID=9) AND (SOURCE <> '') AND DEL = 0", null, null, null, null);
        if (cursor.moveToFirst()) {
            do {

                ArrayList<ImageItem> mList = gson.fromJson(cursor.getString(cursor.getColumnIndex("SOURCE")), type);

                for (int i = 0; i < mList.size(); i++) {

                    java.io.File f = new java.io.File(mList.get(i).path);

                    if (!f.exists()) {
                        // Reset for each item, so an item whose vid is neither 2 nor 3 doesn't
                        // reuse the previous item's target file.
                        file = null;
                        // vid 3 maps to a video in Videos as url + ".mp4", and vid 2 to a photo in
                        // Photos as url + ".jpeg"; for example, vid 3 with url "abc" gives
                        // Videos/abc.mp4. Any other vid is skipped.
                        if (mList.get(i).vid == 3) {
                            file = new java.io.File(Environment.getExternalStorageDirectory(), "/Rainbow/Videos/" + mList.get(i).url + ".mp4");
                        } else if (mList.get(i).vid == 2) {
                            file = new java.io.File(Environment.getExternalStorageDirectory(), "/Rainbow/Photos/" + mList.get(i).url + ".jpeg");
                        }
                        // Queued only when the derived file is also absent and path_firebase is
                        // non-empty; path_firebase becomes the remote path passed to recover.
                        if (file != null && !file.exists() && !mList.get(i).path_firebase.equals("")) {
                            remotePaths.add(mList.get(i).path_firebase);
                            localPaths.add(file.getPath());
                        }

                    }

                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        cursor = database.query("SPR_SOLIDS", null, "(DRIVE_ID <> '' AND DRIVE_ID IS NOT NULL ) AND DEL = 0", null, null, null, null);
        if (cursor.moveToFirst()) {
            do {

                // The local image is named by the row's UNIC_ID, and the DRIVE_ID column is the
                // remote path for it.
                file = new java.io.File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/" + cursor.getString(cursor.getColumnIndex("UNIC_ID")) + ".jpeg");

                if (!file.exists() && !cursor.getString(cursor.getColumnIndex("DRIVE_ID")).equals("")) {
                    remotePaths.add(cursor.getString(cursor.getColumnIndex("DRIVE_ID")));
                    localPaths.add(file.getPath());

                }

            } while (cursor.moveToNext());
        }
        cursor.close();

        DatabaseManager.getInstance().closeDatabase();

        // Reset before any download starts, since recover_file reads both counters.
        recoverIndex = 0;
        recoverTotal = localPaths.size();

        // Downloads start only when online, with an account email and an Images folder id stored,
        // and at least one file queued; otherwise the lists stay filled but nothing is fetched.
        if (this.isDeviceOnline() && !sp.getString("drive", "").equals("") && !sp.getString("image_drive_id", "").equals("") && localPaths.size() > 0) {
            mProgressDialog.setMessage(SyncHelper.this.getString(R.string.downloading_file));
            // The maximum equals the pair count, so the bar fills as the last download finishes.
            mProgressDialog.setMax(localPaths.size());
            mProgressDialog.show();
            recover_file();
        }


    }

    /**
     * Finds the Drive folders in one of two modes, chosen by the "access" preference. In access
     * mode it searches files shared with the user for one named by the first 12 characters of
     * id_key, then records its Images, Videos and Photos children without creating anything.
     * Otherwise it finds or creates the top-level app folder and goes on to searchFolders2.
     */
    public void searchFolders() {

        if (mDriveServiceHelper != null) {

            if (sp.getBoolean("access", false)) {
                SyncHelper helper = this;

                mDriveServiceHelper.queryFiles("sharedWithMe=true")
                        .addOnSuccessListener(fileList -> {

                            for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                                Log.e("find" + file.getName(), "" + file.getId());

                                if (sp.getString("id_key", "NewFolderRainbowMedia").substring(0, 12).equals(file.getName())) {

                                    sp.edit().putString("drive_id", file.getId()).commit();

                                    helper.mDriveServiceHelper.queryFiles("'" + file.getId() + "' in parents")
                                            .addOnSuccessListener(fileList2 -> {
                                                for (com.google.api.services.drive.model.File file2 : fileList2.getFiles()) {
                                                    if (file2.getName().equals("Images")) {
                                                        sp.edit().putString("image_drive_id", file2.getId()).commit();
                                                    } else if (file2.getName().equals("Videos")) {
                                                        sp.edit().putString("video_drive_id", file2.getId()).commit();
                                                    } else if (file2.getName().equals("Photos")) {
                                                        sp.edit().putString("photo_drive_id", file2.getId()).commit();
                                                    }
                                                }
                                            })
                                            .addOnFailureListener(e -> Log.e(TAG, "Unable to query files.", e));
                                }
                            }
                        })
                        .addOnFailureListener(e -> Log.e(TAG, "Unable to query files.", e));

            } else {
                SyncHelper helper = this;
                mDriveServiceHelper.queryFiles("name='Rainbow'")
                        .addOnSuccessListener(fileList -> {
                            Log.e("size", "=" + fileList.getFiles().size());
                            if (fileList.getFiles().size() == 0) {
                                if (mDriveServiceHelper != null) {

                                    Log.e(TAG, "Creating folder.");
                                    mDriveServiceHelper.createFolder("Rainbow", "drive")
                                            .addOnSuccessListener(s -> {

                                                helper.searchFolders2(s);
                                            })
                                            .addOnFailureListener(e -> Log.e(TAG, "Couldn't create folder.", e));
                                }
                            } else {
                                for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                                    Log.e("find" + file.getName(), "" + file.getId());

                                    // When several top-level folders share the name,
                                    // searchFolders2 runs for each one, and each run can overwrite
                                    // drive_id.
                                    helper.searchFolders2(file.getId());
                                }
                            }
                        })
                        .addOnFailureListener(e -> Log.e(TAG, "Unable to query files.", e));

            }


            String arrayPath[] = {"com.diary.notes.data", "com.diary.notes.media"};

        }
    }

    /**
     * Posts the stored profile fields to a server with Volley. On success the response is read as
     * a JSON array, and each element's id is written to user_id, so the last element's id is the
     * one kept. A parse failure only prints the stack trace, and a request error shows the error
     * as a toast.
     */
    public void send_user() {
        voll5 = new VolleyCallback2() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jsonarray = new JSONArray(response);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        int id = jsonarray.getJSONObject(i).getInt("id");
                        sp.edit().putInt("user_id", id).commit();


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        voll6 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
                Toast.makeText(SyncHelper.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://apps.example/user.php", new Utils.SListener2(SyncHelper.this, voll5), new Utils.SListenerError(SyncHelper.this, voll6)) {
            @Override
            public final Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("username", sp.getString("display_name", ""));
                params.put("google_id", sp.getString("acc_id", ""));
                params.put("email", sp.getString("drive", ""));
                params.put("avatar", sp.getString("photo", ""));
                // Constants.md5 over the stored email, a fixed string and the account id, joined
                // in that order; changing the order or either value changes the result.
                params.put("secure", Constants.md5(sp.getString("drive", "") + "YOUR_SECRET_SALT" + sp.getString("acc_id", "")));


                // returning parameters
                return params;
            }
        };

        mRequestQueue.add(stringRequest);
    }

    /**
     * Builds its own client with the same scopes into a local variable that shadows the field, so
     * the field's client is left as set in onCreate.
     */
    public void signIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"),
                        new Scope("https://www.googleapis.com/auth/drive"),
                        new Scope("https://www.googleapis.com/auth/drive.metadata"))
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(SyncHelper.this, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Signs out of Firebase at once, and after the Google sign-out completes, sets the logout flag
     * and finishes the activity. updateUI checks that flag so it does not call signOut again.
     */
    public void signOut() {
        // Firebase sign out
        mAuth.signOut();

        // Google sign out
        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        sp.edit().putBoolean("logout", true).commit();
                        finish();
                    }
                });
    }

    /**
     * Routes on the Firebase user. With a user and a last Google account, it builds the Drive
     * service from Constants.SCOPES, runs the daily backup and looks up folders when drive_id is
     * empty. With a user but no Google account, it sets google_acc false and starts sign-in. With
     * no user, it runs the daily backup and signs out when an email is still stored and the logout
     * flag is not set.
     */
    public void updateUI(FirebaseUser user) {
        if (user != null) {

            // In access mode id_key is left as stored, since the folder name then comes from a
            // shared folder rather than from this user's uid.
            if (!sp.getBoolean("access", false))
                sp.edit().putString("id_key", user.getUid()).commit();

            usernull = false;
            Log.e("tag_app", "user=" + user.getEmail());
            Log.e("tag_app", "uid=" + user.getUid());

            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(SyncHelper.this);
            if (account != null) {
                GoogleAccountCredential credential =
                        GoogleAccountCredential.usingOAuth2(
                                SyncHelper.this, Arrays.asList(Constants.SCOPES));
                credential.setSelectedAccount(account.getAccount());
                googleDriveService =
                        new Drive.Builder(
                                AndroidHttp.newCompatibleTransport(),
                                new GsonFactory(),
                                credential)
                                .setApplicationName(getString(R.string.app_name))
                                .build();


                mDriveServiceHelper = new DriveServiceHelper(googleDriveService);

                //create backup
                if (sp.getLong("backup", 0) == 0) {
                    // The first run only stamps the current time, so the first automatic backup
                    // waits a full day.
                    sp.edit().putLong("backup", Calendar.getInstance().getTimeInMillis()).commit();
                }

                Calendar calender = Calendar.getInstance();

                // 24 * 3600 * 1000 is 86,400,000 ms, which fits in an int; a backup stamped at
                // time T runs again once now passes T + 86,400,000.
                if (sp.getLong("backup", 0) + 24 * 3600 * 1000 < calender.getTimeInMillis()) {
                    create_backup();
                }

                // An empty drive_id means no folder has been found yet, so discovery runs; after
                // that the stored ids are reused.
                if (sp.getString("drive_id", "").equals("")) {
                    searchFolders();
                }
            } else {
                sp.edit().putBoolean("google_acc", false).commit();
                signIn();
            }
        } else {
            usernull = true;
            Log.e("tag_app", "user=null");
            Log.e("tag_app", "uid=null");

            //create backup
            if (sp.getLong("backup", 0) == 0) {
                sp.edit().putLong("backup", Calendar.getInstance().getTimeInMillis()).commit();
            }

            Calendar calender = Calendar.getInstance();

            if (sp.getLong("backup", 0) + 24 * 3600 * 1000 < calender.getTimeInMillis()) {
                create_backup();
            }

            // Clearing drive and drive_id makes the next sign-in discover folders again; the
            // logout flag set by signOut stops this branch from running again.
            if (!sp.getString("drive", "").equals("") && sp.getBoolean("logout", false) == false) {
                sp.edit().putString("drive", "").commit();
                sp.edit().putString("drive_id", "").commit();

                signOut();

            }
        }
    }

    /**
     * One Drive backup entry: its file id, its file name (which create_backup builds from the
     * timestamp) held in date, and its size in kilobytes.
     */
    public class TypeBackup {

        long size;
        public String drive_id;
        public String date;

        public TypeBackup(String drive_id, String date, long size) {
            this.drive_id = drive_id;
            this.date = date;
            this.size = size;
        }
    }

    /**
     * Shows backups in the list dialog. The delete icon removes the Drive file and then the entry,
     * and a tap downloads the archive, extracts it into the database folder and restarts
     * MainActivity.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {


        @Override
        public int getItemCount() {
            return backups.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // The position is captured when the row is bound; notifyDataSetChanged after a removal
            // rebinds every row, so later rows get their new positions.
            final int i = position;

            holder.title.setText(backups.get(i).date);

            holder.del.setOnClickListener(v -> {
                if (mDriveServiceHelper != null) {
                    pd.show();
                    // The entry is removed from the list only after the Drive delete succeeds; on
                    // failure the list is left as it was.
                    mDriveServiceHelper.deleteFile(backups.get(i).drive_id).addOnSuccessListener((v2 -> {
                        pd.dismiss();
                        backups.remove(i);
                        notifyDataSetChanged();
                    })).addOnFailureListener(e -> {
                        pd.dismiss();
                    });
                }
            });

            holder.itemView.setOnClickListener(v -> {
                pd.show();
                // A fixed download path, so each restore overwrites the previous download, and the
                // file is deleted after extraction.
                java.io.File file = new java.io.File(Environment.getExternalStorageDirectory(), "/Rainbow/backup.zip");
                mDriveServiceHelper.recover(backups.get(i).drive_id, file.getAbsolutePath())
                        .addOnSuccessListener(v2 -> {
                            pd.dismiss();
                            dialog.dismiss();
                            //extract
                            ZipManager zipManager = new ZipManager();
                            // Opens the database only to learn the directory it lives in, and
                            // closes it before extracting the archive into that directory.
                            DatabaseManager.initializeInstance(new DB(SyncHelper.this));
                            database = DatabaseManager.getInstance().openDatabase();
                            String path = database.getPath();
                            String path_parent = new java.io.File(path).getParent();
                            DatabaseManager.getInstance().closeDatabase();
                            zipManager.unzip(SyncHelper.this, Environment.getExternalStorageDirectory() + "/Rainbow/backup.zip", path_parent);
                            file.delete();

                            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
                            // MainActivity, so the app continues from it after the restore.
                            startActivity(new Intent(SyncHelper.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                        })
                        .addOnFailureListener(e -> {
                            Log.e(TAG,
                                    "Unable to save file via REST.", e);

                            pd.dismiss();
                        });
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_backup, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Caches the delete icon and title views from item_backup, so binding does no lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView del;
            public TextView title;

            public ViewHolder(View v) {
                super(v);
                del = (ImageView) v.findViewById(R.id.del);
                title = (TextView) v.findViewById(R.id.title);
            }
        }
    }

}
