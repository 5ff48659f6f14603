package com.brivovia.android;

import static com.brivovia.android.ForumTestSupport.field;
import static com.brivovia.android.ForumTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.Spinner;

import com.brivovia.android.dialogs.AddPost;
import com.brivovia.android.holders.MessViewHolder;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ArticleScreensTest {

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
    }

    @Test
    public void commentsOfAnArticleAreListed() throws Exception {
        Bundle b = new Bundle();
        b.putInt("id_art", 42);
        b.putString("title", "First solids");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Message.class).putExtra("BUNDLE", b);
        Message screen = Robolectric.buildActivity(Message.class, intent).setup().get();
        VolleyCallback loaded = field(screen, "commentsCallback");
        loaded.onSuccess(new JSONArray("[{\"id\":1,\"uid\":5,\"name\":\"Anna\",\"comment\":\"Carrots first\",\"dat\":1500000000}]"));

        MessViewHolder comment = row((RecyclerView) screen.findViewById(R.id.messages_list), 0);
        assertEquals("Anna", comment.titleView.getText().toString());
        assertEquals("Carrots first", comment.bodyView.getText().toString());
    }

    @Test
    public void searchListsFoundPosts() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchableActivity.class).putExtra("q", "Sleep ").putExtra("id", 0);
        SearchableActivity screen = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
        screen.loadPosts();
        VolleyCallback found = field(screen, "successCallback");
        found.onSuccess(new JSONArray("[{\"id\":9,\"vid\":6,\"title\":\"Sleep regression\",\"mess\":3,\"date_created\":1500000000}]"));

        SearchableActivity.Adapter.MyViewHolder post = row(screen.recyclerView, 0);
        assertEquals("Sleep regression", post.title.getText().toString());
        assertEquals("3 " + screen.getString(R.string.answ), post.answer.getText().toString());
    }

    @Test
    public void imageViewerPagesThroughArticleImages() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowImage.class)
                .putExtra("vid", 2).putExtra("arr", "http://a.example/1.jpg; http://a.example/2.jpg").putExtra("pos", 1);
        ShowImage screen = Robolectric.buildActivity(ShowImage.class, intent).setup().get();
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("2 " + screen.getString(R.string.of) + " 2", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void newPostIsSentOnlyWithTitleAndText() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddPost.class).putExtra("vid", 5).putExtra("city", 0);
        AddPost screen = Robolectric.buildActivity(AddPost.class, intent).setup().get();
        assertEquals(5, ((Spinner) screen.findViewById(R.id.spinner)).getSelectedItemPosition());
        ((EditText) screen.findViewById(R.id.title)).setText("Night feeds");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.send));
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) screen.findViewById(R.id.body)).setText("How often do you feed at night?");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.send));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
