/*
 * Shows a paged list of one user's forum posts inside the UserProfile screen. onCreateView builds
 * the list and starts the first loadPosts request; Volley later delivers each page of JSON to the
 * success callback, which turns it into ItemCat objects appended to posts and refreshes the
 * Adapter. The scroll listener asks for the next page near the bottom of the list, and the loading
 * flag allows only one request at a time. Each request passes lastChange, taken from the final
 * item of the previous page, as its cursor.
 */
package com.brivovia.android.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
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
import com.brivovia.android.Divider;
import com.brivovia.android.Items.ItemCat;
import com.brivovia.android.R;
import com.brivovia.android.Utils;
import com.brivovia.android.VolleyCallback;
import com.brivovia.android.VolleyCallbackError;
import com.brivovia.android.WrapContentLinearLayoutManager;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPosts extends Fragment {

    /**
     * Host screen, set in onAttach; the inflater, preferences, intent extras, request queue and
     * adapter all take it as their Context.
     */
    UserProfile activity;
    private SharedPreferences sp;
    RecyclerView postList;
    private Bundle extras;
    /**
     * userId is the profile whose posts are fetched: the intent's "id" extra, or the stored
     * "user_id" preference when the intent has no extras, and 0 if neither is present.
     */
    int langCode = 1, userId;
    private Gson gson;
    private LinearLayout conn;
    private LinearLayoutManager mManager;
    /**
     * Layout-manager readings taken on each downward scroll to decide whether the last row has
     * been reached.
     */
    int visibleCount, totalCount, firstVisible;
    /**
     * True while no page request is pending; cleared just before a scroll-triggered request and
     * set again after a non-empty page or an error.
     */
    private boolean loading = true;
    ProgressBar progressBar;
    private View root;
    private Adapter adapter;
    private VolleyCallback voll;
    private VolleyCallbackError voll2;
    private RequestQueue mRequestQueue;
    private String[] titles;
    /**
     * Paging cursor sent as the d parameter; 0 asks for the first page, and after each page it
     * holds the last_change of that page's final item.
     */
    long lastChange = 0;

    /**
     * Backing list shared by the parser, the scroll check and the adapter; it only grows until
     * onCreateView clears it.
     */
    ArrayList<ItemCat> posts = new ArrayList<>();

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast requires the host activity to be a UserProfile; any other Activity type throws
        // a ClassCastException here.
        if (activity instanceof Activity) this.activity = (UserProfile) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.list_forum_my_cat, container, false);

        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        titles = getResources().getStringArray(R.array.cat_forum);
        if (Locale.getDefault().getLanguage().equals("ru"))
            langCode = 2;
        else langCode = 1;

        progressBar = root.findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);

        extras = activity.getIntent().getExtras();
        // getInt falls back to 0 when the extras exist but hold no "id".
        if (extras != null) userId = extras.getInt("id", 0);
        else {
            userId = sp.getInt("user_id", 0);
        }
        // The queue is created once per fragment instance and stopped in onDestroy.
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(activity);

        gson = new Gson();
        conn = root.findViewById(R.id.conn);

        postList = root.findViewById(R.id.list);
        mManager = new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        postList.setLayoutManager(mManager);
        postList.setHasFixedSize(true);
        postList.addItemDecoration(new Divider(activity));

        postList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int state) {
                super.onScrollStateChanged(rv, state);
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Only downward scrolling (dy > 0) can trigger paging; upward or horizontal
                // movement is ignored.
                if (dy > 0) {
                    visibleCount = mManager.getChildCount();
                    totalCount = mManager.getItemCount();
                    firstVisible = mManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // Paging starts only once at least 50 posts are held, and only when the
                        // last item is on screen. Example: 8 visible rows starting at position 42
                        // gives 8 + 42 = 50 >= 50 items, so the next page is requested.
                        if (posts.size() > 49 && visibleCount + firstVisible >= totalCount) {
                            loading = false;
                            loadPosts();
                        }
                    }
                }
            }
        });


        // Resetting the cursor and clearing the list makes a recreated view reload from the first
        // page rather than appending duplicates.
        lastChange = 0;
        posts.clear();
        // The request is queued before the adapter exists; this works because Volley delivers the
        // response later on the main thread, after adapter has been assigned below.
        loadPosts();
        adapter = new Adapter();
        postList.setAdapter(adapter);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        postList.setAdapter(null);
        voll = null;
        voll2 = null;
        // Stopping the queue, together with clearing the callbacks, keeps queued requests from
        // being dispatched once the fragment is gone.
        if (mRequestQueue != null) mRequestQueue.stop();
    }

    final void loadPosts() {
        // userId and lastChange are the only parameters sent; the first page always uses d=0.
        String url = "http://forum.example/get_my_posts.php?id_user=" + userId + "&d=" + lastChange;

        voll = new VolleyCallback() {
            public void onSuccess(JSONArray result) {

                try {
                    progressBar.setVisibility(View.GONE);
                    // When a page is empty, loading stays false, so further scrolling sends no
                    // more requests; the empty-state text is shown here and then re-checked
                    // against the whole list below.
                    if (result.length() > 0) {
                        for (int k = 0; k < result.length(); k++) {
                            JSONObject post = result.getJSONObject(k);

                            String location, title, descr, imgs, name_change, name, avatar_link, baby, like_data, thank_data;
                            // Every field starts at an empty string or 0, so a key that is missing
                            // or JSON null leaves that default in place; isNull is true in both
                            // cases.
                            location = title = descr = imgs = name_change = name = avatar_link = baby = like_data = thank_data = "";
                            int mess, star, total_thanks, anonym, id, vid, id_user;
                            mess = star = total_thanks = anonym = id = vid = id_user = 0;
                            long date_created, last_change;
                            date_created = last_change = 0;

                            if (!post.isNull("mess")) mess = post.getInt("mess");
                            // Location is filled only when both country and city are present and
                            // non-empty, giving for example "Country, City"; otherwise it stays
                            // empty.
                            if (!post.isNull("city") && !post.isNull("country") && !post.getString("country").equals("") && !post.getString("city").equals("")) {
                                location = post.getString("country");
                                location += ", " + post.getString("city");
                            }
                            if (!post.isNull("status")) star = post.getInt("status");
                            if (!post.isNull("total_thanks")) total_thanks = post.getInt("total_thanks");
                            if (!post.isNull("anonym")) anonym = post.getInt("anonym");
                            if (!post.isNull("imgs")) imgs = post.getString("imgs");

                            if (!post.isNull("name_change")) name_change = post.getString("name_change");
                            if (!post.isNull("name")) name = post.getString("name");
                            if (!post.isNull("avatar_link")) avatar_link = post.getString("avatar_link");
                            if (!post.isNull("baby_info")) baby = post.getString("baby_info");

                            if (!post.isNull("id")) id = post.getInt("id");
                            if (!post.isNull("vid")) vid = post.getInt("vid");
                            if (!post.isNull("id_user")) id_user = post.getInt("id_user");
                            if (!post.isNull("title")) title = post.getString("title");
                            if (!post.isNull("descr")) descr = post.getString("descr");

                            if (!post.isNull("date_created")) date_created = post.getLong("date_created");
                            if (!post.isNull("last_change")) last_change = post.getLong("last_change");

                            if (!post.isNull("like_data")) like_data = post.getString("like_data");
                            if (!post.isNull("thank_data")) thank_data = post.getString("thank_data");

                            ItemCat bt = new ItemCat(id, title, descr, imgs, name_change, vid, 0, id_user, date_created, last_change, anonym, mess, name, avatar_link, baby, 0, total_thanks, star, location, like_data, thank_data);
                            posts.add(bt);
                            // Overwritten on each item, so after the loop it holds the last_change
                            // of the page's final post, which becomes the next request's cursor.
                            lastChange = last_change;
                        }
                        adapter.notifyDataSetChanged();
                        conn.setVisibility(View.GONE);
                        loading = true;
                    } else {
                        ((TextView) root.findViewById(R.id.no)).setVisibility(View.VISIBLE);
                    }

                    // The empty-state text depends on the whole list, so an empty later page still
                    // hides it while earlier posts are shown.
                    if (posts.size() > 0) {
                        ((TextView) root.findViewById(R.id.no)).setVisibility(View.GONE);
                    } else {
                        ((TextView) root.findViewById(R.id.no)).setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A malformed item ends parsing of the rest of that page; posts added before
                    // it remain in the list, but the adapter is not notified and loading is not
                    // re-enabled.
                    e.printStackTrace();
                }
            }

            public void onFailed(String result) {
            }
        };

        voll2 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError result) {
                // On a network or server error the connection-problem view replaces the
                // empty-state text, and loading is re-enabled so the next scroll to the bottom
                // retries the same cursor.
                conn.setVisibility(View.VISIBLE);
                ((TextView) root.findViewById(R.id.no)).setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                loading = true;
            }
        };

        JsonArrayRequest request = new JsonArrayRequest(url, new Utils.SListener(activity, voll), new Utils.SListenerError(activity, voll2));
        mRequestQueue.add(request);
    }

    private String titleFor(int vid) {
        // Bounds-checked lookup into the cat_forum string array; a vid outside the array, such as
        // 7 with five titles, or any negative value yields an empty string instead of throwing.
        return vid >= 0 && vid < titles.length ? titles[vid] : "";
    }

    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            public TextView title, last, answer;
            RelativeTimeTextView timestamp;

            public MyViewHolder(View view) {
                super(view);
                timestamp = view.findViewById(R.id.timestamp);
                title = view.findViewById(R.id.title);
                last = view.findViewById(R.id.last);
                answer = view.findViewById(R.id.answer);
                icon = view.findViewById(R.id.icon);
            }
        }

        public Adapter() {
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.item_forum_my_arcticle, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            holder.title.setText(posts.get(position).title);

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The change field is treated as seconds and converted to milliseconds; the L suffix
            // keeps the multiplication in long arithmetic.
            calendar.setTimeInMillis(posts.get(position).change * 1000L);

            Calendar calendar1 = Calendar.getInstance(TimeZone.getDefault());
            calendar1.setTime(calendar.getTime());

            // RelativeTimeTextView shows this reference instant as a relative age.
            holder.timestamp.setReferenceTime(calendar1.getTimeInMillis());
            holder.answer.setText(titleFor(posts.get(position).vid));

            // Icon tint follows the post's mess count: 1 to 30 gives amber, above 30 (for example
            // 31) gives deep orange, and 0 or less gives light green.
            if (posts.get(position).mess > 0 && posts.get(position).mess <= 30)
                holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.md_amber_400));
            else if (posts.get(position).mess > 30)
                holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.md_deep_orange_400));
            else
                holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.md_light_green_400));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ForumMessage.class);
                    Bundle bundle = new Bundle();
                    // The whole ItemCat is serialized to JSON with Gson and passed to ForumMessage
                    // together with the category title that this row displays.
                    bundle.putString("json", gson.toJson(posts.get(position)));
                    bundle.putString("title", titleFor(posts.get(position).vid));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the shared posts list directly, so the count changes as soon as the parser
            // appends and notifyDataSetChanged is called.
            return posts.size();
        }
    }
}
