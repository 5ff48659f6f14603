package com.brivovia.android;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.brivovia.android.dialogs.AddPost;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Helpers for the tests: private fields, list rows, waiting for the answers of
 * the server stand-in (stubs/standin), a new forum post.
 */
public final class ForumTestSupport {
    private ForumTestSupport() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** MainActivity with the drawer section of the given menu id open. */
    public static MainActivity openSection(int itemId) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper until the condition holds, while the app's requests go to the server stand-in. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer in 30 s", done.getAsBoolean());
    }

    /** Sends the new post with this title and text, as its send button does, and waits until it is kept. */
    public static void send(AddPost screen, String title, String text) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.title)).setText(title);
        ((EditText) screen.findViewById(R.id.body)).setText(text);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.send));
        await(screen::isFinishing);
    }

    /** The view holder the list's adapter makes for a row, bound as the list would bind it. */
    @SuppressWarnings("unchecked")
    public static <H extends RecyclerView.ViewHolder> H row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return (H) holder;
    }
}
