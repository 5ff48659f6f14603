package com.brivovia.android.forum;

import static com.brivovia.android.ForumTestSupport.field;
import static com.brivovia.android.ForumTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.brivovia.android.TestDatabases;
import com.brivovia.android.DB;
import com.brivovia.android.ForumTestSupport;
import com.brivovia.android.Items.ItemCat;
import com.brivovia.android.MainActivity;
import com.brivovia.android.R;
import com.brivovia.android.VolleyCallback;
import com.brivovia.android.holders.ForumViewHolder;
import com.brivovia.android.holders.MessForumViewHolder;
import com.brivovia.android.holders.MessForumViewHolderHeader;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("accountName", "mum@gmail.com").putBoolean("agree", true).putInt("user_id", 7).commit();
    }

    @Test
    public void forumShowsCategoriesAndOpensOne() throws Exception {
        MainActivity activity = ForumTestSupport.openSection(R.id.nav_forum);
        Forum forum = (Forum) ForumTestSupport.shown(activity);
        JSONArray counts = new JSONArray();
        for (int vid = 0; vid < 12; vid++) counts.put(new org.json.JSONObject().put("vid", vid).put("topics", vid * 2).put("mess", vid * 10));
        forum.forumCallback.onSuccess(counts);

        assertEquals(13, forum.adapter.getItemCount());
        ForumViewHolder third = row(forum.recyclerView, 3);
        assertEquals(activity.getResources().getStringArray(R.array.cat_forum)[3], third.title.getText().toString());
        assertEquals("6", third.topics.getText().toString());

        third.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ForumTestSupport.shown(activity) instanceof SelectedCat);
        Cursor c = new DB(activity).getReadableDatabase().rawQuery("SELECT TOTAL FROM FORUM WHERE VID=3", null);
        assertTrue(c.moveToFirst());
        assertEquals(6, c.getInt(0));
        c.close();
    }

    @Test
    public void categoryListsItsPosts() throws Exception {
        MainActivity activity = ForumTestSupport.openSection(R.id.nav_forum);
        SelectedCat cat = SelectedCat.newInstance(4, 0);
        activity.fragmentManager.beginTransaction().replace(R.id.container, cat).commit();
        shadowOf(Looper.getMainLooper()).idle();

        // a queue that is never started: the request waits in it for the answer written here
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        java.lang.reflect.Field f = SelectedCat.class.getDeclaredField("mRequestQueue");
        f.setAccessible(true);
        f.set(cat, queue);
        cat.loadPosts();
        Set<Request<?>> pending = field(queue, "mCurrentRequests");
        Request<?> request = pending.iterator().next();
        assertTrue(request.getUrl().contains("k=4"));
        Method deliver = com.android.volley.toolbox.JsonRequest.class.getDeclaredMethod("deliverResponse", Object.class);
        deliver.setAccessible(true);
        deliver.invoke(request, new JSONArray("[{\"id\":9,\"title\":\"Night feeds\",\"mess\":31,\"name_change\":\"Olga\",\"last_change\":1500000000}]"));

        SelectedCat.Adapter.MyViewHolder post = row(cat.list, 0);
        assertEquals("Night feeds", post.title.getText().toString());
        assertEquals("Olga", post.last.getText().toString());
    }

    @Test
    public void postThreadShowsPostTagsAndComments() throws Exception {
        ItemCat post = new ItemCat(9, "Night feeds", "How often?", "", "", 4, 0, 3, 1500000000L, 1500000000L,
                0, 1, "Olga", "", "", 0, 2, 0, "", "[7]", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumMessage.class)
                .putExtra("json", new Gson().toJson(post)).putExtra("title", "Parents");
        ForumMessage thread = Robolectric.buildActivity(ForumMessage.class, intent).setup().get();
        assertTrue(thread.postLiked);

        VolleyCallback tags = field(thread, "tagsCallback");
        tags.onSuccess(new JSONArray("[{\"name\":\"sleep\",\"id_tag\":3}]"));
        VolleyCallback comments = field(thread, "commentsCallback");
        comments.onSuccess(new JSONArray("[{\"id\":1,\"id_user\":5,\"name\":\"Anna\",\"comment\":\"Every 3 hours\",\"dat\":1500000100}]"));

        RecyclerView list = thread.findViewById(R.id.messages_list);
        assertEquals(2, list.getAdapter().getItemCount());
        MessForumViewHolderHeader header = row(list, 0);
        assertEquals("Night feeds", header.title.getText().toString());
        assertEquals("#sleep", thread.tags.get(0));
        MessForumViewHolder comment = row(list, 1);
        assertEquals("Every 3 hours", comment.body.getText().toString());
        assertEquals("Anna", comment.name.getText().toString());
    }

    @Test
    public void profileShowsTheUsersData() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("id", 5).putExtra("flag", false);
        UserProfile screen = Robolectric.buildActivity(UserProfile.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Profile profile = (Profile) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        VolleyCallback loaded = field(profile, "voll");
        loaded.onSuccess(new JSONArray("[{\"name\":\"Anna\",\"total_likes\":\"3\",\"total_thanks\":\"12\",\"status\":0,\"about\":\"Mum of two\"}]"));

        assertEquals("Anna", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertEquals("Mum of two", ((TextView) screen.findViewById(R.id.about2)).getText().toString());
        assertEquals("12", ((TextView) screen.findViewById(R.id.total_thanks)).getText().toString());
    }

    @Test
    public void postNotificationOpensThePost() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("post").putExtra("id_post", "77");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumMessage.class.getName(), next.getComponent().getClassName());
        assertEquals("77", next.getStringExtra("id_post"));
        assertTrue(ForumTestSupport.shown(activity) instanceof Forum);
    }
}
