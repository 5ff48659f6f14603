/*
 * Handles first-run sign-in with a Google account and then either opens the main screen or
 * restores a backup. onCreate() starts sign-in straight away in create mode, and the two buttons
 * restart it with recoverMode set to false or true. A successful result passes the account to
 * Firebase, saves the account fields to preferences and posts them to the server through
 * send_user(). A Firebase listener waits for the signed-in user: create mode checks the storage
 * permission and goes to MainActivity, while recover mode offers a local backup list or Google
 * Drive. onRequestPermissionsResult() resumes the same branch once the permission is granted, and
 * recoverMode carries the choice across these callbacks.
 */
package com.brivovia.android;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.brivovia.android.backup.Recover;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Wizard extends NewBaseDriveActivity
{
    private GoogleApiClient mGoogleApiClient;
    private static final int RC_SIGN_IN = 9001;
    private VolleyCallback2 volleyCallback;
    private VolleyCallbackError volleyErrorCallback;
    private RequestQueue mRequestQueue;
    /**
     * Chosen mode of the last sign-in start. Read later by the auth listener and by the permission
     * result.
     */
    boolean recoverMode = false;

    /**
     * Posts the saved account fields to the server. It must run after onActivityResult has stored
     * them in preferences. The response is parsed as a JSON array, and each element's id is
     * written to "user_id", so the last element wins. The error callback does nothing, so a failed
     * request leaves "user_id" unchanged.
     */
    private void send_user(){
        volleyCallback = new VolleyCallback2() {
            @Override
            public void onSuccess(String responce) {
                try {
                    JSONArray array = new JSONArray(responce);
                    for (int z=0; z<array.length(); z++){
                        JSONObject object = array.getJSONObject(z);
                        int baby = object.getInt("id");
                        sp.edit().putInt("user_id", baby).commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        volleyErrorCallback = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError result) {
            }
        };

        Map<String, String> mRequestBody = new HashMap<String, String>();

        mRequestBody.put("username", sp.getString("display_name", ""));
        mRequestBody.put("google_id", sp.getString("acc_id", ""));
        mRequestBody.put("email", sp.getString("drive", ""));
        mRequestBody.put("avatar", sp.getString("photo", ""));
        // "secure" is the MD5 of email + a fixed constant + account id, built from the same
        // preference values sent above.
        mRequestBody.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + sp.getString("acc_id", "")));

        Utils.SStringRequest stringRequest = new Utils.SStringRequest(Request.Method.POST, "https://api.example/user.php",
                new Utils.SListener2(this, volleyCallback),
                new Utils.SListenerError(this, volleyErrorCallback), mRequestBody);

        mRequestQueue.add(stringRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.wizard);

        mRequestQueue = Volley.newRequestQueue(this);

        recoverMode = false;

        // Sign-in starts at once in create mode, before the user touches either button.
        signIn();

        ((TextView)findViewById(R.id.create)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recoverMode = false;
                signIn();
            }
        });

        ((LinearLayout)findViewById(R.id.recover)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks recover mode so the auth listener and the permission result take the
                // restore branch.
                recoverMode = true;
                signIn();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A failed or cancelled sign-in leaves the wizard open, so its buttons can start
            // sign-in again in the mode they choose.
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
                // The email is captured before the listener is built, and saved under both "drive"
                // and "accountName" further down.
                final String account_name = account.getEmail();
                mAuthListener = new FirebaseAuth.AuthStateListener() {
                    @Override
                    public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                        // Fires whenever the auth state changes. It does nothing until a user is
                        // present, then removes itself so the branch below runs once per sign-in.
                        user = firebaseAuth.getCurrentUser();
                        if (user != null) {
                            Calendar c = Calendar.getInstance();
                            // User is signed in
                            sp.edit().putBoolean("access", false).commit();
                            sp.edit().putString("id_key", user.getUid()).commit();
                            mAuth.removeAuthStateListener(mAuthListener);

                            // Moves last_sync to now when it is more than seven days old
                            // (7*24*60*60*1000 = 604,800,000 ms). An unset value of 0 always
                            // passes, so the first sign-in records the current time.
                            if (sp.getLong("last_sync", 0) + 7 * 24 * 60 * 60 * 1000 < c.getTimeInMillis()) {
                                sp.edit().putLong("last_sync", c.getTimeInMillis()).commit();
                            }
                            if (recoverMode) {
                                final AlertDialog.Builder a = new AlertDialog.Builder(Wizard.this);
                                a.setTitle(getString(R.string.backups));
                                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(Wizard.this, android.R.layout.simple_list_item_1);
                                arrayAdapter.add(getString(R.string.recover_local));
                                arrayAdapter.add(getString(R.string.recover_disk_google));
                                a.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                a.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Item 0 is the local backup. Item 1 hands off to
                                        // GoogleDrive with "recover" set and closes the wizard.
                                        if (which == 0) {
                                            if (ContextCompat.checkSelfPermission(Wizard.this,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                    PackageManager.PERMISSION_GRANTED) {
                                                // Without the storage permission the flow pauses
                                                // here. onRequestPermissionsResult continues it in
                                                // recover mode.
                                                ActivityCompat.requestPermissions(Wizard.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.MY_PERMISSIONS_REQUEST_WRITE);
                                            } else {
                                                showBackupDialog();
                                                Constants.create_folder();
                                            }
                                        } else {
                                            Bundle extras = new Bundle();
                                            Intent intent = new Intent(Wizard.this, GoogleDrive.class);
                                            extras.putBoolean("recover", true);
                                            intent.putExtras(extras);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                });
                                a.show();
                            } else {
                                // Create mode needs write access to storage before creating the
                                // app folder and opening MainActivity.
                                if (ContextCompat.checkSelfPermission(Wizard.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                        PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(Wizard.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.MY_PERMISSIONS_REQUEST_WRITE);
                                } else {
                                    Constants.create_folder();
                                    startActivity(new Intent(Wizard.this, MainActivity.class));
                                    finish();
                                }
                            }
                        }
                    }
                };
                if (mAuthListener != null) {
                    mAuth.addAuthStateListener(mAuthListener);
                }
                // These preference writes must stay before send_user(), which reads "drive",
                // "photo", "acc_id" and "display_name" to build its request.
                sp.edit().putString("drive", account_name).commit();
                sp.edit().putString("photo", account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "").commit();
                sp.edit().putString("acc_id", account.getId()).commit();
                sp.edit().putString("display_name", account.getDisplayName()).commit();
                send_user();
                sp.edit().putString("accountName", account_name).commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the callbacks when the activity is destroyed.
        volleyCallback = null;
        volleyErrorCallback = null;
    }

    /**
     * Lists the files in the backup folder on external storage, newest first, and restores the one
     * the user picks. Any exception while building the list, such as a folder that cannot be
     * listed, ends the method without showing a dialog.
     */
    final void showBackupDialog(){

        try {
            final ArrayList<String> files = new ArrayList<>();
            final ArrayList<String> paths = new ArrayList<>();
            File root = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Backup/");
            File[] fileArray = root.listFiles();
            // Sorts the files by last-modified time, oldest first.
            Arrays.sort(fileArray, new Comparator()
            {
                public int compare(Object o1, Object o2) {
                    if (((File)o1).lastModified() < ((File)o2).lastModified()) {
                        return -1;
                    } else if (((File)o1).lastModified() > ((File)o2).lastModified()) {
                        return +1;
                    } else {
                        return 0;
                    }
                }

            });

            for (int z=0; z<fileArray.length; z++){
                files.add(fileArray[z].getName());
                paths.add(fileArray[z].getPath());
            }
            // Both lists are reversed together, so names and paths stay aligned by index and the
            // newest file comes first.
            Collections.reverse(files);
            Collections.reverse(paths);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.backups));
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            for (int z=0; z<files.size(); z++) {
                arrayAdapter.add(files.get(z));
            }
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A name whose text without ".zip" parses as yyyy_MM_dd__HH_mm is restored
                    // through Recover. SimpleDateFormat.parse only needs a matching prefix, so
                    // trailing text after a valid stamp still takes this branch.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd__HH_mm");
                    String time = files.get(which).replace(".zip", "");
                    try {
                        df.parse(time);
                        Log.e("true", "true");
                        new Recover(mCredential, Wizard.this, false, paths.get(which), files.get(which), false, true).execute();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Log.e("false", "false");
                        // Names that do not parse are unzipped straight into the directory that
                        // holds brivovia.db, and MainActivity is then opened with CLEAR_TOP.
                        ZipManager zip = new ZipManager();
                        String db_Path = getDatabasePath("brivovia.db").getParent();
                        zip.unzip(Wizard.this, paths.get(which), db_Path);
                        startActivity(new Intent(Wizard.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                }
            });
            builder.show();
        } catch (Exception e){
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Continues only if the write permission was granted. A denial leaves the wizard open so
        // sign-in can be started again.
        if (requestCode == Constants.MY_PERMISSIONS_REQUEST_WRITE
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Recover mode can only get here from the local-backup choice, since the Drive option
            // never asks for the permission, so it goes straight to the backup list.
            if (recoverMode){
                Constants.create_folder();
                showBackupDialog();
            } else {
                Constants.create_folder();
                startActivity(new Intent(Wizard.this, MainActivity.class));
                finish();
            }
        }
    }
}
