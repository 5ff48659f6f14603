package com.brivovia.android;

import static com.brivovia.android.ForumTestSupport.field;
import static com.brivovia.android.ForumTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
    }

    @Test
    public void feedShowsArticlesAndLikeSavesBookmark() throws Exception {
        MainActivity activity = ForumTestSupport.openSection(R.id.nav_pin);
        Pin pin = (Pin) ForumTestSupport.shown(activity);
        VolleyCallback feed = field(pin, "voll");
        feed.onSuccess(new JSONArray("[{\"id\":42,\"cat\":2,\"age\":1,\"likes\":5,\"mess\":0,"
                + "\"title\":\"First solids\",\"descr\":\"Start with vegetables\",\"dat\":1500000000}]"));

        RecyclerView list = pin.rootView.findViewById(R.id.messages_list);
        PinPostViewHolder holder = row(list, 0);
        assertEquals("First solids", holder.titleView.getText().toString());
        assertEquals("5", holder.count_like.getText().toString());

        holder.like.performClick();
        VolleyCallback2 liked = field(pin, "voll3");
        liked.onSuccess("ok");
        assertEquals("6", holder.count_like.getText().toString());
        Cursor c = new DB(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT CAT, AGE FROM BOOKMARK WHERE ID_POST=?", new String[]{"42"});
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        assertEquals(1, c.getInt(1));
        c.close();
    }
}
