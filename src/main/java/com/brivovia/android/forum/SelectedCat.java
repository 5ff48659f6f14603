/*
 * Shows a paged, pull-to-refresh list of forum posts for one category or, when the category id is
 * 0, for the user's city, and lets the user subscribe to push notifications for it. Every load
 * goes through loadPosts, which requests a JSON array of posts, appends each post to the shared
 * items list and advances lastTime to the last post's change time so the next request continues
 * from there. The adapter renders that same list, and scrolling near its end triggers the next
 * page. The loading flag stops a second page request from starting while one is in flight.
 * Notification state is kept in the FORUM_NOTIFI table, and the options menu icon mirrors it.
 */
package com.brivovia.android.forum;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Divider;
import com.brivovia.android.Items.ItemCat;
import com.brivovia.android.MainActivity;
import com.brivovia.android.R;
import com.brivovia.android.SearchableActivity;
import com.brivovia.android.WrapContentLinearLayoutManager;
import com.brivovia.android.dialogs.AddPost;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs the "vid" (category) and "city" arguments set by newInstance; a vid of 0 switches the
 * screen to city mode, which changes the title, the notification topic and the settings menu item.
 */
public class SelectedCat extends Fragment {

    MainActivity activity;
    private View root;
    private RequestQueue mRequestQueue;
    Menu menu;
    private Gson gson;
    private String[] titles;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout conn;
    RecyclerView list;
    private LinearLayoutManager mManager;
    private Adapter adapter;
    /**
     * Cleared to false when scrolling starts a page request and set back to true when a response
     * or error arrives, so only one scroll-triggered request runs at a time.
     */
    private boolean loading = true;
    int totalItems;
    int firstVisible;
    int visibleCount;
    private int my_id;
    // 2 for Russian, 1 otherwise
    int language=1;
    /**
     * Filled from the arguments in onCreateView and sent with every post request and new-post
     * intent.
     */
    int categoryId, cityId;
    SQLiteDatabase db;
    private SharedPreferences sp;
    // subscribed for notification
    boolean subscribed = false;
    /**
     * Shared between loadPosts, which appends to it, and the adapter, which reads it by position;
     * a refresh clears it before reloading.
     */
    ArrayList<ItemCat> items = new ArrayList<ItemCat>();
    // data for download forum posts
    long lastTime=0;

    public SelectedCat() {}

    /**
     * Stores the category id under "vid" and the city id under "city"; onCreateView and the menu
     * code read them back under those keys.
     */
    public static SelectedCat newInstance(int vid, int cityId) {
        SelectedCat fragment = new SelectedCat();
        Bundle args = new Bundle();
        args.putInt("vid", vid);
        args.putInt("city", cityId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any hosting Activity must be a MainActivity, because the cast would otherwise throw; other
     * contexts leave activity unset.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (MainActivity) context;
        }
    }

    /**
     * Seconds since the epoch, the same unit as lastTime and the post timestamps.
     */
    static long currentTimeSeconds() {
        return Calendar.getInstance().getTimeInMillis()/1000;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_cat, menu);
        this.menu = menu;

        MenuItem notification = menu.findItem(R.id.notifi);
        Drawable drawable = notification.getIcon();
        db = DatabaseManager.getInstance().openDatabase();
        // A FORUM_NOTIFI row with VID=1 and ID_POST equal to the category id means the user is
        // subscribed; the row's presence alone sets the icon and the subscribed flag.
        Cursor c_notifi = db.query("FORUM_NOTIFI", null, "VID=1 AND ID_POST=?", new String[]{categoryId+""}, null, null, null);
        if (c_notifi.moveToFirst()) {
            drawable = getResources().getDrawable(R.drawable.ic_notifications_active_black_24dp);
            // mutate() gives this drawable its own state, so the white tint does not change other
            // users of the same icon resource.
            drawable.mutate().setColorFilter(ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN);
            notification.setIcon(drawable);
            subscribed = true;
        } else {
            subscribed = false;
            drawable = getResources().getDrawable(R.drawable.ic_notifications_off_black_24dp);
            drawable.mutate().setColorFilter(ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN);
            notification.setIcon(drawable);
        }
        c_notifi.close();
        DatabaseManager.getInstance().closeDatabase();

        Drawable mIcon = menu.findItem(R.id.search).getIcon();
        mIcon.mutate().setColorFilter(ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN);

