/*
 * Lists the forum notification subscriptions stored in the FORUM_NOTIFI table and lets the user
 * remove them. onCreateView registers a DB with DatabaseManager, then loadNotifications reads
 * every table row into parallel lists indexed by list position, and the inner Adapter reads those
 * lists when binding rows. A delete tap works only when the device is online: it unsubscribes the
 * matching Firebase Messaging topic, deletes the row by id, reloads the lists and refreshes the
 * adapter. Each database access opens through DatabaseManager and closes it afterwards.
 */
package com.brivovia.android.forum;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Divider;
import com.brivovia.android.R;
import com.brivovia.android.WrapContentLinearLayoutManager;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

public class ForumNotifi extends Fragment {
    private View root;
    private String[] titles;
    private WrapContentLinearLayoutManager mManager;
    private RecyclerView mRecycler;
    private Adapter mAdapter;
    SharedPreferences preferences;
    private SQLiteDatabase database;
    private DB db;
    /**
     * ids, types, titleIndexes and articleTitles hold one entry per table row at the same
     * position, filled in cursor order by loadNotifications.
     */
    ArrayList<Integer> ids = new ArrayList<>();
    ArrayList<Integer> topicIds = new ArrayList<>();
    ArrayList<Integer> types = new ArrayList<>();
    ArrayList<String> articleTitles = new ArrayList<>();
    ArrayList<Integer> titleIndexes = new ArrayList<>();

    /**
     * Returns true only when there is an active network that reports itself connected; with no
     * active network it returns false.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.forum_notifi, container, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The manager gets its DB before loadNotifications, which opens the database through
        // DatabaseManager.getInstance().
        DatabaseManager.initializeInstance(new DB(getContext()));
        // root must already be inflated here, because loadNotifications shows or hides the R.id.no
        // text view inside it.
        loadNotifications();
        // Category rows use their stored title index as a position in this array.
        titles = getResources().getStringArray(R.array.cat_forum);
        mRecycler = (RecyclerView) root.findViewById(R.id.messages_list);
        mRecycler.setHasFixedSize(true);
        mManager = new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(mManager);
        mAdapter = new Adapter();
        mRecycler.addItemDecoration(new Divider(getContext()));
        mRecycler.setAdapter(mAdapter);
        return root;
    }

    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title, descr;
            ImageView deleteButton;

            public MyViewHolder(View v) {
                super(v);
                title = (TextView) v.findViewById(R.id.title);
                descr = (TextView) v.findViewById(R.id.descr);
                deleteButton = (ImageView) v.findViewById(R.id.del);
            }
        }

        @Override
        public int getItemCount() {
            // The row count follows ids, so the other parallel lists must have at least as many
            // entries.
            return ids.size();
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // Type 1 marks a category row whose title is looked up by stored index, so index 2
            // shows titles[2]. Any other type shows the stored article title.
            if (types.get(position) == 1) {
                holder.descr.setText(getString(R.string.cat));
                holder.title.setText(titles[titleIndexes.get(position)]);
            } else {
                holder.descr.setText(getString(R.string.article));
                holder.title.setText(articleTitles.get(position));
            }
            // The listener captures the position from bind time. After a delete, the adapter is
            // told the whole data set changed, so rows are rebound with current positions.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline taps change nothing and only show a toast.
                    if (isDeviceOnline()) {
                        database = DatabaseManager.getInstance().openDatabase();
                        // The query selects the rows whose id column equals the id of the tapped
                        // row.
                        Cursor c = database.query("FORUM_NOTIFI",
                                null,
                                "id=?",
                                new String[]{"" + String.valueOf(ids.get(position))},
                                null,
                                null,
                                null);
                        if (c.moveToFirst()) {
                            do {
                                // A VID value of 0 maps to the city topic built from the saved
                                // geonameid, which defaults to 0. Any other value builds the topic
                                // from columns 4, 1 and 2, so values 7, 1 and 3 give
                                // /topics/post_7_1_3.
                                if (c.getInt(c.getColumnIndex("VID")) == 0)
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/post_city_" + preferences.getInt("geonameid", 0));
                                else
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/post_" + c.getInt(4) + "_" + c.getInt(1) + "_" + c.getInt(2));
                            } while (c.moveToNext());
                            // The delete runs only when the query found a row, after its topics
                            // were unsubscribed.
                            database.delete("FORUM_NOTIFI",
                                    "id=?",
                                    new String[]{"" + String.valueOf(ids.get(position))});
                        }
                        c.close();
                        DatabaseManager.getInstance().closeDatabase();
                        // The lists are reloaded before notifying the adapter, so the bound rows
                        // match the table after the delete.
                        loadNotifications();
                        mAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.no_conn), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_forum_notifi, parent, false);
            MyViewHolder vh = new MyViewHolder(v);
            return vh;
        }


    }

    /**
     * Rebuilds the lists from every table row, reading columns by position: 0 is the id, 1 the
     * type, 2 the title index, 3 the article title and 4 the topic id.
     */
    final void loadNotifications() {
        ids.clear();
        types.clear();
        titleIndexes.clear();
        articleTitles.clear();
        database = DatabaseManager.getInstance().openDatabase();
        Cursor c = database.query("FORUM_NOTIFI",
                null,
                null,
                null,
                null,
                null,
                null);
        if (c.moveToFirst()) {
            do {
                ids.add(c.getInt(0));
                types.add(c.getInt(1));
                titleIndexes.add(c.getInt(2));
                articleTitles.add(c.getString(3));
                topicIds.add(c.getInt(4));
            } while (c.moveToNext());
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // An empty table shows the R.id.no text view; otherwise it is hidden.
        if (ids.size() == 0) {
            ((TextView) root.findViewById(R.id.no)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) root.findViewById(R.id.no)).setVisibility(View.GONE);
        }
    }
}
