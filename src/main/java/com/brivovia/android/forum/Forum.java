/*
 * Fragment that lists forum categories with their topic and message counts, fetched from the
 * server for the user's language and city. onAttach must run first, because every later step uses
 * activity. onCreateView does several jobs: it shows the rules dialog until the user agrees,
 * uploads local baby records once, builds the RecyclerView and requests the counts. The success
 * callback fills three parallel lists and appends one trailing rules row. ForumAdapter renders
 * from those lists and from the category string arrays. It uses the local FORUM table to remember
 * the topic total last opened per row, which drives a new-topics dot; the SharedPreferences flags
 * "agree" and "baby_info" persist the one-time steps.
 */
package com.brivovia.android.forum;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Divider;
import com.brivovia.android.Items.BabyInfo;
import com.brivovia.android.MainActivity;
import com.brivovia.android.R;
import com.brivovia.android.SearchableActivity;
import com.brivovia.android.Utils;
import com.brivovia.android.VolleyCallback;
import com.brivovia.android.VolleyCallbackError;
import com.brivovia.android.holders.ForumViewHolder;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forum extends Fragment {

    /**
     * Set in onAttach with a cast to MainActivity, so attaching to any other Activity type throws
     * ClassCastException.
     */
    MainActivity activity;
    TextView errorText;
    Gson gson;

    private View root;
    private DB db;
    private LinearLayout conn;
    Menu menu;

    private RequestQueue mRequestQueue;

    String[] categories, subCategories;
    RecyclerView recyclerView;
    ForumAdapter adapter;

    /**
     * Parses the BIRTH column of BABY rows, for example "2020-03-01", in the device's default time
     * zone.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private String BABY_URL = "http://forum-api.example/add_default_baby_info.php";

    /**
     * The callbacks reach the conn layout through this reference; if it has been cleared, they
     * skip the visibility change.
     */
    private WeakReference<LinearLayout> linearViewReference;
    VolleyCallback forumCallback;
    private VolleyCallbackError voll2;

    private SQLiteDatabase database;
    private SharedPreferences sp;

    /**
     * Sent as the lang query parameter: 2 when the default locale language is "ru", otherwise 1.
     */
    int language = 1;

    /**
     * messageCounts, topicCounts and videoCounts are parallel: index i holds server row i, and the
     * final index holds the appended rules row, so all three always have the same length.
     */
    ArrayList<Integer> messageCounts = new ArrayList<Integer>();
    ArrayList<Integer> topicCounts = new ArrayList<Integer>();
    ArrayList<Integer> videoCounts = new ArrayList<Integer>();
    ArrayList<BabyInfo> babyList;
    /**
     * Taken from the "user_id" preference, or 0 when absent; sent as id_user with the baby upload.
     */
    private int my_id;

    /**
     * True only when an active network exists and reports itself connected; false when there is no
     * active network.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity a;
        // activity is only assigned when the context is an Activity; the menu, view and adapter
        // code all dereference it.
        if (context instanceof Activity) {
            a = (Activity) context;
            activity = (MainActivity) a;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items already in the menu, so only the forum menu's items remain.
        menu.clear();
        this.menu = menu;
        inflater.inflate(R.menu.forum, menu);

        MenuItem itemR = menu.findItem(R.id.account);
        Drawable drawableRefresh = itemR.getIcon();
        // mutate() gives this icon its own state, so the white filter does not tint other
        // drawables loaded from the same resource.
        drawableRefresh.mutate();
        drawableRefresh.setColorFilter(ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN);
        itemR.setIcon(drawableRefresh);

        MenuItem item = menu.findItem(R.id.search);
        Drawable drawable = item.getIcon();
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.forum, container, false);
        activity.setTitle(getString(R.string.forum));

        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // Until the user presses agree in the rules dialog, it reappears each time the view is
        // created.
        if (!sp.getBoolean("agree", false)) {
            showRegulation();
        }
        my_id = sp.getInt("user_id", 0);

        conn = (LinearLayout) root.findViewById(R.id.conn);
        linearViewReference = new WeakReference<>(conn);

        DatabaseManager.initializeInstance(new DB(activity));
        // The queue survives view recreation while the fragment instance lives; onDestroy cancels
        // and stops it.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(activity);
        }

        errorText = (TextView) root.findViewById(R.id.err_text);

        //проверка на наличие иноформации о ребенке
        if (!sp.getBoolean("baby_info", false)) {

            babyList = new ArrayList<>();
            gson = new Gson();
            database = DatabaseManager.getInstance().openDatabase();
            // DEL<>1 keeps rows whose DEL is not 1; under SQL rules, rows with a NULL DEL are also
            // left out, because NULL<>1 is not true.
            Cursor cursor = database.query("BABY", null, "DEL<>1", null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    Date input_date;
                    try {
                        // The UTC Calendar round trip hands BabyInfo the same millisecond value
                        // that parse produced.
                        input_date = dateFormat.parse(cursor.getString(cursor.getColumnIndex("BIRTH")));
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        calendar.setTimeInMillis(input_date.getTime());
                        babyList.add(new BabyInfo(cursor.getString(cursor.getColumnIndex("NAME")),
                                calendar.getTimeInMillis(),
                                cursor.getInt(cursor.getColumnIndex("SEX"))));
                    } catch (ParseException e) {
                        // A row whose BIRTH fails to parse is skipped, and the remaining rows are
                        // still collected.
                        e.printStackTrace();
                    }
                }
                while (cursor.moveToNext());
            }

            cursor.close();
            // Paired with openDatabase above, so DatabaseManager can track its open connections.
            DatabaseManager.getInstance().closeDatabase();

            // With no qualifying rows, no request is sent and baby_info stays false, so the check
            // runs again on the next view creation.
            if (babyList.size() > 0) {
                StringRequest request = new StringRequest(Request.Method.POST, BABY_URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                JSONObject obj;
                                try {
                                    obj = new JSONObject(response);
                                    // getBoolean throws JSONException when "response" is missing,
                                    // and that is caught below; a false value also leaves the flag
                                    // unset, so the upload is retried later.
                                    boolean r = obj.getBoolean("response");
                                    if (r) {
                                        // commit writes synchronously, so the flag is stored
                                        // before this callback returns.
                                        sp.edit().putBoolean("baby_info", true).commit();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                try {
                                    // Shows Volley's message, falling back to the error's toString
                                    // when the message is null; any exception raised while showing
                                    // the toast is ignored.
                                    Toast.makeText(activity, error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {

                                }

                            }
                        }) {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new Hashtable<>();
                        String jsonArray = gson.toJson(babyList);
                        params.put("babys", jsonArray);
                        params.put("id_user", my_id + "");
                        return params;
                    }
                };
                // The shared tag lets onDestroy cancel this upload and the forum request with one
                // cancelAll call.
                request.setTag("My Tag");
                mRequestQueue.add(request);
            }
        }


        // Both arrays are indexed by adapter position, so each needs at least one entry per server
        // row plus one for the rules row.
        categories = getResources().getStringArray(R.array.cat_forum);
        subCategories = getResources().getStringArray(R.array.sub_cat_forum);

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new Divider(activity));

        if (Locale.getDefault().getLanguage().equals("ru")) {
            language = 2;
        } else {
            language = 1;
        }

        adapter = new ForumAdapter();
        recyclerView.setAdapter(adapter);

        // city is the "geonameid" preference, or 0 when no city is chosen; for example, a Russian
        // locale with no city gives lang=2&city=0.
        String forum_url = "http://forum-api.example/forum.php?lang=" + language
                + "&city=" + sp.getInt("geonameid", 0);
        // Rebuilds the three count lists from the response, then hides the progress bar and the
        // conn layout.
        forumCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                JSONObject post;
                try {
                    // The lists are cleared before refilling, so a repeated response replaces rows
                    // instead of appending them; an empty array leaves all three lists empty.
                    messageCounts.clear();
                    topicCounts.clear();
                    videoCounts.clear();
                    if (result.length() > 0) {
                        for (int i = 0; i < result.length(); i++) {
                            post = result.getJSONObject(i);

                            int mess = 0;
                            // isNull is true for a missing key as well as for JSON null, so either
                            // case counts as 0; a non-numeric value throws JSONException, which
                            // jumps to the catch and leaves the lists partly filled.
                            if (!post.isNull("mess")) {
                                mess = post.getInt("mess");
                            }
                            messageCounts.add(mess);

                            int topics = 0;
                            if (!post.isNull("topics")) {
                                topics = post.getInt("topics");
                            }
                            topicCounts.add(topics);

                            int vid = 0;
                            if (!post.isNull("vid")) {
                                vid = post.getInt("vid");
                            }
                            videoCounts.add(vid);
                        }

                        // Appends the rules row with 0 messages, 0 topics and a vid value of 12.
                        // For example, 12 server rows give 13 entries, and index 12 is the row
                        // that the adapter treats as last.
                        messageCounts.add(0);
                        topicCounts.add(0);
                        videoCounts.add(12);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs whether or not parsing succeeded, so the progress bar is hidden after any
                // successful HTTP response.
                LinearLayout linearView = linearViewReference.get();
                ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);

                if (linearView != null) {
                    linearView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed(String result) {
            }
        };

        voll2 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
                try {
                    // Only a 404 changes the error text. When networkResponse is null, as happens
                    // with no server reply, the NullPointerException is swallowed and the
                    // remaining steps still run.
                    if (error.networkResponse.statusCode == 404) {
                        errorText.setText(getString(R.string.server_err));
                    }
                } catch (Exception e) {

                }

                ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);

                // On failure the conn layout is made visible, while the success path hides it.
                LinearLayout linearView = linearViewReference.get();
                if (linearView != null) {
                    linearView.setVisibility(View.VISIBLE);
                }
            }
        };

        // forumCallback and voll2 are handed to the Utils listener wrappers together with the
        // activity.
        JsonArrayRequest request = new JsonArrayRequest(forum_url, new Utils.SListener(activity, forumCallback), new Utils.SListenerError(activity, voll2));
        request.setTag("My Tag");
        mRequestQueue.add(request);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancelAll by tag covers both requests this fragment queued; stop then halts the queue's
        // dispatch threads.
        mRequestQueue.cancelAll("My Tag");
        mRequestQueue.stop();

        // Releases the adapter and callbacks once the fragment is destroyed.
        recyclerView = null;
        adapter = null;
        forumCallback = null;
        voll2 = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.search:
                startActivity(new Intent(activity, SearchableActivity.class));
                return true;
            case R.id.account:
                Bundle bundle = new Bundle();

                Intent intent = new Intent(activity, UserProfile.class);
                // Opens the signed-in user's own profile with flag true; PostOptionsListener opens
                // other users' profiles with flag false.
                bundle.putInt("id", sp.getInt("user_id", 0));
                bundle.putBoolean("flag", true);
                intent.putExtras(bundle);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Renders one row per videoCounts entry and reads categories, subCategories and the count
     * lists at the same index.
     */
    public class ForumAdapter extends RecyclerView.Adapter<ForumViewHolder> {

        @Override
        public ForumViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View v = LayoutInflater.from(activity).inflate(R.layout.item_forum, parent, false);
            return new ForumViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ForumViewHolder holder, final int position) {

            holder.title.setText(categories[position]);
            if (position == 0) {
                // The location suffix is added only when country_name is non-empty; for example,
                // city "Lyon" and country "France" give "Title (Lyon, France)".
                if (!sp.getString("country_name", "").equals("")) {
                    holder.title.setText(categories[position] + " (" + sp.getString("city_name", "") + ", " + sp.getString("country_name", "") + ")");
                }
            }
            holder.subtitle.setText(subCategories[position]);
            holder.topics.setText(String.valueOf(topicCounts.get(position)) + "");
            holder.mess.setText(String.valueOf(messageCounts.get(position)) + "");

            // The last row is the rules row, so its topic count and icon are hidden.
            if (position == videoCounts.size() - 1) {
                holder.topics.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.topics.setVisibility(View.VISIBLE);

                holder.icon.setVisibility(View.VISIBLE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no city chosen (geonameid 0), tapping the city row asks MainActivity to
                    // pick a city instead of opening it.
                    if (position == 0 && sp.getInt("geonameid", 0) == 0) {
                        activity.dialog_city();
                    } else {
                        if (position == videoCounts.size() - 1) {
                            showRegulation();
                        } else {
                            // Records the current topic total as seen for this row; the dot check
                            // below compares against it on later binds.
                            database = DatabaseManager.getInstance().openDatabase();
                            ContentValues cv = new ContentValues();

                            cv.put("VID", position);
                            cv.put("TOTAL", topicCounts.get(position));

                            // update returns the number of affected rows, and 0 means no row
                            // exists yet for this VID, so one is inserted.
                            if (database.update("FORUM", cv, "VID=?", new String[]{position + ""}) == 0) {
                                database.insert("FORUM", null, cv);
                            }

                            DatabaseManager.getInstance().closeDatabase();

                            SelectedCat fragment = null;
                            try {
                                // The category is identified by the server's vid value, not by the
                                // position; if newInstance throws, the exception is printed and
                                // fragment stays null.
                                fragment = SelectedCat.newInstance(videoCounts.get(position), sp.getInt("geonameid", 0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            FragmentManager fragmentManager = getFragmentManager();
                            // Adding the transaction to the back stack lets Back return to this
                            // list.
                            fragmentManager.beginTransaction().replace(R.id.container, fragment)
                                    .addToBackStack(null).commit();
                        }
                    }
                }
            });
            // The dot is hidden for zero topics. Otherwise it shows when no total is stored or the
            // stored total is lower: stored 5 against 7 current shows it, and after a click stores
            // 7 it is hidden.
            if (topicCounts.get(position) == 0) {
                holder.dotted.setVisibility(View.GONE);
            } else {
                database = DatabaseManager.getInstance().openDatabase();
                Cursor cursor = database.query("FORUM", null, "VID=" + position, null, null, null, null);
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(cursor.getColumnIndex("TOTAL")) >= topicCounts.get(position))
                        holder.dotted.setVisibility(View.GONE);
                    else
                        holder.dotted.setVisibility(View.VISIBLE);
                } else {
                    holder.dotted.setVisibility(View.VISIBLE);
                }
                cursor.close();
                DatabaseManager.getInstance().closeDatabase();
            }

            // Sets the icon and tint for positions 0 to 12; other positions get no icon change
            // here.
            switch (position) {
                case 0:
                    // MULTIPLY blends the color into the existing background shape instead of
                    // replacing it.
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_orange_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_location);
                    break;
                case 1:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_blue_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_10);
                    break;
                case 2:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_red_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_46);
                    break;
                case 3:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_cyan_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_52);
                    break;
                case 4:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_amber_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_parent);
                    break;
                case 5:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_purple_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_cap);
                    break;
                case 6:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_green_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_32);
                    break;
                case 7:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_pink_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_man_girl);
                    break;
                case 8:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_light_blue_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_preg);
                    break;
                case 9:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_amber_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_smile);
                    break;
                case 10:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_brown_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_29);
                    break;
                case 11:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_indigo_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_tool);
                    break;
                case 12:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_orange_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_regulation);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Includes the trailing rules row, and is 0 until the first successful response fills
            // the lists.
            return videoCounts.size();
        }
    }

    /**
     * Reads the "regulation" asset, shows it as HTML in a dialog, and picks the buttons from the
     * "agree" preference.
     */
    final void showRegulation() {
        try {
            InputStream inputStream;
            inputStream = activity.getAssets().open("regulation");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                // Copies the asset one byte at a time until read returns -1 at end of stream.
                for (int ctr; (ctr = inputStream.read()) != -1; ) {
                    byteArrayOutputStream.write(ctr);
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            // toString decodes the bytes with the platform default charset before they are parsed
            // as HTML.
            alertDialogBuilder.setMessage(Html.fromHtml(byteArrayOutputStream.toString()));
            // Before agreement, agreeing stores the flag and refusing finishes the activity; after
            // agreement, only an OK button that does nothing is shown.
            if (!sp.getBoolean("agree", false)) {
                alertDialogBuilder.setPositiveButton(getString(R.string.agree), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        sp.edit().putBoolean("agree", true).commit();
                    }
                });
                alertDialogBuilder.setNegativeButton(getString(R.string.no_agree), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        activity.finish();
                    }
                });
            } else {
                alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
            }

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
