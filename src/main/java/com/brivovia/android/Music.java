/*
 * Lets the user pick a lullaby category, lists its tracks and drives playback in
 * NotificationService through intent actions and a bound connection. onCreateView wires the
 * controls and fills the lists for category 0. onStart binds the service and onStop unbinds it, so
 * the service object and its media player are reached only between those two calls. While bound,
 * the shuffle and repeat buttons flip flags on the service, the seek bar seeks its media player,
 * and a Handler loop repaints position and length once a second. Likes are stored in the
 * LIKE_MUSIC table and mirrored into the like list, matched to tracks by title.
 */
package com.brivovia.android;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivovia.android.adapters.MusicAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lullaby player: one category of tracks at a time (picked from R.array.music_title), played by
 * NotificationService. The fragment binds the service and registers itself as its callbacks; the
 * service takes songsList, title, subtitle and kat from here when a row starts it, and updates
 * play, card, seekBarProgress and adapter while it plays. Likes go to LIKE_MUSIC in bookmarks.db.
 */
public class Music extends Fragment {

    /** Arrays of each category, in the order of R.array.music_title. */
    private static final int[] TITLES = {R.array.music_5, R.array.music_6, R.array.music_1,
            R.array.music_2, R.array.music_3, R.array.music_4};
    /**
     * Track links per category, parallel to TITLES, so the i-th link and the i-th title describe
     * one track.
     */
    private static final int[] URLS = {R.array.music_5_url, R.array.music_6_url, R.array.music_1_url,
            R.array.music_2_url, R.array.music_3_url, R.array.music_4_url};

    public ImageView play;
    public TextView playText;
    public View card;
    public SeekBar seekBarProgress;
    public RecyclerView.Adapter adapter;
    /**
     * Zero until a length is known. While it is zero the updater does not move the seek bar, and a
     * drag can only seek to the start.
     */
    public int mediaFileLengthInMilliseconds = 0;
    public ArrayList<String> songsList = new ArrayList<>();
    public List<String> title = new ArrayList<>();
    public List<String> subtitle = new ArrayList<>();
    public int kat = 0;

