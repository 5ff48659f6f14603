/*
 * Shows one forum post with its comment thread and lets the signed-in user answer, like or thank.
 * onCreate builds the list and either shows a post passed in as Gson JSON or fetches it by id
 * through loadPost; both routes end in showPost, which resets the thread and starts loading tags
 * and the first page of comments. Comments are paged by a date cursor, lastDate, with the loading
 * flag allowing only one page request at a time from scrolling. Sending a comment or a vote posts
 * a form carrying a hash built from the stored "drive" value and the user id; success reloads the
 * thread from the start or redraws the header. MessAdapter puts the post at position 0 and the
 * comments after it.
 */
package com.brivovia.android.forum;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.brivovia.android.Constants;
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
import com.brivovia.android.holders.MessForumViewHolderHeader;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A forum post with its thread: the post (extra "json", an ItemCat as Gson JSON, or extra
 * "id_post" to fetch it) as the list's header with its tags, like and thank votes, then the
 * comments page by page, and a box to answer the post or, after tapping a comment, its author.
 */
public class ForumMessage extends AppCompatActivity {
    static final String SERVER = "http://forum.example/";

    /**
     * Null until showPost runs; while null the adapter reports no rows at all.
     */
    ItemCat post;
    int userId;
    /**
     * Worked out from the post's like and thank voter lists, then changed locally when a vote is
     * accepted.
     */
    boolean postLiked, postThanked;
    int postLikes;
    /**
     * Shown as chips in the header row and hidden when empty.
     */
    ArrayList<String> tags = new ArrayList<>();
    ArrayList<Integer> tagIds = new ArrayList<>();
    /**
     * Loaded comments in order of arrival; adapter position p shows comments.get(p - 1).
     */
    ArrayList<RecForumComment> comments = new ArrayList<>();
    MessAdapter mAdapter;

