/*
 * Robolectric tests of the media screens reached from MainActivity's navigation: lullabies, white
 * noise, tales and poems. setUp makes audio and background loading predictable and wires the three
 * player services into bindService. Each test then opens a section, clicks rows or dialog buttons,
 * and checks the database, shared preferences, started service intents, scheduled alarms or
 * foreground notifications. The services are not started on their own: a test builds each one from
 * the intent the screen started and delivers the start command itself, numbering the start ids in
 * order.
 */
package com.brivovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivovia.android.notifi.ReciverZvuki;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        // audio plays as a 10 s clip; text loads run at once
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Runs AsyncTask work inline on the calling thread, so loaded lists are ready once the
        // click or idle call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the screens bind their player service
        for (Class<? extends Service> c : Arrays.asList(NotificationService.class, NotificationService2.class, NotificationService3.class)) {
            // Registers each service's own binder for its intent, so a screen's bindService
            // connects to a created service instance.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(ctx, c),
                    new ComponentName(ctx, c), Robolectric.buildService(c).create().get().onBind(null));
        }
    }

    private MainActivity main(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs the fragment transactions and other work the activity posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private Fragment open(MainActivity a, int nav) {
        // Drives navigation as a drawer selection would, then returns whatever fragment now fills
        // the container; callers cast it to the screen they expect.
        a.onNavigationItemSelected(a.navigationView.getMenu().findItem(nav));
        shadowOf(Looper.getMainLooper()).idle();
        return a.fragmentManager.findFragmentById(R.id.container);
    }

    private static View row(View root, int listId, int position) {
        RecyclerView list = root.findViewById(listId);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list first gets an exact 1080 by 5000 area. A position beyond that height would still
        // come back null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void likingALullabyWritesItToLikeMusic() {
        Music music = (Music) open(main(new Intent()), R.id.nav_music);
        row(music.getView(), R.id.List, 1).findViewById(R.id.like).performClick();

        // LIKE_MUSIC is read through DbBookmark, a database separate from the diary.
        Cursor c = new DbBookmark(ctx).getReadableDatabase().rawQuery("SELECT TITLE, SUBTITLE, LINK FROM LIKE_MUSIC", null);
        assertTrue(c.moveToFirst());
        assertEquals("Stars are sleeping", c.getString(0));
        assertEquals("Classic lullabies", c.getString(1));
        assertEquals("http://media.example/lullabies/5/2.mp3", c.getString(2));
        // Exactly one row, so one click records one like.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void whiteNoiseWithTimerStartsTheServiceThatArmsTheStopAlarm() {
        // The timer choice at position 3 leads to the 30-minute alarm checked below.
        sp.edit().putInt("min_pos", 3).commit();
        MainActivity a = main(new Intent());
        Zvuki zvuki = (Zvuki) open(a, R.id.nav_white_noise);
        row(zvuki.getView(), R.id.List, 8).performClick();
        // Clears the services started while the screen opened, so the next one read is the play
        // request.
        shadowOf(a).clearStartedServices();
        ShadowDialog.getLatestDialog().findViewById(R.id.play).performClick();

        Intent play = shadowOf(a).getNextStartedService();
        assertEquals(NotificationService3.class.getName(), play.getComponent().getClassName());
        assertEquals("com.com.brivovia.action.play", play.getAction());
        // The chosen row 8 and the playing flag are stored in preferences before the service runs.
        assertEquals(8, sp.getInt("zvuki_pos", -1));
        assertTrue(sp.getBoolean("zvuki", false));

        // The service is built from the screen's own intent and started with start id 1; starting
        // it arms the stop alarm.
        NotificationService3 service = Robolectric.buildService(NotificationService3.class, play).create().startCommand(0, 1).get();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // The trigger time is measured from start_zv, the start time kept in preferences, not from
        // the clock.
        assertEquals(30 * 60 * 1000L, alarm.getTriggerAtMs() - sp.getLong("start_zv", 0));
        // The alarm's PendingIntent targets ReciverZvuki, the receiver the next test fires to end
        // the timer.
        assertEquals(ReciverZvuki.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // its notification leads back to the white noise screen
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Heartbeat", n.extras.getString(Notification.EXTRA_TEXT));
        // Opening MainActivity with the notification's saved content intent must land on the white
        // noise fragment.
        MainActivity back = main(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(back.fragmentManager.findFragmentById(R.id.container) instanceof Zvuki);
    }

    @Test
    public void whiteNoiseStoppedByItsTimerPlaysAgainWithOnePress() {
        MainActivity a = main(new Intent());
        row(open(a, R.id.nav_white_noise).getView(), R.id.List, 2).performClick();
        shadowOf(a).clearStartedServices();
        ShadowDialog.getLatestDialog().findViewById(R.id.play).performClick();
        // Start id 1 plays; the receiver call then acts as the timer firing, and the service
        // intent it sends is handed over as start id 2.
        Robolectric.buildService(NotificationService3.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
        new ReciverZvuki().onReceive(ctx, new Intent());
        Robolectric.buildService(NotificationService3.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 2);

        // A fresh main screen and the same row: one press on play must send the play action again
        // rather than a stop.
        a = main(new Intent());
        row(open(a, R.id.nav_white_noise).getView(), R.id.List, 2).performClick();
        shadowOf(a).clearStartedServices();
        ShadowDialog.getLatestDialog().findViewById(R.id.play).performClick();
        assertEquals("com.com.brivovia.action.play", shadowOf(a).getNextStartedService().getAction());
    }

    @Test
    public void whiteNoiseButtonSaysStopWhilePlayingAndPlayWhenStopped() {
        MainActivity a = main(new Intent());
        Fragment zvuki = open(a, R.id.nav_white_noise);
        row(zvuki.getView(), R.id.List, 3).performClick();
        assertEquals("Play", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.play_text)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.play).performClick();
        assertEquals("Stop", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.play_text)).getText().toString());

        row(zvuki.getView(), R.id.List, 3).performClick(); // opened again while it plays
        // word is kept across the click below, so the same dialog view must switch its text in
        // place.
        TextView word = ShadowDialog.getLatestDialog().findViewById(R.id.play_text);
        assertEquals("Stop", word.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.play).performClick();
        assertEquals("Play", word.getText().toString());
    }

    @Test
    public void aTaleChosenFromTheListOpensWithItsText() {
        View page = firstTale(main(new Intent())).findViewById(R.id.viewpager);
        assertEquals("The sleepy moon", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.content)).getText().toString().startsWith("Tale 2, page 1"));
    }

    @Test
    public void aTalePausedInTheReaderSaysPlayInItsNotification() {
        // mediaPlayer is static, so it is cleared to keep a player left by another test from
        // changing what the first press does.
        NotificationService2.mediaPlayer = null; // no tale played before
        ReadStory reader = firstTale(main(new Intent()));
        View page = reader.findViewById(R.id.viewpager);
        shadowOf(reader).clearStartedServices();
        // The first press starts NotificationService2. The test delivers that intent as start id 1
        // and idles so the notification is posted.
        page.findViewById(R.id.status_bar_play).performClick();
        NotificationService2 service = Robolectric.buildService(NotificationService2.class,
                shadowOf(reader).getNextStartedService()).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pause", playWord(service));

        page.findViewById(R.id.status_bar_play).performClick();
        // The second press's intent goes to the same service as start id 2; both its notification
        // and the reader's button must then read Play.
        service.onStartCommand(shadowOf(reader).getNextStartedService(), 0, 2);
        assertEquals("Play", playWord(service));
        assertEquals("Play", ((TextView) page.findViewById(R.id.status_bar_play_text)).getText().toString());
    }

    private String playWord(Service service) {
        // Inflates the expanded RemoteViews of the last foreground notification to read the word
        // on its play button.
        View shown = shadowOf(service).getLastForegroundNotification().bigContentView.apply(ctx, null);
        return ((TextView) shown.findViewById(R.id.status_bar_play_text)).getText().toString();
    }

    private ReadStory firstTale(MainActivity a) {
        ListStory list = (ListStory) open(a, R.id.nav_stories);
        // Row 1 of the category list opens a Story fragment; its row 0 then starts ReadStory with
        // vid 1 rather than swapping fragments.
        row(list.getView(), R.id.list, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Story story = (Story) a.fragmentManager.findFragmentById(R.id.container);
        row(story.getView(), R.id.list, 0).performClick();

        Intent read = shadowOf(a).getNextStartedActivity();
        assertEquals(ReadStory.class.getName(), read.getComponent().getClassName());
        assertEquals(1, read.getIntExtra("vid", -1));
        // The reader is built from the exact intent MainActivity started, so extras such as vid
        // reach it.
        ReadStory reader = Robolectric.buildActivity(ReadStory.class, read).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    @Test
    public void poemsOfTheSavedCategoryComeFromTheAssets() {
        // kat picks the poem category the screen loads, and its first poem is read from the app's
        // assets.
        sp.edit().putInt("kat", 1).commit();
        Poem poem = (Poem) open(main(new Intent()), R.id.nav_poems);
        shadowOf(Looper.getMainLooper()).idle();

        View first = row(poem.getView(), R.id.list, 0);
        assertEquals("Clap hands", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.body)).getText().toString().startsWith("Nursery rhymes poem, page 1"));
        // ll2 is hidden for this category.
        assertEquals(View.GONE, poem.getView().findViewById(R.id.ll2).getVisibility());
    }
}
