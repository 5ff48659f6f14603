/*
 * Builds a Google account credential for Drive and, when started with the "recover" extra set to
 * true, runs MakeRequestTask with it; without that flag it closes once its permissions are held.
 * The credential uses OAuth2 with the scopes in SCOPES and exponential backoff. Its account is the
 * device account whose name equals the "drive" preference. The same account lookup runs in
 * onCreate, after the permission result and after a successful result for request 1001.
 * WRITE_EXTERNAL_STORAGE and GET_ACCOUNTS are both required; if either is missing they are
 * requested with code 1003, and a refusal stores false under "g_drive" and closes the activity.
 */
package com.brivovia.android;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.brivovia.android.task.MakeRequestTask;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;

public class GoogleDrive extends AppCompatActivity {
    /**
     * Access scopes asked of the selected account, passed to the credential as a list.
     */
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/drive.appdata", "https://www.googleapis.com/auth/drive.metadata", "https://www.googleapis.com/auth/drive" };
    private GoogleAccountCredential mCredential;
    private ProgressDialog mProgress;
    private SharedPreferences sp;
    private Bundle extras;
    /**
     * Stays false when the intent has no extras or no "recover" key.
     */
    boolean recover = false;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.google_drive);
        extras = getIntent().getExtras();
        if (extras != null) {
            recover = extras.getBoolean("recover", false);
        }
        mProgress = new ProgressDialog(this);
        mProgress.setCancelable(false);
        mProgress.setMessage(getString(R.string.please_wait));
        sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());
        AccountManager mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager.getAccounts();
        // Every account is checked and each match is selected, so the last match wins; with no
        // match, no account is selected.
        for (Account account : accounts) {
            if (sp.getString("drive", "").equals(account.name) ) {
                mCredential.setSelectedAccount(account);
            }
        }
        Constants.create_folder();
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)) {
            // With both permissions already granted, recover mode starts the restore at once;
            // otherwise the activity has nothing more to do and closes.
            if (recover) {
                //recover from google drive
                new MakeRequestTask(mCredential, this).execute();
            } else {
                finish();
            }
        } else {
            // The request lists GET_ACCOUNTS first and WRITE_EXTERNAL_STORAGE second, and
            // grantResults follows that order.
            ActivityCompat.requestPermissions(GoogleDrive.this, new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1003: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    AccountManager mAccountManager = AccountManager.get(this);
                    Account[] accounts = mAccountManager.getAccounts();
                    for (Account account : accounts) {
                        if (sp.getString("drive", "").equals(account.name) ) {
                            mCredential.setSelectedAccount(account);
                        }
                    }
                    // In recover mode the restore from Drive starts now.
                    if (!recover) {
                        finish();
                    } else {
                        new MakeRequestTask(mCredential, this).execute();
                    }
                } else {
                    // Clearing "g_drive" records the refusal in the shared preferences before the
                    // activity closes.
                    sp.edit().putBoolean("g_drive", false).commit();
                    finish();
                    // permission denied
                }
                return;
            }
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // When request 1001 comes back OK, the account lookup runs again; outside recover mode
            // the activity then closes, while in recover mode it stays open without starting a
            // task. Any other result closes it.
            case 1001:
                if (resultCode == Activity.RESULT_OK) {
                    AccountManager mAccountManager = AccountManager.get(this);
                    Account[] accounts = mAccountManager.getAccounts();
                    for (Account account : accounts) {
                        if (sp.getString("drive", "").equals(account.name) ) {
                            mCredential.setSelectedAccount(account);
                        }
                    }
                    if (!recover)
                        finish();
                } else {
                    finish();
                }
                break;
        }
    }
}
