/*
 * Shows the tracks of one category from paired URL and title string arrays, lets the user switch
 * category through a dialog, marks tracks as liked in the LIKE_MUSIC SQLite table, and drives
 * playback through MediaPlayerService. reload reads the liked titles, then loadAudio builds the
 * audios list and a like flag for each track at the same position. Tapping a row stores the list
 * and index through StorageUtil. If the service is not bound yet, it is started and bound;
 * otherwise it is sent the PlayNewAudio broadcast. Once connected, syncWithPlayer copies the
 * category, track text, duration, play icon and repeat/shuffle state into the UI. While the
 * fragment is resumed, a Handler polls the player every second to move the seek bar and update the
 * time labels.
 */
package com.brivovia.android.music;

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
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.android.DatabaseManager2;
import com.brivovia.android.DbBookmark;
import com.brivovia.android.Divider;
import com.brivovia.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with the service through player.setCallbacks when the connection is made, and
 * clears that registration in onDestroy.
 */
public class MusicFragment extends Fragment implements ServiceCallbacksMusic {

    private ImageButton shuffle;
    private ImageButton next;
    private ImageButton play;
    private ImageButton repeat;
    /**
     * Made visible by syncWithPlayer once a player is connected.
     */
    public CardView card;
    public TextView name_kat;
    public TextView track;
    private TextView time;
    private TextView total;
    private ImageButton prev;
    /**
     * Runs on a 0–100 percent scale of the current track, not on milliseconds.
     */
    SeekBar progressBar;
    private SharedPreferences sPref;
    Intent serviceIntent;
    /**
     * Stays null until onServiceConnected, so every use outside onDestroy is guarded by a null
     * check.
     */
    private MediaPlayerService player;
    boolean isBound = false;
    private View root;
    RecyclerView recyclerView;
    MusicAdapter adapter;
    private SQLiteDatabase db;
    /**
     * Filled together with titles by loadAudio, and indexed by the same k, so both arrays of a
     * category must be the same length.
     */
    String[] urls;
    String[] titles;

    /**
     * Position in this list is both the adapter position and the audioIndex handed to the service.
     */
    ArrayList<Audio> audios = new ArrayList<>();
    /**
     * Mirrors the service's flags. Turning either one on forces the other off, both here and in
     * syncWithPlayer.
     */
    private boolean isRepeat = false;
    private boolean isShuffle = false;
    /**
     * Sum of dy in the direction that would flip the header's visibility; it is reset to 0
     * whenever the header is shown or hidden.
     */
    private int scrolledDistance = 0;
    private static final int HIDE_THRESHOLD = 10;
    private boolean controlsVisible = true;

