/*
 * Base activity for Google sign-in, Firebase authentication and Realtime Database writes, sharing
 * one SharedPreferences object with its dialog listener classes. onCreate loads the preferences,
 * applies the night mode and builds the sign-in API client, the Firebase references, an auth-state
 * listener and a Drive OAuth credential. onStart connects the client. Its onConnected callback may
 * start a backup, sign out, reset the Drive-related preferences and restart MainActivity. onStop
 * detaches and disconnects the client. signIn, firebaseAuthWithGoogle and writeNewUser carry a
 * sign-in through to a users record. writeNewRule stores rules either under a given key or only
 * after a duplicate check.
 */
package com.brivovia.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.brivovia.android.task.MakeRequestTaskBackup;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class NewBaseDriveActivity extends AppCompatActivity {
    private static final String TAG = "GoogleActivity";
    /**
     * Request code that signIn passes to startActivityForResult for the Google sign-in screen.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final boolean DEVELOPER_MODE = true;
    private String time_format;
    boolean firstLaunch=true;
    /**
     * Both counters are reset to zero in each onCreate.
     */
    int loginAttempts, syncAttempts;
    public FirebaseAuth mAuth;
    public FirebaseAuth.AuthStateListener mAuthListener;
    public FirebaseUser user;
    public DatabaseReference mDatabase;
    public boolean request_aut=false;
    ArrayList<String> accountNames=new ArrayList<>();
    /**
     * Default shared preferences, assigned in onCreate; the listener classes and the callbacks
     * here read and write it, so it is null until onCreate runs.
     */
    public SharedPreferences sp;
    boolean showRules=true;
    ArrayList<String> ruleEmails=new ArrayList<>();
    ArrayList<DriveId> driveIds=new ArrayList<>();
    private GoogleApiClient mGoogleApiClient, mGoogleApiClientDrive;
    private DriveId mFolderDriveId;
    /**
     * Created in onCreate as a non-cancelable dialog showing the please-wait message.
     */
    public ProgressDialog mProgress;
    private ProgressDialog dialog_prog;
    /**
     * OAuth2 credential for the Drive scopes in Constants with exponential backoff; onConnected
     * picks its account before starting the backup task.
     */
    public GoogleAccountCredential mCredential;
    private static final String BUTTON_TEXT = "Call Drive API";
    public static final String PREF_ACCOUNT_NAME = "accountName";

    /**
     * Shows the Play Services error dialog only for a user-resolvable status; SUCCESS or an
     * unrecoverable code shows nothing.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            apiAvailability.getErrorDialog(this, connectionStatusCode, Constants.REQUEST_GOOGLE_PLAY_SERVICES).show();
        }
    }
    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other code is logged, and its error
     * dialog is shown with request code 1 when the API supplies one, before returning false.
     * signIn depends on this check.
     */
    private boolean checkGooglePlayServices() {
        GoogleApiAvailability api_availab = GoogleApiAvailability.getInstance();
        int availabilityErrCode = api_availab.isGooglePlayServicesAvailable(this);
        if (availabilityErrCode != ConnectionResult.SUCCESS) {
            Log.e(TAG,api_availab.getErrorString(availabilityErrCode));
            Dialog errDialog = api_availab.getErrorDialog(this, availabilityErrCode, 1);
            if (errDialog != null) {
                errDialog.show();
            }
            return false;
        } else {
            Log.i(TAG,api_availab.getErrorString(availabilityErrCode));
        }
        return true;
    }
    private boolean isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) ==
                ConnectionResult.SUCCESS;
    }
    /**
     * Shows the Play Services error dialog for the given code, using the
     * REQUEST_GOOGLE_PLAY_SERVICES request code.
     */
    private void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(
                this,
                connectionStatusCode,
                Constants.REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }
    /**
     * Hook that writeNewRule calls after each rule write completes; the body here is empty, so any
     * refresh must come from an override.
     */
    public void loadRules(){

    }
    /**
     * Called after a successful Firebase credential sign-in; it stores a users record built from
     * the email's local part, the email and the uid.
     */
    private void onAuthSuccess(FirebaseUser user) {
        String username = usernameFromEmail(user.getEmail());
        writeNewUser(user.getUid(), username, user.getEmail());
    }

    /**
     * Returns the text before the first "@", e.g. "a@b" gives "a" and "a@b@c" also gives "a". A
     * string without "@" is returned whole.
     */
    private String usernameFromEmail(String email) {
        if (email.contains("@")) {
            return email.split("@")[0];
        } else {
            return email;
        }
    }
    /**
     * setValue replaces the whole node at users/<userId>, so signing in again with the same uid
     * overwrites the record rather than adding one.
     */
    private void writeNewUser(String userId, String name, String email) {
        User user = new User(name, email,userId);
        mDatabase.child("users").child(userId).setValue(user);
    }
    /**
     * sp is set first because the night-mode choice and every callback built below read it; the
     * callbacks themselves run only after onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Preference "mode": 0 or absent selects light, 1 selects dark, and any other value
        // selects MODE_NIGHT_AUTO.
        if (sp.getInt("mode", 0) == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (sp.getInt("mode", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);

        }
        loginAttempts=0;
        syncAttempts=0;
        mProgress = new ProgressDialog(this);
        mProgress.setCancelable(false);
        mProgress.setMessage(getString(R.string.please_wait));
        // Picks a 24-hour pattern or a 12-hour pattern with AM/PM, following the device's time
        // setting.
        time_format = android.text.format.DateFormat.is24HourFormat(this)
                ? "kk:mm" : "hh:mm a";
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        // The backup-and-reset path runs only when all four conditions hold:
                        // g_drive is true, no drive_id is stored, a drive account name is stored,
                        // and logout is false. For example, g_drive=true, drive_id="", drive="x"
                        // and logout=false triggers it. The resets below set logout to true and
                        // g_drive to false, so a later connect skips it.
                        if(sp.getBoolean("g_drive",false)&&sp.getString("drive_id","").equals("")&&
                                !sp.getString("drive","").equals("")&&!sp.getBoolean("logout",false)){

                            // Selects the device account whose name equals the stored drive name;
                            // if none matches, mCredential keeps its previous account.
                            AccountManager aManager = AccountManager.get(NewBaseDriveActivity.this);
                            Account[] accounts = aManager.getAccounts();
                            for(Account account:accounts){
                                if(sp.getString("drive","").equals(account.name)){
                                    mCredential.setSelectedAccount(account);
                                }

                            }
                            // Starts the backup task asynchronously with both boolean flags true;
                            // the sign-out and the preference resets below run without waiting for
                            // it.
                            new MakeRequestTaskBackup(mCredential, NewBaseDriveActivity.this, true,true).execute();
                            signOut();
                            // Each put is committed separately, so every key is written
                            // synchronously in turn. Together they clear the Drive link, the sync
                            // and backup timestamps, baby_info and id_key, and record logout.
                            sp.edit().putBoolean("logout",true).commit();
                            sp.edit().putString("drive","").commit();
                            sp.edit().putString("drive_id","").commit();
                            sp.edit().putBoolean("upload",false).commit();
                            sp.edit().putLong("last_backup", 0).commit();
                            sp.edit().putString("select", "").commit();
                            sp.edit().putLong("last_sync",0).commit();
                            sp.edit().putBoolean("baby_info", false).commit();
                            sp.edit().putLong("sync_data_cr", 0).commit();
                            sp.edit().putLong("db_date", 0).commit();
                            sp.edit().putLong("device_db_date", 0).commit();
                            sp.edit().putBoolean("g_drive",false).commit();
                            sp.edit().putString("id_key","").commit();

                            // Ends this screen and opens MainActivity; NEW_TASK combined with
                            // CLEAR_TASK removes every activity already in the task first.
                            finish();
                            startActivity(new Intent(NewBaseDriveActivity.this,MainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    // enableAutoManage binds the client to this activity's lifecycle; connection
                    // failures arrive at this empty handler.
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Root of the Realtime Database; users and rules are written as children of it.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
        // Runs on each Firebase auth state change: it caches the current user and, when one is
        // signed in, updates preferences.
        mAuthListener  = firebaseAuth -> {

            user =  firebaseAuth.getCurrentUser();

            if (user != null) {
                Calendar c = Calendar.getInstance();
                // User is signed in
                if(!sp.getBoolean("connect",false)){
                    sp.edit().putBoolean("access",false).commit();
                    if(sp.getString("id_key","").equals("")) {
                        sp.edit().putString("id_key", user.getUid()).commit();
                        if(sp.getString("drive","").equals("")){


                        }
                    }

                }


                // 604800000 ms is 7 days (7 × 24 × 3600 × 1000); last_sync is set to now only when
                // it is older than that, so a stored 0 always passes.
                if (sp.getLong("last_sync",0) + 604800000 < c.getTimeInMillis()) {
                    sp.edit().putLong("last_sync", c.getTimeInMillis()).commit();


                }

            }
        };

        // Assigned after the API client is built, but onConnected runs only after onStart calls
        // connect, so the credential is set by then.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(Constants.SCOPES))
                .setBackOff(new ExponentialBackOff());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    public void update(){

    }

    @Override
    public void onResume() {
        super.onResume();

    }
    /**
     * Connecting here leads to onConnected, which may run the backup-and-reset path.
     */
    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }
    /**
     * Stops automatic management of the sign-in client and disconnects it; onStart connects it
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.stopAutoManage(this);
        mGoogleApiClient.disconnect();
    }
    /**
     * Opens the Google sign-in screen only when Play Services reports SUCCESS; otherwise
     * checkGooglePlayServices has already shown its error dialog, if any. The result returns with
     * RC_SIGN_IN.
     */
    public void signIn() {
        if (checkGooglePlayServices()) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * Signs out of Firebase immediately and of Google sign-in through the API client; the Google
     * result callback is empty, so its status is not acted on.
     */
    public void signOut() {
        mAuth.signOut();
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {

            }
        });
    }
    /**
     * True only when an active network exists and reports connected; a null active network gives
     * false.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
    /**
     * Compares serviceClass's name with the class of each service that getRunningServices returns;
     * on newer Android versions that list holds only the caller's own services.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Exchanges the Google ID token, requested in onCreate through requestIdToken, for a Firebase
     * credential. Success writes the user record; failure logs the exception and shows a short
     * toast. Because the listener is bound to this activity, it is removed when the activity
     * stops.
     */
    public void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {


                        if (task.isSuccessful()) {
                            onAuthSuccess(task.getResult().getUser());
                        }
                        if (!task.isSuccessful()) {
                            Log.e("GoogleActivity", "signInWithCredential", task.getException());
                            Toast.makeText(NewBaseDriveActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Mode 1 writes the rule under the given key, replacing any existing node, with no duplicate
     * check. Any other mode queries rules by email and pushes a new child only when no match has
     * an id equal to the stored id_key; otherwise it shows the email_exist message. loadRules runs
     * after each completed write, whether the write succeeded or failed.
     */
    public void writeNewRule(String email, String serial,String id,boolean access,int rule, String device, int mode, String key) {
        Rule rul= new Rule(email,serial,id,access,rule,device);
        if(mode==1){
            mDatabase.child("rules").child(key).setValue(rul)
                    .addOnCompleteListener(NewBaseDriveActivity.this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            loadRules();
                        }
                    });
        }else {
            mDatabase.child("rules").orderByChild("email").equalTo(email).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    boolean ruleExist=false;
                    // does a rule with this email already exist for the current id key?
                    for (DataSnapshot snapshot1: snapshot.getChildren()) {
                        // A match counts only if its id equals this device's id_key; rules with
                        // the same email but another id do not block the write.
                        if (snapshot1.child("id").getValue().toString().equals(sp.getString("id_key",""))) {

                            ruleExist=true;
                        }
                    }
                    if (!ruleExist) {
                        // push() generates a new unique key locally, so each added rule gets its
                        // own child.
                        String key=mDatabase.child("rules").push().getKey();
                        mDatabase.child("rules").child(key).setValue(rul)
                                .addOnCompleteListener(NewBaseDriveActivity.this, new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        loadRules();
                                    }
                                });
                    } else {
                        Toast.makeText(NewBaseDriveActivity.this, getString(R.string.email_exist), Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "writeNewRule: " + databaseError.getMessage());
                    Toast.makeText(NewBaseDriveActivity.this, getString(R.string.server_err), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