        MenuItem item = menu.findItem(R.id.sett);
        mIcon = item.getIcon();
        mIcon.mutate().setColorFilter(ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN);
        item.setIcon(mIcon);
        // The settings item, which opens the city dialog, stays visible only in city mode (vid 0).
        if (getArguments().getInt("vid",0) != 0) item.setVisible(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.notifi:
                // Toggles the subscription. Turning it off removes the stored rows and their
                // topics; turning it on stores a row and subscribes to a topic built from the
                // language and category, or from the saved geonameid in city mode.
                if(subscribed){
                    subscribed = false;
                    MenuItem notification = menu.findItem(R.id.notifi);
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_notifications_off_black_24dp);
                    drawable.mutate().setColorFilter(ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN);
                    notification.setIcon(drawable);
                    Toast.makeText(getContext(), getString(R.string.notification_inactiv), Toast.LENGTH_LONG).show();
                    db = DatabaseManager.getInstance().openDatabase();
                    Cursor c_notifi = db.query("FORUM_NOTIFI", null, "VID=1 AND ID_POST=?", new String[]{categoryId+""}, null, null, null);
                    if (c_notifi.moveToFirst()) {
                        do {
                            // For each stored row, the topic is rebuilt from that row's columns
                            // and unsubscribed before all matching rows are deleted, so a topic
                            // saved under another language is still dropped.
                            if (categoryId == 0) FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/post_city_" + sp.getInt("geonameid", 0));
                            else FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/post_" + c_notifi.getInt(4) + "_" + c_notifi.getInt(1) + "_" + c_notifi.getInt(2));
                        }while (c_notifi.moveToNext());
                        db.delete("FORUM_NOTIFI", "VID=1 AND ID_POST="+categoryId, null);
                    }
                    c_notifi.close();
                    DatabaseManager.getInstance().closeDatabase();

                } else {
                    subscribed = true;
                    MenuItem notification = menu.findItem(R.id.notifi);
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_notifications_active_black_24dp);
                    drawable.mutate().setColorFilter(ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN);
                    notification.setIcon(drawable);
                    Toast.makeText(activity, getString(R.string.notification_activ), Toast.LENGTH_LONG).show();

                    db = DatabaseManager.getInstance().openDatabase();
                    ContentValues values = new ContentValues();
                    values.put("VID", 1);
                    values.put("ID_POST", categoryId);
                    // LANG is saved with the row so the language-specific topic can be rebuilt
                    // later for unsubscribing.
                    values.put("LANG", language);
                    db.insert("FORUM_NOTIFI", null, values);
                    DatabaseManager.getInstance().closeDatabase();

