package com.brivovia.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.brivovia.android.sync.SyncHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;

import java.util.Calendar;

/**
 * The app's main screen: a drawer of sections whose fragments go into R.id.container. It also
 * completes the Google sign-in that SyncHelper.signIn() starts.
 */
public class MainActivity extends SyncHelper implements NavigationView.OnNavigationItemSelectedListener {
    private static final int RC_SIGN_IN = 9001;
    public NavigationView navigationView;
    public FragmentManager fragmentManager;
    private DrawerLayout drawer;
    private SharedPreferences sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        Constants.android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        sp.edit().putLong("last_enter", Calendar.getInstance().getTimeInMillis()).commit();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        fragmentManager = getSupportFragmentManager();

        if (savedInstanceState == null) {
            onNavigationItemSelected(navigationView.getMenu().getItem(0));
            handleIntent(getIntent());
        }

        // first run: no Google account chosen and the wizard never completed (it stores accountName)
        if (sp.getString("drive", "").equals("") && sp.getString("accountName", "").equals("")) {
            startActivity(new Intent(this, Wizard.class));
            finish();
        }
    }

    /** Taps on the players' notifications open the screen of the player. */
    private void handleIntent(Intent intent) {
        int section = 0;
        if ("com.com.brivovia.action.main".equals(intent.getAction())) section = R.id.nav_music;
        else if ("com.com.brivovia.action.story".equals(intent.getAction())) section = R.id.nav_stories;
        else if ("white_noise".equals(intent.getAction())) section = R.id.nav_white_noise;
        if (section != 0) onNavigationItemSelected(navigationView.getMenu().findItem(section));
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Fragment fragment = null;
        switch (item.getItemId()) {
            // one case a section: its fragment, or the activity it opens
            case R.id.nav_settings:
                fragment = new SettingsFragment2();
                break;
            case R.id.nav_help:
                startActivity(new Intent(this, Help.class));
                drawer.closeDrawer(GravityCompat.START);
                return false;
            case R.id.nav_music:
                fragment = new Music();
                break;
            case R.id.nav_white_noise:
                fragment = new Zvuki();
                break;
            case R.id.nav_stories:
                fragment = new ListStory();
                break;
            case R.id.nav_poems:
                fragment = new Poem();
                break;
        }
        if (fragment != null) {
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }
        item.setChecked(true);
        setTitle(item.getTitle());
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                sp.edit().putString("drive", account.getEmail())
                        .putString("acc_id", account.getId())
                        .putString("display_name", account.getDisplayName())
                        .putString("photo", account.getPhotoUrl() == null ? "" : account.getPhotoUrl().toString())
                        .putBoolean("google_acc", true)
                        .putBoolean("logout", false).commit();
                firebaseAuthWithGoogle(account);
                send_user();
            } catch (ApiException e) {
                Log.e("tag_app", "sign-in failed: " + e.getStatusCode());
            }
        }
    }
}
