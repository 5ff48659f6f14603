/*
 * Shows a three-column grid of white-noise sounds and a per-sound dialog that starts or stops
 * playback, picks a timer and sets the volume. Playback runs in NotificationService3: the dialog
 * sends it play or stop intents carrying the sound's index as "pos", and the fragment binds to it
 * between onStart and onStop so the volume bar can reach its media player. State shared by the
 * grid, the dialog and later launches sits in default shared preferences: "zvuki" marks playback
 * on, "zvuki_pos" the playing sound, "min_pos" the timer choice and "progress" the volume.
 */
package com.brivovia.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivovia.android.holders.ZvukiHolder;

public class Zvuki extends Fragment {
    private View root;
    private String[] title;
    private RecyclerView recyclerView;
    Adapter adapter;
    private SharedPreferences sp;


    /**
     * Icons and colors are indexed by the same position as the R.array.white_noise titles, so that
     * array must have no more than these 15 entries.
     */
    int[] icons = {R.drawable.ic_zvuki_1, R.drawable.ic_zvuki_2, R.drawable.ic_zvuki_7, R.drawable.ic_zvuki_11, R.drawable.ic_zvuki_3, R.drawable.ic_zvuki_4,
            R.drawable.ic_zvuki_12, R.drawable.ic_zvuki_10, R.drawable.ic_zvuki_14, R.drawable.ic_zvuki_15, R.drawable.ic_zvuki_6,
            R.drawable.ic_zvuki_13, R.drawable.ic_zvuki_5, R.drawable.ic_zvuki_8, R.drawable.ic_zvuki_9};
    int[] colors = {R.color.md_indigo_400, R.color.md_amber_400, R.color.md_blue_400, R.color.md_green_400, R.color.md_deep_orange_400, R.color.md_indigo_400,
            R.color.md_amber_400, R.color.md_indigo_400, R.color.md_deep_orange_400, R.color.md_green_400, R.color.md_blue_400,
            R.color.md_deep_orange_400, R.color.md_blue_400, R.color.md_green_400, R.color.md_amber_400};
    // timer durations in milliseconds
    int[] timerDurations = {300000, 600000, 900000, 1800000, 2700000, 3600000, 7200000, 10800000, 14400000, 21600000, 43200000};

