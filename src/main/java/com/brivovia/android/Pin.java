/*
 * Shows a scrolling feed of posts fetched as JSON arrays from a server, with category and age
 * filters, a bookmark mode, likes, sharing, image thumbnails and an ad card on some rows. Every
 * refresh or filter change follows the same path: reset lastTimestamp and lastPostId, clear posts,
 * then call reloadPosts. In normal mode reloadPosts calls load_data directly. In bookmark mode it
 * first reads up to 30 saved ids from the local BOOKMARK table. load_data appends parsed posts to
 * the posts list that the adapter shares, and moves lastTimestamp forward so the next page
 * continues from the last post. A like sent through toggleLike also inserts or deletes the
 * BOOKMARK row, and bookmark mode reads from that same table.
 */
package com.brivovia.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.AdRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pin extends Fragment {

    private RecyclerView mRecycler;
    private LinearLayoutManager mManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FirebaseAdapter mAdapter;
    private LinearLayout conn;
    /**
     * Weak reference to conn, read by the request callbacks, which may run after the view is gone;
     * a cleared reference is skipped there.
     */
    private WeakReference<LinearLayout> linearViewReference;
    /**
     * Request callbacks kept as fields so onDestroy can drop them; load_data and toggleLike
     * replace them on every call.
     */
    private VolleyCallback voll;
    private VolleyCallbackError voll2;
    private VolleyCallback2 voll3;
    private VolleyCallbackError voll4;
    private RequestQueue mRequestQueue;
    AlertDialog dialog = null;
    String baseUrl = "http://www.pinapp.example";

    /**
     * Index chosen in the category dialog, sent as k; 0 means no category filter, which becomes
     * CAT>0 in bookmark mode.
     */
    int categoryIndex = 0;
    /**
     * Index chosen in the age dialog, sent as a; in bookmark mode a nonzero value also matches
     * rows with AGE=4.
     */
    int ageIndex = 0;
    /**
     * 0 for the normal feed, 1 for bookmark mode; sent as f and checked by reloadPosts to choose
     * the path.
     */
    int bookmarkFilter = 0;
    /**
     * Sent as lang; onCreateView sets it to 2 for a Russian default locale and to 1 for any other
     * locale.
     */
    int languageId = 1;
    /**
     * Paging cursor in epoch seconds, sent as d. Each reset sets it to the current time, and each
     * parsed post overwrites it with that post's dat, so a later page starts from the last post
     * received.
     */
    long lastTimestamp = 0;

    boolean isReady = true;

    String whereClause = "";

    /**
     * Appended unchanged to the request URL. reloadPosts always overwrites it before load_data
     * runs, with either "&arr" or a list of arr[] parameters.
     */
    String queryParams = "0";

    /**
     * Smallest bookmarked id loaded so far. Bookmarks are read in descending id order, so the next
     * bookmark page asks for ids below it; 0 means start from the highest id.
     */
    int lastPostId = 0;

    ArrayList<Integer> postIds = new ArrayList<>();

    StringBuffer queryBuffer;
    String categoryClause, ageClause;

    SQLiteDatabase database;
    Menu optionsMenu;

    /**
     * Paging gate for the scroll listener. It is set false just before a page is requested and
     * back to true when a response or an error arrives, so one scroll gesture cannot start several
     * requests.
     */
    private boolean loading = true;

    MainActivity activity;
    CardView scrollCard;

    /**
     * The same list object is handed to FirebaseAdapter, so changes here are visible to it without
     * a copy; that is why every reset clears the list in place.
     */
    public ArrayList<PinPost> posts = new ArrayList<>();

    View rootView;

    private SharedPreferences sp;

    private WeakReference<SwipeRefreshLayout> swipeViewReference;

    private String[] arr_cat, arr_age;

    int totalItemCount, visibleItemCount, firstVisibleItem;

    /**
     * Builds the feed URL from the current filter fields, sends it as a GET for a JSON array, and
     * appends each element as a PinPost.
     */
    private void load_data() {

        // Enables the swipe spinner and shows it; the callbacks below stop it through
        // swipeViewReference.
        mSwipeRefreshLayout.setEnabled(true);

        mSwipeRefreshLayout.setRefreshing(true);

        // With lang 1, category 3, age 0, normal mode and queryParams "&arr", the query becomes
        // "?lang=1&k=3&d=<lastTimestamp>&a=0&f=0&arr".
        String url = baseUrl + "/get_articles2.php?lang=" + languageId + "&k=" + categoryIndex + "&d=" + lastTimestamp + "&a=" + ageIndex + "&f=" + bookmarkFilter + queryParams;

        voll = new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray result) {

                try {
                    // An empty array adds nothing but still reaches the lines after the loop,
                    // which re-arm paging and hide the spinner.
                    if (result.length() > 0) {
                        for (int c = 0; c < result.length(); c++) {
                            JSONObject json_data = result.getJSONObject(c);

                            // Missing or null fields fall back to defaults: category and age 1,
                            // counts 0, title and description empty. A null source later hides the
                            // read-more link unless the description is long.
                            int cat = 1;

                            cat = (!json_data.isNull("cat")) ? json_data.getInt("cat") : cat;

                            int likes = 0;

                            likes = (!json_data.isNull("likes")) ? json_data.getInt("likes") : likes;

                            int mess = 0;

                            mess = (!json_data.isNull("mess")) ? json_data.getInt("mess") : mess;

                            int age = 1;

                            age = (!json_data.isNull("age")) ? json_data.getInt("age") : age;

                            long d = 0;

                            String t = "";

                            int p = 0;

                            p = (!json_data.isNull("id")) ? json_data.getInt("id") : p;

                            t = (!json_data.isNull("title")) ? json_data.getString("title") : t;

                            String b = "";

                            b = (!json_data.isNull("descr")) ? json_data.getString("descr") : b;

                            String s = null;

                            s = (!json_data.isNull("source")) ? json_data.getString("source") : s;

                            // For each post the database is opened, the BOOKMARK table is checked
                            // for a row with this id, and the database is closed again. isBook is
                            // true when at least one row matches.
                            database = DatabaseManager.getInstance().openDatabase();

                            Cursor res = database.query("BOOKMARK", null,
                                    "ID_POST=" + String.valueOf(p), null, null, null, null);

                            boolean isBook = res.moveToFirst();

                            res.close();

                            DatabaseManager.getInstance().closeDatabase();

                            String strarray;

                            strarray = "";

                            String[] tokens;

                            // imgs is a semicolon-separated list, split and trimmed for display;
                            // "a.jpg; b.jpg" gives ["a.jpg", "b.jpg"]. The raw string is also kept
                            // and later passed whole to ShowImage.
                            if (!json_data.isNull("imgs")) {

                                strarray = json_data.getString("imgs");

                                String delims = ";";

                                tokens = strarray.split(delims);

                                for (int i=0; i<tokens.length; i++){
                                    tokens[i] = tokens[i].trim();
                                }

                                strarray = json_data.getString("imgs");

                            } else {

                                strarray = "";

                                tokens = new String[0];

                            }

                            d = (!json_data.isNull("dat")) ? json_data.getLong("dat") : d;

                            // Runs for every element, so after the loop lastTimestamp holds the
                            // dat of the last element in the array.
                            lastTimestamp = d;

                            posts.add(new PinPost(p, age, cat, t, b, s, likes, mess, d, tokens,
                                    isBook, "", "", strarray));

                        }
                    }

                    // Re-arms the scroll listener so reaching the bottom again can request the
                    // next page.
                    loading = true;

                    mAdapter.notifyDataSetChanged();

                    // Either view may already be gone when this response arrives, so each one is
                    // changed only if its reference is still set.
                    LinearLayout linearView = linearViewReference.get();

                    SwipeRefreshLayout swipeView = swipeViewReference.get();

                    if (linearView != null) {
                        linearView.setVisibility(View.GONE);
                    }

                    if (swipeView != null) {
                        swipeView.setRefreshing(false);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error", String.valueOf(e));
                }

            }

            @Override
            public void onFailed(String res) {
            }
        };

        // On a network or server error nothing is added, but paging is re-armed and the spinner
        // and conn view are hidden, just as after a success.
        voll2 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
                Log.e("error", "error" + String.valueOf(error));
                loading = true;
                LinearLayout linearView = linearViewReference.get();

                SwipeRefreshLayout swipeView = swipeViewReference.get();

                if (linearView != null) {
                    linearView.setVisibility(View.GONE);
                }

                if (swipeView != null) {
                    swipeView.setRefreshing(false);
                }
            }
        };


        JsonArrayRequest request = new JsonArrayRequest(url,
                new Utils.SListener(getActivity(), voll),
                new Utils.SListenerError(getActivity(), voll2));

        mRequestQueue.add(request);
    }

    /**
     * Current epoch time in whole seconds; integer division drops the milliseconds, so 1234567 ms
     * becomes 1234 s.
     */
    static long currentTimeSeconds() {
        return Calendar.getInstance().getTimeInMillis()/1000;
    }

    /**
     * id is the index of the tapped image within the post, and pos is the post's position in
     * posts. ShowImage receives the raw image list string as "arr", the index as "pos", and a
     * fixed "vid" of 2.
     */
    final void openImage(int id, int pos) {

        Bundle bundle = new Bundle();

        Intent in1 = new Intent(activity, ShowImage.class);

        bundle.putInt("vid", 2);

        bundle.putString("arr", posts.get(pos).str_img);

        bundle.putInt("pos", id);

        in1.putExtras(bundle);

        activity.startActivity(in1);
    }

    public int getUid() {

        int u = 0;

        // Returns the "id" preference, or 0 when it has never been stored.
        u = sp.getInt("id", u);

        return u;

    }

    public Pin() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host is MainActivity; any other Activity type would throw
        // ClassCastException here.
        if (context instanceof Activity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.pin, menu);

        // Kept so onOptionsItemSelected can swap the bookmark icon later.
        this.optionsMenu = menu;

        MenuItem item = menu.findItem(R.id.search);

        Drawable newIcon = item.getIcon();
        // mutate gives the icon its own drawable state, so the white tint does not spread to other
        // users of the same resource.
        newIcon.mutate().setColorFilter(
                ContextCompat.getColor(activity, R.color.white),
                PorterDuff.Mode.SRC_IN
        );
        item.setIcon(newIcon);

        MenuItem item2 = menu.findItem(R.id.bookmark);

        Drawable newIcon2 = item2.getIcon();
        newIcon2.mutate().setColorFilter(
                ContextCompat.getColor(activity, R.color.white),
                PorterDuff.Mode.SRC_IN
        );
        item2.setIcon(newIcon2);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (Locale.getDefault().getLanguage().equals("ru")) {
            languageId = 2;
        } else {
            languageId = 1;
        }

        // The queue is created only once per fragment instance and reused when the view is
        // recreated; onDestroy stops it and sets it to null.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(activity);
        }

        // Must run before any DatabaseManager.getInstance().openDatabase call in this class,
        // including the first reloadPosts below.
        DatabaseManager.initializeInstance(new DB(getContext()));

        rootView = inflater.inflate(R.layout.pin, container, false);

        sp = PreferenceManager.getDefaultSharedPreferences(activity);

        conn = (LinearLayout) rootView.findViewById(R.id.conn);

        linearViewReference = new WeakReference<LinearLayout>(conn);

        LinearLayout fil_cat = (LinearLayout) rootView.findViewById(R.id.ll);

        LinearLayout fil_age = (LinearLayout) rootView.findViewById(R.id.ll2);

        fil_cat.getBackground().setColorFilter(
                ContextCompat.getColor(activity, R.color.light_gray),
                PorterDuff.Mode.MULTIPLY
        );

        fil_age.getBackground().setColorFilter(
                ContextCompat.getColor(activity, R.color.light_gray),
                PorterDuff.Mode.MULTIPLY
        );

        ImageView refr = (ImageView) rootView.findViewById(R.id.refr);

        // Refresh icon: restarts the feed from the current time with the filters unchanged.
        refr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // clear in place: the adapter holds this same list
                lastTimestamp = currentTimeSeconds();
                posts.clear();
                mAdapter.notifyDataSetChanged();
                lastPostId = 0;
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);
                reloadPosts();
            }
        });

        // Each position in these arrays is the value stored in categoryIndex or ageIndex, and that
        // value is sent to the server and matched against CAT and AGE.
        arr_cat = getResources().getStringArray(R.array.cat_news);

        arr_age = getResources().getStringArray(R.array.age_news);

        TextView t = (TextView) rootView.findViewById(R.id.t_ll);

        t.setText(arr_cat[0]);

        TextView t2 = (TextView) rootView.findViewById(R.id.t_ll2);

        t2.setText(arr_age[0]);

        fil_cat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                // Choosing an item updates the label, stores its index as the filter, resets both
                // paging cursors, empties the list and loads the first page.
                builder.setItems(arr_cat, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {

                        TextView t = (TextView) rootView.findViewById(R.id.t_ll);

                        t.setText(arr_cat[which]);

                        categoryIndex = which;

                        lastPostId = 0;

                        lastTimestamp = currentTimeSeconds();

                        posts.clear();

                        mAdapter.notifyDataSetChanged();

                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.setRefreshing(true);

                        mRecycler.scrollToPosition(0);

                        reloadPosts();
                    }
                });

                builder.create().show();
            }
        });


        fil_age.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);

                // Same reset and reload as the category dialog, applied to the age filter.
                builder2.setItems(arr_age, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        TextView t = (TextView) rootView.findViewById(R.id.t_ll2);

                        t.setText(arr_age[which]);

                        ageIndex = which;

                        lastPostId = 0;

                        lastTimestamp = currentTimeSeconds();

                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.setRefreshing(true);

                        mRecycler.scrollToPosition(0);

                        posts.clear();

                        mAdapter.notifyDataSetChanged();
                        reloadPosts();
                    }
                });
                builder2.create().show();
            }
        });

        mRecycler = (RecyclerView) rootView.findViewById(R.id.messages_list);

        mRecycler.setHasFixedSize(true);

        mManager = new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);

        mRecycler.setLayoutManager(mManager);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);

        // Weak reference read by the request callbacks, like linearViewReference.
        swipeViewReference = new WeakReference<SwipeRefreshLayout>(mSwipeRefreshLayout);

        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.blue300),
                ContextCompat.getColor(activity, R.color.lgreen300),
                ContextCompat.getColor(getContext(), R.color.amber300),
                ContextCompat.getColor(getContext(), R.color.red300));


        // Pull-to-refresh performs the same reset as the refresh icon, and also scrolls back to
        // the top.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        lastTimestamp = currentTimeSeconds();

                        // Reports the removal before the list is cleared, while posts.size() still
                        // gives the old count; notifyDataSetChanged follows after the clear.
                        mAdapter.notifyItemRangeRemoved(0, posts.size());

                        posts.clear();

                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.setRefreshing(true);

                        lastPostId = 0;

                        mRecycler.scrollToPosition(0);

                        mAdapter.notifyDataSetChanged();

                        reloadPosts();
                    }
                }
        );

        scrollCard = (CardView) rootView.findViewById(R.id.scroll);

        mSwipeRefreshLayout.setRefreshing(true);

        // Handles two things: loading the next page near the bottom, and hiding or showing the
        // filter card with the scroll direction.
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                super.onScrolled(recyclerView, dx, dy);

                // Paging is checked only while scrolling down. With 5 children visible, first
                // visible item 15 and 20 items in total, 5+15 >= 20 triggers reloadPosts once,
                // because loading is set false first.
                if (dy > 0){

                    visibleItemCount = mManager.getChildCount();
                    totalItemCount = mManager.getItemCount();
                    firstVisibleItem = mManager.findFirstVisibleItemPosition();
                    if (loading) {

                        if ( (visibleItemCount + firstVisibleItem) >= totalItemCount) {
                            loading = false;
                            reloadPosts();
                        }
                    }
                }

                // At the top the card is always shown. Elsewhere dy is summed in the current
                // direction. Scrolling down by 4 px per call while the card is shown gives 4, 8,
                // 12, and the next call sees 12 > 10, hides the card and resets the sum.
                int scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                if (scrollPosition == 0) {

                    if (!controlsVisible) {

                        scrollCard.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                        controlsVisible = true;
                    }

                } else if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
                    // Slides the card up by its own height so it moves fully off the top, with
                    // acceleration.
                    scrollCard.animate().translationY((-scrollCard.getHeight())).setInterpolator(new AccelerateInterpolator(2));
                    controlsVisible = false;
                    scrolledDistance = 0;
                } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
                    scrollCard.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                    controlsVisible = true;
                    scrolledDistance = 0;
                }

                // Only movement that could change the state is summed: downward while the card is
                // shown, upward while it is hidden.
                if((controlsVisible && dy>0) || (!controlsVisible && dy<0)) {
                    scrolledDistance += dy;
                }

            }

        });

        // First load starts from the current time.
        lastTimestamp = currentTimeSeconds();

        // This runs before mAdapter is assigned. On first creation bookmarkFilter is 0, so only
        // load_data runs, and it touches the adapter only in its response callback, which is
        // delivered after this method returns.
        reloadPosts();

        mAdapter = new FirebaseAdapter(posts);

        mRecycler.setAdapter(mAdapter);

        ImageView fav = (ImageView) rootView.findViewById(R.id.fav);

        // Bookmark button in the layout: switches bookmarkFilter between 0 and 1, updates its icon
        // and label, and reloads from the top.
        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lastTimestamp = currentTimeSeconds();

                posts.clear();

                mAdapter.notifyDataSetChanged();

                queryParams = "0";

                lastPostId = 0;

                if (bookmarkFilter == 0) {

                    bookmarkFilter = 1;

                    ImageView fav = (ImageView) rootView.findViewById(R.id.fav);

                    fav.setImageResource(R.drawable.ic_bookmark_black_24dp);

                    ((TextView) rootView.findViewById(R.id.fav_text)).setText(R.string.show_all);

                } else {
                    bookmarkFilter = 0;

                    ImageView fav = (ImageView) rootView.findViewById(R.id.fav);

                    fav.setImageResource(R.drawable.ic_bookmark_border_black_24dp);

                    ((TextView) rootView.findViewById(R.id.fav_text)).setText(R.string.bookmarks);

                }

                mRecycler.scrollToPosition(0);

                reloadPosts();
            }
        });


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching the adapter and clearing the list lets the views and posts be released.
        // Stopping the queue keeps pending requests from being dispatched, and nulling the
        // callbacks drops their references to this fragment.
        mRecycler.setAdapter(null);

        posts.clear();

        voll2 = null;
        voll = null;
        voll3 = null;
        voll4 = null;

        if (mRequestQueue != null) {
            mRequestQueue.stop();
            mRequestQueue = null;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.search:

                // Search only shows a toast.
                Toast.makeText(activity, getString(R.string.next_update), Toast.LENGTH_LONG).show();

                return true;

            // Menu version of the bookmark switch. It also tints the swapped icon white and shows
            // the "no" text on entering bookmark mode; reloadPosts hides that text again when
            // matching bookmarks exist.
            case R.id.bookmark:

                lastTimestamp = currentTimeSeconds();

                posts.clear();

                mAdapter.notifyDataSetChanged();

                queryParams = "0";

                lastPostId = 0;

                if (bookmarkFilter == 0) {

                    bookmarkFilter = 1;

                    MenuItem item2;

                    item2 = optionsMenu.findItem(R.id.bookmark);

                    Drawable newIcon = getResources().getDrawable(R.drawable.ic_bookmark_black_24dp);

                    newIcon.mutate().setColorFilter(
                            ContextCompat.getColor(activity, R.color.white),
                            PorterDuff.Mode.SRC_IN
                    );
                    item2.setIcon(newIcon);

                    TextView t = (TextView) rootView.findViewById(R.id.no);

                    t.setVisibility(View.VISIBLE);

                } else {
                    bookmarkFilter = 0;

                    MenuItem item2;

                    item2 = optionsMenu.findItem(R.id.bookmark);

                    Drawable newIcon = getResources().getDrawable(R.drawable.ic_bookmark_border_black_24dp);

                    newIcon.mutate().setColorFilter(
                            ContextCompat.getColor(activity, R.color.white),
                            PorterDuff.Mode.SRC_IN
                    );
                    item2.setIcon(newIcon);

                    TextView t = (TextView) rootView.findViewById(R.id.no);

                    t.setVisibility(View.GONE);

                }

                mRecycler.scrollToPosition(0);

                reloadPosts();

                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void scrollTop() {
        mRecycler.scrollToPosition(0);
    }


    /**
     * Binds PinPost items to item_pin rows. Click handlers on a row call back into the fragment's
     * openImage, toggleLike and startActivity.
     */
    public class FirebaseAdapter extends RecyclerView.Adapter<PinPostViewHolder> {

        ArrayList<PinPost> items = new ArrayList<PinPost>();
        private int lastPosition = 0;

        /**
         * Keeps the given list itself, not a copy, so it follows every change the fragment makes
         * to posts.
         */
        public FirebaseAdapter(ArrayList<PinPost> news) {
            this.items = news;
        }

        @Override
        public PinPostViewHolder onCreateViewHolder(ViewGroup parent, int i) {

            View view = LayoutInflater.from(activity)
                    .inflate(R.layout.item_pin, parent, false);

            return new PinPostViewHolder(view);
        }

        /**
         * Loads one image through the Fresco pipeline, with decoding resized to about 400×400 and
         * local thumbnail previews allowed. Any exception from setController is caught, and the
         * view keeps its current state.
         */
        private void get_image(String url, SimpleDraweeView mView) {

            Uri uri = Uri.parse(url);

            BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFailure(String id, Throwable throwable) {
                }

                @Override
                public void onFinalImageSet(
                        String id,
                        ImageInfo imageInfo,
                        Animatable anim) {
                    Fresco.getImagePipeline().isInBitmapMemoryCache(uri);

                }
            };

            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setResizeOptions(new ResizeOptions(400, 400))
                    .build();

            PipelineDraweeControllerBuilder controller = (PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setControllerListener(listener);


            AbstractDraweeController controller2 = controller.build();

            try {
                mView.setController(controller2);
            } catch (Exception e) {}
        }

        /**
         * likeAction 1 posts id_art to set_like.php and 2 posts it to unset_like.php. On success
         * the post, the row and the BOOKMARK table are updated to match, so liking a post also
         * bookmarks it locally. On failure a toast shows the error. Both paths re-enable the
         * button that the click disabled.
         */
        final void toggleLike(final int likeAction, final int id_art, final PinPostViewHolder holder, final int position) {

            String url = baseUrl + "/set_like.php";

            // The post is taken by position when the like is sent, so the success callback updates
            // that object even if the row is rebound before the reply arrives.
            final PinPost post = items.get(position);

            if (likeAction == 2) {
                url = baseUrl + "/unset_like.php";
            }

            voll3 = new VolleyCallback2() {
                @Override
                public void onSuccess(String result) {

                    holder.like.setEnabled(true);

                    database = DatabaseManager.getInstance().openDatabase();

                    if (likeAction == 1) {

                        post.flagged = true;
                        // Count goes from 3 to 4 on like; an unlike from 1 to 0 hides the count
                        // below, using INVISIBLE so the row keeps its layout space.
                        post.likeCount++;

                        holder.like.setImageResource(R.drawable.ic_favorite_black_24dp);

                        holder.like_text.setText(R.string.unlike);

                        holder.like.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent));

                        holder.count_like.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                        ContentValues cv = new ContentValues();
                        // CAT and AGE are stored with the id because reloadPosts filters bookmarks
                        // by these columns and never asks the server for them.
                        cv.put("ID_POST", post.id);
                        cv.put("CAT", post.cat);
                        cv.put("AGE", post.age);

                        database.insert("BOOKMARK", null, cv);

                    } else {

                        post.flagged = false;
                        post.likeCount--;

                        holder.like.setImageResource(R.drawable.ic_favorite_border_black_24dp);

                        holder.like_text.setText(R.string.like);

                        holder.like.setColorFilter(ContextCompat.getColor(activity, R.color.icon_color3));

                        holder.count_like.setTextColor(ContextCompat.getColor(activity, R.color.icon_color3));

                        // Removes every BOOKMARK row for this post id.
                        database.delete("BOOKMARK", "ID_POST=" + post.id, null);
                    }

                    if (post.likeCount > 0) {
                        holder.count_like.setVisibility(View.VISIBLE);
                        holder.count_like.setText( "" + post.likeCount );
                    } else {
                        holder.count_like.setVisibility(View.INVISIBLE);
                    }

                    holder.count_like.setText( "" + post.likeCount );

                    DatabaseManager.getInstance().closeDatabase();

                }

            };

            voll4 = new VolleyCallbackError() {
                @Override
                public void onSuccess(VolleyError error) {
                    Toast.makeText(activity, error.toString(), Toast.LENGTH_LONG).show();
                    holder.like.setEnabled(true);

                }
            };

            Map<String, String> params = new HashMap<>();

            params.put("id_art", String.valueOf(id_art));

            Utils.SStringRequest postRequest = new Utils.SStringRequest(Request.Method.POST, url,
                    new Utils.SListener2(getActivity(), voll3),
                    new Utils.SListenerError(getActivity(), voll4), params);

            mRequestQueue.add(postRequest);
        }

        @Override
        public void onBindViewHolder(final PinPostViewHolder a, final int b) {

            // lastPosition is only assigned here.
            lastPosition = b;

            // The like icon, label and colours come from flagged each time, so a recycled row
            // never shows the previous post's state.
            if (items.get(b).flagged) {
                a.like.setImageResource(R.drawable.ic_favorite_black_24dp);
                a.like_text.setText(R.string.unlike);
                a.like.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent));
                a.count_like.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
            } else {
                a.like.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                a.like_text.setText(R.string.like);
                a.like.setColorFilter(ContextCompat.getColor(activity, R.color.icon_color3));
                a.count_like.setTextColor(ContextCompat.getColor(activity, R.color.icon_color3));
            }

            boolean premium = sp.getBoolean("premium", false);

            // Non-premium users see the ad card on positions 0, 10, 20 and so on. Position 15
            // gives 15 % 10 = 5 and hides it, and premium hides it on every row.
            if (premium || !(b == 0 || b % 10 == 0)) {

                a.card.setVisibility(View.GONE);

            } else {

                a.card.setVisibility(View.VISIBLE);

                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .addTestDevice("500F92822EDFFB1DAA07F05DE1C81091")
                        .addTestDevice("9CD58DDFCB96C3508A478E7DA1654F87")
                        .addTestDevice("66D5F5FD6FD5FBB8CCBA6F68CBDE5872")
                        .setGender(AdRequest.GENDER_FEMALE)
                        .build();

                a.ad.loadAd(adRequest);
            }

            // The listener is rebuilt on each bind and captures position b. The button stays
            // disabled until toggleLike's callback re-enables it, which prevents double
            // submissions.
            a.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    a.like.setEnabled(false);

                    if (!items.get(b).flagged) {
                        toggleLike(1, items.get(b).id, a, b);
                    } else {
                        toggleLike(2, items.get(b).id, a, b);
                    }

                }
            });

            if (items.get(b).likeCount > 0) {
                a.count_like.setVisibility(View.VISIBLE);
                a.count_like.setText( "" + items.get(b).likeCount );
            } else {
                a.count_like.setVisibility(View.INVISIBLE);
            }

            // The comment count uses GONE rather than INVISIBLE, so a zero count takes no space.
            if (items.get(b).messCount > 0) {
                a.count_mess.setVisibility(View.VISIBLE);
                a.count_mess.setText( "" + items.get(b).messCount);
            } else {
                a.count_mess.setVisibility(View.GONE);
            }

            // Opens Message with the post id, title and list position in a bundle stored under
            // "BUNDLE".
            a.mess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(activity, Message.class);

                    Bundle b2 = new Bundle();

                    b2.putInt("id_art", items.get(b).id);
                    b2.putString("title", items.get(b).title);
                    b2.putInt("pos", b);

                    i.putExtra("BUNDLE", b2);

                    startActivity(i);
                }
            });

            // timestamp is in seconds. Both calendars hold the same instant, so the reference time
            // is timestamp × 1000 ms; for example 1500 s becomes 1,500,000 ms.
            Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            t.setTimeInMillis(items.get(b).timestamp * 1000L);

            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            c.setTime(t.getTime());

            a.timestampView.setReferenceTime(c.getTimeInMillis());

            // Read-more is shown when there is an external source. It is also shown, labelled
            // show_all, when a description without a source is longer than 180 characters.
            if (items.get(b).source != null) {
                a.read_more.setVisibility(View.VISIBLE);
            } else {
                a.read_more.setVisibility(View.GONE);
            }

            if (items.get(b).descr.length() > 180) {
                if (items.get(b).source == null) {
                    a.read_more.setVisibility(View.VISIBLE);
                    a.read_more.setText(getString(R.string.show_all));
                }
                // Only the first 180 characters are rendered as HTML, followed by "... ". A
                // 250-character description shows characters 0 to 179.
                a.bodyView.setText(Html.fromHtml(items.get(b).descr.substring(0,180) + "... "));
            } else {
                a.bodyView.setText(Html.fromHtml(items.get(b).descr));
            }

            a.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent sendIntent = new Intent();

                    sendIntent.setAction(Intent.ACTION_SEND);

                    sendIntent.putExtra(Intent.EXTRA_TEXT, items.get(b).title + "\n" + getString(R.string.share_pin));

                    sendIntent.setType("text/plain");

                    startActivity(Intent.createChooser(sendIntent, "Share via"));


                }
            });

            // With a source, the link opens OpenSite with that URL. Without one, the full
            // description replaces the truncated text and the link hides itself.
            a.read_more.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (items.get(b).source != null) {
                        Bundle bundle = new Bundle();

                        Intent in1 = new Intent(activity, OpenSite.class);

                        bundle.putString("url", items.get(b).source);

                        in1.putExtras(bundle);

                        activity.startActivity(in1);
                    } else {
                        a.bodyView.setText(Html.fromHtml(items.get(b).descr));
                        a.read_more.setVisibility(View.GONE);
                    }
                }
            });



            // Needed so links inside the HTML description respond to taps.
            a.bodyView.setMovementMethod(LinkMovementMethod.getInstance());

            // Each image count from 0 to 4 has its own layout: a divider line, a single image, or
            // the ll2, ll3 or ll4 groups. Every group not used is hidden, so a recycled row does
            // not keep another post's images. Each tap passes that image's index to openImage.
            if (items.get(b).imgs.length == 0) {
                a.img.setVisibility(View.GONE);
                a.line.setVisibility(View.VISIBLE);
            }

            if (items.get(b).imgs.length == 1) {
                a.img.setVisibility(View.VISIBLE);
                get_image(items.get(b).imgs[0], a.img);
                a.line.setVisibility(View.GONE);
                a.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        openImage(0, b);
                    }
                });
            } else {
                a.img.setVisibility(View.GONE);
            }

            if (items.get(b).imgs.length == 2) {
                a.ll2.setVisibility(View.VISIBLE);
                a.line.setVisibility(View.GONE);
                get_image(items.get(b).imgs[0], a.img2);
                a.img2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImage(0, b);
                    }
                });
                get_image(items.get(b).imgs[1], a.img3);
                a.img3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImage(1, b);
                    }
                });
            } else {
                a.ll2.setVisibility(View.GONE);
            }

            if (items.get(b).imgs.length == 3) {
                a.ll3.setVisibility(View.VISIBLE);
                a.line.setVisibility(View.GONE);
                get_image(items.get(b).imgs[0], a.img4);
                a.img4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImage(0, b);
                    }
                });
                get_image(items.get(b).imgs[1], a.img5);
                a.img5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImage(1, b);
                    }
                });
                get_image(items.get(b).imgs[2], a.img6);
                a.img6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImage(2, b);
                    }
                });

            } else {
                a.ll3.setVisibility(View.GONE);
            }
            if (items.get(b).imgs.length == 4) {

                a.ll4.setVisibility(View.VISIBLE);

                a.line.setVisibility(View.GONE);

                get_image(items.get(b).imgs[0], a.img7);
                get_image(items.get(b).imgs[1], a.img8);
                get_image(items.get(b).imgs[2], a.img9);
                get_image(items.get(b).imgs[3], a.img10);

                a.img7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImage(0, b);
                    }
                });

                a.img8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImage(1, b);
                    }
                });

                a.img9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImage(2, b);
                    }
                });

                a.img10.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImage(3, b);
                    }
                });


            } else {
                a.ll4.setVisibility(View.GONE);
            }

            // Category 1 to 7 picks the icon and background tint; any other value changes neither.
            if (items.get(b).cat == 1) {

                a.cat.getBackground().setColorFilter(
                        ContextCompat.getColor(activity, R.color.md_deep_orange_400),
                        PorterDuff.Mode.MULTIPLY
                );

                a.cat.setImageResource(R.drawable.ic_health);
            } else if (items.get(b).cat == 2) {

                a.cat.getBackground().setColorFilter(
                        ContextCompat.getColor(activity, R.color.md_amber_400),
                        PorterDuff.Mode.MULTIPLY
                );

                a.cat.setImageResource(R.drawable.ic_carrot);
            } else if (items.get(b).cat == 3) {

                a.cat.getBackground().setColorFilter(
                        ContextCompat.getColor(activity, R.color.md_light_green_400),
                        PorterDuff.Mode.MULTIPLY
                );

                a.cat.setImageResource(R.drawable.ic_tree);
            } else if (items.get(b).cat == 4) {

                a.cat.getBackground().setColorFilter(
                        ContextCompat.getColor(activity, R.color.md_deep_purple_400),
                        PorterDuff.Mode.MULTIPLY
                );
                a.cat.setImageResource(R.drawable.ic_cap);
            } else if (items.get(b).cat == 5) {

                a.cat.getBackground().setColorFilter(
                        ContextCompat.getColor(activity, R.color.md_teal_400),
                        PorterDuff.Mode.MULTIPLY
                );
                a.cat.setImageResource(R.drawable.ic_brick);
            } else if (items.get(b).cat == 6) {
                a.cat.getBackground().setColorFilter(
                        ContextCompat.getColor(activity, R.color.md_light_blue_400),
                        PorterDuff.Mode.MULTIPLY
                );
                a.cat.setImageResource(R.drawable.ic_light);
            }  else if (items.get(b).cat == 7) {
                a.cat.getBackground().setColorFilter(
                        ContextCompat.getColor(activity, R.color.md_indigo_400),
                        PorterDuff.Mode.MULTIPLY
                );
                a.cat.setImageResource(R.drawable.ic_origami);
            }

            a.titleView.setText(items.get(b).title);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Replaces the list reference; after this the adapter no longer sees changes made to the
         * fragment's posts list.
         */
        public void setItem(ArrayList<PinPost> news) {
            this.items = news;
        }

        @Override
        public void onViewDetachedFromWindow(PinPostViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            holder.itemView.clearAnimation();
        }

    }

    /**
     * Pixels of same-direction scrolling needed before the filter card hides or shows.
     */
    private static final int HIDE_THRESHOLD = 10;
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    // In bookmark mode the next 30 saved post ids are sent with the request as arr[] parameters.
    final void reloadPosts() {

        // Builds the bookmark query and reads one page of saved ids, or goes straight to load_data
        // in normal mode. queryParams defaults to "&arr" for the normal path.
        queryBuffer = new StringBuffer();

        postIds.clear();
        queryParams = "&arr";

        if (bookmarkFilter == 1) {

            // Category 3, age 2 and lastPostId 0 give "ID_POST>0  AND (AGE=4 OR AGE=2) AND CAT=3",
            // ordered by ID_POST descending with a limit of 30.
            if (categoryIndex == 0) {
                categoryClause = " AND CAT>0";
            } else {
                categoryClause = " AND CAT=" + categoryIndex;
            }

            if (ageIndex == 0) {
                ageClause = " AND AGE>0";
            } else {
                ageClause = " AND (AGE=4 OR AGE=" + ageIndex + ")";
            }

            if (lastPostId == 0) {
                whereClause = "ID_POST>0 ";
            } else {
                // For later pages only ids below the smallest one already loaded are read, so
                // bookmark pages do not overlap.
                whereClause = "ID_POST<" + lastPostId;
            }

            database = DatabaseManager.getInstance().openDatabase();

            Cursor res = database.query("BOOKMARK", null, whereClause +
                    ageClause + categoryClause, null, null, null, "ID_POST DESC", "30");

            if (res.moveToFirst()){

                do {
                    // The second column of each row is read as the post id. Because rows come in
                    // descending order, lastPostId ends as the smallest id on this page.
                    postIds.add(res.getInt(1));
                    lastPostId = res.getInt(1);
                } while(res.moveToNext());

                // Ids 42 and 17 give "&arr[]=42&arr[]=17": each id after the first is preceded by
                // "&", so there is no trailing separator.
                queryBuffer.append("&");

                for (int n=0; n<postIds.size(); n++) {

                    if (n != postIds.size()-1) {
                        queryBuffer.append("arr[]=");
                        queryBuffer.append(postIds.get(n));
                        queryBuffer.append("&");
                    } else {
                        queryBuffer.append("arr[]=");
                        queryBuffer.append(postIds.get(n));
                    }
                }

                queryParams = queryBuffer.toString();

                // In bookmark mode d is always sent as 0, because load_data reads lastTimestamp
                // after this assignment.
                lastTimestamp = 0;

                TextView t = (TextView) rootView.findViewById(R.id.no);

                t.setVisibility(View.GONE);

                load_data();

            } else {
                // No matching bookmarks: no request is sent; the spinner stops and the adapter
                // redraws the list, which the caller has already cleared.
                mSwipeRefreshLayout.setRefreshing(false);
                mAdapter.notifyDataSetChanged();
            }

            // The cursor and database are closed on both branches, after load_data has only queued
            // its request.
            res.close();

            DatabaseManager.getInstance().closeDatabase();

        } else {
            load_data();
        }

    }
}
