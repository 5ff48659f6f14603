/*
 * Hosts the drawer navigation. onCreate applies the night-mode pref, sets up the toolbar and
 * drawer, opens the first menu section on a fresh start and routes the launch intent; onNewIntent
 * routes later intents the same way. onNavigationItemSelected either swaps a fragment into the
 * container or starts a separate activity or PDF report. onActivityResult stores the signed-in
 * Google account in prefs and hands it to the inherited sync methods. dialog_city and searchCity
 * look places up through a Volley queue that is created on first use and stopped in onDestroy.
 */
package com.brivovia.android;

import android.content.DialogInterface;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brivovia.android.forum.Forum;
import com.brivovia.android.forum.ForumMessage;
import com.brivovia.android.forum.SelectedCat;
import com.brivovia.android.schedule.TodaySchedule;
import com.brivovia.android.pdf.R_Medical;
import com.brivovia.android.pdf.R_Milestones;
import com.brivovia.android.pdf.R_Notes;
import com.brivovia.android.pdf.R_Teeth;
import com.brivovia.android.pdf.R_Weight;
import com.brivovia.android.sync.SyncHelper;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's main screen: a drawer of sections whose fragments go into R.id.container. It also
 * completes the Google sign-in that SyncHelper.signIn() starts.
 */
public class MainActivity extends SyncHelper implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Matched in onActivityResult; a sign-in result is handled only if it was started with this
     * same request code.
     */
    private static final int RC_SIGN_IN = 9001;
    public NavigationView navigationView;
    public FragmentManager fragmentManager;
    private DrawerLayout drawer;
    private SharedPreferences sp;
    /**
     * Created by the first city search and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate because the night mode has to be set before that call applies
        // it.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // night mode from pref "mode" (0 light, 1 dark, else auto), set before super.onCreate applies it
        if (sp.getInt("mode", 0) == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (sp.getInt("mode", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Constants.android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The time of this launch, in milliseconds, under last_enter.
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

        // Only on a fresh start: after recreation the fragment manager restores the container, and
        // re-routing the intent would open its section a second time.
        if (savedInstanceState == null) {
            onNavigationItemSelected(navigationView.getMenu().getItem(0));
            handleIntent(getIntent());
        }

        // first run: no Google account chosen and the wizard never completed (it stores accountName,
        // which a sign-out clears again)
        if (sp.getString("drive", "").equals("") && sp.getString("accountName", "").equals("")) {
            // Runs after the setup above, so the first section has already been created when the
            // wizard replaces this screen.
            startActivity(new Intent(this, Wizard.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending geonames requests so that no callback arrives after the activity is gone.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Routes the new intent the same way as the launch intent; getIntent() is not updated
        // here.
        handleIntent(intent);
    }

    /**
     * Notification taps: "post" opens the articles, or with extra id_post that forum post; the
     * players' notifications open the screen of the player, the schedule widget today's schedule.
     */
    private void handleIntent(Intent intent) {
        if ("post".equals(intent.getAction())) {
            String idPost = intent.getStringExtra("id_post");
            // Example: id_post "42" opens the forum section and then ForumMessage on top of it;
            // without id_post only the articles section (nav_pin) opens.
            onNavigationItemSelected(navigationView.getMenu().findItem(idPost == null ? R.id.nav_pin : R.id.nav_forum));
            if (idPost != null) startActivity(new Intent(this, ForumMessage.class).putExtra("id_post", idPost));
        }
        // Stays 0 for any other action, so nothing more changes; the post action matches none of
        // these.
        int section = 0;
        if ("com.com.brivovia.action.main".equals(intent.getAction())) section = R.id.nav_music;
        else if ("com.com.brivovia.action.story".equals(intent.getAction())) section = R.id.nav_stories;
        else if ("white_noise".equals(intent.getAction())) section = R.id.nav_white_noise;
        else if ("widget".equals(intent.getAction())) section = R.id.nav_schedule;
        if (section != 0) onNavigationItemSelected(navigationView.getMenu().findItem(section));
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Stays null for sections that start an activity or a report.
        Fragment fragment = null;
        switch (item.getItemId()) {
            // one case a section: its fragment, or the activity it opens
            case R.id.nav_pin:
                fragment = new Pin();
                break;
            case R.id.nav_forum:
                fragment = new Forum();
                break;
            case R.id.nav_log:
                fragment = new Explore();
                break;
            case R.id.nav_schedule:
                fragment = new TodaySchedule();
                break;
            case R.id.nav_statistic:
                // Sections that are separate activities return false, so the drawer item is not
                // checked and the title stays as it was.
                startActivity(new Intent(this, Statistic.class));
                drawer.closeDrawer(GravityCompat.START);
                return false;
            case R.id.nav_growth:
                startActivity(new Intent(this, Weight.class));
                drawer.closeDrawer(GravityCompat.START);
                return false;
            case R.id.nav_teeth:
                startActivity(new Intent(this, Teeth.class));
                drawer.closeDrawer(GravityCompat.START);
                return false;
            case R.id.nav_report_medical:
            case R.id.nav_report_milestones:
            case R.id.nav_report_teeth:
            case R.id.nav_report_growth:
            case R.id.nav_report_notes:
                // All five report ids share this branch; makeReport picks the report class.
                makeReport(item.getItemId());
                drawer.closeDrawer(GravityCompat.START);
                return false;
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
            // replace without addToBackStack, so Back from any section leaves the activity rather
            // than returning to the previous one.
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }
        // Also runs for ids with no case: they are checked and titled, but the container keeps its
        // fragment.
        item.setChecked(true);
        setTitle(item.getTitle());
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /** Writes the chosen report under /Rainbow/Reports; each report opens its PDF in a viewer. */
    private void makeReport(int id) {
        // The folder is created before any report writes into it.
        Constants.create_folder();
        // Any id other than the first four produces the notes report.
        if (id == R.id.nav_report_medical) new R_Medical(this);
        else if (id == R.id.nav_report_milestones) new R_Milestones(this);
        else if (id == R.id.nav_report_teeth) new R_Teeth(this);
        else if (id == R.id.nav_report_growth) new R_Weight(this);
        else new R_Notes(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is shut.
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
                // A cancelled or failed sign-in throws ApiException; only its status code is
                // logged and the prefs stay unchanged.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                // An account with no photo is stored as empty text; logout is reset to false and
                // google_acc set to true.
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

    /**
     * The forum's city: a place name typed in is looked up on geonames, and the place picked from
     * the answers is kept (prefs geonameid, city_name, country_name); its forum feed opens.
     */
    public void dialog_city() {
        final View layout = getLayoutInflater().inflate(R.layout.dialog_live_city, null);
        new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The typed place name is trimmed before it is searched.
                        searchCity(((EditText) layout.findViewById(R.id.city)).getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    final void searchCity(final String text) {
        String url;
        try {
            // The query is URL-encoded; at most 10 rows come back, labelled in the device's
            // language.
            url = "http://api.geonames.org/searchJSON?formatted=true&q=" + URLEncoder.encode(text, "UTF-8")
                    + "&maxRows=10&lang=" + Locale.getDefault().getLanguage() + "&username=YOUR_GEONAMES_USERNAME&cities=cities1000";
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported in Java, so this return is not expected to run.
            return;
        }
        // Created once and reused by later searches until onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());
        // Volley delivers both callbacks on the main thread, so the toast and dialogs are built
        // there directly.
        requestQueue.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray places = response.getJSONArray("geonames");
                    // No matches: a toast shows the typed text followed by the not-found message,
                    // and no list opens.
                    if (places.length() == 0) {
                        Toast.makeText(MainActivity.this, text + getString(R.string.city_not_found), Toast.LENGTH_LONG).show();
                        return;
                    }
                    final List<JSONObject> found = new ArrayList<>();
                    // names[i] labels found[i], so the index picked in the list selects the
                    // matching place object.
                    String[] names = new String[places.length()];
                    for (int i = 0; i < places.length(); i++) {
                        JSONObject place = places.getJSONObject(i);
                        found.add(place);
                        // A missing adminName1 gives empty text, so that label ends with ", "; a
                        // missing countryName or name throws, and the whole list is dropped
                        // without a dialog.
                        names[i] = place.getString("countryName") + ", " + place.getString("name") + ", " + place.optString("adminName1");
                    }
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.choise_list)
                            .setItems(names, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    JSONObject place = found.get(which);
                                    // optInt gives 0 when geonameId is absent, and that 0 is
                                    // stored and used for the feed.
                                    sp.edit().putInt("geonameid", place.optInt("geonameId"))
                                            .putString("city_name", place.optString("name"))
                                            .putString("country_name", place.optString("countryName")).commit();
                                    // An already shown city feed is popped first so that repeated
                                    // picks do not pile up; the new feed goes on the back stack,
                                    // so Back returns to the section beneath it.
                                    if (fragmentManager.findFragmentById(R.id.container) instanceof SelectedCat) {
                                        fragmentManager.popBackStack();
                                    }
                                    fragmentManager.beginTransaction()
                                            .replace(R.id.container, SelectedCat.newInstance(0, place.optInt("geonameId")))
                                            .addToBackStack(null).commit();
                                }
                            })
                            .show();
                } catch (JSONException e) {
                    // A malformed answer is only printed; the user sees no message.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any request failure, whether no network or a server error, shows the same
                // no-connection toast.
                Toast.makeText(MainActivity.this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
            }
        }));
    }
}
