/*
 * Shows one story page: its title, an image loaded with Fresco, the body text read from an app
 * asset on a background task, and a player bar driven by the static media player in
 * NotificationService2. The page counts as the one playing only when kat equals
 * NotificationService2.kat and pageIndex equals the "song_sk" preference. That test decides what
 * deafault, onCreateView, the play button and primarySeekBarProgressUpdater show. Playback runs in
 * the service, which the play button reaches through intents, and the fragment only reads the
 * player and the shared flags. While this page matches, seekBarUpdater re-posts itself on handler
 * every second to refresh the bar and times. The handler is cleared whenever the page stops
 * matching or the fragment detaches.
 */
package com.brivovia.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FragmentStory extends Fragment {

    /**
     * Compared with NotificationService2.kat; together with pageIndex and the "song_sk" preference
     * it decides whether the service player belongs to this page.
     */
    public int kat;
    /**
     * Local copy of the play state that picks the play or pause icon and label. It is read from
     * the player when the page matches, and otherwise flipped by each play click.
     */
    boolean isPlaying = false;
    int pageIndex;
    String title, url, contentPath, author;
    String song;
    private View root;
    /**
     * One Runnable is kept for the fragment's life so that removeCallbacks can find and cancel the
     * same instance that was posted.
     */
    Runnable seekBarUpdater;
    /**
     * Carries the once-a-second progress ticks; removeCallbacksAndMessages(null) on it drops every
     * pending post, not only seekBarUpdater.
     */
    Handler handler = new Handler();
    private SharedPreferences sPref;
    private MyTask task;
    public SeekBar seekBarProgress;
    public TextView time, total;
    public ImageButton repeat;
    public TextView playText;
    public ImageButton play;


    /**
     * Packs the page data into the arguments Bundle that onCreate reads back, so the keys must
     * match there; the path goes under "content". A fragment built without this factory has no
     * arguments, and onCreate would throw on getArguments().
     */
    static FragmentStory newInstance(int page, String s, String url, String path, String author, int kat, String song) {
        FragmentStory fragmentFirst = new FragmentStory();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("title", s);
        args.putString("url", url);
        args.putInt("kat", kat);
        args.putString("song", song);
        args.putString("author", author);
        args.putString("content", path);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    public int getPosition() {
        return pageIndex;
    }

    /**
     * Brings the controls back in line with NotificationService2 after the page or the playing
     * story changed: the player state when this page is the story playing, idle controls
     * otherwise.
     */
    public void deafault() {
        // Stops any running tick chain first, so that the restart below, or the idle state, does
        // not run alongside an older chain.
        handler.removeCallbacks(seekBarUpdater);
        handler.removeCallbacksAndMessages(null);
        // Because "song_sk" defaults to 0, page 0 of the matching kat counts as the playing page
        // when no page has been saved yet.
        if (NotificationService2.mediaPlayer != null && kat == NotificationService2.kat && sPref.getInt("song_sk", 0) == pageIndex) {
            isPlaying = NotificationService2.mediaPlayer.isPlaying();
            play.setImageResource(isPlaying ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            playText.setText(isPlaying ? R.string.pause : R.string.play);
            // Starts a new tick chain that keeps re-posting itself while the page still matches.
            primarySeekBarProgressUpdater();
        } else {
            isPlaying = false;
            play.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            playText.setText(R.string.play);
            seekBarProgress.setProgress(0);
            seekBarProgress.setSecondaryProgress(0);
            total.setText("00:00");
            time.setText("00:00");
        }
    }

    /**
     * Reads colorAccent through the Context's obtainStyledAttributes. getColor returns 0, a fully
     * transparent color, if the attribute holds no color, and the TypedArray is recycled because
     * the framework pools these arrays.
     */
    private int fetchAccentColor() {
        TypedValue typedValue = new TypedValue();

        TypedArray a = getContext().obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent});
        int color = a.getColor(0, 0);

        a.recycle();

        return color;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * True when there is an active network that is connected or connecting; with no active network
     * getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // These fields are filled before onCreateView runs, which needs song and url to be
        // non-null.
        pageIndex = getArguments().getInt("page");
        title = getArguments().getString("title");
        url = getArguments().getString("url");
        contentPath = getArguments().getString("content");
        author = getArguments().getString("author");
        kat = getArguments().getInt("kat");
        song = getArguments().getString("song");

        setHasOptionsMenu(true);

        // Each tick calls primarySeekBarProgressUpdater, which itself decides whether to post the
        // next tick.
        seekBarUpdater = new Runnable() {
            @Override
            public void run() {
                primarySeekBarProgressUpdater();
            }
        };
    }

    /**
     * Loads the asset at "content/" plus contentPath into one String, reading a single byte per
     * call until read() returns -1. A failure to open the asset is thrown to the caller, while a
     * failure during reading is printed and the bytes read so far are returned. toString() decodes
     * the bytes with the platform's default charset.
     */
    private String readTxt() throws IOException {
        InputStream inputStream = getContext().getAssets().open("content/" + this.contentPath);
        System.out.println(inputStream);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            while (true) {
                int read = inputStream.read();
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(read);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_story, container, false);
        sPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        seekBarProgress = (SeekBar) root.findViewById(R.id.progressBar);
        // Tinting failures are swallowed so the view still builds, leaving the bar in its default
        // colors.
        try {
            seekBarProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            seekBarProgress.getThumb().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
        }

        play = (ImageButton) root.findViewById(R.id.status_bar_play);
        playText = (TextView) root.findViewById(R.id.status_bar_play_text);
        repeat = (ImageButton) root.findViewById(R.id.repeat);
        time = (TextView) root.findViewById(R.id.time);
        total = (TextView) root.findViewById(R.id.total);
        seekBarProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    // Seeking happens only while the player is playing; a null player throws
                    // inside the try, and the touch then only moves the bar.
                    if (NotificationService2.mediaPlayer.isPlaying()) {
                        SeekBar sb = (SeekBar) view;
                        // Maps the bar's 0 to 100 progress onto the track length, dividing first:
                        // with a 185,000 ms track and progress 40, 185,000 / 100 = 1,850 and 1,850
                        // * 40 = 74,000 ms.
                        int position = ReadStory.mediaFileLengthInMilliseconds / 100 * sb.getProgress();
                        NotificationService2.mediaPlayer.seekTo(position);
                    }
                } catch (Exception e) {

                }
                // Returning false lets the SeekBar handle the touch itself, so the thumb still
                // moves.
                return false;

            }
        });

        // Starts from idle controls; the player check at the end of this method switches them to
        // the live state when this page is the one playing.
        seekBarProgress.setProgress(0);
        seekBarProgress.setSecondaryProgress(0);

        play.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        playText.setText(R.string.play);
        total.setText("00:00");
        time.setText("00:00");
        // The player row is shown only for pages with a song; song must be non-null, since equals
        // is called on it.
        if (song.equals("")) {
            ((LinearLayout) root.findViewById(R.id.player)).setVisibility(View.GONE);
        } else {
            ((LinearLayout) root.findViewById(R.id.player)).setVisibility(View.VISIBLE);
        }

        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the shared NotificationService2.isRepeat flag and tints the button,
                // icon_color3 when off and the theme accent when on. primarySeekBarProgressUpdater
                // re-applies the same tint on each tick.
                if (NotificationService2.isRepeat) {
                    NotificationService2.isRepeat = false;
                    Toast.makeText(getContext(), "Repeat is OFF", Toast.LENGTH_SHORT).show();
                    repeat.setColorFilter(ContextCompat.getColor(getContext(), R.color.icon_color3));
                } else {
                    NotificationService2.isRepeat = true;
                    // show a toast that repeat is enabled
                    Toast.makeText(getContext(), "Repeat is ON", Toast.LENGTH_SHORT).show();
                    // tint the icon with the accent color
                    repeat.setColorFilter(fetchAccentColor());
                }
            }
        });


        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent notificationIntent;
                // If a player exists and this category and page are the saved song, the service is
                // only told to play. Otherwise the page, title and author are saved first, then the service is
                // started in the foreground.
                if (NotificationService2.mediaPlayer != null && kat == NotificationService2.kat && pageIndex == sPref.getInt("song_sk", 0)) {
                    notificationIntent = new Intent(getContext(), NotificationService2.class);
                    notificationIntent.setAction("com.com.brivovia.action.play");
                } else {
                    // Each key is written and committed in its own edit, so all three values are
                    // stored before the service is started.
                    sPref.edit().putInt("song_sk", pageIndex).commit();
                    sPref.edit().putString("title_song_sk", title).commit();
                    sPref.edit().putString("subtitle_song_sk", author).commit();
                    notificationIntent = new Intent(getContext(), NotificationService2.class);
                    notificationIntent.setAction("com.com.brivovia.action.startforeground");
                }
                getContext().startService(notificationIntent);


                // The icon and label flip from the local isPlaying rather than from the player,
                // since startService only queues the intent for the service; deafault later reads
                // the real state back from the player.
                if (!isPlaying) {
                    play.setImageResource(R.drawable.ic_pause_black_24dp);
                    playText.setText(R.string.pause);
                    isPlaying = true;

                } else {
                    isPlaying = false;
                    play.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    playText.setText(R.string.play);
                }
                // Any earlier tick chain is dropped, and a single new one starts after 1000 ms.
                handler.removeCallbacks(seekBarUpdater);
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(seekBarUpdater, 1000);
            }
        });

        ((TextView) root.findViewById(R.id.title)).setText(this.title);
        // Reads the story text off the main thread; the result is rendered as HTML into
        // R.id.content when the task finishes.
        task = new MyTask();
        task.execute();
        // url must be non-null for Uri.parse.
        final Uri imageUri = Uri.parse(this.url);

        final BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    ImageInfo imageInfo,
                    Animatable animatable)
            {

                Fresco.getImagePipeline().isInBitmapMemoryCache(imageUri);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {

            }
        };
        // Local thumbnail previews let Fresco show a thumbnail first when the URI points to a
        // local file.
        ImageRequest imageRequest =
                ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setLocalThumbnailPreviewsEnabled(true)
                        .build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setControllerListener(controllerListener)
                .build();
        // Errors from attaching the controller are ignored, which leaves the image empty.
        try {
            ((SimpleDraweeView) root.findViewById(R.id.img))
                    .setController(controller);
        } catch (Exception e) {

        }
        // Syncs the controls with an existing player in the same way deafault does; when no player
        // exists, the idle state set above stays.
        if (NotificationService2.mediaPlayer != null) {
            if (kat == NotificationService2.kat && sPref.getInt("song_sk", 0) == pageIndex) {
                if (NotificationService2.mediaPlayer.isPlaying()) {
                    //Set image to pause
                    play.setImageResource(R.drawable.ic_pause_black_24dp);
                    playText.setText(R.string.pause);
                    isPlaying = true;
                } else {
                    isPlaying = false;
                    //Set image to play
                    play.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    playText.setText(R.string.play);
                }
                handler.removeCallbacks(seekBarUpdater);
                handler.removeCallbacksAndMessages(null);
                primarySeekBarProgressUpdater();
            } else {
                seekBarProgress.setProgress(0);
                seekBarProgress.setSecondaryProgress(0);
                play.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                playText.setText(R.string.play);
                // Only this branch resets the repeat tint; in the matching branch,
                // primarySeekBarProgressUpdater tints it on its first tick.
                repeat.setColorFilter(ContextCompat.getColor(getContext(), R.color.icon_color3));
                total.setText("00:00");
                time.setText("00:00");
                handler.removeCallbacks(seekBarUpdater);
                handler.removeCallbacksAndMessages(null);
                isPlaying = false;
            }
        }
        return root;
    }

    @Override
    public void onDetach() {
        // Clearing the handler here keeps ticks from touching views after the fragment leaves its
        // activity.
        super.onDetach();
        handler.removeCallbacks(seekBarUpdater);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Refreshes the bar and the times for the playing page, then schedules itself again after 1000
     * ms, so one call starts a chain that runs until the page no longer matches. If the player is
     * null, nothing is changed or posted. Any exception is swallowed before the re-post, which
     * also ends the chain.
     */
    public void primarySeekBarProgressUpdater() {
        try {
            if (NotificationService2.mediaPlayer != null) {
                if (kat == NotificationService2.kat && sPref.getInt("song_sk", 0) == pageIndex) {
                    // Progress is the share of the track played, in percent and truncated: 74,500
                    // ms of 185,000 ms gives 0.4027 * 100 = 40.27, which is set as 40.
                    seekBarProgress.setProgress((int) (((float) NotificationService2.mediaPlayer.getCurrentPosition() / ReadStory.mediaFileLengthInMilliseconds) * 100));

                    // Splits whole seconds into hours, minutes and seconds: 3,725 s gives 1, 2 and
                    // 5, shown as "01:02:05".
                    int seconds = NotificationService2.mediaPlayer.getCurrentPosition() / 1000;

                    final int HOURS = seconds / 3600;
                    final int MINUTES = seconds % 3600 / 60;
                    final int SECONDS = seconds % 60;

                    String timeString = String.format("%02d:%02d:%02d", HOURS, MINUTES, SECONDS);

                    time.setText(timeString);

                    // The total uses the same split on ReadStory.mediaFileLengthInMilliseconds.
                    int seconds2 = ReadStory.mediaFileLengthInMilliseconds / 1000;

                    final int HOURS2 = seconds2 / 3600;
                    final int MINUTES2 = seconds2 % 3600 / 60;
                    final int SECONDS2 = seconds2 % 60;

                    String timeString2 = String.format("%02d:%02d:%02d", HOURS2, MINUTES2, SECONDS2);
                    total.setText(timeString2);
                    // ReadStory.buffer is passed to the bar without scaling.
                    seekBarProgress.setSecondaryProgress(ReadStory.buffer);
                    if (!NotificationService2.isRepeat) {
                        repeat.setColorFilter(ContextCompat.getColor(getContext(), R.color.icon_color3));
                    } else {
                        repeat.setColorFilter(fetchAccentColor());
                    }

                    handler.postDelayed(seekBarUpdater, 1000);
                } else {
                    // When another page owns the player, every pending tick is dropped and none is
                    // posted, which ends the chain.
                    handler.removeCallbacks(seekBarUpdater);
                    handler.removeCallbacksAndMessages(null);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    /**
     * Raw AsyncTask: doInBackground returns the story text or null, and the Object override of
     * onPostExecute receives it on the main thread.
     */
    class MyTask extends AsyncTask {
        private String loadText() {
            // An IOException from readTxt, such as a missing asset, becomes a null result.
            try {
                return FragmentStory.this.readTxt();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        private void onPostExecute(String str) {
            super.onPostExecute(str);
            ((TextView) FragmentStory.this.root.findViewById(R.id.content)).setText(Html.fromHtml(str));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return loadText();
        }

        @Override
        protected void onPostExecute(Object obj) {
            super.onPostExecute((String) obj);
            ((TextView) FragmentStory.this.root.findViewById(R.id.content)).setText(Html.fromHtml((String) obj));
        }
    }


}