    /**
     * Set in onAttach and used as the context for preferences, dialogs and service intents.
     */
    MainActivity activity;
    /**
     * True while the open dialog's sound is the one flagged as playing; it decides whether the
     * dialog's button stops or starts playback.
     */
    boolean playing = false;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // The cast means the host activity must be a MainActivity, or attaching throws
            // ClassCastException.
            this.activity = (MainActivity) context;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.zvuki, container, false);
        title = getResources().getStringArray(R.array.white_noise);
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // If sound was left on, the dialog for the saved sound opens straight away, already
        // showing Stop.
        if (sp.getBoolean("zvuki", false)) {
            playing = true;
            showDialog(sp.getInt("zvuki_pos", 0));
        }
        else
            playing = false;
        // Built here because onStart, which binds with it, runs after onCreateView.
        playerIntent = new Intent(activity, NotificationService3.class);
        recyclerView = (RecyclerView) root.findViewById(R.id.List);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        recyclerView.setHasFixedSize(true);
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);

        return root;
    }

    public class Adapter extends RecyclerView.Adapter<ZvukiHolder> {
        @Override
        public int getItemCount() {
            return title.length;
        }

        @Override
        public void onBindViewHolder(ZvukiHolder holder, final int position) {
            holder.title.setText(title[position]);

            holder.icon.setImageResource(icons[position]);
            // MULTIPLY tints the row background with the sound's color.
            holder.rl.getBackground().setColorFilter(ContextCompat.getColor(activity,
                    colors[position]), PorterDuff.Mode.MULTIPLY);
            // position is captured per bind, so a tap opens the dialog for that row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(position);
                }
            });
        }

        @Override
        public ZvukiHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(activity).inflate(R.layout.item_zvuki, parent, false);
            ZvukiHolder vh = new ZvukiHolder(v);
            return vh;
        }
    }

    /**
     * Builds and shows the dialog for the sound at index, reading and writing the shared
     * preferences as the user picks a timer, drags the volume bar or presses play.
     */
    final void showDialog(final int index) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_zvuki, null);
        ((TextView) dialogView.findViewById(R.id.title)).setText(title[index]);
        ((ImageView) dialogView.findViewById(R.id.icon)).setImageResource(icons[index]);
        ((RelativeLayout) dialogView.findViewById(R.id.rl)).getBackground().setColorFilter(ContextCompat.getColor(activity,
                colors[index]), PorterDuff.Mode.MULTIPLY);
        final String[] minTitles = getResources().getStringArray(R.array.title_min);
        ((TextView) dialogView.findViewById(R.id.min)).setText(minTitles[sp.getInt("min_pos", 0)]);
        ((LinearLayout) dialogView.findViewById(R.id.select)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                // Picking a timer stores its index as "min_pos"; while playback is flagged on, the
                // play intent is sent again for this dialog's index.
                builder2.setItems(minTitles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) dialogView.findViewById(R.id.min)).setText(minTitles[which]);
                        // commit writes synchronously, so the choice is stored before the intent
                        // below is sent.
                        sp.edit().putInt("min_pos", which).commit();
                        if (sp.getBoolean("zvuki", false)) {
                            Intent playIntent = new Intent(activity, NotificationService3.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("pos", index);
                            playIntent.putExtras(bundle);
                            playIntent.setAction("com.com.brivovia.action.play");
                            // From Android O, a service started this way must go through
                            // startForegroundService.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                                activity.startForegroundService(playIntent);
                            else
                            activity.startService(playIntent);
                        }
                    }
                });
                final AlertDialog m_dialog = builder2.create();
                m_dialog.show();
            }
        });

        ((SeekBar) dialogView.findViewById(R.id.bar)).setProgress(sp.getInt("progress", 50));
        ((SeekBar) dialogView.findViewById(R.id.bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sp.edit().putInt("progress", seekBar.getProgress()).commit();
                // Maps progress on a log scale, volume = 1 - ln(100 - p) / ln(100), so 0 gives 0,
                // 50 gives about 0.15 and 90 gives 0.5; the value reaches the player only once the
                // service has connected.
                float volume = (float) (1 - (Math.log(100 - progress) / Math.log(100)));
                if (player != null && player.mediaPlayer != null)
                    player.mediaPlayer.setVolume(volume, volume);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The button shows Stop only when playback is on and this dialog's sound is the saved one;
        // opening another sound while one plays shows Play.
        if (sp.getBoolean("zvuki", false) && index == sp.getInt("zvuki_pos", 0)) {
            ((LinearLayout) dialogView.findViewById(R.id.play)).setBackgroundResource(R.drawable.round_button_stop);
            ((ImageView) dialogView.findViewById(R.id.play2)).setImageResource(R.drawable.ic_stop_black_24dp);
            ((TextView) dialogView.findViewById(R.id.play_text)).setText(R.string.stop);

            playing = true;
        } else
            playing = false;
        ((LinearLayout) dialogView.findViewById(R.id.play)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent playIntent = new Intent(activity, NotificationService3.class);
                Bundle bundle = new Bundle();
                bundle.putInt("pos", index);
                playIntent.putExtras(bundle);
                // Stop sends the stop-foreground action and clears "zvuki"; play sends the play
                // action and saves this index as the playing sound, so later dialogs and the next
                // launch reflect it.
                if (playing) {
                    playing = false;
                    playIntent.setAction("com.com.brivovia.action.stopforeground");
                    ((LinearLayout) dialogView.findViewById(R.id.play)).setBackgroundResource(R.drawable.round_button_play);
                    ((ImageView) dialogView.findViewById(R.id.play2)).setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    ((TextView) dialogView.findViewById(R.id.play_text)).setText(R.string.play);
                    sp.edit().putBoolean("zvuki", false).commit();


                } else {
                    playing = true;
                    playIntent.setAction("com.com.brivovia.action.play");
                    sp.edit().putBoolean("zvuki", true).commit();
                    sp.edit().putInt("zvuki_pos", index).commit();
                    ((LinearLayout) dialogView.findViewById(R.id.play)).setBackgroundResource(R.drawable.round_button_stop);
                    ((ImageView) dialogView.findViewById(R.id.play2)).setImageResource(R.drawable.ic_stop_black_24dp);
                    ((TextView) dialogView.findViewById(R.id.play_text)).setText(R.string.stop);
                }

                    // The intent goes out on both branches, carrying this dialog's index as "pos".
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        activity.startForegroundService(playIntent);
                    else
                    activity.startService(playIntent);

            }
        });
        builder.setView(dialogView);
        // The Hide button has no action of its own; AlertDialog buttons dismiss the dialog by
        // default, and playback keeps running.
        builder.setNegativeButton(getString(R.string.hide), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create().show();
    }

    /**
     * Set when the binding connects; the volume bar uses its mediaPlayer.
     */
    private NotificationService3 player;
    private Intent playerIntent;
    /**
     * True while a binding is held; onStop checks it so unbindService is not called without one.
     */
    private boolean serviceBound = false;

    /**
     * ServiceConnection implementing onServiceConnected to keep a reference to the bound service and
     * onServiceDisconnected to release it when the service goes away
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // get service
            NotificationService3.LocalBinder binder = (NotificationService3.LocalBinder) service;
            // The cast requires the service to run in this process and return a LocalBinder.
            player = binder.getService();
            serviceBound = true;
            // The service gets this fragment as its callback target until the service disconnects
            // or the fragment stops.
            player.setCallbacks(Zvuki.this);
            Log.e("eee", "Service Bound");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e("eee", "Service disconnect");

            // drop the callbacks registered on the service
            if (player != null)
                player.setCallbacks(null);
            // player itself is kept after a disconnect; only the callbacks and the bound flag are
            // cleared.
            serviceBound = false;
        }
    };

    public void onStart() {
        super.onStart();

        // bindService returns whether the binding was made; BIND_AUTO_CREATE creates the service
        // if it is not running.
        serviceBound = getActivity().bindService(playerIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void onStop() {
        super.onStop();
        // Callbacks are cleared first so the service stops calling this fragment even if no
        // binding is held.
        if (player != null)
            player.setCallbacks(null);
        if (!serviceBound)
            return;
        getActivity().unbindService(serviceConnection);
        serviceBound = false;

    }


}
