/*
 * Drives the forum screens end to end under Robolectric, starting from a database reset and the
 * account preferences written in setUp. Each test signs in under its own user_id and creates posts
 * through AddPost. It then checks that they come back in the city feed, a category list, a thread,
 * a profile tab or a notification launch. Screens are driven by clicks, and dialogs are reached
 * through ShadowDialog. Loads that finish later are waited on with a condition passed to await
 * rather than by idling the looper once.
 */
package com.brivovia.android.forum;

import static com.brivovia.android.ForumTestSupport.await;
import static com.brivovia.android.ForumTestSupport.field;
import static com.brivovia.android.ForumTestSupport.row;
import static com.brivovia.android.ForumTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovia.android.DB;
import com.brivovia.android.ForumTestSupport;
import com.brivovia.android.Items.ItemCat;
import com.brivovia.android.MainActivity;
import com.brivovia.android.R;
import com.brivovia.android.TestDatabases;
import com.brivovia.android.dialogs.AddAvatar;
import com.brivovia.android.dialogs.AddPost;
import com.brivovia.android.holders.ForumViewHolder;
import com.brivovia.android.holders.MessForumViewHolder;
import com.brivovia.android.holders.MessForumViewHolderHeader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes the picked picture go through real bitmap decoding and encoding, both
 * for the upload and for the image fetched into the thread header.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForumTest {
    /** A picture the image chooser hands back (decoded and re-encoded for the upload). */
    static final Uri PICTURE = Uri.fromFile(new File("src/main/assets/img/ic_sleep.jpg"));
    /**
     * Default preferences of the test application: setUp writes the account keys, and each test
     * writes its own user_id before opening any screen, so posts and replies are made under that
     * id.
     */
    SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        // Clears the DatabaseManager singletons and the FileProvider root cache, so this test
        // opens a fresh database and storage root instead of reusing the previous test's.
        TestDatabases.reset();
        sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit rather than apply writes the account, the drive account and the agreement flag
        // synchronously, so they are in place before the first screen reads them.
        sp.edit().putString("accountName", "mum@gmail.com").putString("drive", "mum@gmail.com").putBoolean("agree", true).commit();
        // Gives Settings.Secure a fixed ANDROID_ID for any code that reads the device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
    }

    /**
     * Answers the activity the screen last started for a result, the image chooser, with RESULT_OK
     * and PICTURE as its data; call it right after the click that starts the chooser, since it
     * consumes that started activity.
     */
    static void pick(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(PICTURE));
    }

    /** True once the view's controller holds the picture fetched for it. */
    static boolean fetched(SimpleDraweeView view) {
        // Reads the controller's private mFetchedImage by reflection; a missing controller counts
        // as not fetched yet, and any reflection error fails the test as an AssertionError.
        try {
            return view.getController() != null && field(view.getController(), "mFetchedImage") != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Linear scan for the first item whose title matches exactly, returning -1 when none does, so
     * callers can locate a post without assuming its row.
     */
    static int find(ArrayList<ItemCat> items, String title) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).title.equals(title)) return i;
        return -1;
    }

    /**
     * Row 0 of the forum home is the city row; tapping it opens a place search whose chosen answer
     * sets the city for the feed that opens next.
     */
    @Test
    public void cityFeedTakesItsPlaceFromThePlaceSearchAndListsItsPosts() throws Exception {
        sp.edit().putInt("user_id", 7101).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_forum));
        // Runs the fragment transaction posted by the navigation selection, so the Forum fragment
        // is the one shown.
        shadowOf(Looper.getMainLooper()).idle();
        Forum forum = (Forum) ForumTestSupport.shown(activity);
        // The home list is waited on until it holds its 13 rows, the count it reaches here, before
        // row 0 is taken.
        await(() -> forum.adapter.getItemCount() == 13);
        ForumViewHolder city = row(forum.recyclerView, 0);
        city.itemView.performClick();

        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.city)).setText("town 2");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The search answers later, so a dialog other than the search one means the list of
        // matching places has arrived.
        await(() -> ShadowDialog.getLatestDialog() != search);
        ListView places = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Placeholder Country, Placeholder Town 2, Placeholder Region 2", places.getAdapter().getItem(0));
        // performItemClick needs a row view, so one is built from the adapter for position 0.
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        SelectedCat feed = (SelectedCat) ForumTestSupport.shown(activity);
        // Choosing the place saves its id 1002 in geonameid and also hands it to the city feed as
        // cityId.
        assertEquals(1002, sp.getInt("geonameid", 0));
        assertEquals(1002, feed.cityId);

        feed.getView().findViewById(R.id.add_article).performClick(); // the word on the add button
        send(Robolectric.buildActivity(AddPost.class, shadowOf(activity).getNextStartedActivity()).setup().get(),
                "Playgrounds", "Where do you go?");
        // Pause and resume are cycled after posting, and the feed's list is then waited on until
        // it holds the one new post.
        main.pause().resume();
        await(() -> feed.items.size() == 1);
        assertEquals("Playgrounds", feed.items.get(0).title);

        // the forum home counts the city's post, and its row opens the city feed with it
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_forum));
        shadowOf(Looper.getMainLooper()).idle();
        Forum home = (Forum) ForumTestSupport.shown(activity);
        await(() -> home.adapter.getItemCount() == 13);
        city = row(home.recyclerView, 0);
        // topics shows the city's post count, 1 after the single post made above.
        assertEquals("1", city.topics.getText().toString());
        assertTrue(city.title.getText().toString().endsWith("(Placeholder Town 2, Placeholder Country)"));
        city.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SelectedCat again = (SelectedCat) ForumTestSupport.shown(activity);
        // The same city row, now with a chosen place, opens the city feed directly instead of the
        // search.
        await(() -> find(again.items, "Playgrounds") >= 0);
        // The local FORUM table counts the post as well: its VID 0 row holds TOTAL 1.
        Cursor c = new DB(activity).getReadableDatabase().rawQuery("SELECT TOTAL FROM FORUM WHERE VID=0", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void postWithAPictureComesBackInItsCategoryAndItsThreadTakesAReplyAndAVote() throws Exception {
        sp.edit().putInt("user_id", 7201).commit();
        AddPost add = Robolectric.buildActivity(AddPost.class,
                new Intent(RuntimeEnvironment.getApplication(), AddPost.class).putExtra("vid", 5)).setup().get();
        add.findViewById(R.id.photo).performClick();
        pick(add);
        // imagePaths is read by reflection and polled as the same list object, because the upload
        // fills it after the pick returns.
        ArrayList<String> uploaded = field(add, "imagePaths");
        await(() -> uploaded.size() == 1);
        String picture = uploaded.get(0);
        send(add, "Night feeds at 5 months", "How often do you feed at night? #sleep");

        MainActivity activity = ForumTestSupport.openSection(R.id.nav_forum);
        // newInstance(5, 0) lists vid 5, the category the post was sent to.
        SelectedCat cat = SelectedCat.newInstance(5, 0);
        activity.fragmentManager.beginTransaction().replace(R.id.container, cat).commit();
        await(() -> find(cat.items, "Night feeds at 5 months") >= 0);
        SelectedCat.Adapter.MyViewHolder post = row(cat.list, find(cat.items, "Night feeds at 5 months"));
        post.itemView.performClick();

        // The row click started ForumMessage, and that started intent is what builds the thread
        // screen.
        ForumMessage thread = Robolectric.buildActivity(ForumMessage.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        await(() -> thread.tags.size() == 1);
        // The #sleep word in the body comes back as the thread's only tag.
        assertEquals("#sleep", thread.tags.get(0));
        // Images are kept as paths each followed by ';', so one uploaded picture reads as its path
        // plus one ';'.
        assertEquals(picture + ";", thread.post.imgs);
        RecyclerView list = thread.findViewById(R.id.messages_list);
        MessForumViewHolderHeader header = row(list, 0);
        // The header is looked up again once bound, and its SimpleDraweeView must end up holding
        // the fetched picture.
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        SimpleDraweeView shown = ((MessForumViewHolderHeader) list.findViewHolderForAdapterPosition(0)).img;
        await(() -> fetched(shown));

        thread.messageInput.setText("Every 3 hours");
        thread.send.performClick();
        await(() -> thread.comments.size() == 1);
        MessForumViewHolder reply = row(list, 1);
        assertEquals("Every 3 hours", reply.body.getText().toString());
        header.like.performClick();
        // Liking from the header sets postLiked only once the like has gone through, hence the
        // wait.
        await(() -> thread.postLiked);

        // opened again by its id, as a notification opens it: the server kept the reply and the like
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), ForumMessage.class).putExtra("id_post", "" + thread.post.id);
        ForumMessage again = Robolectric.buildActivity(ForumMessage.class, byId).setup().get();
        await(() -> again.post != null && again.comments.size() == 1);
        assertTrue(again.postLiked);
        // mess counts the post's replies, 1 after the single reply sent above.
        assertEquals(1, again.post.mess);
    }

    /**
     * A refresh started while the list is loaded must swallow a row tap, and the same row must
     * open the post once the reloaded items are back.
     */
    @Test
    public void rowTappedWhilePullToRefreshReloadsOpensThePostOnlyOnceItIsBack() throws Exception {
        sp.edit().putInt("user_id", 7301).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        SelectedCat cat = SelectedCat.newInstance(2, 0);
        activity.fragmentManager.beginTransaction().replace(R.id.container, cat).commit();
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout refresh = cat.getView().findViewById(R.id.refresh);
        // Waits for the first load to end, so the refresh started below is the only load running.
        await(() -> !refresh.isRefreshing());
        cat.getView().findViewById(R.id.add_article).performClick();
        send(Robolectric.buildActivity(AddPost.class, shadowOf(activity).getNextStartedActivity()).setup().get(),
                "Teething", "Any tips?");
        main.pause().resume();
        await(() -> cat.items.size() == 1);
        // Waits until SelectedCat's clock in seconds has moved past the post's change time before
        // the refresh starts.
        await(() -> SelectedCat.currentTimeSeconds() > cat.items.get(0).change);
        SelectedCat.Adapter.MyViewHolder post = row(cat.list, 0);

        ((SwipeRefreshLayout.OnRefreshListener) field(refresh, "mListener")).onRefresh();
        post.itemView.performClick();
        // A tap during the reload starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        await(() -> cat.items.size() == 1);
        post.itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumMessage.class.getName(), open.getComponent().getClassName());
        // The post reaches ForumMessage as a JSON extra that carries its title.
        assertTrue(open.getStringExtra("json").contains("\"title\":\"Teething\""));
    }

    @Test
    public void profileEditsAndAvatarComeBackAndItsTabListsTheUsersPosts() throws Exception {
        sp.edit().putInt("user_id", 7401).commit();
        send(Robolectric.buildActivity(AddPost.class,
                new Intent(RuntimeEnvironment.getApplication(), AddPost.class).putExtra("vid", 4)).setup().get(), "Hello", "New here");
        // The user's own id with flag true opens the profile as the user's own, where name and
        // avatar can be edited.
        Intent own = new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("id", 7401).putExtra("flag", true);
        UserProfile screen = Robolectric.buildActivity(UserProfile.class, own).setup().get();
        // The progress bar hiding marks the profile as loaded; total_mess then shows the one post
        // made above.
        await(() -> screen.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE);
        assertEquals("1", ((TextView) screen.findViewById(R.id.total_mess)).getText().toString());

        screen.findViewById(R.id.edit_name).performClick();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.name)).setText("Anna");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> sp.getString("display_name", "").equals("Anna"));

        screen.findViewById(R.id.image).performClick();
        AddAvatar avatar = Robolectric.buildActivity(AddAvatar.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        pick(avatar);
        // AddAvatar finishes itself once the picked picture is handled, and from then on photo
        // holds the avatar link.
        await(avatar::isFinishing);
        String link = sp.getString("photo", "");
        assertTrue(link.startsWith("http://forum.example/avatars/7401_"));

        // photo is cleared before reopening, so its return shows that loading the profile writes
        // the link back.
        sp.edit().putString("photo", "").commit();
        UserProfile again = Robolectric.buildActivity(UserProfile.class, own).setup().get();
        await(() -> ((TextView) again.findViewById(R.id.name)).getText().toString().equals("Anna"));
        assertEquals(link, sp.getString("photo", ""));

        ((BottomNavigationView) again.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.id3);
        shadowOf(Looper.getMainLooper()).idle();
        MyPosts posts = (MyPosts) again.getSupportFragmentManager().findFragmentById(R.id.container);
        await(() -> posts.posts.size() == 1);
        assertEquals("Hello", posts.posts.get(0).title);
        assertEquals("Anna", posts.posts.get(0).name);
    }

    @Test
    public void ownProfilesRepliesTabListsTheUsersOwnCommentsWhenThatCategoryIsPicked() throws Exception {
        sp.edit().putInt("user_id", 7601).commit();
        send(Robolectric.buildActivity(AddPost.class,
                new Intent(RuntimeEnvironment.getApplication(), AddPost.class).putExtra("vid", 6)).setup().get(), "Bath time", "Warm or hot?");
        MainActivity activity = ForumTestSupport.openSection(R.id.nav_forum);
        SelectedCat cat = SelectedCat.newInstance(6, 0);
        activity.fragmentManager.beginTransaction().replace(R.id.container, cat).commit();
        await(() -> find(cat.items, "Bath time") >= 0);
        ((SelectedCat.Adapter.MyViewHolder) row(cat.list, find(cat.items, "Bath time"))).itemView.performClick();
        ForumMessage thread = Robolectric.buildActivity(ForumMessage.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        await(() -> thread.post != null);
        thread.messageInput.setText("Warm, 37 degrees");
        thread.send.performClick();
        await(() -> thread.comments.size() == 1);

        Intent own = new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("id", 7601).putExtra("flag", true);
        UserProfile profile = Robolectric.buildActivity(UserProfile.class, own).setup().get();
        ((BottomNavigationView) profile.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.id5);
        shadowOf(Looper.getMainLooper()).idle();
        Reply replies = (Reply) profile.getSupportFragmentManager().findFragmentById(R.id.container);
        replies.getView().findViewById(R.id.ll).performClick();
        ListView kinds = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        kinds.performItemClick(kinds.getAdapter().getView(0, null, kinds), 0, 0);
        await(() -> replies.messages.size() == 1);
        assertEquals("Warm, 37 degrees", replies.messages.get(0).body);
    }

    /**
     * A launch with action post and an id_post extra starts ForumMessage for that id during setup,
     * so no wait is needed, and the forum section stays shown behind it.
     */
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
