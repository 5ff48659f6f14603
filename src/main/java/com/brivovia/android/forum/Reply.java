/*
 * Shows the signed-in or given user's own forum comments, or the answers they received, as a paged
 * list, and opens the full post when a row is tapped. loadMessages requests one page as a JSON
 * array, tagged with this fragment, and the success callback turns each object into a
 * RecForumComment appended to the shared messages list. MessAdapter renders that same list. The
 * scroll listener and the category dialog drive further loads, using category, lastTimestamp and
 * the loading flag as shared paging state. openPost fetches one post by id, serializes it to JSON
 * with Gson and hands it to ForumMessage.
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

public class Reply extends Fragment {

    private static final int HIDE_THRESHOLD = 10;
    private SharedPreferences sp;
    private RecyclerView mRecycler;
    private LinearLayoutManager mManager;
    /**
     * Backing list shared by reference with MessAdapter. Appending or clearing here changes what
     * the adapter shows once it is notified.
     */
    ArrayList<RecForumComment> messages = new ArrayList<>();
    private ProgressBar spinner;
    private RequestQueue mRequestQueue;
    private MessAdapter mAdapter;
    private Gson gson;
    /**
     * type_baby is the Gson target for the baby_info JSON string: a list of BabyInfo.
     */
    private Type type , type_baby;
    /**
     * Host activity, set in onAttach. Every view, dialog and request in this fragment uses it as
     * its Context, so it must be set before onCreateView runs.
     */
    UserProfile activity;
    CardView scrollCard;
    View rootView;
    /**
     * User whose messages are listed. It goes into every list request as id_user.
     */
    private int userId = 0;
    /**
     * Paging guard. The scroll listener clears it before asking for the next page, and the success
     * or error callback sets it again, so one scroll gesture cannot start several overlapping
     * requests.
     */
    private boolean loading = true;
    private Bundle extras;
    /**
     * 0 selects the user's own comments and 1 selects answers. It indexes the labels array, so the
     * default 1 shows the answers label first.
     */
    int category = 1;
    /**
     * Connection-problem panel. The error callback shows it and any successful response hides it.
     */
    private LinearLayout conn;
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    /**
     * Forum section names from the cat_forum array, indexed by a post's vid value.
     */
    private String[] titles;

    private VolleyCallback voll;
    private VolleyCallbackError voll2;
    int visibleItemCount, totalItemCount, firstVisiblePosition;
    /**
     * Paging cursor sent as the d parameter. It holds the dat value of the last row received, and
     * 0 requests the first page.
     */
    long lastTimestamp = 0;

    /**
     * Runs before onCreateView and stores the host. Any Activity host is cast to UserProfile, so
     * the fragment only works inside that activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (UserProfile) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Builds the list screen, wires the category picker and infinite scroll, and starts the first
     * page load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(com.brivovia.android.R.layout.my_messages, container, false);

        sp = PreferenceManager.getDefaultSharedPreferences(activity);

        // Keeps one queue for the fragment's lifetime. onDestroy stops it.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(activity);
        }

        extras = activity.getIntent().getExtras();

        // A user id passed in the launching intent takes priority. The stored user_id is used only
        // when the intent has no extras at all, and extras without "id" give 0.
        userId = (extras != null) ? extras.getInt("id", 0) : sp.getInt("user_id", 0);

        titles = getResources().getStringArray(com.brivovia.android.R.array.cat_forum);

        gson = new Gson();
        type = new TypeToken<ItemCat>(){}.getType();
        type_baby = new TypeToken<ArrayList<BabyInfo>>(){}.getType();

        spinner = (ProgressBar) rootView.findViewById(com.brivovia.android.R.id.progressBar1);
        spinner.setVisibility(View.VISIBLE);

        conn = (LinearLayout) rootView.findViewById(com.brivovia.android.R.id.conn);

        LinearLayout ll = (LinearLayout) rootView.findViewById(com.brivovia.android.R.id.ll);
        // MULTIPLY tints the existing background drawable of the category selector gray without
        // replacing it.
        ll.getBackground().setColorFilter(ContextCompat.getColor(activity,com.brivovia.android.R.color.light_gray), PorterDuff.Mode.MULTIPLY);

        final String labels[] = new String[]{getString(com.brivovia.android.R.string.my_messages), getString(com.brivovia.android.R.string.answers)};

        TextView t_ll = (TextView) rootView.findViewById(com.brivovia.android.R.id.t_ll);
        t_ll.setText(labels[category]);

        // The picker offers the two labels. Picking one replaces the whole list with the first
        // page of that category.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setItems(labels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        TextView t_ll = (TextView) rootView.findViewById(com.brivovia.android.R.id.t_ll);
                        t_ll.setText(labels[which]);

                        category = which;
                        // Drops in-flight requests tagged with this fragment, so a late page from
                        // the old category cannot be appended to the new list.
                        mRequestQueue.cancelAll(Reply.this);

                        messages.clear();
                        // Resetting the cursor makes the next request start from the first page of
                        // the newly chosen category.
                        lastTimestamp = 0;

                        loadMessages();

                        // The request is asynchronous, so this notify runs before any new data
                        // arrives. It shows the cleared, empty list while loading.
                        mAdapter.notifyDataSetChanged();
                    }
                });
                builder.create().show();
            }
        });

        mRecycler = (RecyclerView) rootView.findViewById(com.brivovia.android.R.id.messages_list);
        // Row count changes do not resize the RecyclerView itself, so layout passes can skip
        // measuring it.
        mRecycler.setHasFixedSize(true);

        mManager = new WrapContentLinearLayoutManager(activity, LinearLayout.VERTICAL, false);
        mRecycler.setLayoutManager(mManager);

        // The adapter gets the same list object, not a copy, so later additions to messages appear
        // after a notify call.
        mAdapter = new MessAdapter(messages);

        mRecycler.addItemDecoration(new Divider(activity));

        mRecycler.setAdapter(mAdapter);

        loadMessages();

        scrollCard = (CardView) rootView.findViewById(com.brivovia.android.R.id.scroll);

        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy > 0: scrolling towards the end of the list
                if (dy > 0) {

                        // Child count, total count and first visible position together tell
                        // whether the last row is on screen.
                        visibleItemCount = mManager.getChildCount();
                        totalItemCount = mManager.getItemCount();
                        firstVisiblePosition = mManager.findFirstVisibleItemPosition();


                        // Pages are fetched only after at least 50 rows have loaded. With 50 rows,
                        // first visible 44 and 6 visible, 44 + 6 >= 50 triggers the next page.
                        if (loading && messages.size() > 49) {
                            if ((visibleItemCount + firstVisiblePosition) >= totalItemCount) {
                                // Cleared before loading so further scroll events are ignored
                                // until the callback sets it again.
                                loading = false;

                                loadMessages();
                            }
                        }
                    }
                ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            }

        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the adapter releases the rows and holders bound to this fragment.
        mRecycler.setAdapter(null);
        if (mRequestQueue != null) {
            // Stops the queue, so pending requests no longer deliver responses.
            mRequestQueue.stop();
        }
    }

    /**
     * Requests one page for the current category and cursor, then appends it to messages. Its
     * callbacks also set the spinner, no_mess and conn views and the loading flag.
     */
    final void loadMessages(){
        spinner.setVisibility(View.VISIBLE);

        String url = "http://forum-server.example/get_my_answer.php?id_user="+userId + "&d="+lastTimestamp;
        // Category 0 queries a different endpoint for the user's own comments. Both requests carry
        // the same id_user and d parameters.
        if (category == 0) {
            url = "http://forum.example/get_my_comments.php?id_user=" + userId + "&d=" + lastTimestamp;
        }

        voll = new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray response) {

                try {
                    // Any response reaching this callback means the network worked, so the
                    // connection panel is hidden.
                    conn.setVisibility(View.GONE);

                    if (response.length() > 0) {
                        JSONObject o;
                        for (int i = 0; i < response.length(); i++) {
                            o = response.getJSONObject(i);

                            // Every field defaults to 0 or an empty string, so a missing or null
                            // JSON key yields an empty value instead of an exception.
                            int id = 0, anonym = 0;
                            String title = "", descr = "",
                                    avatar_link = "", baby_info = "", city ="", like_data = "", thank_data = "";

                            long created = 0;

                            // Own comments carry their post title under "title". Answers carry the
                            // author's name under "name", and both fill the same title slot.
                            if (category == 0) {
                                if (!o.isNull("title")) {
                                    title = o.getString("title");
                                }
                            } else {
                                if (!o.isNull("name")) {
                                    title = o.getString("name");
                                }
                            }

                            // The "del" value becomes the anonym argument of RecForumComment.
                            if (!o.isNull("del")) {
                                anonym = o.getInt("del");
                            }

                            if (!o.isNull("comment")) {
                                descr = o.getString("comment");
                            }
                            // Recipient name and id fill the "@name" prefix that the adapter adds
                            // to category 0 bodies.
                            String recipient = (!o.isNull("recipient")) ? o.getString("recipient") : "";
                            id = (!o.isNull("id")) ? o.getInt("id") : 0;
                            int idRecipient = (!o.isNull("id_recipient")) ? o.getInt("id_recipient") : 0;
                            int id_post = (!o.isNull("id_post")) ? o.getInt("id_post") : 0;
                            int userID = (!o.isNull("id_author")) ? o.getInt("id_author") : 0;

                            if (!o.isNull("dat")) {
                                created = o.getLong("dat");
                            }
                            baby_info = (!o.isNull("baby_info")) ? o.getString("baby_info") : "";

                            // For own comments the location slot shows the forum section name,
                            // titles[vid]. For answers it shows "country, city" and is left empty
                            // unless both keys are present and non-empty.
                            if (category == 0) {
                                if (!o.isNull("vid")) {
                                    city = titles[o.getInt("vid")];
                                }
                            } else {
                                if (!o.isNull("city") &&
                                        !o.isNull("country") &&
                                        !o.getString("country").equals("") &&
                                        !o.getString("city").equals("")) {
                                    city = o.getString("country") + ", " + o.getString("city");
                                }
                                if (!o.isNull("avatar_link")) {
                                    avatar_link = o.getString("avatar_link");
                                }
                            }

                            int likeCount = 0, thankCount = 0;

                            // like_data is a JSON array in string form, and only its length is
                            // kept. For example, "[3,7]" gives likeCount 2.
                            if (!o.isNull("like_data")){
                                like_data = o.getString("like_data");
                                if (!like_data.equals("")){
                                    likeCount = new JSONArray(like_data).length();
                                }
                            }

                            if (!o.isNull("thank_data")){
                                thank_data = o.getString("thank_data");
                                if (!thank_data.equals("")){
                                    thankCount = new JSONArray(thank_data).length();
                                }
                            }

                            // Overwritten on every row, so after the loop it holds the last row's
                            // dat. That value becomes the d cursor for the next page.
                            lastTimestamp = created;


                            messages.add(new RecForumComment("", id, userID, title, descr, avatar_link, likeCount, thankCount, created,false,false, idRecipient, recipient, "", 0, baby_info, city, id_post, 0, anonym));
                        }
                        // Re-enables paging only after a non-empty page. After an empty page
                        // loading stays false, so scrolling requests no further pages.
                        loading = true;
                        mAdapter.notifyItemRangeInserted(0, messages.size());
                        mAdapter.notifyDataSetChanged();

                        spinner.setVisibility(View.GONE);
                    } else {
                        // An empty page hides the spinner and shows the no-messages text.
                        spinner.setVisibility(View.GONE);
                        ((TextView) rootView.findViewById(com.brivovia.android.R.id.no_mess)).setVisibility(View.VISIBLE);
                    }
                    // Decides no_mess from the whole list, not from this page. An empty later page
                    // with earlier rows present hides the text again.
                    if (messages.size() == 0) {
                        ((TextView) rootView.findViewById(com.brivovia.android.R.id.no_mess)).setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) rootView.findViewById(com.brivovia.android.R.id.no_mess)).setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
            }
        };

        // Error path: re-arms paging so a later scroll can retry, and swaps the empty-list text
        // for the connection panel.
        voll2 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError a) {
                loading = true;
                spinner.setVisibility(View.GONE);
                ((TextView) rootView.findViewById(com.brivovia.android.R.id.no_mess)).setVisibility(View.GONE);
                conn.setVisibility(View.VISIBLE);
            }
        };

        // The response and error listeners wrap voll and voll2 with the activity.
        JsonArrayRequest sr = new JsonArrayRequest(url,new Utils.SListener(activity, voll),new Utils.SListenerError(activity, voll2));
        // The tag lets cancelAll(Reply.this) in the category picker find and drop this request.
        sr.setTag(this);

        mRequestQueue.add(sr);

    }

    /**
     * Binds RecForumComment rows to MessForumViewHolder. It reads the outer category, gson and
     * activity, so rows render differently for own comments and answers.
     */
    public class MessAdapter extends RecyclerView.Adapter<MessForumViewHolder> {

        ArrayList<RecForumComment> items = new ArrayList<>();

        /**
         * Keeps the caller's list itself, so it always reflects the fragment's messages.
         */
        public MessAdapter(ArrayList<RecForumComment> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(MessForumViewHolder holder, final int position) {

            // Every visibility is set explicitly in both branches because holders are recycled and
            // would otherwise keep a previous row's state.
            if (items.get(position).body.length() > 0) {
                holder.body.setVisibility(View.VISIBLE);
                // The body is Java-unescaped and then rendered as HTML, so markup and links in it
                // are shown formatted.
                String body = StringEscapeUtils.unescapeJava(items.get(position).body);
                // Own comments that answer someone get a colored "@name, " prefix. The name is
                // HTML-escaped so it is shown as plain text inside the markup.
                if (items.get(position).id_recipient != 0 && category == 0) {
                    body = "<font color='#26C6DA'>@" + StringEscapeUtils.escapeHtml4(items.get(position).name_recipient) + "</font>, " + body;

                    holder.body.setText(Html.fromHtml(body));
                } else {
                    holder.body.setText(Html.fromHtml(body));
                }
            } else {
                holder.body.setVisibility(View.GONE);
            }

            try {
                // Any exception while parsing or setting the avatar is ignored, which leaves the
                // avatar visibility unchanged for that row.
                Uri u = Uri.parse(items.get(position).ava);
                holder.ava.setImageURI(u);

                if (category == 0) {
                    holder.ava.setVisibility(View.GONE);
                } else {
                    holder.ava.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }

            // Recycled holders still contain the previous row's child badges, so they are removed
            // before new ones are added.
            holder.ll_childs.removeAllViews();

            ArrayList<com.brivovia.android.Items.BabyInfo> babyInfos;

            // baby_info is a JSON list of BabyInfo. Each entry adds one age badge to ll_childs,
            // and an empty string or empty list hides the container.
            if (!items.get(position).baby_info.equals("")) {
                babyInfos = gson.fromJson(items.get(position).baby_info, type_baby);
                if (babyInfos.size() > 0) {
                    for (int k = 0; k < babyInfos.size(); k++) {
                        // birth is read as epoch milliseconds, and the Joda Period runs from that
                        // instant to now.
                        Calendar calendar_utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        calendar_utc.setTimeInMillis(babyInfos.get(k).birth);

                        Calendar calendar_local = Calendar.getInstance(TimeZone.getDefault());
                        calendar_local.setTime(calendar_utc.getTime());

                        final DateTime start = new DateTime(calendar_local);
                        final DateTime end = new DateTime(Calendar.getInstance());
                        final Period period = new Period(start, end);

                        final LayoutInflater li = LayoutInflater.from(activity);
                        // Age text has three cases. 1 to 4 years shows years with the god suffix
                        // plus months. 0 years shows months only. 5 or more shows years with the
                        // let suffix plus months. For example, 2 years 3 months gives "2" + god +
                        // " 3" + mes.
                        final View view_child = li.inflate(com.brivovia.android.R.layout.item_baby_info, null, false);

                        ((TextView) view_child.findViewById(com.brivovia.android.R.id.age)).setText(
                                (period.getYears() > 0 && period.getYears() < 5) ? period.getYears() + getString(com.brivovia.android.R.string.god) + " " + period.getMonths() + getString(com.brivovia.android.R.string.mes) : (period.getYears() < 5) ? period.getMonths() + getString(com.brivovia.android.R.string.mes) : period.getYears() + getString(com.brivovia.android.R.string.let) + " " + period.getMonths() + getString(com.brivovia.android.R.string.mes)
                        );
                        // Gender 1 gets the female_bckg background, and any other value gets
                        // male_bckg.
                        if (babyInfos.get(k).gender == 1) {
                            ((TextView) view_child.findViewById(com.brivovia.android.R.id.age)).setBackgroundResource(com.brivovia.android.R.drawable.female_bckg);
                        } else {
                            ((TextView) view_child.findViewById(com.brivovia.android.R.id.age)).setBackgroundResource(com.brivovia.android.R.drawable.male_bckg);
                        }

                        holder.ll_childs.addView(view_child);
                        holder.ll_childs.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.ll_childs.setVisibility(View.GONE);
                }
            } else {
                holder.ll_childs.setVisibility(View.GONE);
            }

            holder.name.setText(items.get(position).name);

            // img is a path relative to the forum server and is joined to its base before loading.
            if (!items.get(position).img.equals("")) {
                holder.image.setVisibility(View.VISIBLE);
                Uri u = Uri.parse("http://forum-server.example/" + items.get(position).img);
                holder.image.setImageURI(u);
            } else {
                holder.image.setVisibility(View.GONE);
            }

            // Opens ShowImage with vid 3, the img path as arr and starting position 0.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();

                    Intent k = new Intent(activity, ShowImage.class);

                    b.putInt("vid",3);
                    b.putString("arr",items.get(position).img);
                    b.putInt("pos",0);

                    k.putExtras(b);
                    startActivity(k);
                }
            });

            // Counts come from the lengths of like_data and thank_data computed when the row was
            // parsed.
            holder.text_like.setText(items.get(position).likeCount + " " + getString(com.brivovia.android.R.string.text_like));
            holder.text_thank.setText(items.get(position).thankCount + " " + getString(com.brivovia.android.R.string.text_thank));

            if (items.get(position).city.length() > 0){
                holder.city.setVisibility(View.VISIBLE);
                holder.city.setText(items.get(position).city);
            } else {
                holder.city.setVisibility(View.GONE);
            }

            // Filled icon and accent color when the flag is set, outline icon and neutral color
            // otherwise. Both are reset on every bind.
            if (items.get(position).like){
                holder.like.setImageResource(com.brivovia.android.R.drawable.ic_favorite_black_24dp);
                holder.like.setColorFilter(ContextCompat.getColor(activity, com.brivovia.android.R.color.md_red_400));
            } else {
                holder.like.setImageResource(com.brivovia.android.R.drawable.ic_favorite_border_black_24dp);
                holder.like.setColorFilter(ContextCompat.getColor(activity, com.brivovia.android.R.color.icon_color));
            }

            if (items.get(position).thank){
                holder.thank.setImageResource(com.brivovia.android.R.drawable.ic_star_black_24dp);
                holder.thank.setColorFilter(ContextCompat.getColor(activity, com.brivovia.android.R.color.md_amber_400));
            } else {
                holder.thank.setImageResource(com.brivovia.android.R.drawable.ic_star_border_black_24dp);
                holder.thank.setColorFilter(ContextCompat.getColor(activity, com.brivovia.android.R.color.icon_color));
            }

            // timestamp is in seconds and is multiplied by 1000 to get milliseconds. For example,
            // 1000 becomes 1,000,000 ms for the relative-time view.
            Calendar calendar_utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar_utc.setTimeInMillis(items.get(position).timestamp*1000L);

            Calendar calendar_local = Calendar.getInstance(TimeZone.getDefault());
            calendar_local.setTime(calendar_utc.getTime());

            holder.v.setReferenceTime(calendar_local.getTimeInMillis());

            // Tapping the row or its body loads and opens the full post for that row's id_post.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPost(position);
                }
            });

            holder.body.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPost(position);
                }
            });

            // Makes links inside the HTML body clickable. The body's own click listener still
            // opens the post.
            holder.body.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * Every row uses the same item_my_forum_comment layout, whatever viewType is.
         */
        @Override
        public MessForumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(activity).inflate(com.brivovia.android.R.layout.item_my_forum_comment, parent, false);
            return new MessForumViewHolder(v);
        }
    }

    /**
     * Fetches the post for messages[pos].id_post behind a non-cancelable progress dialog. The
     * dialog is dismissed on both success and error, so the user cannot leave the wait any other
     * way.
     */
    final void openPost(int pos){
        /*getting all data*/
        final ProgressDialog dialog = ProgressDialog.show(activity, null, getString(com.brivovia.android.R.string.please_wait), false, false);

        String url = "http://forum-server.example/get_post.php?id_post="+ this.messages.get(pos).id_post;

        JsonArrayRequest r = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                try {
                    dialog.dismiss();

                    if (response.length() > 0) {
                        JSONObject o;

                        // Starts one ForumMessage activity for each object in the response. An
                        // empty array only closes the dialog.
                        for (int i = 0; i < response.length(); i++) {
                            o = response.getJSONObject(i);

                            int id = 0,  id_user = 0, vid = 0, anonym = 0,  status = 0;
                            String title = "", descr = "", name = "",
                                    avatar_link = "", baby_info = "", city ="", like_data = "", thank_data = "", imgs = "", name_change = "";
                            int mess = (!o.isNull("mess")) ? o.getInt("mess"): 0;
                            // City is set only when both country and city are present and
                            // non-empty, and is formatted as "country, city".
                            if (!o.isNull("city") &&
                                    !o.isNull("country") &&
                                    !o.getString("country").equals("") &&
                                    !o.getString("city").equals(""))
                                city = o.getString("country")+", "+o.getString("city");
                            status = (!o.isNull("status")) ? o.getInt("status"): 0;

                            int total_thanks =  (!o.isNull("total_thanks")) ? o.getInt("total_thanks"): 0;
                            anonym = (!o.isNull("anonym")) ? o.getInt("anonym"): 0;
                            if (!o.isNull("imgs")) {imgs = o.getString("imgs");}
                            if (!o.isNull("name_change")) {name_change = o.getString("name_change");}
                            if (!o.isNull("name")) {name = o.getString("name");}
                            if (!o.isNull("avatar_link")) {avatar_link = o.getString("avatar_link");}
                            if (!o.isNull("baby_info")) {baby_info = o.getString("baby_info");}

                            id = (!o.isNull("id")) ? o.getInt("id") : 0;
                            id_user = (!o.isNull("id_user")) ?  o.getInt("id_user") : 0;

                            if (!o.isNull("title")) {title = o.getString("title");}
                            if (!o.isNull("descr")) {descr = o.getString("descr");}

                            long created = 0;
                            long last_change = 0;
                            if (!o.isNull("date_created")) {created = o.getLong("date_created");}

                            if (!o.isNull("last_change")) {last_change = o.getLong("last_change");}
                            if (!o.isNull("vid")) {vid = o.getInt("vid");}
                            if (!o.isNull("like_data")){
                                like_data = o.getString("like_data");
                            }

                            if (!o.isNull("thank_data")){
                                thank_data = o.getString("thank_data");
                            }

                            Intent k = new Intent(activity, ForumMessage.class);
                            Bundle b = new Bundle();

                            // The whole post goes to ForumMessage as one Gson-serialized ItemCat
                            // under "json". like_data and thank_data stay as raw JSON strings.
                            b.putString("json", gson.toJson(new ItemCat(id, title, descr, imgs, name_change, vid, 0, id_user, created, last_change, anonym, mess, name, avatar_link, baby_info, 0, total_thanks, status, city, like_data, thank_data)));
                            // The screen title is the section name for vid. A missing vid falls
                            // back to 0, the first section.
                            b.putString("title",titles[vid]);

                            k.putExtras(b);
                            startActivity(k);

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or parse error only the dialog closes, and no screen is opened.
                dialog.dismiss();
            }
        });

        mRequestQueue.add(r);
    }
}
