/*
 * Robolectric tests of the Pin article feed, opened through ForumTestSupport and polled with await
 * until its posts arrive from the server. The like test follows one like from the button to the
 * shown counter, then to a BOOKMARK row in the diary database, and then back to the server. There
 * a freshly opened feed must read the raised count and the flagged state.
 */
package com.brivovia.android;

import static com.brivovia.android.ForumTestSupport.await;
import static com.brivovia.android.ForumTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    @Before
    public void setUp() throws Exception {
        // A reset database keeps bookmarks left by other tests out of the BOOKMARK query.
        TestDatabases.reset();
    }

    @Test
    public void feedShowsTheServersArticlesAndALikeIsCountedThereAndBookmarked() throws Exception {
        Pin pin = (Pin) ForumTestSupport.shown(ForumTestSupport.openSection(R.id.nav_pin));
        await(() -> pin.posts.size() > 0);
        // newest first, from stubs/standin/data/articles.json
        assertEquals("Article 6 (placeholder)", pin.posts.get(0).title);
        // The starting count is read first, so the check after the like does not depend on the
        // server's initial value.
        int likes = pin.posts.get(0).likeCount;

        PinPostViewHolder holder = row((RecyclerView) pin.rootView.findViewById(R.id.messages_list), 0);
        holder.like.performClick();
        await(() -> pin.posts.get(0).flagged);
        assertEquals(String.valueOf(likes + 1), holder.count_like.getText().toString());
        Cursor c = new DB(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT CAT, AGE FROM BOOKMARK WHERE ID_POST=?", new String[]{"6"});
        assertTrue(c.moveToFirst());
        assertEquals(6, c.getInt(0));
        assertEquals(2, c.getInt(1));
        c.close();

        // A second feed opened from scratch must get the like from the server, not from the first
        // feed's objects.
        Pin again = (Pin) ForumTestSupport.shown(ForumTestSupport.openSection(R.id.nav_pin));
        await(() -> again.posts.size() > 0);
        assertEquals(likes + 1, again.posts.get(0).likeCount);
        assertTrue(again.posts.get(0).flagged);
    }

    @Test
    public void refreshIconShowsTheNewestArticlesAgain() throws Exception {
        Pin pin = (Pin) ForumTestSupport.shown(ForumTestSupport.openSection(R.id.nav_pin));
        await(() -> pin.posts.size() > 0);
        // The refresh click reloads the feed, after which the newest article must again come
        // first.
        pin.rootView.findViewById(R.id.refr).performClick();
        await(() -> pin.posts.size() > 0);
        assertEquals("Article 6 (placeholder)", pin.posts.get(0).title);
    }
}
