/*
 * Shows the comment thread of one article and lets the signed-in user post to it. onCreate wires
 * the views, then loadComments fetches the thread as a JSON array and fills the shared comments
 * list that MessAdapter renders. Tapping send does one of two things. If a user id is stored, it
 * posts the typed text and, on success, reloads the whole thread. If no user id is stored yet, it
 * registers the account and stores the returned id, so a later tap can post. All requests go
 * through one Volley queue, which onDestroy stops.
 */
package com.brivovia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brivovia.android.Items.RecComment;
import com.brivovia.android.holders.MessViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message extends AppCompatActivity {
    private MessAdapter mAdapter;
    private RequestQueue mRequestQueue;
    private LinearLayoutManager mManager;
    private RecyclerView mRecycler;
    public ImageView send;
    EditText messageInput;
    /**
     * Backing list shared by reference with MessAdapter; loadComments clears and refills it in
     * place, so the adapter sees every change without being rebuilt.
     */
    ArrayList<RecComment> comments = new ArrayList<>();
    /**
     * Extras passed in under "BUNDLE"; id_art selects the thread to load and post to, and title is
     * forwarded when posting.
     */
    private Bundle args;
    private ProgressBar spinner;
    private SharedPreferences preferences;
    private VolleyCallback2 sendCallback,userCallback;
    private VolleyCallbackError sendErrorCallback,userErrorCallback;
    private VolleyCallback commentsCallback;
    private VolleyCallbackError commentsErrorCallback;
    int pendingCount = 0;
    Toolbar toolbar;
    /**
     * Renders RecComment rows; items is the same list object the activity mutates, so each change
     * there must be followed by a notify call on this adapter.
     */
    public class MessAdapter extends RecyclerView.Adapter<MessViewHolder> {
        ArrayList<RecComment> items  = new ArrayList<>();

        public MessAdapter(ArrayList<RecComment> children){
            items = children;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(MessViewHolder holder, int position) {
            // Bodies are stored Java-escaped (the send path escapes them with escapeJava), so they
            // are unescaped here before display.
            String s = StringEscapeUtils.unescapeJava(items.get(position).body);
            holder.bodyView.setText(s);
            // If parsing or setting the avatar throws, the exception is swallowed and the row
            // still gets its name and time.
            try {
                Uri uri = Uri.parse(items.get(position).ava);
                holder.img.setImageURI(uri);
            }catch (Exception e){}
            holder.titleView.setText(items.get(position).name);
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The timestamp is in seconds; multiplying by 1000L keeps the product in long
            // arithmetic, e.g. 1,600,000,000 s becomes 1,600,000,000,000 ms.
            utc.setTimeInMillis(items.get(position).timestamp*1000L);
            // Both calendars hold the same instant, so the millisecond value handed on equals the
            // one computed above.
            Calendar local = Calendar.getInstance(TimeZone.getDefault());
            local.setTime(utc.getTime());
            holder.v.setReferenceTime(local.getTimeInMillis());
        }

        @Override
        public MessViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_comment, viewGroup, false);
            return new MessViewHolder(convertView);
        }
    }

    /**
     * Treats the keyboard as open when the visible window frame ends more than 100 dp above the
     * root view's bottom; e.g. at density 2.0 the threshold is 200 px, so a root bottom of 1920
     * and a frame bottom of 1200 (difference 720) counts as shown.
     */
    private boolean keyboardShown(View rootView) {
        final int softKeyboardHeight = 100;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }

    /**
     * Replaces the whole thread: clears the list, requests every comment for args' id_art and, on
     * success, appends them in server order, hides the spinner and scrolls to the last one.
     * Requires mAdapter, mRecycler, spinner and mRequestQueue to be set, which onCreate does
     * before its first call.
     */
    final void loadComments(){
        // The removal is announced with the size taken before clear, so the count matches what the
        // adapter currently shows.
        mAdapter.notifyItemRangeRemoved(0, comments.size());
        comments.clear();
        String http = "http://api.example/get_comments.php?id_art="+args.getInt("id_art");
        commentsCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                try {
                    if (result.length() > 0) {
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject item = result.getJSONObject(i);
                            int uid = 0,id = 0;
                            long dat = 0;
                            String a = "",b = "",url = "";
                            // Any field that is absent or JSON null keeps its default of 0 or an
                            // empty string instead of failing the parse.
                            if (!item.isNull("uid"))
                                uid = item.getInt("uid");
                            if (!item.isNull("id"))
                                id = item.getInt("id");
                            if (!item.isNull("name"))
                                a = item.getString("name");
                            if (!item.isNull("comment"))
                                b = item.getString("comment");
                            if (!item.isNull("avatar_link"))
                                url = item.getString("avatar_link");
                            if (!item.isNull("dat"))
                                dat = item.getLong("dat");
                            // Only id, uid, name, comment, avatar link and time come from the
                            // server; the remaining constructor arguments are fixed defaults.
                            comments.add(new RecComment(id,uid,a,b,url,0,dat,false,0,""));
                        }
                        mAdapter.notifyItemRangeInserted(0,comments.size());
                        mAdapter.notifyDataSetChanged();
                        spinner.setVisibility(View.GONE);
                        mRecycler.scrollToPosition(comments.size()-1);
                        // Reveals the card once at least one comment exists; nothing in this class
                        // hides it again.
                        if (comments.size()>0) ((CardView) findViewById(R.id.card)).setVisibility(View.VISIBLE);
                    } else {
                        // An empty array only hides the spinner; the list stays empty.
                        spinner.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // If an item fails to parse, the comments added before it stay in the list
                    // without a notify call and the spinner stays visible.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String errorString) {

            }
        };

        commentsErrorCallback = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
                // On a network error the spinner is hidden and the no-connection message shown;
                // the list stays cleared.
                spinner.setVisibility(View.GONE);
                Toast.makeText(Message.this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
            }
        };
        JsonArrayRequest sr = new JsonArrayRequest(http, new Utils.SListener(Message.this, commentsCallback),
                new Utils.SListenerError(Message.this,commentsErrorCallback));
        mRequestQueue.add(sr);
    }

    /**
     * Converts Unix seconds to milliseconds, then shifts the value by the default zone's offset at
     * that instant, e.g. 3600 s with a +2 h offset gives 3,600,000 + 7,200,000 = 10,800,000 ms;
     * any exception yields 0.
     */
    public long getDateCurrentTimeZone(long timestamp) {
        try{
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(timestamp * 1000);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            return calendar.getTimeInMillis();
        }catch (Exception e) {
        }
        return 0;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        preferences = PreferenceManager.getDefaultSharedPreferences(Message.this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.comments));
        // loadComments and the send request read args with getInt/getString without a null check.
        args = getIntent().getBundleExtra("BUNDLE");
        spinner = (ProgressBar)findViewById(R.id.progressBar1);
        spinner.setVisibility(View.VISIBLE);
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        // Keeps the keyboard closed on entry; together with clearFocus below, the input does not
        // take focus when the screen opens.
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        messageInput = (EditText) findViewById(R.id.mess);
        send = (ImageView) findViewById(R.id.send);
        messageInput.clearFocus();
        // Hide the tiled background while the soft keyboard is open
        messageInput.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (keyboardShown(messageInput.getRootView())) {
                            ((LinearLayout) findViewById(R.id.root_view)).setBackgroundResource(0);
                        } else {
                            ((LinearLayout) findViewById(R.id.root_view)).setBackgroundResource(R.drawable.bckg_repeat);
                        }
                    }
                });
        mRecycler = (RecyclerView) findViewById(R.id.messages_list);
        mRecycler.setHasFixedSize(true);
        // Layout manager and adapter must be in place before loadComments, whose callback notifies
        // mAdapter and scrolls mRecycler.
        mManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(mManager);
        mAdapter = new MessAdapter(comments);
        mRecycler.addItemDecoration(new Divider(Message.this));
        mRecycler.setAdapter(mAdapter);
        loadComments();
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A stored user_id of 0 means no account yet: the tap then registers the user
                // instead of posting, and the typed text stays in the field for the next tap.
                if (preferences.getInt("user_id", 0) != 0) {
                    // Whitespace-only input is ignored without any feedback.
                    if (messageInput.getText().toString().trim().length() > 0) {
                        // Send stays disabled until one of the two callbacks below re-enables it,
                        // so a second tap cannot queue a duplicate post.
                        send.setEnabled(false);
                        // Escaped copy captured at tap time; the adapter unescapes it on display.
                        final String comment = StringEscapeUtils.escapeJava(messageInput.getText().toString());
                        spinner.setVisibility(View.VISIBLE);
                        sendCallback = new VolleyCallback2() {
                            @Override
                            public void onSuccess(String result) {
                                try {

                                    // The spinner is not hidden here; the callback of the
                                    // loadComments call below hides it when the reloaded thread
                                    // arrives.
                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                    // Any non-empty response body is shown as a toast.
                                    if (result.length()>0) Toast.makeText(Message.this, result, Toast.LENGTH_LONG).show();
                                    send.setEnabled(true);
                                    messageInput.setText("");
                                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                                    messageInput.clearFocus();
                                    loadComments();
                                    pendingCount = 0;
                                } catch (Exception e) {
                                }
                            }
                        };
                        sendErrorCallback = new VolleyCallbackError() {
                            @Override
                            public void onSuccess(VolleyError error) {
                                Toast.makeText(Message.this, error.toString(), Toast.LENGTH_LONG).show();
                                send.setEnabled(true);
                                spinner.setVisibility(View.GONE);
                            }
                        };
                        String url = "https://api.example/add_comment.php";
                        StringRequest sr = new StringRequest(Request.Method.POST, url,
                                new Utils.SListener2(Message.this,sendCallback), new Utils.SListenerError(Message.this,sendErrorCallback)) {

                            @Override
                            public final Map<String, String> getParams() {
                                Map<String, String> map = new HashMap<>();
                                map.put("id_user", preferences.getInt("user_id", 0)+"");
                                map.put("id_art", args.getInt("id_art")+"");
                                map.put("title", args.getString("title"));
                                map.put("comm", comment);
                                map.put("comm2", messageInput.getText().toString());
                                // MD5 of the "drive" preference, a fixed string and the user id,
                                // concatenated in that order; the registration request below uses
                                // acc_id in place of the user id.
                                map.put("secure", Constants.md5(preferences.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + preferences.getInt("user_id", 0)));
                                map.put("email", preferences.getString("drive", ""));
                                return map;
                            }
                        };
                        mRequestQueue.add(sr);
                    }
                } else {
                    userCallback = new VolleyCallback2() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                // Expects a JSON array; each object's id is written as user_id, so
                                // with several objects the last one wins, and a non-array response
                                // is only logged.
                                JSONArray items = new JSONArray(result);
                                for (int i = 0; i < items.length(); i++){
                                    int id = items.getJSONObject(i).getInt("id");
                                    // commit writes synchronously, so the next tap on send already
                                    // sees the new id.
                                    preferences.edit().putInt("user_id", id).commit();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    userErrorCallback = new VolleyCallbackError() {
                        @Override
                        public void onSuccess(VolleyError error) {
                            Toast.makeText(Message.this, error.toString(), Toast.LENGTH_LONG).show();
                        }
                    };
                    String url = "https://api.example/user.php";
                    StringRequest sr = new StringRequest(Request.Method.POST, url,
                            new Utils.SListener2(Message.this,userCallback), new Utils.SListenerError(Message.this,userErrorCallback)) {

                        @Override
                        public final Map<String, String> getParams() {
                            Map<String, String> map = new HashMap<>();
                            map.put("username", preferences.getString("display_name",""));
                            map.put("google_id", preferences.getString("acc_id",""));
                            map.put("email", preferences.getString("drive", ""));
                            map.put("avatar", preferences.getString("photo",""));
                            map.put("secure", Constants.md5(preferences.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + preferences.getString("acc_id","")));
                            map.put("device_id",android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID));
                            return map;
                        }
                    };
                    mRequestQueue.add(sr);
                }
            }
        });
        // Tapping the toolbar jumps to the first row in server order; after a load the list is
        // scrolled to the last row.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecycler.scrollToPosition(0);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops dispatch from the shared queue; the callback fields are cleared afterwards.
        mRequestQueue.stop();
        sendCallback = null;
        sendErrorCallback = null;
        userCallback = null;
        userErrorCallback = null;
        commentsCallback = null;
        commentsErrorCallback = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow closes the screen; other items fall through to the superclass.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
