/*
 * Searches forum posts on a remote server and lists the results, loading further pages as the user
 * scrolls down. Submitting a query in the toolbar SearchView resets all paging state and calls
 * loadPosts, which queues one Volley request built from the category, the query and a date cursor.
 * The success callback turns each JSON row into an ItemCat, appends it to the shared items list
 * and moves the cursor forward. The failure callback empties the list. Adapter renders that list,
 * and tapping a row opens ForumMessage with the row serialized as JSON.
 */
package com.brivovia.android;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.brivovia.android.Items.ItemCat;
import com.brivovia.android.forum.ForumMessage;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends AppCompatActivity {

    Toolbar toolbar;
    RecyclerView recyclerView;
    Adapter adapter;
    SearchView searchView;
    /**
     * Starts as the "q" intent extra and is replaced by each submitted query; it is trimmed and
     * lowercased only when it is put into the URL.
     */
    String searchQuery = "";
    /**
     * Sent as the id parameter; it comes from the "id" intent extra and is set back to 0 by every
     * submitted query.
     */
    int categoryId = 0;
    /**
     * Refreshed on each downward scroll and read only by the end-of-list check in the scroll
     * listener.
     */
    int visibleCount,totalCount,firstVisiblePos;
    /**
     * Gates paging: the scroll listener sets it false before asking for the next page, and only a
     * success with at least one row sets it true again, so scrolling never queues a second page
     * request while one is pending, and an empty page stops paging.
     */
    boolean loading=true;
    /**
     * Paging cursor sent as the d parameter: 0 for the first request, then the date_created of the
     * last row in the most recent batch.
     */
    long lastDate = 0;
    private RequestQueue mRequestQueue;
    /**
     * Shared between the request callbacks, which append to it or clear it, and the adapter, which
     * reads it; Volley delivers responses on the main thread, so all of them touch it from the
     * same thread.
     */
    ArrayList<ItemCat> items = new ArrayList<>();
    ProgressBar progressBar;
    LinearLayout conn;
    private SharedPreferences preferences;
    private LinearLayoutManager mManager;
    private Gson gson;
    private Bundle intentExtras;
    private String[] titles;
    private int languageIndex = 1;
    private VolleyCallback successCallback;
    private VolleyCallbackError errorCallback;

    /**
     * Shows the progress bar and queues one GET for the next batch. The callbacks are rebuilt on
     * every call and kept in fields so that onDestroy can drop them.
     */
    void loadPosts() {
        progressBar.setVisibility(View.VISIBLE);
        String url = null;
        try {
            // The query is trimmed, lowercased and form-encoded, so " Baby Food " in category 3 on
            // the first page gives id=3&q=baby+food&d=0.
            url = "http://api.example/get_search_posts.php?id=" + categoryId + "&q=" + URLEncoder.encode(searchQuery.trim().toLowerCase(), "UTF-8")
                    + "&d=" + lastDate;
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run.
            e.printStackTrace();
        }
        successCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                try {
                    progressBar.setVisibility(View.GONE);
                    // An empty array means there are no more rows for this query and cursor; it
                    // leaves loading false, so scrolling requests nothing more.
                    if (response.length() > 0) {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = response.getJSONObject(i);
                            int mess = 0;
                            // isNull is true both for a missing key and for a JSON null, so every
                            // field below falls back to 0 or "" instead of throwing.
                            if (!obj.isNull("mess")) {
                                mess = obj.getInt("mess");
                            }

                            String country = "";
                            // Builds "country, city" only when both values are present and
                            // non-empty; for example, country "A" and city "B" give "A, B", while
                            // a missing or empty city leaves "".
                            if (!obj.isNull("city") && !obj.isNull("country")) {
                                if (!obj.getString("country").equals("") && !obj.getString("city").equals("")) {
                                    country = obj.getString("country") + ", " + obj.getString("city");
                                }
                            }

                            int status = 0;
                            if (!obj.isNull("status")) {
                                status = obj.getInt("status");
                            }

                            int total_thanks = 0;
                            if (!obj.isNull("total_thanks")) {
                                total_thanks = obj.getInt("total_thanks");
                            }

                            int anonym = 0;
                            if (!obj.isNull("anonym")) {
                                anonym = obj.getInt("anonym");
                            }

                            String avatar = "";
                            if (!obj.isNull("imgs")) {
                                avatar = obj.getString("imgs");
                            }

                            String name_change = "";
                            if (!obj.isNull("name_change")) {
                                name_change = obj.getString("name_change");
                            }

                            String user_fullname = "";
                            if (!obj.isNull("name")) {
                                user_fullname = obj.getString("name");
                            }

                            String avatar_link = "";
                            if (!obj.isNull("avatar_link")) {
                                avatar_link = obj.getString("avatar_link");
                            }

                            String baby_info = "";
                            if (!obj.isNull("baby_info")) {
                                baby_info = obj.getString("baby_info");
                            }


                            int id = 0;
                            if (!obj.isNull("id")) {
                                id = obj.getInt("id");
                            }

                            int vid = 0;
                            if (!obj.isNull("vid")) {
                                vid = obj.getInt("vid");
                            }

                            int id_user = 0;
                            if (!obj.isNull("id_user")) {
                                id_user = obj.getInt("id_user");
                            }

                            String title = "";
                            if (!obj.isNull("title")) {
                                title = obj.getString("title");
                            }

                            String descri = "";
                            if (!obj.isNull("descr")) {
                                descri = obj.getString("descr");
                            }

                            long date = 0;
                            if (!obj.isNull("date_created")) {
                                date = obj.getLong("date_created");
                            }

                            long change = 0;
                            if (!obj.isNull("last_change")) {
                                change = obj.getLong("last_change");
                            }

                            String like_data = "";
                            if (!obj.isNull("like_data")) {
                                like_data = obj.getString("like_data");
                            }

                            String thank_data = "";
                            if (!obj.isNull("thank_data")) {
                                thank_data = obj.getString("thank_data");
                            }

                            // The arguments are positional and must follow the order of ItemCat's
                            // constructor parameters; the two literal 0s are passed whatever the
                            // response holds.
                            ItemCat it = new ItemCat(id, title, descri, avatar, name_change, vid, 0, id_user, date, change,
                                    anonym, mess, user_fullname, avatar_link, baby_info, 0, total_thanks, status, country, like_data, thank_data);
                            items.add(it);
                            // Overwritten for each row, so after the loop it holds the date of the
                            // batch's last row, which becomes the next request's cursor.
                            lastDate = date;
                        }
                        conn.setVisibility(View.GONE);
                        // Re-enables paging only after rows actually arrived.
                        loading = true;
                    } else {
                        ((TextView) findViewById(R.id.no)).setVisibility(View.VISIBLE);
                    }
                    // The item count and the empty-state message are both decided by the whole
                    // list, not by this batch. For example, an empty third page after 100 loaded
                    // rows shows the message above and then hides it again here, because items is
                    // not empty.
                    adapter.notifyDataSetChanged();
                    if (items.size() > 0) {
                        ((TextView) findViewById(R.id.no)).setVisibility(View.GONE);
                    } else {
                        ((TextView) findViewById(R.id.no)).setVisibility(View.VISIBLE);
                    }
                    conn.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("err", "=" + e);
                }
            }

            @Override
            public void onFailed(String error) {

            }
        };

        // Runs when the request fails: it shows the connection view and clears every loaded row,
        // including earlier pages, not just the page that failed. It leaves loading unchanged.
        errorCallback = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError volleyError) {
                conn.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.no)).setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                items.clear();
                adapter.notifyDataSetChanged();
            }
        };
        // Tagging the request with the activity lets onQueryTextSubmit cancel it with
        // cancelAll(this), so results for an old query are not appended after a new search starts.
        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(url, new Utils.SListener(SearchableActivity.this, successCallback), new Utils.SListenerError(SearchableActivity.this, errorCallback));
        jsonObjectRequest.setTag(SearchableActivity.this);
        mRequestQueue.add(jsonObjectRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        // Extras are optional; without them the search starts in category 0 with the default empty
        // query.
        intentExtras = getIntent().getExtras();

        if (intentExtras != null) {
            searchQuery = intentExtras.getString("q");
            categoryId = intentExtras.getInt("id");
        }

        handleIntent(getIntent());
        titles = getResources().getStringArray(R.array.cat_forum);
        if (Locale.getDefault().getLanguage().equals("ru")) {
            languageIndex = 2;
        } else {
            languageIndex = 1;
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // One queue per activity instance; onDestroy stops it.
        mRequestQueue = Volley.newRequestQueue(this);
        gson = new Gson();
        conn = (LinearLayout) findViewById(R.id.conn);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        mManager = new WrapContentLinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(mManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new Divider(this));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // load the next page once the end of a full page is reached
                if(dy>0){
                    visibleCount = mManager.getChildCount();
                    totalCount= mManager.getItemCount();
                    firstVisiblePos = mManager.findFirstVisibleItemPosition();
                    if(loading){
                        // No page is requested by scrolling until at least 50 rows are loaded.
                        if(items.size()>49) {
                            // The end of the list is reached when the last visible position passes
                            // the item count. For example, 8 visible rows starting at position 42
                            // out of 50 gives 8 + 42 = 50 >= 50, so the next page loads.
                            if ((visibleCount + firstVisiblePos) >= totalCount) {
                                // Cleared before the call so that the scroll events that follow do
                                // not queue duplicate requests.
                                loading = false;
                                loadPosts();
                            }
                        }
                    }
                }
            }
        });

        // Resets the cursor so that the first request of this activity starts from d=0.
        lastDate = 0;
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Drops any in-flight request tagged in loadPosts so that it cannot mix its rows
                // into the new results.
                mRequestQueue.cancelAll(SearchableActivity.this);
                // Resets the cursor, category and list so the new query starts from its first page
                // in an empty list.
                lastDate = 0;
                searchQuery = s;
                categoryId = 0;
                items.clear();
                adapter.notifyDataSetChanged();
                loadPosts();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }
        };

        searchView.setOnQueryTextListener(textChangeListener);
        searchView.setSubmitButtonEnabled(true);
        // Submitting here sends the intent's query through the listener above, and that is what
        // runs the first load; onCreate never calls loadPosts itself.
        searchView.setQuery(searchQuery, true);
        searchView.setIconified(false);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue so that no further queued requests are dispatched after the activity is
        // destroyed.
        mRequestQueue.stop();
        successCallback = null;
        errorCallback = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.getStringExtra(SearchManager.QUERY);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home button closes the activity, but every item is reported as handled.
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }

    /**
     * Binds the activity's items list directly, so callers must call notifyDataSetChanged after
     * changing it.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        public Adapter() {
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            holder.title.setText(items.get(position).title);
            // change holds seconds, so it is scaled to milliseconds; for example, 1500000000
            // becomes 1500000000000. Copying the instant into a default-zone Calendar keeps the
            // same millisecond value, which the relative-time view uses as its reference.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(items.get(position).change * 1000L);
            Calendar cal2 = Calendar.getInstance(TimeZone.getDefault());
            cal2.setTime(cal.getTime());
            holder.time.setReferenceTime(cal2.getTimeInMillis());
            holder.last.setText(items.get(position).user_change);
            holder.answer.setText(items.get(position).mess + " " + getString(R.string.answ));
            // Icon tint follows the answer count: 0 or less is light green, 1 to 30 is amber (30
            // itself is amber), and 31 or more is deep orange.
            if(items.get(position).mess>0 && items.get(position).mess<=30){
                holder.icon.setColorFilter(ContextCompat.getColor(SearchableActivity.this, R.color.md_amber_400));
            }else if(items.get(position).mess > 30){
                holder.icon.setColorFilter(ContextCompat.getColor(SearchableActivity.this, R.color.md_deep_orange_400));
            }else{
                holder.icon.setColorFilter(ContextCompat.getColor(SearchableActivity.this, R.color.md_light_green_400));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SearchableActivity.this, ForumMessage.class);
                    Bundle bundle = new Bundle();
                    // The whole item is sent as Gson JSON, and its vid picks the title from the
                    // cat_forum array, so vid must be a valid index into that array.
                    bundle.putString("json", gson.toJson(items.get(position)));
                    bundle.putString("title", titles[items.get(position).vid]);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_forum_arcticle, viewGroup, false);
            return new MyViewHolder(itemView);
        }
        /**
         * Looks up the row's views once when the holder is created, so binding only sets their
         * contents.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            public TextView title,answer,last;
            public RelativeTimeTextView time;
            public ImageView icon;
            public MyViewHolder(View view) {
                super(view);
                time = (RelativeTimeTextView) view.findViewById(R.id.timestamp);
                title = (TextView) view.findViewById(R.id.title);
                last = (TextView) view.findViewById(R.id.last);
                answer = (TextView) view.findViewById(R.id.answer);
                icon = (ImageView) view.findViewById(R.id.icon);

            }
        }
    }
}
