/*
 * Draws a day-by-day timeline in a RecyclerView. Each row after the first shows a date label,
 * coloured duration bars and small event icons placed by time of day, over a ruler of 24 hour
 * ticks. itemList gives the row labels and its size sets the row count, while rowTimelines gives,
 * at the same index, the Timeline entries for that row with their horizontal offsets already
 * worked out in mar_l. Row 0 shows only the hs view and no timeline. Row 1 also gets a red line
 * for the current time of day, scaled so that dayWidth pixels span 24 hours.
 */
package com.brivovia.android.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.R;
import com.brivovia.android.holders.TimelineHolder;
import com.brivovia.android.statistic.Timeline;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineHolder> {
    private List<String> itemList = new ArrayList<>();
    ArrayList<MyRecord> records = new ArrayList<>();
    private Context context;
    private final SharedPreferences sp;

    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat headerDateFormat = new SimpleDateFormat("EE dd MMM, yyyy");
    /**
     * 60dp in pixels. Each event icon is a quarter of it, and icons stack in four lanes of that
     * quarter height.
     */
    int cellSize;
    /**
     * 20dp in pixels. This is the height of each duration bar and the step between the three bar
     * rows.
     */
    private final int heig_ll;
    ArrayList<ArrayList<Timeline>> rowTimelines = new ArrayList<>();
    /**
     * Time of day read once in the constructor, so the current-time line marks when the adapter
     * was built and does not move on later binds.
     */
    int currentHour = 0;
    int currentMinute = 0;
    /**
     * Pixel width that stands for a full 24-hour day in every position calculation.
     */
    int dayWidth;

    public TimelineAdapter(Context context, ArrayList<String> itemList, int dwt, ArrayList<ArrayList<Timeline>> rtl) {
        this.itemList = itemList;
        this.context = context;
        this.rowTimelines = rtl;
        this.dayWidth = dwt;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: at density 2, cellSize is 120 px, icons are 30 px, and heig_ll below is 40 px.
        cellSize = (int) (60 * context.getResources().getDisplayMetrics().density);
        heig_ll = (int) (20 * context.getResources().getDisplayMetrics().density);

        Calendar calendar = Calendar.getInstance();
        currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        currentMinute = calendar.get(Calendar.MINUTE);
    }

    @Override
    public TimelineHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline, parent, false);
        return new TimelineHolder(view);
    }

    @Override
    public void onBindViewHolder(final TimelineHolder holder, final int position) {

        // The first row shows only hs and hides the whole timeline block.
        if (position == 0) {//record #0

            holder.rl_timeline.setVisibility(View.GONE);
            holder.hs.setVisibility(View.VISIBLE);

        } else {//header + row records

            holder.rl_timeline.setVisibility(View.VISIBLE);
            holder.hs.setVisibility(View.GONE);
            // Holders are recycled, so views added by an earlier bind are cleared first. Without
            // this, bars, icons and ticks from other days would pile up.
            holder.view.removeAllViews();
            holder.view2.removeAllViews();
            holder.date.setText(itemList.get(position));
            LinearLayout ll;
            RelativeLayout.LayoutParams rl_ll;
            ImageView iv;
            // The current-time line width uses the system display density, not the context's.
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

            if (position == 1) {//Current time line
                ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.VERTICAL);
                rl_ll = new RelativeLayout.LayoutParams((int) (2 * displayMetrics.density), android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                // Minutes since midnight scaled to dayWidth, multiplying before dividing to keep
                // integer precision. Example: 13:30 is 810 minutes, so with dayWidth 720 the line
                // sits 810*720/1440 = 405 px from the left.
                rl_ll.setMargins((currentHour * 60 + currentMinute) * dayWidth / (24 * 60), 0, 0, 0);
                ll.setLayoutParams(rl_ll);
                ll.setBackgroundColor(ContextCompat.getColor(context, R.color.md_red_400));
                holder.view.addView(ll);
            }

            // Each entry's vid picks how it is drawn, and vid values without a case draw nothing.
            // Bars go into holder.view and icons into holder.view2. rowTimelines must hold a list
            // for every position bound here.
            for (int i = 0; i < rowTimelines.get(position).size(); i++) {
                switch (rowTimelines.get(position).get(i).vid) {
                    case 4://Symptoms
                        iv = new ImageView(context);
                        rl_ll = new RelativeLayout.LayoutParams(cellSize / 4, cellSize / 4);
                        // An icon's left edge is set at mar_l minus half the icon width, which
                        // centres it on mar_l, and the negative right margin of the same half
                        // width balances that shift. The top margin picks one of four lanes at 0,
                        // one, two or three quarters of cellSize (0, 30, 60, 90 px at density 2).
                        // This icon uses the bottom lane, which it shares with vid 19.
                        rl_ll.setMargins(rowTimelines.get(position).get(i).mar_l - (cellSize / 4) / 2, 3 * cellSize / 4, (-1) * (cellSize / 4) / 2, 0);
                        iv.setLayoutParams(rl_ll);
                        iv.setImageResource(R.drawable.ic_timeline_symp);
                        holder.view2.addView(iv);
                        break;
                    case 16://Duration bar, top row
                        ll = new LinearLayout(context);
                        ll.setOrientation(LinearLayout.VERTICAL);
                        // Bar width is the min minutes scaled to dayWidth, so 90 minutes at
                        // dayWidth 1440 gives 90 px. Bars start at mar_l and are heig_ll tall. vid
                        // 16 sits at top 0, vid 10 one bar height down and vid 14 two bar heights
                        // down.
                        rl_ll = new RelativeLayout.LayoutParams(rowTimelines.get(position).get(i).min * dayWidth / (24 * 60), heig_ll);
                        rl_ll.setMargins(rowTimelines.get(position).get(i).mar_l, 0, 0, 0);
                        ll.setLayoutParams(rl_ll);
                        ll.setBackgroundColor(ContextCompat.getColor(context, R.color.md_light_green_200));
                        holder.view.addView(ll);
                        break;
                    case 14://Duration bar, third row
                        ll = new LinearLayout(context);
                        ll.setOrientation(LinearLayout.VERTICAL);
                        rl_ll = new RelativeLayout.LayoutParams(rowTimelines.get(position).get(i).min * dayWidth / (24 * 60), heig_ll);
                        rl_ll.setMargins(rowTimelines.get(position).get(i).mar_l, 2 * heig_ll, 0, 0);
                        ll.setLayoutParams(rl_ll);
                        ll.setBackgroundColor(ContextCompat.getColor(context, R.color.md_indigo_200));
                        holder.view.addView(ll);
                        break;
                    case 10://Duration bar, second row
                        ll = new LinearLayout(context);
                        ll.setOrientation(LinearLayout.VERTICAL);
                        rl_ll = new RelativeLayout.LayoutParams(rowTimelines.get(position).get(i).min * dayWidth / (24 * 60), heig_ll);
                        rl_ll.setMargins(rowTimelines.get(position).get(i).mar_l, heig_ll, 0, 0);
                        ll.setLayoutParams(rl_ll);
                        ll.setBackgroundColor(ContextCompat.getColor(context, R.color.md_amber_200));
                        holder.view.addView(ll);
                        break;
                    case 5://Pill
                        iv = new ImageView(context);
                        rl_ll = new RelativeLayout.LayoutParams(cellSize / 4, cellSize / 4);
                        // Third icon lane, shared with vid 15.
                        rl_ll.setMargins(rowTimelines.get(position).get(i).mar_l - (cellSize / 4) / 2, 2 * cellSize / 4, (-1) * (cellSize / 4) / 2, 0);
                        iv.setLayoutParams(rl_ll);
                        iv.setImageResource(R.drawable.ic_timeline_pill);
                        holder.view2.addView(iv);
                        break;
                    case 17://Bath
                        iv = new ImageView(context);
                        rl_ll = new RelativeLayout.LayoutParams(cellSize / 4, cellSize / 4);
                        // Top icon lane, shared with vid 11 and 8.
                        rl_ll.setMargins(rowTimelines.get(position).get(i).mar_l - (cellSize / 4) / 2, 0, (-1) * (cellSize / 4) / 2, 0);
                        iv.setLayoutParams(rl_ll);
                        iv.setImageResource(R.drawable.ic_timeline_bath);
                        holder.view2.addView(iv);
                        break;
                    case 15://Nappy
                        iv = new ImageView(context);
                        rl_ll = new RelativeLayout.LayoutParams(cellSize / 4, cellSize / 4);
                        rl_ll.setMargins(rowTimelines.get(position).get(i).mar_l - (cellSize / 4) / 2, 2 * cellSize / 4, (-1) * (cellSize / 4) / 2, 0);
                        iv.setLayoutParams(rl_ll);
                        // vid2 0 picks the first drawable and any other value picks the second.
                        iv.setImageResource((rowTimelines.get(position).get(i).vid2 == 0) ? R.drawable.ic_timeline_nappy : R.drawable.ic_timeline_nappy2);
                        holder.view2.addView(iv);
                        break;
                    case 6://Temp
                        iv = new ImageView(context);
                        rl_ll = new RelativeLayout.LayoutParams(cellSize / 4, cellSize / 4);
                        // Second icon lane, shared with vid 12.
                        rl_ll.setMargins(rowTimelines.get(position).get(i).mar_l - (cellSize / 4) / 2, cellSize / 4, (-1) * (cellSize / 4) / 2, 0);
                        iv.setLayoutParams(rl_ll);
                        iv.setImageResource(R.drawable.ic_timeline_temp);
                        holder.view2.addView(iv);
                        break;
                    case 11://Bottle
                        iv = new ImageView(context);
                        rl_ll = new RelativeLayout.LayoutParams(cellSize / 4, cellSize / 4);
                        rl_ll.setMargins(rowTimelines.get(position).get(i).mar_l - (cellSize / 4) / 2, 0, (-1) * (cellSize / 4) / 2, 0);
                        iv.setLayoutParams(rl_ll);
                        // vid2 0, vid2 1 and any other value each pick a different drawable.
                        iv.setImageResource((rowTimelines.get(position).get(i).vid2 == 0) ? R.drawable.ic_timeline_bottle : (rowTimelines.get(position).get(i).vid2 == 1) ? R.drawable.ic_timeline_bottle2 : R.drawable.ic_timeline_bottle3);
                        holder.view2.addView(iv);
                        break;
                    case 8://Vacc
                        iv = new ImageView(context);
                        rl_ll = new RelativeLayout.LayoutParams(cellSize / 4, cellSize / 4);
                        rl_ll.setMargins(rowTimelines.get(position).get(i).mar_l - (cellSize / 4) / 2, 0, (-1) * (cellSize / 4) / 2, 0);
                        iv.setLayoutParams(rl_ll);
                        iv.setImageResource(R.drawable.ic_timeline_vacc);
                        holder.view2.addView(iv);
                        break;
                    case 19://Potty
                        iv = new ImageView(context);
                        rl_ll = new RelativeLayout.LayoutParams(cellSize / 4, cellSize / 4);
                        rl_ll.setMargins(rowTimelines.get(position).get(i).mar_l - (cellSize / 4) / 2, 3 * cellSize / 4, (-1) * (cellSize / 4) / 2, 0);
                        iv.setLayoutParams(rl_ll);
                        iv.setImageResource((rowTimelines.get(position).get(i).vid2 == 0) ? R.drawable.ic_timeline_potty : R.drawable.ic_timeline_potty2);
                        holder.view2.addView(iv);
                        break;
                    case 12://Solid food
                        iv = new ImageView(context);
                        rl_ll = new RelativeLayout.LayoutParams(cellSize / 4, cellSize / 4);
                        rl_ll.setMargins(rowTimelines.get(position).get(i).mar_l - (cellSize / 4) / 2, cellSize / 4, (-1) * (cellSize / 4) / 2, 0);
                        iv.setLayoutParams(rl_ll);
                        iv.setImageResource(R.drawable.ic_timeline_solid);
                        holder.view2.addView(iv);
                        break;
                }
            }

            // Cleared for the same recycling reason before the 24 hour labels are added again.
            holder.digi.removeAllViews();
            for (int i = 0; i < 24; i++) {
                //Digi lines
                ll = new LinearLayout(context);
                ll.setBackgroundColor(Color.GRAY);
                ll.setOrientation(LinearLayout.VERTICAL);
                // The tick size of 1 by 15 is in raw pixels and is not scaled by density.
                rl_ll = new RelativeLayout.LayoutParams(1, 15);
                rl_ll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Tick i sits at i/24 of dayWidth; for example, hour 6 at dayWidth 720 lands at
                // 180 px.
                rl_ll.setMargins(i * dayWidth / 24, 0, 0, 0);
                ll.setLayoutParams(rl_ll);
                holder.view.addView(ll);
                //Digi numbers
                TextView text = new TextView(context);
                text.setTextSize(8);
                text.setText(String.valueOf(i));
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Equal weights give each of the 24 labels the same share of holder.digi.
                llp.weight = 1;
                text.setLayoutParams(llp);
                holder.digi.addView(text);
            }
        }


    }

    /**
     * Adds hour label i to holder.digi as an equal-weight cell, the same as the label step in
     * onBindViewHolder.
     */
    private void digi(int i, TimelineHolder holder) {
        //Digi numbers
        TextView text = new TextView(context);
        text.setTextSize(8);
        text.setText(String.valueOf(i));
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.weight = 1;
        text.setLayoutParams(llp);
        holder.digi.addView(text);
    }

    /**
     * Adds the gray tick for hour i at i*dayWidth/24 along the bottom of holder.view, the same as
     * the tick step in onBindViewHolder.
     */
    private void line(int i, TimelineHolder holder) {
        //Digi lines
        LinearLayout ll = new LinearLayout(context);
        ll.setBackgroundColor(Color.GRAY);
        ll.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams rl_ll = new RelativeLayout.LayoutParams(1, 15);
        rl_ll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl_ll.setMargins(i * dayWidth / 24, 0, 0, 0);
        ll.setLayoutParams(rl_ll);
        holder.view.addView(ll);
    }


    @Override
    public int getItemCount() {
        // The row count follows itemList, and rowTimelines is read at the same positions.
        return itemList.size();
    }

}