    /**
     * One flag per entry of title, rebuilt in reloadLikes.
     */
    private final List<Boolean> like = new ArrayList<>();
    private String[] list;
    private View root;
    private TextView track, name_kat, time, total;
    private ImageView shuffle, repeat;
    private NotificationService player;
    /**
     * bound and player are set together in the connection callbacks and cleared together in
     * onStop.
     */
    private boolean bound = false;
    private final Handler handler = new Handler();
    /**
     * Kept as one instance so that removeCallbacks can cancel a pending update before a new one is
     * posted.
     */
    private final Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            primarySeekBarProgressUpdater();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.music, container, false);
        // Must run before loadCategory(0) below, because its reloadLikes opens the database
        // through this manager.
        DatabaseManager2.initializeInstance(new DbBookmark(getContext()));
        list = getResources().getStringArray(R.array.music_title);

        card = root.findViewById(R.id.card);
        track = (TextView) root.findViewById(R.id.status_bar_track_name);
        name_kat = (TextView) root.findViewById(R.id.status_bar_artist_name);
        play = (ImageView) root.findViewById(R.id.status_bar_play);
        playText = (TextView) root.findViewById(R.id.status_bar_play_text);
        shuffle = (ImageView) root.findViewById(R.id.shuffle);
        repeat = (ImageView) root.findViewById(R.id.repeat);
        time = (TextView) root.findViewById(R.id.time);
        total = (TextView) root.findViewById(R.id.total);
        seekBarProgress = (SeekBar) root.findViewById(R.id.progressBar);

        seekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. Progress is read as a percentage of the track
                // length, e.g. 50 on a 200000 ms track seeks to 100000 ms.
                if (fromUser && player != null && player.mediaPlayer != null)
                    player.mediaPlayer.seekTo((int) (progress / 100f * mediaFileLengthInMilliseconds));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Each control only sends an action intent to the service, which decides what play, prev
        // and next do.
        play.setOnClickListener(action("com.com.brivovia.action.play"));
        root.findViewById(R.id.status_bar_prev).setOnClickListener(action("com.com.brivovia.action.prev"));
        root.findViewById(R.id.status_bar_next).setOnClickListener(action("com.com.brivovia.action.next"));
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) return;
                // Shuffle and repeat exclude each other: turning one on turns the other off, and
                // turning one off leaves both off.
                player.isShuffle = !player.isShuffle;
                if (player.isShuffle) player.isRepeat = false;
                tintModes();
            }
        });
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) return;
                player.isRepeat = !player.isRepeat;
                if (player.isRepeat) player.isShuffle = false;
                tintModes();
            }
        });
        root.findViewById(R.id.ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a category refills the shared lists in place, and the adapter learns of
                // the change through the notifyDataSetChanged call in reloadLikes.
                new AlertDialog.Builder(getContext()).setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        loadCategory(i);
                    }
                }).create().show();
            }
        });

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.List);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new Divider(getContext()));
        // Runs before the adapter exists, so reloadLikes skips notifying here, and the adapter is
        // then built on lists that are already filled.
        loadCategory(0);
        List<String> links = songsList;
        // links is songsList itself, not a copy.
        adapter = new MusicAdapter(getContext(), title, subtitle, like, links, this);
        recyclerView.setAdapter(adapter);
        // The player card stays hidden until click() runs or a reconnect finds a service that
        // still has a track.
        card.setVisibility(View.GONE);
        return root;
    }

    /** Fills the track lists (kept as the same objects the adapter holds) with category i. */
    private void loadCategory(int i) {
        kat = i;
        ((TextView) root.findViewById(R.id.t_ll)).setText(list[i]);
        songsList.clear();
        title.clear();
        subtitle.clear();
        songsList.addAll(Arrays.asList(getResources().getStringArray(URLS[i])));
        title.addAll(Arrays.asList(getResources().getStringArray(TITLES[i])));
        // Adds one copy of the category name per title, so subtitle always has the same length as
        // title.
        for (int k = 0; k < title.size(); k++) subtitle.add(list[i]);
        reloadLikes();
    }

    private void reloadLikes() {
        List<String> liked = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager2.getInstance().openDatabase();
        // Reads every liked title from all categories and then flags each listed track whose title
        // appears among them, so tracks with equal titles share one like.
        Cursor cursor = db.query("LIKE_MUSIC", new String[]{"TITLE"}, null, null, null, null, null);
        while (cursor.moveToNext()) liked.add(cursor.getString(0));
        cursor.close();
        DatabaseManager2.getInstance().closeDatabase();
        like.clear();
        for (String t : title) like.add(liked.contains(t));
        // Null only during the first loadCategory call in onCreateView.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private View.OnClickListener action(final String action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), NotificationService.class);
                intent.setAction(action);
                // startService delivers the action whether or not this fragment is currently
                // bound.
                getContext().startService(intent);
            }
        };
    }

    /** A row was tapped: a new track starts, so the controls show and its length is unknown. */
    public void click() {
        // Resetting the length to zero keeps the updater from computing progress against the
        // previous track's duration.
        mediaFileLengthInMilliseconds = 0;
        seekBarProgress.setProgress(0);
        seekBarProgress.setSecondaryProgress(0);
        play.setImageResource(R.drawable.ic_pause_black_24dp);
        playText.setText(R.string.pause);
        card.setVisibility(View.VISIBLE);
    }

    /** on == 1 likes the track, anything else removes the like; titles identify tracks. */
    public void like(int on, String title, String subtitle, String link) {
        SQLiteDatabase db = DatabaseManager2.getInstance().openDatabase();
        // Deleting first leaves at most one row per title, whether the track is being liked again
        // or unliked.
        db.delete("LIKE_MUSIC", "TITLE=?", new String[]{title});
        if (on == 1) {
            ContentValues values = new ContentValues();
            values.put("TITLE", title);
            values.put("SUBTITLE", subtitle);
            values.put("LINK", link);
            db.insert("LIKE_MUSIC", null, values);
        }
        DatabaseManager2.getInstance().closeDatabase();
        // Re-reading the table keeps the like flags and the list rows in step with what was
        // stored.
        reloadLikes();
    }

    /**
     * Puts the song name and the author argument into the two text lines of the player card.
     */
    public void reload_text(String song, String author) {
        track.setText(song);
        name_kat.setText(author);
    }

    /** Shows position and length of the playing track and repeats every second while it plays. */
    public void primarySeekBarProgressUpdater() {
        // Cancels any pending run first, so several callers can start the loop without stacking
        // parallel ones.
        handler.removeCallbacks(seekBarUpdater);
        // Ends the loop once the service is gone or the fragment is detached.
        if (player == null || player.mediaPlayer == null || !isAdded()) return;
        try {
            int position = player.mediaPlayer.getCurrentPosition();
            if (mediaFileLengthInMilliseconds > 0)
                seekBarProgress.setProgress((int) ((float) position / mediaFileLengthInMilliseconds * 100));
            time.setText(format(position));
            total.setText(format(mediaFileLengthInMilliseconds));
            // A paused or finished player is not rescheduled, and the loop starts again only when
            // this method is called again.
            if (player.mediaPlayer.isPlaying()) handler.postDelayed(seekBarUpdater, 1000);
        } catch (IllegalStateException e) {
            // the player is between tracks
        }
    }

    private static String format(int ms) {
        // Splits whole seconds into hours, minutes and seconds: 3725000 ms is 3725 s, shown as
        // 01:02:05.
        int secs = ms / 1000;
        return String.format("%02d:%02d:%02d", secs / 3600, secs % 3600 / 60, secs % 60);
    }

    private void tintModes() {
        // Active modes take the theme accent and inactive ones icon_color3; with no service, both
        // show as inactive.
        shuffle.setColorFilter(player != null && player.isShuffle ? accent() : ContextCompat.getColor(getContext(), R.color.icon_color3));
        repeat.setColorFilter(player != null && player.isRepeat ? accent() : ContextCompat.getColor(getContext(), R.color.icon_color3));
    }

    private int accent() {
        TypedArray a = getContext().obtainStyledAttributes(new TypedValue().data, new int[]{R.attr.colorAccent});
        // Falls back to 0 when the theme supplies no colorAccent.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the local binder class, so this works only for a service
            // running in this process.
            player = ((NotificationService.LocalBinder) service).getService();
            bound = true;
            // From here on, the service can update this fragment's controls and adapter.
            player.setCallbacks(Music.this);
            tintModes();
            // A service still playing brings back its category and track.
            if (player.mediaPlayer != null && !player.songsList.isEmpty()) {
                // Reloading the service's category makes the list match the songs it is playing.
                loadCategory(player.kat);
                card.setVisibility(View.VISIBLE);
                // Takes the length straight from the media player, since no row tap starts a track
                // here.
                mediaFileLengthInMilliseconds = player.mediaPlayer.getDuration();
                play.setImageResource(player.mediaPlayer.isPlaying() ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
                playText.setText(player.mediaPlayer.isPlaying() ? R.string.pause : R.string.play);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Track and category names are read from the title_song and subtitle_song
                // preferences, and are empty when unset.
                reload_text(prefs.getString("title_song", ""), prefs.getString("subtitle_song", ""));
                // Starts the once-a-second refresh for the resumed track.
                primarySeekBarProgressUpdater();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing player makes every listener above return early until the service connects
            // again.
            bound = false;
            player = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // bound records whether bindService succeeded, while player stays null until
        // onServiceConnected arrives.
        bound = getActivity().bindService(new Intent(getActivity(), NotificationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the refresh loop so that it does not keep touching the views of a stopped
        // fragment.
        handler.removeCallbacks(seekBarUpdater);
        if (bound) {
            // Clears the service's callbacks before unbinding.
            if (player != null) player.setCallbacks(null);
            getActivity().unbindService(serviceConnection);
            bound = false;
            player = null;
        }
    }
}
