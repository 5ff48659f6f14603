/*
 * Shows a user's forum activity in one of two modes: comments they wrote, or answers addressed to
 * them. The list is loaded page by page from a server as JSON arrays, and tapping a row opens the
 * related post. onCreateView works out the user id, builds the list and calls loadMessages.
 * loadMessages picks the endpoint by category, sends lastDate as a paging cursor, and appends each
 * parsed RecForumComment to the shared messages list, which MessAdapter displays directly.
 * Scrolling to the end asks for the next page, guarded by the loading flag. The tab dialog
 * switches category and resets the list and cursor. openPost fetches the full post and starts
 * ForumMessage with it.
 */
package com.brivovia.android.forum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.brivovia.android.Divider;
import com.brivovia.android.Items.BabyInfo;
import com.brivovia.android.Items.ItemCat;
import com.brivovia.android.Items.RecForumComment;
import com.brivovia.android.R;
import com.brivovia.android.ShowImage;
import com.brivovia.android.Utils;
import com.brivovia.android.VolleyCallback;
import com.brivovia.android.VolleyCallbackError;
import com.brivovia.android.WrapContentLinearLayoutManager;
import com.brivovia.android.holders.MessForumViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose state lives in its fields. The view fields, the queue and the callbacks are set
 * up in onCreateView and loadMessages, so nothing that uses them may run before onCreateView.
 */
public class MyMessages extends Fragment {

    View rootView;
    /**
     * Host activity, assigned in onAttach. It is used as the Context for dialogs, inflation,
     * intents and the request queue.
     */
    UserProfile userProfile;
    private SharedPreferences sp;
    private RequestQueue mRequestQueue;
    private LinearLayoutManager mManager;

    private RecyclerView mRecycler;
    private Bundle args;
    private String[] titles;
     /**
      * The same list instance is handed to MessAdapter, so every add or clear here must be
      * followed by a notify call on mAdapter.
      */
     ArrayList<RecForumComment> messages = new ArrayList<>();
    /**
     * Id of the user whose comments or answers are listed. It is resolved in onCreateView and sent
     * as id_user on each page request.
     */
    int userId = 0;
    private ProgressBar spinner;
    private VolleyCallback voll;
    private Gson gson;
    private Type type,type_baby;

    private VolleyCallbackError voll2;
    private LinearLayout conn;
    /**
     * True when another page may be requested. The scroll listener sets it to false, and a
     * successful non-empty page or a network error sets it back to true.
     */
    private boolean loading = true;
    int visibleCount;
    int totalCount;
    int firstVisiblePosition;
    /**
     * Selected tab: 0 lists the user's own comments, 1 lists answers to them. It also changes how
     * rows are parsed and drawn.
     */
    int category = 0;

    private MessAdapter mAdapter;

