/*
 * Lists songs from four lists held by reference (title, subtitle, like flag, link) that share one
 * index per row. It marks the current song and passes play and like taps to Music. The current
 * song is stored in preferences as "song" (position), "title_song" and "subtitle_song". Tapping a
 * row saves these three values, starts NotificationService with its start-foreground action,
 * updates Music's text and redraws every row. The constructor initialises DatabaseManager with a
 * new DB and keeps the database handle it opens.
 */
package com.brivovia.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Music;
import com.brivovia.android.NotificationService;
import com.brivovia.android.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.VersionViewHolder> {

    Boolean flag=false;
    public List<String> title = new ArrayList<>();
    public List<String> subtitle = new ArrayList<>();
    public List<Boolean> like = new ArrayList<>();
    public List<String> link = new ArrayList<>();
    Context context;
    SharedPreferences preferences;
    Music music;
    private SQLiteDatabase database;

    /**
     * Receives taps forwarded by VersionViewHolder.onClick; it stays null until
     * SetOnItemClickListener is called.
     */
    OnItemClickListener itemClickListener;

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView subtitleView;
        ImageView likeView;
        TextView likeText;
        ImageView currentIndicator;
        NativeExpressAdView adView;

        public VersionViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.listitem_name);
            subtitleView = (TextView) itemView.findViewById(R.id.listitem_subname);
            likeView = (ImageView) itemView.findViewById(R.id.like);
            likeText = (TextView) itemView.findViewById(R.id.like_text);
            currentIndicator = (ImageView) itemView.findViewById(R.id.curr);
            adView = (NativeExpressAdView) itemView.findViewById(R.id.adView);
        }

        /**
         * Forwards the holder's position; this throws NullPointerException if no listener has been
         * set.
         */
        public void onClick(View v) {
            itemClickListener.onItemClick(v, getPosition());
        }
    }

    public MusicAdapter(Context context, List<String> title, List<String> subtitle, List<Boolean> like, List<String> link,Music music) {
        this.flag=false;
        this.title = title;
        this.link = link;
        this.subtitle = subtitle;
        this.like = like;
        this.context = context;
        DatabaseManager.initializeInstance(new DB(this.context));
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        database = DatabaseManager.getInstance().openDatabase();
        this.music=music;
    }

    /**
     * Reads colorAccent from the context through obtainStyledAttributes. It falls back to 0 when
     * the attribute does not resolve, and recycles the TypedArray as the framework requires.
     */
    private int fetchAccentColor() {
        TypedValue typedValue = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public void SetOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    @Override
    public int getItemCount() {
        return title.size();
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, final int position) {
        holder.titleView.setText(title.get(position));
        holder.subtitleView.setText(subtitle.get(position));

        // The current-song indicator shows only if position, title and subtitle all match the
        // saved values. For example, with song=3 and titles "A"/"B" saved, row 3 is marked only
        // while its own texts are still "A" and "B". With the default preferences, a row matches
        // only if it is row 0 and both its texts are empty.
        if(preferences.getInt("song",0)==position&&
                preferences.getString("title_song","").equals(title.get(position))
                &&
                preferences.getString("subtitle_song","").equals(subtitle.get(position))){
            holder.currentIndicator.setVisibility(View.VISIBLE);
        }else {
            holder.currentIndicator.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                music.click();
                // Each of the three edits is committed separately and synchronously before the
                // service starts.
                preferences.edit().putInt("song",position).commit();
                preferences.edit().putString("title_song",title.get(position)).commit();
                preferences.edit().putString("subtitle_song",subtitle.get(position)).commit();
                Intent startIntent = new Intent(context, NotificationService.class);
                startIntent.setAction("com.com.brivovia.action.startforeground");
                // From API 26 (O) the service has to be started with startForegroundService; older
                // versions use startService.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                    context.startForegroundService(startIntent);
                }else{
                    context.startService(startIntent);
                }
                music.reload_text(title.get(position),subtitle.get(position));
                // A full refresh is needed because the row that was marked before must hide its
                // indicator, not only the row that was tapped.
                MusicAdapter.this.notifyDataSetChanged();
            }
        });
        // Only position 1000 shows and loads an ad. Every other row hides adView, which also
        // resets recycled holders that showed the ad earlier.
        if(position==1000) {
            holder.adView.setVisibility(View.VISIBLE);
            // The ad request lists several test devices and targets the female gender.
            AdRequest adRequest1 = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("500F92822EDFFB1DAA07F05DE1C81091")
                    .addTestDevice("9CD58DDFCB96C3508A478E7DA1654F87")
                    .addTestDevice("66D5F5FD6FD5FBB8CCBA6F68CBDE5872")
                    .setGender(AdRequest.GENDER_FEMALE)
                    .build();
            holder.adView.loadAd(adRequest1);
        }else{
            holder.adView.setVisibility(View.GONE);
        }
        // The like icon and text are set only when the like list is non-empty. An index of like
        // past its end throws IndexOutOfBoundsException.
        if(like.size()>0) {
            if (like.get(position) == true) {
                holder.likeView.setImageResource(R.drawable.ic_favorite_black_24dp);
                holder.likeText.setText(R.string.unlike);
                holder.likeView.setColorFilter(fetchAccentColor());
            } else {
                holder.likeView.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                holder.likeText.setText(R.string.like);
                holder.likeView.setColorFilter(ContextCompat.getColor(context, R.color.icon_color3));
            }
        }
        holder.likeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips the flag in the shared like list and calls music.like with 1 to like or 0
                // to unlike. The icon does not change here; it shows the new flag the next time
                // this row is bound.
                if(like.get(position)==true){
                    like.set(position,false);
                    music.like(0,title.get(position),subtitle.get(position),link.get(position));
                }else{
                    like.set(position,true);
                    music.like(1,title.get(position),subtitle.get(position),link.get(position));
                }
            }
        });
    }



    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_item, parent, false);
        return new VersionViewHolder(itemView);
    }

}