    private RequestQueue mRequestQueue;
    private SharedPreferences sp;
    private Gson gson;
    private Type type_baby;
    private String[] titles;
    Toolbar toolbar;
    RecyclerView mRecycler;
    private LinearLayoutManager mManager;
    EditText messageInput;
    ImageView send;
    ProgressBar spinner;
    /**
     * 0 means the answer goes to the post itself; tapping a comment sets it to that author, and a
     * successful send resets it to 0.
     */
    int recipientId = 0;
    /**
     * The dat value of the last comment received, sent as parameter d; 0 asks for the thread from
     * the start.
     */
    long lastDate = 0;
    /**
     * True means another page may be requested; scrolling sets it false before requesting, and
     * only a non-empty page or an error sets it true again.
     */
    boolean loading = true;
    // Utils' listeners hold callbacks weakly: these fields keep them alive while a request runs.
    private VolleyCallback commentsCallback, tagsCallback;
    private VolleyCallbackError commentsErrorCallback, tagsErrorCallback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_message);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        userId = sp.getInt("user_id", 0);
        gson = new Gson();
        type_baby = new TypeToken<ArrayList<BabyInfo>>() {}.getType();
        titles = getResources().getStringArray(R.array.cat_forum);
        mRequestQueue = Volley.newRequestQueue(this);

        spinner = (ProgressBar) findViewById(R.id.progressBar1);
        mRecycler = (RecyclerView) findViewById(R.id.messages_list);
        mManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(mManager);
        mRecycler.addItemDecoration(new Divider(this));
        mAdapter = new MessAdapter();
        mRecycler.setAdapter(mAdapter);
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // the next page once a full page of 50 is shown and its end is reached
                if (dy > 0 && loading && comments.size() > 49
                        && mManager.getChildCount() + mManager.findFirstVisibleItemPosition() >= mManager.getItemCount()) {
                    // With 50 comments the adapter has 51 items; if 10 rows are visible and the
                    // first visible is position 41, 41 + 10 reaches 51 and the next page is
                    // requested.
                    loading = false;
                    loadComments();
                }
            }
        });

        messageInput = (EditText) findViewById(R.id.mess);
        send = (ImageView) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        // The extras must be present; when both keys are set, "json" wins and no fetch is made.
        Bundle extras = getIntent().getExtras();
        if (extras.getString("json") != null) {
            setTitle(extras.getString("title"));
            showPost(gson.fromJson(extras.getString("json"), ItemCat.class));
        } else {
            loadPost(extras.getString("id_post"));
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers together with the screen.
        mRequestQueue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** True when the JSON list of voters (user ids, or objects with id_user) holds this user. */
    final boolean votedBy(String data) {
        // Accepts either plain ids or objects with id_user; a signed-out user (id 0) never
        // matches, and a malformed list counts as not voted.
        try {
            JSONArray voters = new JSONArray(data);
            for (int i = 0; i < voters.length(); i++) {
                Object voter = voters.get(i);
                int id = (voter instanceof JSONObject) ? ((JSONObject) voter).optInt("id_user") : voters.optInt(i);
                if (id == userId && userId != 0) return true;
            }
        } catch (JSONException ignored) {
        }
        return false;
    }

    /**
     * An empty string or malformed JSON counts as 0 voters; callers pass "" rather than null, as
     * loadComments does for null fields.
     */
    static int count(String data) {
        try {
            return data.equals("") ? 0 : new JSONArray(data).length();
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Clearing the comments and the cursor first means showing a post always starts its thread
     * from page one.
     */
    final void showPost(ItemCat item) {
        post = item;
        postLiked = votedBy(post.like_data);
        postThanked = votedBy(post.thank_data);
        postLikes = count(post.like_data);
        comments.clear();
        lastDate = 0;
        mAdapter.notifyDataSetChanged();
        loadTags();
        loadComments();
    }

    /** Opens a post known only by its id (a forum notification): get_post.php gives the post. */
    final void loadPost(String idPost) {
        // Only the first element of the response is used; an empty array hides the spinner and
        // leaves the screen without a post.
        spinner.setVisibility(View.VISIBLE);
        mRequestQueue.add(new JsonArrayRequest(SERVER + "get_post.php?id_post=" + idPost, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                spinner.setVisibility(View.GONE);
                try {
                    if (response.length() > 0) {
                        JSONObject o = response.getJSONObject(0);
                        String city = "";
                        if (!o.optString("country").equals("") && !o.optString("city").equals(""))
                            city = o.getString("country") + ", " + o.getString("city");
                        int vid = o.optInt("vid");
                        // vid picks the category title from the cat_forum array; a vid outside the
                        // array gives an empty title.
                        setTitle(vid >= 0 && vid < titles.length ? titles[vid] : "");
                        showPost(new ItemCat(o.optInt("id"), o.optString("title"), o.optString("descr"), o.optString("imgs"),
                                o.optString("name_change"), vid, 0, o.optInt("id_user"), o.optLong("date_created"),
                                o.optLong("last_change"), o.optInt("anonym"), o.optInt("mess"), o.optString("name"),
                                o.optString("avatar_link"), o.optString("baby_info"), 0, o.optInt("total_thanks"),
                                o.optInt("status"), city, o.optString("like_data"), o.optString("thank_data")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                spinner.setVisibility(View.GONE);
                Toast.makeText(ForumMessage.this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
            }
        }));
    }

    final void loadTags() {
        tagsCallback = new PostTagsCallback(this);
        tagsErrorCallback = new EmptyErrorCallback(this);
        mRequestQueue.add(new JsonArrayRequest(SERVER + "get_post_tags.php?id_post=" + post.id,
                new Utils.SListener(this, tagsCallback), new Utils.SListenerError(this, tagsErrorCallback)));
    }

    /**
     * The callbacks are kept in fields, as the field comment explains, and each call replaces the
     * previous pair.
     */
    final void loadComments() {
        spinner.setVisibility(View.VISIBLE);
        commentsCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                spinner.setVisibility(View.GONE);
                try {
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject o = result.getJSONObject(i);
                        String city = "";
                        // The city line appears only when both country and city are non-empty, for
                        // example "Spain, Madrid"; otherwise it stays empty.
                        if (!o.optString("country").equals("") && !o.optString("city").equals(""))
                            city = o.getString("country") + ", " + o.getString("city");
                        String likes = o.isNull("like_data") ? "" : o.getString("like_data");
                        String thanks = o.isNull("thank_data") ? "" : o.getString("thank_data");
                        // Overwritten for each row, so after the loop it holds the last row's dat,
                        // which the next page request sends as d.
                        lastDate = o.optLong("dat");
                        comments.add(new RecForumComment("", o.optInt("id"), o.optInt("id_user"), o.optString("name"),
                                o.optString("comment"), o.optString("avatar_link"), count(likes), count(thanks), lastDate,
                                votedBy(likes), votedBy(thanks), o.optInt("id_recipient"), o.optString("recipient"),
                                o.isNull("img") ? "" : o.getString("img"), o.optInt("status"),
                                o.isNull("baby_info") ? "" : o.getString("baby_info"), city, post.id, o.optInt("total_thanks"), o.optInt("del")));
                    }
                    // An empty page leaves loading false, so scrolling to the end no longer
                    // requests more.
                    if (result.length() > 0) loading = true;
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
            }
        };
        commentsErrorCallback = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
                spinner.setVisibility(View.GONE);
                // Resetting the flag lets a later scroll retry the same page after a connection
                // error.
                loading = true;
                Toast.makeText(ForumMessage.this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
            }
        };
        mRequestQueue.add(new JsonArrayRequest(SERVER + "get_forum_comments.php?id_post=" + post.id + "&d=" + lastDate,
                new Utils.SListener(this, commentsCallback), new Utils.SListenerError(this, commentsErrorCallback)));
    }

    /**
     * Signed-out users get the sign-in message even with empty text; empty text or no post yet
     * does nothing.
     */
    final void sendComment() {
        final String text = messageInput.getText().toString().trim();
        if (userId == 0) {
            Toast.makeText(this, getString(R.string.forum_sign_in), Toast.LENGTH_LONG).show();
            return;
        }
        if (text.length() == 0 || post == null) return;
        // Disabled until either listener runs, so a second tap cannot send the same comment twice.
        send.setEnabled(false);
        mRequestQueue.add(new StringRequest(Request.Method.POST, SERVER + "add_forum_comment.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                send.setEnabled(true);
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean("response")) {
                        messageInput.setText("");
                        messageInput.setHint(getString(R.string.your_answer));
                        recipientId = 0;
                        // The answer count in the header goes up by one, and the thread reloads
                        // from the start so the new comment appears where the server puts it.
                        post.mess++;
                        comments.clear();
                        mAdapter.notifyDataSetChanged();
                        lastDate = 0;
                        loadComments();
                    } else {
                        Toast.makeText(ForumMessage.this, obj.optString("text"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                send.setEnabled(true);
                Toast.makeText(ForumMessage.this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new Hashtable<>();
                params.put("id_user", "" + userId);
                params.put("id_post", "" + post.id);
                params.put("id_recipient", "" + recipientId);
                // The text is Java-escaped before sending; bindComment unescapes comment bodies
                // before rendering them as HTML.
                params.put("comm", StringEscapeUtils.escapeJava(text));
                params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + userId));
                params.put("email", sp.getString("drive", ""));
                // The device's ANDROID_ID is sent with every comment.
                params.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                return params;
            }
        });
    }

    /**
     * Sets (value 1) or takes back (value 0) this user's like (type 0) or thank (type 1) on the
     * post; the header shows the new state once the server accepts it.
     */
    final void sendPostVote(final int type, final int value) {
        // Type 0 changes postLikes, type 1 changes post.total_thanks; for example, taking back a
        // like on a post with 3 likes sets postLiked false and shows 2.
        if (userId == 0) {
            Toast.makeText(this, getString(R.string.forum_sign_in), Toast.LENGTH_LONG).show();
            return;
        }
        mRequestQueue.add(new StringRequest(Request.Method.POST, SERVER + "set_vote_post.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (new JSONObject(response).getBoolean("response")) {
                        if (type == 0) {
                            postLiked = value == 1;
                            postLikes += (value == 1) ? 1 : -1;
                        } else {
                            postThanked = value == 1;
                            post.total_thanks += (value == 1) ? 1 : -1;
                        }
                        // Only the header row is redrawn, so comment rows keep their state.
                        mAdapter.notifyItemChanged(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ForumMessage.this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new Hashtable<>();
                params.put("id_post", "" + post.id);
                params.put("id_user", "" + userId);
                params.put("id_author", "" + post.id_user);
                params.put("type", "" + type);
                params.put("value", "" + value);
                params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + userId));
                params.put("email", sp.getString("drive", ""));
                return params;
            }
        });
    }

    /**
     * Item indexes are 0 for like, 1 for thank and 2 for profile; the header's like and thank
     * buttons call the same listener directly with 0 and 1.
     */
    final void showPostOptions() {
        String[] options = {getString(postLiked ? R.string.unlike : R.string.like),
                getString(postThanked ? R.string.unthank : R.string.thank), getString(R.string.profile)};
        new AlertDialog.Builder(this).setItems(options, new PostOptionsListener(this)).show();
    }

    /** One age chip per child of the JSON list, as on the other forum screens. */
    final void showBabies(LinearLayout layout, String babyInfo) {
        // An empty or unparseable list hides the layout; any exception from Gson is swallowed and
        // treated as no children.
        layout.removeAllViews();
        ArrayList<BabyInfo> babies = new ArrayList<>();
        try {
            if (!babyInfo.equals("")) babies = gson.fromJson(babyInfo, type_baby);
        } catch (Exception ignored) {
        }
        for (BabyInfo baby : babies) {
            Period age = new Period(new DateTime(baby.birth), new DateTime(Calendar.getInstance()));
            View child = LayoutInflater.from(this).inflate(R.layout.item_baby_info, layout, false);
            TextView chip = (TextView) child.findViewById(R.id.age);
            // One to four years shows years and months, for example 2 years 3 months as 2 plus
            // god, then 3 plus mes; under one year shows months only; five or more uses the let
            // label.
            if (age.getYears() > 0 && age.getYears() < 5)
                chip.setText(age.getYears() + getString(R.string.god) + " " + age.getMonths() + getString(R.string.mes));
            else if (age.getYears() < 5)
                chip.setText(age.getMonths() + getString(R.string.mes));
            else
                chip.setText(age.getYears() + getString(R.string.let) + " " + age.getMonths() + getString(R.string.mes));
            chip.setBackgroundResource(baby.gender == 1 ? R.drawable.female_bckg : R.drawable.male_bckg);
            layout.addView(child);
        }
        layout.setVisibility(babies.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The full names string and the index of the tapped picture are handed to ShowImage.
     */
    final void openImage(String names, int pos) {
        Intent intent = new Intent(this, ShowImage.class);
        Bundle b = new Bundle();
        b.putInt("vid", 3);
        b.putString("arr", names);
        b.putInt("pos", pos);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Filled icons with accent colours mark this user's votes; outlined icons in the plain icon
     * colour mark no vote.
     */
    final void showVotes(ImageView like, ImageView thank, boolean liked, boolean thanked) {
        like.setImageResource(liked ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_favorite_border_black_24dp);
        like.setColorFilter(ContextCompat.getColor(this, liked ? R.color.md_red_400 : R.color.icon_color));
        thank.setImageResource(thanked ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp);
        thank.setColorFilter(ContextCompat.getColor(this, thanked ? R.color.md_amber_400 : R.color.icon_color));
    }

    /**
     * Position 0 is the post header (view type 0); every other position is a comment (view type
     * 1).
     */
    public class MessAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            // The extra 1 is the header row.
            return post == null ? 0 : comments.size() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 0)
                return new MessForumViewHolderHeader(inflater.inflate(R.layout.item_forum_header, parent, false));
            return new MessForumViewHolder(inflater.inflate(R.layout.item_my_forum_comment, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position == 0) bindPost((MessForumViewHolderHeader) holder);
            else bindComment((MessForumViewHolder) holder, comments.get(position - 1));
        }

        private void bindPost(MessForumViewHolderHeader h) {
            h.title.setText(post.title);
            // The body is Java-unescaped before HTML parsing, undoing the escaping applied when
            // text is sent; links stay tappable through LinkMovementMethod.
            h.body.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(post.body)));
            h.body.setMovementMethod(LinkMovementMethod.getInstance());
            // Anonymous posts show the anonym label and never load the author's avatar.
            h.name.setText(post.anonym == 1 ? getString(R.string.anonym) : post.name);
            if (post.anonym != 1 && !post.ava.equals("")) h.ava.setImageURI(Uri.parse(post.ava));
            // Timestamps are in seconds and are turned into milliseconds here.
            h.v.setReferenceTime(post.create * 1000L);
            h.city.setText(post.mycity);
            h.city.setVisibility(post.mycity.equals("") ? View.GONE : View.VISIBLE);
            h.icon_status.setVisibility(post.status == 1 ? View.VISIBLE : View.GONE);
            h.count.setText(post.mess + " " + getString(R.string.answ));
            h.text_like.setText(postLikes + " " + getString(R.string.text_like));
            h.text_thank.setText(post.total_thanks + " " + getString(R.string.text_thank));
            showVotes(h.like, h.thank, postLiked, postThanked);
            h.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PostOptionsListener(ForumMessage.this).onClick(null, 0);
                }
            });
            h.thank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PostOptionsListener(ForumMessage.this).onClick(null, 1);
                }
            });
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPostOptions();
                }
            });
            h.tags.setTags(tags);
            h.tags.setVisibility(tags.size() > 0 ? View.VISIBLE : View.GONE);
            showBabies(h.ll_childs, post.baby_info);

            // one row of pictures, chosen by their number (1 to 4)
            final ArrayList<String> names = new ArrayList<>();
            // Names are split on ";", trimmed, and empty pieces dropped; for "a.jpg;b.jpg;" n is
            // 2, so only row ll2 shows, with img2 and img3.
            for (String name : post.imgs.split(";")) if (name.trim().length() > 0) names.add(name.trim());
            View[] rows = {h.img, h.ll2, h.ll3, h.ll4};
            SimpleDraweeView[][] cells = {{h.img}, {h.img2, h.img3}, {h.img4, h.img5, h.img6}, {h.img7, h.img8, h.img9, h.img10}};
            int n = Math.min(names.size(), 4);
            // With no pictures n is 0 and no row index equals -1, so all four rows are hidden.
            for (int r = 0; r < 4; r++) rows[r].setVisibility(r == n - 1 ? View.VISIBLE : View.GONE);
            for (int k = 0; k < n; k++) {
                final int pos = k;
                cells[n - 1][k].setImageURI(Uri.parse(SERVER + names.get(k)));
                cells[n - 1][k].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The raw imgs string is passed with the index k from the filtered list.
                        openImage(post.imgs, pos);
                    }
                });
            }
        }

        private void bindComment(MessForumViewHolder h, final RecForumComment c) {
            // Only the body is unescaped; the recipient's name is HTML-escaped before being put in
            // front of the @-mention.
            String text = StringEscapeUtils.unescapeJava(c.body);
            if (c.id_recipient != 0)
                text = "<font color='#26C6DA'>@" + StringEscapeUtils.escapeHtml4(c.name_recipient) + "</font>, " + text;
            h.body.setText(Html.fromHtml(text));
            h.body.setMovementMethod(LinkMovementMethod.getInstance());
            h.name.setText(c.name);
            // An empty avatar clears the image, so a recycled row does not keep another user's
            // picture.
            h.ava.setImageURI(c.ava.equals("") ? null : Uri.parse(c.ava));
            h.v.setReferenceTime(c.timestamp * 1000L);
            h.city.setText(c.city);
            h.city.setVisibility(c.city.equals("") ? View.GONE : View.VISIBLE);
            h.text_like.setText(c.likeCount + " " + getString(R.string.text_like));
            h.text_thank.setText(c.thankCount + " " + getString(R.string.text_thank));
            showVotes(h.like, h.thank, c.like, c.thank);
            showBabies(h.ll_childs, c.baby_info);
            if (!c.img.equals("")) {
                h.image.setVisibility(View.VISIBLE);
                h.image.setImageURI(Uri.parse(SERVER + c.img));
                h.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImage(c.img, 0);
                    }
                });
            } else {
                // Hiding the image resets a recycled row that earlier showed a picture.
                h.image.setVisibility(View.GONE);
            }
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the answer goes to this comment's author
                    recipientId = c.id_user;
                    // The hint shows who the answer is for until a successful send resets it.
                    messageInput.setHint("@" + c.name);
                    messageInput.requestFocus();
                }
            });
        }
    }
}
