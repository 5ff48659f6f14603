/*
 * Robolectric tests of the article and forum screens: commenting on an article in Message, finding
 * a new post in SearchableActivity, paging pictures in ShowImage, and the fields AddPost needs
 * before it sends. Each test starts from TestDatabases.reset() and sets the preferences or intent
 * extras a screen reads. It then drives the screen through its views or menu items, and waits with
 * ForumTestSupport.await for the background results before reading rows bound through
 * ForumTestSupport.row.
 */
package com.brivovia.android;

import static com.brivovia.android.ForumTestSupport.await;
import static com.brivovia.android.ForumTestSupport.row;
import static com.brivovia.android.ForumTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.Spinner;

import com.brivovia.android.dialogs.AddPost;
import com.brivovia.android.holders.MessViewHolder;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ArticleScreensTest {

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
    }

    @Test
    public void commentOnAnArticleComesBackInItsList() throws Exception {
        // The sender's user id and account are stored before the screen is built, because setup()
        // runs its creation at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("user_id", 8101).putString("drive", "anna@example.com").commit();
        Bundle b = new Bundle();
        b.putInt("id_art", 3);
        b.putString("title", "Article 3 (placeholder)");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Message.class).putExtra("BUNDLE", b);
        Message screen = Robolectric.buildActivity(Message.class, intent).setup().get();
        screen.messageInput.setText("Carrots first");
        screen.send.performClick();
        // Sending completes in the background, so the test waits for the comments list to fill;
        // the sent comment is then expected as the last row.
        await(() -> screen.comments.size() > 0);

        RecyclerView list = screen.findViewById(R.id.messages_list);
        MessViewHolder comment = row(list, screen.comments.size() - 1);
        assertEquals("Carrots first", comment.bodyView.getText().toString());
    }

    @Test
    public void searchFindsANewForumPost() throws Exception {
        // The post's author gets a fixed device id and user id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-8102");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("user_id", 8102).commit();
        Intent add = new Intent(RuntimeEnvironment.getApplication(), AddPost.class).putExtra("vid", 9);
        // Publishes the post through AddPost; the search below has to find it.
        send(Robolectric.buildActivity(AddPost.class, add).setup().get(), "Rainy day games", "Ideas for play indoors");

        // The query has a leading space and different case from the title, so finding the post
        // shows the search trims the query and ignores case.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchableActivity.class).putExtra("q", " RAINY day").putExtra("id", 0);
        SearchableActivity screen = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
        await(() -> screen.items.size() > 0);
        SearchableActivity.Adapter.MyViewHolder post = row(screen.recyclerView, 0);
        assertEquals("Rainy day games", post.title.getText().toString());
        // A new post has no answers yet, so the row reads 0 followed by the answ string.
        assertEquals("0 " + screen.getString(R.string.answ), post.answer.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageViewerShowsTheServedPictures() throws Exception {
        // arr holds two addresses separated by "; ", and pos 1 selects the second. The pager
        // therefore has two pages, the title reads "2", the of string and "2", and the second
        // picture is the one waited for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowImage.class)
                .putExtra("vid", 2).putExtra("arr", "http://img.example/viewer/1.jpg; http://img.example/viewer/2.jpg").putExtra("pos", 1);
        ShowImage screen = Robolectric.buildActivity(ShowImage.class, intent).setup().get();
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("2 " + screen.getString(R.string.of) + " 2", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // Passes once the image pipeline holds the second picture in its bitmap memory cache, that
        // is, once it has been fetched and decoded.
        await(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse("http://img.example/viewer/2.jpg")));
    }

    @Test
    public void newPostIsSentOnlyWithTitleAndText() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddPost.class).putExtra("vid", 5).putExtra("city", 0);
        AddPost screen = Robolectric.buildActivity(AddPost.class, intent).setup().get();
        // The spinner starts on the section given by "vid", here 5.
        assertEquals(5, ((Spinner) screen.findViewById(R.id.spinner)).getSelectedItemPosition());
        ((EditText) screen.findViewById(R.id.title)).setText("Night feeds");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.send));
        // With a title but no body nothing is sent, so no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) screen.findViewById(R.id.body)).setText("How often do you feed at night?");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.send));
        // With both fields filled, the send starts and shows a progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