    /**
     * Fetches the post behind the row at position and opens ForumMessage for it. A non-cancelable
     * progress dialog blocks the screen until the response or the error arrives. Each object in
     * the response array starts its own activity, and an empty array opens nothing.
     */
    final void openPost(final int position){
        final ProgressDialog progressDialog = ProgressDialog.show(userProfile, null, getString(R.string.please_wait), false, false);
        // position must still be a valid index into messages when the tap happens, because it was
        // captured when the row was bound.
        String url = "http://forum.example/get_post.php?id_post=" + messages.get(position).id_post;
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        try {
                            // The dialog is dismissed first, so a JSONException later in the loop
                            // cannot leave it showing.
                            progressDialog.dismiss();
                            if (response.length() > 0) {
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject obj = response.getJSONObject(i);
                                    String title = "";
                                    String descr = "";
                                    String imgs = "";
                                    String city = "",likes_data="",thank_users_data="",name_change = "", name = "", ava = "", baby_info = "";
                                    int mess = 0, total_thanks = 0, anonym = 0, status = 0;
                                    // Every field falls back to an empty string or zero when its
                                    // key is missing or JSON null, so ItemCat never receives null
                                    // from an absent key.
                                    if (!obj.isNull("mess")) {
                                        mess = obj.getInt("mess");
                                    }
                                    // Location is built as "country, city" only when both values
                                    // are present and non-empty. For example, country "A" and city
                                    // "B" give "A, B"; if either is blank, the location stays "".
                                    if (!obj.isNull("city") && !obj.isNull("country") && !obj.getString("country").equals("") && !obj.getString("city").equals("")) {
                                        city = obj.getString("country") + ", " + obj.getString("city");
                                    }

                                    if (!obj.isNull("status")) {
                                        status = obj.getInt("status");
                                    }

                                    if (!obj.isNull("total_thanks")) {
                                        total_thanks = obj.getInt("total_thanks");
                                    }
                                    if (!obj.isNull("anonym")) {
                                        anonym = obj.getInt("anonym");
                                    }
                                    if (!obj.isNull("imgs")) {
                                        imgs = obj.getString("imgs");
                                    }
                                    if (!obj.isNull("name_change")) {
                                        name_change = obj.getString("name_change");
                                    }
                                    if (!obj.isNull("name")) {
                                        name = obj.getString("name");
                                    }
                                    if (!obj.isNull("avatar_link")) {
                                        ava = obj.getString("avatar_link");
                                    }
                                    if (!obj.isNull("baby_info")) {
                                        baby_info = obj.getString("baby_info");
                                    }
                                    int id = 0, id_user = 0;
                                    if (!obj.isNull("id")) {
                                        id = obj.getInt("id");
                                    }
                                    if (!obj.isNull("id_user")) {
                                        id_user = obj.getInt("id_user");
                                    }

                                    if (!obj.isNull("title")) {
                                        title = obj.getString("title");
                                    }
                                    if (!obj.isNull("descr")) {
                                        descr = obj.getString("descr");
                                    }
                                    long date_created = 0, last_change = 0;
                                    if (!obj.isNull("date_created")) {
                                        date_created = obj.getLong("date_created");
                                    }
                                    if (!obj.isNull("last_change")) {
                                        last_change = obj.getLong("last_change");
                                    }
                                    // vid is used below as an index into titles, so its value must
                                    // lie within the range of R.array.cat_forum.
                                    int vid = 0;
                                    if (!obj.isNull("vid")) {
                                        vid = obj.getInt("vid");
                                    }
                                    if (!obj.isNull("like_data")) {
                                        likes_data = obj.getString("like_data");
                                    }
                                    if (!obj.isNull("thank_data")) {
                                        thank_users_data = obj.getString("thank_data");
                                    }
                                    Intent intent = new Intent(userProfile, ForumMessage.class);
                                    Bundle bundle = new Bundle();

                                    // The post is passed as one Gson-serialized ItemCat string
                                    // under the key "json". Two constructor arguments are fixed at
                                    // 0 here.
                                    bundle.putString("json", gson.toJson(new ItemCat(id, title, descr, imgs, name_change, vid, 0, id_user, date_created, last_change, anonym, mess, name, ava, baby_info, 0, total_thanks, status, city,likes_data,thank_users_data)));
                                    // The screen title is the category name at index vid; for
                                    // example, vid 2 picks the third entry of cat_forum.
                                    bundle.putString("title", titles[vid]);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error only closes the dialog; no message is shown and nothing
                        // opens.
                        progressDialog.dismiss();
                    }
                }
        );
        // This request carries no tag, so cancelAll(MyMessages.this) in the tab dialog does not
        // cancel it.
        mRequestQueue.add(jsObjRequest);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only an Activity context is cast. The cast throws ClassCastException if that activity is
        // not a UserProfile, and any other context leaves userProfile null.
        if (activity instanceof Activity) {
            userProfile = (UserProfile) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    long lastDate = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.my_messages, container, false);
        sp = PreferenceManager.getDefaultSharedPreferences(userProfile);
        // The queue is created once and reused if the view is inflated again. onDestroy stops it.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(userProfile);
        }

        args = userProfile.getIntent().getExtras();
        // If the host activity was started with extras, the id comes from the "id" extra, which
        // defaults to 0 even when a stored user exists. Otherwise it falls back to the "user_id"
        // preference.
        userId = (args != null) ? args.getInt("id", 0) : sp.getInt("user_id", 0);

        titles = getResources().getStringArray(R.array.cat_forum);

        gson = new Gson();
        type = new TypeToken<ItemCat>() {
        }.getType();
        // Target type used by the adapter to parse each row's baby_info JSON string into a list of
        // BabyInfo.
        type_baby = new TypeToken<ArrayList<BabyInfo>>() {
        }.getType();

        spinner = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        // The spinner stays visible until the first page response or error arrives.
        spinner.setVisibility(View.VISIBLE);
        conn = (LinearLayout) rootView.findViewById(R.id.conn);
        ((LinearLayout) rootView.findViewById(R.id.ll)).getBackground().setColorFilter(ContextCompat.getColor(userProfile, R.color.light_gray), PorterDuff.Mode.MULTIPLY);


        // The index of each label equals the category value it selects: 0 for own comments, 1 for
        // answers.
        final String tabs[] = {getString(R.string.my_messages), getString(R.string.answers)};
        ((TextView) rootView.findViewById(R.id.t_ll)).setText(tabs[0]);
        ((LinearLayout) rootView.findViewById(R.id.ll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(userProfile);
                builder.setItems(tabs, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) rootView.findViewById(R.id.t_ll)).setText(tabs[which]);
                        // Drops pending page requests tagged in loadMessages, so a late page from
                        // the previous category is not appended to the new list.
                        mRequestQueue.cancelAll(MyMessages.this);
                        category = which;
                        messages.clear();
                        // Resetting the cursor to 0 makes the next request fetch the first page of
                        // the new category.
                        lastDate =0;
                        loadMessages();
                        // Called after clearing, so rows of the old category disappear at once
                        // instead of waiting for the response.
                        mAdapter.notifyDataSetChanged();
                    }
                });
                builder.create().show();
            }
        });
        mRecycler = (RecyclerView) rootView.findViewById(R.id.messages_list);
        mRecycler.setHasFixedSize(true);
        // The adapter shares the messages list, so it reflects later changes once it is notified.
        mManager = new WrapContentLinearLayoutManager(userProfile, LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(mManager);
        mAdapter = new MessAdapter(messages);
        mRecycler.addItemDecoration(new Divider(userProfile));
        mRecycler.setAdapter(mAdapter);

        // First page request, made with category 0 and lastDate 0.
        loadMessages();
        scrollCard = (CardView) rootView.findViewById(R.id.scroll);

        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls are checked; upward scrolls and layout passes with dy 0
                // never trigger paging.
                if (dy > 0) {
                    visibleCount = mManager.getChildCount();
                    totalCount = mManager.getItemCount();
                    firstVisiblePosition = mManager.findFirstVisibleItemPosition();

                    // load the next page once a full page is shown and the end of the list is reached
                    if (loading && messages.size()>49 && (visibleCount + firstVisiblePosition >= totalCount)) {
                        // Clearing the flag blocks repeated requests while this page is in flight.
                        // For example, 20 visible rows starting at position 30 of 50 items gives
                        // 30 + 20 >= 50, so one request is sent.
                        loading = false;
                        loadMessages();
                    }
                }
            }
        });
        return rootView;
    }

    private CardView scrollCard;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the adapter releases its hold on the views before the fragment goes away.
        mRecycler.setAdapter(null);
        if (mRequestQueue != null) {
            // Stopping the queue halts its dispatchers, so requests still queued are not processed
            // after destruction.
            mRequestQueue.stop();
        }
    }

    /**
     * Requests the next page for the current category and appends its rows to messages. It must
     * run after onCreateView, since it uses spinner, conn, rootView and mRequestQueue.
     */
    final void loadMessages() {
        spinner.setVisibility(View.VISIBLE);
        // "d" is the date of the last loaded item, used for paging
        String url = "http://forum.example/get_my_comments.php?id_user=" + userId+"&d="+ lastDate ;
        // The answers tab uses a different endpoint with the same id_user and d parameters.
        if (category == 1) {
            url = "http://forum.example/get_my_answer.php?id_user=" + userId+"&d="+ lastDate ;
        }

        // Success handler passed to Utils.SListener together with the host activity. Each object
        // in the array is turned into one RecForumComment.
        voll = new VolleyCallback() {
            @Override
            public void onSuccess(final JSONArray item) {
                try {
                    // Any earlier connection-error panel is hidden once a response parses.
                    conn.setVisibility(View.GONE);
                    if (item.length() > 0) {
                        for (int i = 0; i < item.length(); i++) {
                            JSONObject obj = item.getJSONObject(i);
                            String title = "";
                            // Own comments take their heading from "title"; answers use "name",
                            // the other user's name, in the same slot.
                            if (category == 0) {
                                if (!obj.isNull("title")) {
                                    title = obj.getString("title");
                                }
                            } else {
                                if (!obj.isNull("name")) {
                                    title = obj.getString("name");
                                }
                            }
                            String comment = "", recipient = "";
                            int del = 0;
                            if (!obj.isNull("del")) {
                                del = obj.getInt("del");
                            }
                            if (!obj.isNull("comment")) {
                                comment = obj.getString("comment");
                            }
                            if (!obj.isNull("recipient")) {
                                recipient = obj.getString("recipient");
                            }
                            int id = 0, id_recipient = 0, id_post = 0, id_author = 0;
                            if (!obj.isNull("id")) {
                                id = obj.getInt("id");
                            }
                            if (!obj.isNull("id_recipient")) {
                                id_recipient = obj.getInt("id_recipient");
                            }
                            if (!obj.isNull("id_post")) {
                                id_post = obj.getInt("id_post");
                            }
                            if (!obj.isNull("id_author")) {
                                id_author = obj.getInt("id_author");
                            }
                            long dat = 0;
                            if (!obj.isNull("dat")) {
                                dat = obj.getLong("dat");
                            }
                            String baby_info = "";
                            if (!obj.isNull("baby_info")) {
                                baby_info = obj.getString("baby_info");
                            }
                            String vid = "";
                            String ava = "";
                            if (category == 0) {
                                if (!obj.isNull("vid")) {
                                    // In own-comments mode, the numeric vid becomes the category
                                    // name from titles; the value must be a valid index.
                                    vid = titles[obj.getInt("vid")];
                                }
                            } else {
                                // In answers mode, the same slot holds "country, city" when both
                                // are non-empty, and the avatar link is read as well.
                                if (!obj.isNull("city") && !obj.isNull("country") && !obj.getString("country").equals("") && !obj.getString("city").equals("")) {
                                    vid = obj.getString("country") + ", " + obj.getString("city");
                                }
                                if (!obj.isNull("avatar_link")) {
                                    ava = obj.getString("avatar_link");
                                }
                            }

                            String likeusers = "";
                            int likes_count = 0;
                            // like_data is a JSON array held as a string, and the count is its
                            // length. For example, "[5,8,9]" gives 3, while null or "" gives 0. A
                            // malformed string throws JSONException, which ends this page's loop;
                            // rows already added stay in the list.
                            if (!obj.isNull("like_data")) {
                                likeusers = obj.getString("like_data");
                                if (!likeusers.equals("")) {
                                    likes_count = new JSONArray(likeusers).length();
                                }
                            }

                            String thankusers = "";
                            int thanks_count = 0;
                            if (!obj.isNull("thank_data")) {
                                thankusers = obj.getString("thank_data");
                                if (!thankusers.equals("")) {
                                    thanks_count = new JSONArray(thankusers).length();
                                }
                            }
                            // After the loop, lastDate holds the dat of the last object in the
                            // page. It is sent as d on the next request, so paging depends on the
                            // order the server returns rows in.
                            lastDate =dat;
                            // Like and thank are passed as false, so the adapter always draws the
                            // outline icons for these rows.
                            messages.add(new RecForumComment("", id, id_author, title, comment, ava,likes_count,thanks_count, dat, false, false, id_recipient, recipient, "", 0, baby_info, vid, id_post, 0, del));
                        }
                        // Only a non-empty page re-enables paging. An empty page leaves the flag
                        // unchanged, so after a scroll-triggered empty page no further pages are
                        // requested.
                        loading = true;
                        mAdapter.notifyItemRangeInserted(0,messages.size());
                        mAdapter.notifyDataSetChanged();
                        spinner.setVisibility(View.GONE);
                    } else {
                        // An empty page shows the empty-state text, but the check below
                        // reconsiders the whole list. When earlier rows exist, the text is hidden
                        // again.
                        spinner.setVisibility(View.GONE);
                        ((TextView) rootView.findViewById(R.id.no_mess)).setVisibility(View.VISIBLE);
                    }
                    if (messages.size() == 0) {
                        ((TextView) rootView.findViewById(R.id.no_mess)).setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) rootView.findViewById(R.id.no_mess)).setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {

            }
        };

        // Error handler passed to Utils.SListenerError. It re-enables paging so a later scroll can
        // retry, hides the spinner and the empty-state text, and shows the connection panel.
        voll2 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError item) {
                loading = true;
                spinner.setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.no_mess)).setVisibility(View.GONE);
                conn.setVisibility(View.VISIBLE);
            }
        };

        JsonArrayRequest jsObjRequest = new JsonArrayRequest(url,
                new Utils.SListener(userProfile, voll),
                new Utils.SListenerError(userProfile, voll2)
        );
        // Tagging with the fragment lets the tab dialog cancel this request through
        // cancelAll(MyMessages.this).
        jsObjRequest.setTag(this);

        mRequestQueue.add(jsObjRequest);
    }


    private int scrolledDistance = 0;
    private boolean controlsVisible = true;
    private static final int HIDE_THRESHOLD = 10;

    /**
     * Binds each RecForumComment into a MessForumViewHolder. It reads the fragment's category,
     * gson and type_baby, so its rows change when the tab changes and data is reloaded.
     */
    public class MessAdapter extends RecyclerView.Adapter<MessForumViewHolder> {

        ArrayList<RecForumComment> items = new ArrayList<>();

        public MessAdapter(ArrayList<RecForumComment> items) {
            // Keeps the caller's list itself rather than a copy, replacing the empty list from the
            // field initializer.
            this.items = items;
        }

        @Override
        public MessForumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessForumViewHolder(LayoutInflater.from(userProfile).inflate(R.layout.item_my_forum_comment, parent, false));
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(final MessForumViewHolder holder, final int position) {
            // The body is unescaped from Java-style escapes, then rendered as HTML. For example, a
            // stored "\n" sequence becomes a real newline before Html.fromHtml runs.
            if (items.get(position).body.length() > 0) {
                holder.body.setVisibility(View.VISIBLE);

                String text =StringEscapeUtils.unescapeJava(items.get(position).body);

                // In own-comments mode, a reply to someone is prefixed with a colored "@name, "
                // before the body.
                if (items.get(position).id_recipient != 0 && category==0) {
                    text = "<font color='#26C6DA'>" + "@" + items.get(position).name_recipient + "</font>" + ", " + text;
                }
                holder.body.setText(Html.fromHtml(text));
            } else {
                holder.body.setVisibility(View.GONE);
            }

            // The avatar is loaded in both modes but shown only for answers. Any exception from
            // parsing or loading is swallowed; for example, a null link makes Uri.parse throw, and
            // the row still binds.
            try {
                Uri uri = Uri.parse(items.get(position).ava);
                holder.ava.setImageURI(uri);
                if (category == 0) {
                    holder.ava.setVisibility(View.GONE);
                } else {
                    holder.ava.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }

            // Holders are recycled, so child badges from a previously bound row are removed before
            // new ones are added.
            holder.ll_childs.removeAllViews();
            if (!items.get(position).baby_info.equals("")) {
                ArrayList<BabyInfo> b = gson.fromJson(items.get(position).baby_info, type_baby);
                if (b.size() > 0) {
                    for (int i = 0; i < b.size(); i++) {
                        // The birth millis are read as a UTC instant and copied into a
                        // default-zone calendar. The Period from that moment to now supplies the
                        // years and months.
                        Calendar cal_birth = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        cal_birth.setTimeInMillis(b.get(i).birth);
                        Calendar cal_normal = Calendar.getInstance(TimeZone.getDefault());
                        cal_normal.setTime(cal_birth.getTime());
                        DateTime birthday = new DateTime(cal_normal);
                        DateTime now = new DateTime(Calendar.getInstance());
                        Period age = new Period(birthday, now);

                        View view = LayoutInflater.from(userProfile).inflate(R.layout.item_baby_info, null, false);
                        String years = "", months = "";
                        // Ages of 1 to 4 years show years and months, under 1 year shows months
                        // only, and 5 or more shows years and months with a different unit string.
                        // For example, 2 years 3 months gives "2" + god + " 3" + mes. A future
                        // birth date gives negative years and falls into the months-only branch.
                        if (age.getYears() > 0 && age.getYears() < 5) {
                            years = age.getYears() + getString(R.string.god) + " " + age.getMonths() + getString(R.string.mes);
                        } else if (age.getYears() < 5) {
                            years = age.getMonths() + getString(R.string.mes);
                        } else {
                            years = age.getYears() + getString(R.string.let) + " " + age.getMonths() + getString(R.string.mes);
                        }

                        ((TextView) view.findViewById(R.id.age)).setText(years);

                        // A gender of 1 gets the female background; every other value gets the
                        // male one.
                        if (b.get(i).gender == 1) {
                            ((TextView) view.findViewById(R.id.age)).setBackgroundResource(R.drawable.female_bckg);
                        } else {
                            ((TextView) view.findViewById(R.id.age)).setBackgroundResource(R.drawable.male_bckg);
                        }
                        holder.ll_childs.addView(view);
                        holder.ll_childs.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.ll_childs.setVisibility(View.GONE);
                }
            } else {
                holder.ll_childs.setVisibility(View.GONE);
            }

            holder.name.setText(items.get(position).name);
            if (!items.get(position).img.equals("")) {
                holder.image.setVisibility(View.VISIBLE);
                // img holds a path relative to the forum server, so the server base is prepended
                // before loading.
                Uri u = Uri.parse("http://forum.example/" + items.get(position).img);
                holder.image.setImageURI(u);
            } else {
                holder.image.setVisibility(View.GONE);
            }
            // The listener is set even when the image is hidden. A tap opens ShowImage with vid 3,
            // this row's img as arr, and start position 0.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    Intent intent = new Intent(userProfile, ShowImage.class);
                    b.putInt("vid", 3);
                    b.putString("arr", items.get(position).img);
                    b.putInt("pos", 0);
                    intent.putExtras(b);
                    startActivity(intent);

                }
            });
            holder.text_like.setText(items.get(position).likeCount + " " + getString(R.string.text_like));
            holder.text_thank.setText(items.get(position).thankCount + " " + getString(R.string.text_thank));
            if (items.get(position).city.length() > 0) {
                holder.city.setVisibility(View.VISIBLE);
                holder.city.setText(items.get(position).city);
            } else {
                holder.city.setVisibility(View.GONE);
            }
            // Both flags come from the constructor arguments in loadMessages, which are false for
            // every row loaded there.
            if (items.get(position).like) {
                holder.like.setImageResource(R.drawable.ic_favorite_black_24dp);

                holder.like.setColorFilter(ContextCompat.getColor(userProfile, R.color.md_red_400));
            } else {
                holder.like.setImageResource(R.drawable.ic_favorite_border_black_24dp);

                holder.like.setColorFilter(ContextCompat.getColor(userProfile, R.color.icon_color));
            }

            if (items.get(position).thank) {
                holder.thank.setImageResource(R.drawable.ic_star_black_24dp);

                holder.thank.setColorFilter(ContextCompat.getColor(userProfile, R.color.md_amber_400));
            } else {
                holder.thank.setImageResource(R.drawable.ic_star_border_black_24dp);

                holder.thank.setColorFilter(ContextCompat.getColor(userProfile, R.color.icon_color));
            }


            Calendar cal_birth = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // timestamp is in seconds. Multiplying by 1000L does the math in long, so, for
            // example, 3,000,000 s becomes 3,000,000,000 ms, past the int limit of 2,147,483,647,
            // without overflow.
            cal_birth.setTimeInMillis(items.get(position).timestamp * 1000L);
            Calendar cal_normal = Calendar.getInstance(TimeZone.getDefault());
            cal_normal.setTime(cal_birth.getTime());
            // The converted millis are passed to holder.v as its reference time.
            holder.v.setReferenceTime(cal_normal.getTimeInMillis());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured when this row was bound, which openPost then
                    // looks up in messages.
                    openPost(position);
                }
            });

            holder.body.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPost(position);
                }
            });
            // Makes links inside the HTML body clickable. Taps elsewhere on the body still reach
            // the click listener above.
            holder.body.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