    /**
     * Reads colorAccent from the activity's theme. A fresh TypedValue has data 0, so no separate
     * style resource is applied. If the attribute is missing, the default 0 is returned.
     */
    private int fetchAccentColor() {
        TypedValue typedValue = new TypedValue();
        TypedArray typedArray = getActivity().obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent});
        int color = typedArray.getColor(0, 0);
        // Returns the TypedArray to the framework pool; it must not be read after this.
        typedArray.recycle();
        return color;
    }

    /**
     * i indexes the list of category names, and the switch maps it to a resource pair out of
     * order: 0 uses music_5, 2 uses music_1, and 5 uses music_4. Any i outside 0–5 keeps urls and
     * titles from the previous call.
     */
    private void loadAudio(int i) {
        // Both lists are cleared together so that like stays parallel to audios.
        audios.clear();
        like.clear();

        TextView tx = (TextView) root.findViewById(R.id.t_ll);
        tx.setText(list[i]);

        switch (i) {
            case 0:
                urls = getResources().getStringArray(R.array.music_5_url);
                titles = getContext().getResources().getStringArray(R.array.music_5);
                break;
            case 1:
                urls = getResources().getStringArray(R.array.music_6_url);
                titles = getContext().getResources().getStringArray(R.array.music_6);
                break;
            case 2:
                urls = getResources().getStringArray(R.array.music_1_url);
                titles = getContext().getResources().getStringArray(R.array.music_1);

                break;
            case 3:
                urls = getResources().getStringArray(R.array.music_2_url);
                titles = getContext().getResources().getStringArray(R.array.music_2);

                break;
            case 4:
                urls = getResources().getStringArray(R.array.music_3_url);
                titles = getContext().getResources().getStringArray(R.array.music_3);

                break;
            case 5:
                urls = getResources().getStringArray(R.array.music_4_url);
                titles = getContext().getResources().getStringArray(R.array.music_4);

                break;
        }
        // Scan the music
        for (int k = 0; k < urls.length; k++) {
            final Audio audio = new Audio(urls[k], titles[k], list[i]);

            audios.add(audio);
            // A track counts as liked if its title equals any stored title, so tracks with the
            // same title share one like state.
            boolean i_like = false;
            for (int m = 0; m < likes.size(); m++) {
                if (titles[k].equals(likes.get(m)))
                    i_like = true;
            }
            like.add(i_like);


        }
    }

    /**
     * The first time, it persists the whole list and index, then both starts and binds the
     * service. Starting it keeps the service alive after unbindService in onDestroy. Once bound,
     * the broadcast carries no extras, so the new index must be stored before it is sent.
     */
    private void playAudio() {

        Log.e("serv", "" + isBound);
        if (!isBound) {
            StorageUtil storage = new StorageUtil(getContext());
            storage.storeAudio(audios);
            storage.storeAudioIndex(audioIndex);
            getActivity().startService(serviceIntent);
            getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {

            StorageUtil storage = new StorageUtil(getContext());
            //Store the new audioIndex to SharedPreferences
            storage.storeAudioIndex(audioIndex);
            //Service is active
            //Send a broadcast to the service -> PLAY_NEW_AUDIO
            Intent broadcastIntent = new Intent("com.brivovia.android.audioplayer.PlayNewAudio");
            getActivity().sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Set only by a row tap. It keeps the last tapped position across category changes and stays
     * -1 before any tap.
     */
    private int audioIndex = -1;

    /**
     * Rebuilds likes from every row of LIKE_MUSIC, walking the cursor backwards from the last row.
     * Column 1 must hold the title, because loadAudio compares these values with track titles.
     * Each openDatabase is paired with closeDatabase.
     */
    private void reload() {
        likes.clear();
        db = DatabaseManager2.getInstance().openDatabase();
        Cursor cursor = db.query("LIKE_MUSIC",
                null,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToLast()) {
            do {
                likes.add(cursor.getString(1));

            } while (cursor.moveToPrevious());
        }
        cursor.close();
        DatabaseManager2.getInstance().closeDatabase();
    }

    /**
     * likes holds the stored liked titles. like holds one flag per entry in audios.
     */
    public List<String> likes = new ArrayList<>();
    public List<Boolean> like = new ArrayList<>();

    /**
     * The service callback only writes a log entry.
     */
    @Override
    public void doSomethingMusic() {
        Log.e("fragment", "fragment");
    }

    /**
     * Deletes any row with this title first, so a title is stored at most once. It inserts a fresh
     * row only when i is 1, so any other value just removes the like. The caller has already
     * flipped the like flag, so only likes is reloaded before the list is redrawn.
     */
    public void like(int i, String tittle, String tittle2, String data) {
        db = DatabaseManager2.getInstance().openDatabase();

        db.delete("LIKE_MUSIC", "TITLE=?", new String[]{tittle});
        if (i == 1) {
            ContentValues newValues = new ContentValues();
            newValues.put("TITLE", tittle);
            newValues.put("SUBTITLE", tittle2);
            newValues.put("LINK", data);

            db.insert("LIKE_MUSIC", null, newValues);
        }


        DatabaseManager2.getInstance().closeDatabase();

        reload();
        adapter.notifyDataSetChanged();
    }

    /**
     * Setup order matters: list and DatabaseManager2 must be ready before reload and loadAudio run
     * at the end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.music, container, false);

        sPref = PreferenceManager.getDefaultSharedPreferences(getContext());


        list = getContext().getResources().getStringArray(R.array.music_title);

        // Must run before reload or like, which both open the database through this instance.
        DatabaseManager2.initializeInstance(new DbBookmark(getContext()));
        card = (CardView) root.findViewById(R.id.card);
        track = (TextView) root.findViewById(R.id.status_bar_track_name);
        name_kat = (TextView) root.findViewById(R.id.status_bar_artist_name);
        play = (ImageButton) root.findViewById(R.id.status_bar_play);
        prev = (ImageButton) root.findViewById(R.id.status_bar_prev);
        next = (ImageButton) root.findViewById(R.id.status_bar_next);
        shuffle = (ImageButton) root.findViewById(R.id.shuffle);
        repeat = (ImageButton) root.findViewById(R.id.repeat);
        time = (TextView) root.findViewById(R.id.time);
        total = (TextView) root.findViewById(R.id.total);
        serviceIntent = new Intent(getActivity(), MediaPlayerService.class);

        progressBar = (SeekBar) root.findViewById(R.id.progressBar); // the seekbar

        progressBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // The fromUser check ignores the setProgress calls made by the one-second
                        // updater. Example: progress 25 with a 200000 ms track seeks to 50000 ms.
                        if (fromUser && player != null) {
                            player.getMediaPlayer().seekTo((int) (((float) progress / 100) * mediaFileLengthInMilliseconds));
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });


        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                adapter.notifyDataSetChanged();

            }
        });

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                adapter.notifyDataSetChanged();
            }
        });

        // Turning shuffle on also turns repeat off, while turning it off leaves repeat alone. When
        // no player is connected, only the local flag changes, and syncWithPlayer later overwrites
        // it with the service's values.
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (isShuffle) {
                    isShuffle = false;
                    if (player != null)
                        player.isShuffle = false;
                    Toast.makeText(getContext(), "Shuffle is OFF", Toast.LENGTH_SHORT).show();
                    shuffle.setColorFilter(ContextCompat.getColor(getContext(), R.color.icon_color3));
                } else {
                    isShuffle = true;
                    if (player != null) {
                        player.isShuffle = true;
                        player.isRepeat = false;
                    }
                    Toast.makeText(getContext(), "Shuffle is ON", Toast.LENGTH_SHORT).show();
                    isRepeat = false;

                    shuffle.setColorFilter(fetchAccentColor());

                    repeat.setColorFilter(ContextCompat.getColor(getContext(), R.color.icon_color3));


                }
            }
        });

        // The same as shuffle with the roles swapped: turning repeat on also turns shuffle off.
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isRepeat) {
                    isRepeat = false;
                    if (player != null)
                        player.isRepeat = false;
                    Toast.makeText(getContext(), "Repeat is OFF", Toast.LENGTH_SHORT).show();
                    repeat.setColorFilter(ContextCompat.getColor(getContext(), R.color.icon_color3));
                } else {
                    isRepeat = true;
                    if (player != null) {
                        player.isRepeat = true;
                        player.isShuffle = false;
                    }
                    Toast.makeText(getContext(), "Repeat is ON", Toast.LENGTH_SHORT).show();
                    isShuffle = false;
                    repeat.setColorFilter(fetchAccentColor());
                    shuffle.setColorFilter(ContextCompat.getColor(getContext(), R.color.icon_color3));

                }
            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


            }
        });


        list = getContext().getResources().getStringArray(R.array.music_title);

        final TextView tx = (TextView) root.findViewById(R.id.t_ll);
        // This label is immediately overwritten by loadAudio(5) at the end of onCreateView.
        tx.setText(list[0]);

        ((LinearLayout) root.findViewById(R.id.ll)).getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.light_gray), PorterDuff.Mode.MULTIPLY);

        ((LinearLayout) root.findViewById(R.id.ll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The dialog item index equals the index into list, which loadAudio expects. It
                // stores the new list and the current audioIndex for the service without starting
                // playback.
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        loadAudio(i);
                        StorageUtil storage = new StorageUtil(getContext());
                        storage.storeAudio(audios);
                        storage.storeAudioIndex(audioIndex);
                        adapter.notifyDataSetChanged();
                    }
                });
                builder.create().show();
            }
        });


        recyclerView = (RecyclerView) root.findViewById(R.id.List);
        final LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new Divider(getContext()));
        adapter = new MusicAdapter();
        recyclerView.setAdapter(adapter);

        // This local variable hides the card field. It refers to the R.id.scroll header that
        // slides away on scroll.
        final CardView card = (CardView) root.findViewById(R.id.scroll);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                if (firstVisibleItem == 0) {
                    if (!controlsVisible) {
                        card.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                        controlsVisible = true;
                    }

                } else {
                    if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
                        // A negative offset equal to the header's height moves it fully above its
                        // own position.
                        card.animate().translationY(-card.getHeight()).setInterpolator(new AccelerateInterpolator(2));
                        controlsVisible = false;
                        scrolledDistance = 0;
                    } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
                        card.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                        controlsVisible = true;
                        scrolledDistance = 0;
                    }
                }

                if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
                    scrolledDistance += dy;
                }
            }
        });

        // Likes must be loaded before loadAudio computes the flags. The first category shown is
        // index 5, the music_4 arrays.
        reload();
        loadAudio(5);

        return root;

    }

    /**
     * The category names from music_title. Their indices match loadAudio's switch and
     * player.categoryIndex.
     */
    private String[] list;
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the service from calling back into a fragment that is being destroyed.
        if (player != null)
            player.setCallbacks(null);

        // Always unbinds, but stops the service only when nothing is playing, so active playback
        // continues after the fragment is gone. isBound is only set together with player.
        if (isBound) {
            getActivity().unbindService(serviceConnection);
            if (!player.getMediaPlayer().isPlaying())
                player.stopSelf();
        }


    }

    /**
     * Syncs right away, then starts the one-second polling. onStop removes the polling, so it
     * never runs while the fragment is stopped.
     */
    @Override
    public void onResume() {

        super.onResume();
        syncWithPlayer();

        handler.postDelayed(seekBarUpdater,1000);

    }
    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
        handler.removeCallbacks(seekBarUpdater);

    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            // The binder is cast to MediaPlayerService.LocalBinder, which assumes the service runs
            // in this process.
            player = binder.getService();

            // isBound is set together with player, which onDestroy and onBindViewHolder rely on.
            isBound = true;
            player.setCallbacks(MusicFragment.this);
            Toast.makeText(getActivity(), "Service Bound", Toast.LENGTH_SHORT).show();
            Log.e("eee", "Service Bound");
            syncWithPlayer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            Toast.makeText(getActivity(), "Service disconnect", Toast.LENGTH_SHORT).show();
            Log.e("eee", "Service disconnect");
            // With isBound false, rows stop showing the current-track indicator on their next
            // bind.
            isBound = false;
        }
    };
    /**
     * Reposts itself every 1000 ms until onStop calls removeCallbacks.
     */
    Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            primarySeekBarProgressUpdater();
            handler.postDelayed(this,1000);
        }
    };

    /**
     * Created on the thread that constructs the fragment, so seekBarUpdater runs there and can
     * touch views.
     */
    private final Handler handler = new Handler();
    private int mediaFileLengthInMilliseconds = 0; // this value contains the song duration in milliseconds. Look at getDuration() method in MediaPlayer class
    boolean isStarted = true;

    /**
     * Converts the player's position into percent and H:M:S text on each tick, and does nothing
     * while no player is connected.
     */
    public void primarySeekBarProgressUpdater() {
if (player!=null){
    // The duration is refetched whenever the player's differs. syncWithPlayer also refreshes it.
    if (mediaFileLengthInMilliseconds != player.getDuration()) {
        mediaFileLengthInMilliseconds = player.getDuration();
    }
        // Example: position 90000 ms of 180000 ms gives 0.5 × 100 = 50.
        progressBar.setProgress((int) (((float) player.getMediaPlayer().getCurrentPosition() / mediaFileLengthInMilliseconds) * 100));
            // Example: 3725000 ms gives 3725 s, which is 1 h with 125 s left over, then 2 min 5 s,
            // shown as 01:02:05.
            int secs = (int) (player.getMediaPlayer().getCurrentPosition() / 1000);
            int hours = secs / 3600;
            secs = secs % 3600;
            int mins = secs / 60;
            secs = secs % 60;
            String time2 = String.format("%02d", hours) + ":"
                    + String.format("%02d", mins) + ":"
                    + String.format("%02d", secs);
            time.setText(time2);

            // The same formatting applied to the total duration.
            int secs1 = (int) (mediaFileLengthInMilliseconds / 1000);
            int hours1 = secs1 / 3600;
            secs1 = secs1 % 3600;
            int mins1 = secs1 / 60;
            secs1 = secs1 % 60;

            String time1 = String.format("%02d", hours1) + ":"
                    + String.format("%02d", mins1) + ":"
                    + String.format("%02d", secs1);
            total.setText(time1);
        }

    }


    /**
     * Sets the text of the playing-track card. Callers pass values from the click or from
     * preferences.
     */
    public void reload_text(String song, String author) {
        track.setText(song);
        name_kat.setText(author);
    }


    /**
     * A non-static inner class that reads audios, like, sPref and isBound directly from the
     * fragment, so those must be filled before the list is drawn.
     */
    public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.VersionViewHolder> {

        class VersionViewHolder extends RecyclerView.ViewHolder {

            TextView titleText;
            TextView subtitleText;
            ImageView likeButton;
            ImageView currentIndicator;
            com.google.android.gms.ads.NativeExpressAdView adView;

            public VersionViewHolder(View itemView) {
                super(itemView);

                titleText = (TextView) itemView.findViewById(R.id.listitem_name);
                subtitleText = (TextView) itemView.findViewById(R.id.listitem_subname);
                likeButton = (ImageView) itemView.findViewById(R.id.like);
                currentIndicator = (ImageView) itemView.findViewById(R.id.curr);

                adView = (com.google.android.gms.ads.NativeExpressAdView) itemView.findViewById(R.id.adView);

            }
        }

        @Override
        public int getItemCount() {
            return audios.size();
        }

        @Override
        public void onBindViewHolder(VersionViewHolder holder, final int position) {

            holder.titleText.setText(audios.get(position).getTitle());
            holder.subtitleText.setText(audios.get(position).getAlbum());
            holder.currentIndicator.setVisibility(View.GONE);

            // The current track is matched by the title saved in preferences, and only while the
            // service is bound, so every row with that title is marked.
            if (audios.get(position).getTitle().equals(sPref.getString("title_song", "")) && isBound) {
                holder.currentIndicator.setVisibility(View.VISIBLE);
            }
            // position is captured when the row is bound. notifyDataSetChanged rebinds every row,
            // so the capture stays in step with audios. playAudio runs first so the index is
            // stored before the broadcast. The preferences are written before the redraw and
            // syncWithPlayer, which read title_song.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    audioIndex = position;
                    playAudio();
                    sPref.edit().putInt("song", position).commit();
                    sPref.edit().putString("title_song", audios.get(position).getTitle()).commit();
                    sPref.edit().putString("subtitle_song", audios.get(position).getAlbum()).commit();

                    reload_text(audios.get(position).getTitle(), audios.get(position).getAlbum());
                    adapter.notifyDataSetChanged();
                    // Does nothing until the service connects the first time; onServiceConnected
                    // syncs again at that point.
                    syncWithPlayer();


                }
            });
            // The size check skips tinting while like is still empty.
            if (like.size() > 0) {
                if (like.get(position))
                    holder.likeButton.setColorFilter(fetchAccentColor());
                else
                    holder.likeButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.icon_color3));
            }
            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the local flag first, then like persists the change and redraws the
                    // rows.
                    if (like.get(position)){
                        like.set(position, false);
                        like(0, audios.get(position).getTitle(), audios.get(position).getAlbum(), audios.get(position).getData());}
                    else
                    {
                        like.set(position, true);
                        like(1, audios.get(position).getTitle(), audios.get(position).getAlbum(), audios.get(position).getData());}
                }
            });

        }


        @Override
        public VersionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.music_item, viewGroup, false);

            return new VersionViewHolder(v);
        }

    }

    /**
     * Pulls state from the connected service and does nothing while player is null. Repeat is
     * checked before shuffle, so if the service has both set, shuffle wins. isRepeat ends false
     * and the repeat icon is greyed.
     */
    final void syncWithPlayer() {

        //Reflect the changes in UI
        if (player != null) {
            TextView tx = (TextView) root.findViewById(R.id.t_ll);
            // categoryIndex is used as an index into list, the same indexing that loadAudio uses.
            tx.setText(list[player.categoryIndex]);
            card.setVisibility(View.VISIBLE);
            // The track text comes from preferences saved on the last row tap, not from the
            // service.
            reload_text(sPref.getString("title_song", ""), sPref.getString("subtitle_song", ""));
            mediaFileLengthInMilliseconds = player.getDuration();
            Log.e("dur", "=" + mediaFileLengthInMilliseconds);
            if (player.getMediaPlayer().isPlaying())
                play.setImageResource(R.drawable.ic_pause_black_24dp);

            else play.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            if (player.isRepeat) {
                isRepeat = true;
                isShuffle = false;
                repeat.setColorFilter(fetchAccentColor());

                shuffle.setColorFilter(ContextCompat.getColor(getContext(), R.color.icon_color3));
            } else {
                isRepeat = false;
                repeat.setColorFilter(ContextCompat.getColor(getContext(), R.color.icon_color3));
            }
            if (player.isShuffle) {
                isShuffle = true;
                isRepeat = false;

                shuffle.setColorFilter(fetchAccentColor());
                repeat.setColorFilter(ContextCompat.getColor(getContext(), R.color.icon_color3));


            } else {
                isShuffle = false;
                shuffle.setColorFilter(ContextCompat.getColor(getContext(), R.color.icon_color3));
            }

        }

    }
}
