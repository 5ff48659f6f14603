package com.brivovia.android;

import android.os.Bundle;

/**
 * Settings screen of the older preference-based layout: hosts SettingsFragment and lends it the
 * Drive credential (mCredential) and signOut() of NewBaseDriveActivity.
 */
public class Settings extends NewBaseDriveActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.settings));
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