                    if (categoryId == 0) FirebaseMessaging.getInstance().subscribeToTopic("/topics/post_city_" + sp.getInt("geonameid", 0));
                    else FirebaseMessaging.getInstance().subscribeToTopic("/topics/post_"+language+"_1_"+categoryId);
                }
                return true;
            case R.id.search:
                startActivity(new Intent(getContext(), SearchableActivity.class));
                return true;
            case R.id.sett:
                // check if internet online
                if (!((MainActivity)getContext()).isDeviceOnline()) Toast.makeText(getContext(), getString(R.string.no_conn), Toast.LENGTH_LONG).show();
                else ((MainActivity)getContext()).dialog_city();
                return true;
            default:
                return false;
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.list_forum_cat, container, false);

        sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        titles = getResources().getStringArray(R.array.cat_forum);
        // Also fixes the "l" parameter of every request and the notification topic for the life of
        // the view.
        if( Locale.getDefault().getLanguage().equals("ru") ) language = 2; else language = 1;

        if (getArguments() != null) {
            categoryId = getArguments().getInt("vid",0);
            cityId = getArguments().getInt("city",0);
            // In category mode the title is the category name taken by index from cat_forum; in
            // city mode it is the saved city name, or the generic city string if none is saved.
            this.activity.setTitle((categoryId != 0) ? titles[getArguments().getInt("vid",0)] : sp.getString("city_name", getString(R.string.city)));
        }
        // get userID
        my_id = sp.getInt("user_id", 0);

        mRequestQueue = Volley.newRequestQueue(this.activity);
        gson = new Gson();
        // Initializes the shared DatabaseManager whose instance the notification menu code opens
        // and closes.
        DatabaseManager.initializeInstance(new DB(this.activity));

        conn = root.findViewById(R.id.conn);

        list = root.findViewById(R.id.list);
        // The wrapping manager is also the source of the counts the scroll listener uses to detect
        // the list end.
        mManager = new WrapContentLinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(mManager);
        list.setHasFixedSize(true);
        list.addItemDecoration(new Divider(this.activity));

        mSwipeRefreshLayout = root.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this.activity, R.color.blue300),
                ContextCompat.getColor(this.activity, R.color.lgreen300),
                ContextCompat.getColor(this.activity, R.color.amber300),
                ContextCompat.getColor(this.activity, R.color.red300));
        // A pull starts over from the current time: items are emptied, lastTime becomes now and
        // the list jumps to the top before the reload.
        mSwipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                items.clear();
                lastTime = currentTimeSeconds();
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);
                list.scrollToPosition(0);
                loadPosts();
            }
        });
        // Shows the spinner right away for the first load below; loadPosts turns it off when a
        // response or error arrives.
        mSwipeRefreshLayout.setRefreshing(true);

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls (dy > 0) can start a page load.
                if (dy > 0) {
                    visibleCount = mManager.getChildCount();
                    totalItems = mManager.getItemCount();
                    firstVisible = mManager.findFirstVisibleItemPosition();
                    // More than 49 items means at least one full page has loaded. For example,
                    // with 50 items, 8 children shown and the first visible at 42, 8 + 42 >= 50,
                    // so the next page is requested.
                    if (loading && items.size() > 49 && (visibleCount + firstVisible) >= totalItems) {
                        loading = false;
                        loadPosts();
                    }
                }
            }
        });

        // The request is asynchronous and its callback runs later on the main thread, by which
        // point the adapter assigned below is set.
        loadPosts();
        adapter = new Adapter();
        list.setAdapter(adapter);

        // fab
        FloatingActionButton fab = root.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putInt("vid", categoryId);
                args.putInt("city", cityId);
                Intent i = new Intent(activity, AddPost.class);
                i.putExtras(args);
                startActivity(i);
            }
        });
        // The add_article view reuses the FAB's click handling, so both open AddPost with the same
        // vid and city.
        root.findViewById(R.id.add_article).setOnClickListener(v -> fab.performClick());

        return root;
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        list.setAdapter(null);
        // Drops every queued or in-flight request, so no callback touches this fragment's views
        // after it is destroyed.
        mRequestQueue.cancelAll(request -> true);
        mRequestQueue.stop();
        mRequestQueue.cancelAll(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The "update" preference flag forces a full reload from lastTime 0. commit() clears it
        // synchronously, so the next resume does not reload again.
        if(sp.getBoolean("update", false)){
            items.clear();
            adapter.notifyDataSetChanged();
            lastTime = 0;
            loadPosts();
            sp.edit().putBoolean("update", false).commit();
        }
    }

    /**
     * Builds the request from the category, city, lastTime cursor and language, then appends the
     * returned posts to items in order.
     */
    final void loadPosts () {

        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setRefreshing(true);
        String url =  "https://forum.example/get_posts.php?k="+categoryId+"&city="+cityId+"&d="+lastTime+"&l="+language;
        JsonArrayRequest postReq = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                try {
                    if (response.length() > 0) {
                        for (int i = 0; i < response.length(); i++) {

                            JSONObject elem = response.getJSONObject(i);

                            // Each field defaults to 0 or an empty string, so any null or missing
                            // key in a post is tolerated.
                            int mess = 0, status = 0, gusi_type = 0, anonym = 0, pin = 0, id = 0, id_user = 0;
                            String title = "", descr = "", imgs = "", name_change = "", user_change = "", user_avatar = "", code_baby = "", city = "", like_data = "", thank_data = "";
                            long date_created = 0, last_change = 0;
                            if(!elem.isNull("mess")) mess = elem.getInt("mess");
                            if(!elem.isNull("status")) status = elem.getInt("status");
                            if(!elem.isNull("total_thanks")) gusi_type = elem.getInt("total_thanks");
                            // The location is shown only when both parts are present and
                            // non-empty, e.g. country "A" and city "B" give "A, B".
                            if(!elem.isNull("city") && !elem.isNull("country") && !elem.getString("country").equals("") && !elem.getString("city").equals(""))
                                city = elem.getString("country")+", "+elem.getString("city");
                            if(!elem.isNull("anonym")) anonym = elem.getInt("anonym");
                            if(!elem.isNull("pin")) pin = elem.getInt("pin");
                            if(!elem.isNull("imgs")) imgs = elem.getString("imgs");
                            if(!elem.isNull("name_change")) name_change = elem.getString("name_change");
                            if(!elem.isNull("name")) user_change = elem.getString("name");
                            if(!elem.isNull("avatar_link")) user_avatar = elem.getString("avatar_link");
                            if(!elem.isNull("baby_info")) code_baby = elem.getString("baby_info");
                            if(!elem.isNull("id")) id = elem.getInt("id");
                            if(!elem.isNull("id_user")) id_user = elem.getInt("id_user");
                            if(!elem.isNull("title")) title = elem.getString("title");
                            if(!elem.isNull("descr")) descr = elem.getString("descr");
                            if(!elem.isNull("date_created")) date_created = elem.getLong("date_created");
                            if(!elem.isNull("last_change")) last_change = elem.getLong("last_change");
                            if(!elem.isNull("like_data")) like_data = elem.getString("like_data");
                            if(!elem.isNull("thank_data")) thank_data = elem.getString("thank_data");

                            items.add(new ItemCat(id, title, descr, imgs, name_change, categoryId, cityId, id_user,
                                    date_created, last_change, anonym, mess, user_change, user_avatar, code_baby, pin, gusi_type, status, city, like_data, thank_data));

                            // next page is requested from the last change time
                            lastTime = last_change;

                        }
                        // dismiss update
                        adapter.notifyDataSetChanged();
                        conn.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                        loading = true;
                    } else {
                        ((TextView)root.findViewById(R.id.no)).setVisibility(View.VISIBLE);
                        try {
                            mSwipeRefreshLayout.setRefreshing(false);
                        } catch (Exception ignored){}
                    }
                } catch (JSONException e) {
                    // Posts parsed before the failing element stay in items and are shown; loading
                    // is re-armed so scrolling can retry.
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(false);
                    loading = true;
                }
                ((TextView)root.findViewById(R.id.no)).setVisibility((items.size() > 0) ? View.GONE : View.VISIBLE);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((TextView)root.findViewById(R.id.no)).setVisibility(View.GONE);
                conn.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
                loading = true;
            }
        });
        // Add the request to the RequestQueue.
        mRequestQueue.add(postReq);

    }

    /**
     * Binds posts from the fragment's items list; the item count follows that list directly.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        @NonNull
        @Override
        public Adapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_forum_arcticle, parent, false);
            return new Adapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull Adapter.MyViewHolder holder, final int position) {
            holder.title.setText(items.get(position).title);
            // date time
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Post times are in seconds, so they are multiplied by 1000L in long arithmetic. The
            // second calendar holds the same instant, so the reference time equals change * 1000
            // milliseconds.
            cal.setTimeInMillis(items.get(position).change * 1000L);
            Calendar cal2 = Calendar.getInstance(TimeZone.getDefault());
            cal2.setTime(cal.getTime());
            holder.timestamp.setReferenceTime(cal2.getTimeInMillis());

            holder.answer.setText(items.get(position).mess+" "+getString(R.string.answ));
            holder.last.setText(items.get(position).user_change);

            // INVISIBLE rather than GONE keeps the row layout the same whether or not the post is
            // pinned.
            holder.pin.setVisibility((items.get(position).pin == 1)? View.VISIBLE : View.INVISIBLE);

            // The icon color follows the reply count: 0 or less gives light green, 1 to 30 gives
            // amber, and more than 30 gives deep orange, so 31 replies is deep orange.
            if (items.get(position).mess > 0 && items.get(position).mess <= 30)
                holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.md_amber_400));
            else if (items.get(position).mess > 30)
                holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.md_deep_orange_400));
            else
                holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.md_light_green_400));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener keeps the bind-time position; if items has shrunk since then,
                    // for example after a refresh, the tap is ignored instead of indexing past the
                    // end.
                    if (position >= items.size()) return;
                    Intent i = new Intent(activity, ForumMessage.class);
                    Bundle args = new Bundle();
                    // The whole post is serialized to JSON with Gson and passed to ForumMessage,
                    // together with the category title looked up by vid.
                    args.putString("json", gson.toJson(items.get(position)));
                    args.putString("title", titles[getArguments().getInt("vid",0)]);
                    i.putExtras(args);
                    startActivity(i);
                }
            });

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the views of one row, looked up once by id when the row is created so binding does
         * not search the layout again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title, answer, last;
            RelativeTimeTextView timestamp;
            ImageView icon, pin;

            public MyViewHolder(View view) {
                super(view);
                timestamp = view.findViewById(R.id.timestamp);
                title = view.findViewById(R.id.title);
                last = view.findViewById(R.id.last);
                answer = view.findViewById(R.id.answer);
                icon = view.findViewById(R.id.icon);
                pin = view.findViewById(R.id.pin);
            }
        }
    }

}
