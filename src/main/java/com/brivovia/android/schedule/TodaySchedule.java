/*
 * Builds a two-day agenda from the SQLite SCHEDULE table and shows it in a RecyclerView.
 * getDataCalendar opens the shared database, removes SCHEDULE rows with no LABEL, and refills the
 * fragment's list with a header row plus entries for today and then for tomorrow. Weekly entries
 * (VID=1) are matched by weekday and HHMM-encoded times, and dated reminders (VID=2) by a
 * millisecond range. TodayScheduleAdapter holds the same list instance, so each reload only needs
 * notifyDataSetChanged. Tapping an entry opens its list screen and then the matching editor.
 */
package com.brivovia.android.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Divider;
import com.brivovia.android.Helper;
import com.brivovia.android.Items.ItemTodaySchedule;
import com.brivovia.android.MainActivity;
import com.brivovia.android.R;
import com.brivovia.android.WrapContentLinearLayoutManager;
import com.brivovia.android.dialogs.AddNotifi;
import com.brivovia.android.dialogs.AddSchedule;
import com.brivovia.android.holders.HeaderScheduleViewHolder;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The host must be a MainActivity, because onAttach casts the context to it and the adapter
 * inflates and colours views through it.
 */
public class TodaySchedule extends Fragment  {
    private View rootView;
    private SQLiteDatabase db;
    MainActivity mActivity;
    private WrapContentLinearLayoutManager mManager;
    private SharedPreferences mSharedPreferences;

    /**
     * Shared scratch values for getDataCalendar: time_format is fixed once per view creation, and
     * time holds the label of the row being built.
     */
    private String time,time_format;

    private TodayScheduleAdapter adapter;
    RecyclerView recyclerView2;

    private FloatingActionMenu menu_sched;
    private Drawable newIcon;

    /**
     * Passed by reference to the adapter, so clearing and refilling it in getDataCalendar changes
     * what the adapter shows.
     */
    ArrayList<ItemTodaySchedule> mArrayList = new ArrayList<>();

    /**
     * Headers and entries live in one list, and an item's header flag chooses its view type.
     */
    public class TodayScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<ItemTodaySchedule> mArrayList = new ArrayList<>();
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        public TodayScheduleAdapter(ArrayList<ItemTodaySchedule> arrayList) {
            mArrayList=arrayList;
        }

        /**
         * An item whose header value is 0 is a date header; getDataCalendar builds those with 0 as
         * the second constructor argument and entries with 1.
         */
        private boolean isPositionHeader(int position) {
            return mArrayList.get(position).header == 0;
        }

        @Override
        public int getItemCount() {
            return mArrayList.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position)) return TYPE_HEADER;
            return TYPE_ITEM;
        }

        /**
         * A header shows the formatted date, then "today" when its day value is 0 and "tomorrow"
         * otherwise.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            if (viewHolder instanceof HeaderScheduleViewHolder) {
                HeaderScheduleViewHolder headerViewHolder = (HeaderScheduleViewHolder) viewHolder;
                headerViewHolder.headerTitle.setText(mArrayList.get(position).date);
                if(mArrayList.get(position).day==0) {
                    headerViewHolder.headerTitle2.setText(getString(R.string.today));
                } else {
                    headerViewHolder.headerTitle2.setText(getString(R.string.tomorrow));
                }
            }else if (viewHolder instanceof ScheduleViewHolder) {
                final ScheduleViewHolder holder = (ScheduleViewHolder) viewHolder;
                // mutate() gives this view its own drawable state, so the MULTIPLY tint for one
                // row does not spread to other rows sharing the same background.
                holder.image.getBackground().mutate().setColorFilter(ContextCompat.getColor(mActivity,mArrayList.get(position).color), PorterDuff.Mode.MULTIPLY);
                holder.image.setImageResource(mArrayList.get(position).img);
                holder.title.setText(mArrayList.get(position).time);
                // An empty description hides the view entirely, so the row does not keep a blank
                // line.
                if(mArrayList.get(position).descr.equals("")) {
                    holder.descr.setVisibility(View.GONE);
                } else {
                    holder.descr.setVisibility(View.VISIBLE);
                    holder.descr.setText(mArrayList.get(position).descr);
                }
                holder.time.setText(mArrayList.get(position).title);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list screen starts before the editor, so the editor sits on top of
                        // it and closing the editor returns to that list; id=1 and unic_id are
                        // passed to the editor.
                        if(mArrayList.get(position).vid==2) {
                            startActivity(new Intent(mActivity, Notification.class));
                            Bundle mBundle = new Bundle();
                            Intent mIntent = new Intent(mActivity, AddNotifi.class);
                            mBundle.putInt("id", 1);
                            mBundle.putString("unic_id", mArrayList.get(position).unic_id);
                            mIntent.putExtras(mBundle);
                            startActivity(mIntent);
                        } else {
                            // The weekday passed is the current one, e.g. Calendar.MONDAY (2) on a
                            // Monday, taken when the row is tapped.
                            Calendar cal = Calendar.getInstance();
                            startActivity(new Intent(mActivity, Schedule.class));
                            Bundle mBundle = new Bundle();
                            Intent mIntent = new Intent(mActivity, AddSchedule.class);
                            mBundle.putInt("day", cal.get(Calendar.DAY_OF_WEEK));
                            mBundle.putInt("id", 1);
                            mBundle.putString("unic_id", mArrayList.get(position).unic_id);
                            mIntent.putExtras(mBundle);
                            startActivity(mIntent);
                        }
                    }
                });

                // Reminders always show the reminder icon; weekly entries show a bell only when
                // their status is non-zero.
                if(mArrayList.get(position).vid==2) {
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setImageResource(R.drawable.ic_status_reminder);
                }else if(mArrayList.get(position).status==0) {
                    holder.status.setVisibility(View.GONE);
                }else {
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setImageResource(R.drawable.ic_notifications_black_24dp);
                }
                ((View) holder.menu.getParent()).setVisibility(View.GONE);
                // Only the first weekly entry that is running right now gets active set to 1 in
                // getDataCalendar.
                if(mArrayList.get(position).active==1) {
                    holder.active.setVisibility(View.VISIBLE);
                }else{
                    holder.active.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            // getItemViewType returns only TYPE_HEADER or TYPE_ITEM, so the exception branch is
            // not reached by the adapter's own calls.
            if (viewType == TYPE_HEADER) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.item_header_today_schedule, parent, false);
                vh = new HeaderScheduleViewHolder(view);
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.item_schedule, parent, false);
                vh = new ScheduleViewHolder(view);
            } else {
                throw new RuntimeException("No match for " + viewType + ".");
            }
            return vh;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context leaves mActivity null; an Activity that is not a MainActivity
        // makes the cast throw.
        if (context instanceof Activity) {
            mActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.today_schedule, container, false);
        // Sets up the shared DatabaseManager before getDataCalendar asks it for a connection.
        DatabaseManager.initializeInstance(new DB(mActivity));
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Chooses between a 24-hour pattern and a 12-hour pattern with AM/PM, following the device
        // setting.
        time_format = (DateFormat.is24HourFormat(mActivity)) ? "kk:mm" : "hh:mm a";

        recyclerView2 = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        menu_sched = (FloatingActionMenu) rootView.findViewById(R.id.menu);
        menu_sched.showMenuButton(true);
        FloatingActionButton programFab1 = (FloatingActionButton)rootView.findViewById(R.id.fab1);
        programFab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, Schedule.class));
                menu_sched.close(true);
            }
        });

        FloatingActionButton programFab2 = (FloatingActionButton)rootView.findViewById(R.id.fab2);
        programFab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, Notification.class));
                menu_sched.close(true);
            }
        });

        // The list is filled before the adapter is created, so no change notification is needed
        // here.
        getDataCalendar();
        mManager = new WrapContentLinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        recyclerView2.setLayoutManager(mManager);
        recyclerView2.addItemDecoration(new Divider(mActivity));
        adapter = new TodayScheduleAdapter(mArrayList);
        recyclerView2.setAdapter(adapter);

        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the fragment, so edits made in the editor screens appear in
        // the list.
        getDataCalendar();
        adapter.notifyDataSetChanged();
    }

    private void getDataCalendar() {

        // Every call opens the database here and closes it at the end of the method, so the open
        // and close stay paired.
        db=DatabaseManager.getInstance().openDatabase();

        db.delete("SCHEDULE", "LABEL IS NULL", null);

        mArrayList.clear();
        Calendar c = Calendar.getInstance();
    	String selectQuery;
    	int day = c.get(Calendar.DAY_OF_WEEK);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        long first=c.getTimeInMillis();
        // Current time as HHMM, e.g. 14:35 becomes 1435, matching the FROM_HM/TO_HM encoding.
        int date2 = 100*hour+minute;

        // With a lenient Calendar, hour 24 rolls over to 00:00 of the next day, so end marks the
        // end of today.
        c.set(Calendar.HOUR_OF_DAY, 24);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long end=c.getTimeInMillis();

        // Find the start time from which today's entries are listed
        Cursor cursor2 = db.query("SCHEDULE",null,"VID=1 AND DEL<>1 AND W_DAY="+day,null,null,null,"FROM_HM");
        if (cursor2.moveToFirst()) {
            int y=0,z=0;
            do{
            	// The first entry starting after now ends the scan, and the entry just before it
            	// (y, z) decides the cutoff. With entries 0900-1000 and 1100-1200: at 1030 the
            	// earlier one has ended (1030>1000), so date2=1100; at 0930 the earlier one is
            	// still running, so date2=900 and it stays listed.
            	if(cursor2.getInt(cursor2.getColumnIndex("FROM_HM"))>date2) {
            		if(z!=0 && date2>z) {
            			date2=cursor2.getInt(cursor2.getColumnIndex("FROM_HM"));
            		}else{
            			// If no earlier entry exists, y is 0, so all of today's weekly entries are
            			// included. If no entry starts after now, date2 keeps the current HHMM.
            			date2=y;
            		}
            		break;
                }else{
                	y=cursor2.getInt(cursor2.getColumnIndex("FROM_HM"));
                	z=cursor2.getInt(cursor2.getColumnIndex("TO_HM"));
                }
            } while (cursor2.moveToNext());
        }
        cursor2.close();

        int a=0,o;
        Cursor cursor4;

        // First pass lists today, second pass lists tomorrow
        for(int i=0;i<2;i++){
            // Weekly entries qualify when their start or end falls between date2 and 2400;
            // reminders qualify when DAT falls in [first, end].
            selectQuery=" (DEL<>1 AND  W_DAY="+day+" AND ((VID=1 AND FROM_HM BETWEEN "+date2+" AND 2400) OR (VID=1 AND TO_HM BETWEEN "+date2+" AND 2400))) OR (DEL<>1 AND VID=2 AND DAT>="+first+" AND DAT<="+end+")";
            cursor4 = db.query("SCHEDULE",
            		           null,
                    	       selectQuery,
                    	       null,
                    	       null,
                    	       null,
                    	       "FROM_HM");

            if (cursor4.moveToFirst()) {
            	// A header is added only when the day has at least one matching row, so empty days
            	// get no header.
            	mArrayList.add(new ItemTodaySchedule(i,0,DateFormat.format(getString(R.string.date_format3), first).toString(),"",0,0,"","","",0,0,0));
                do{
                	if(cursor4.getInt(cursor4.getColumnIndex("VID"))==1) {
                        int f=0;
                		// The counter a runs across both passes, so only the very first weekly
                		// entry overall is checked against the current time.
                		a++;
                        if(a==1) {
                    		c = Calendar.getInstance();
                			o=100*c.get(Calendar.HOUR_OF_DAY)+c.get(Calendar.MINUTE);
                			// The entry is running now when the weekday matches, it has started,
                			// and it either has no end (TO_HM 0) or has not yet ended.
                			if((c.get(Calendar.DAY_OF_WEEK)==cursor4.getInt(cursor4.getColumnIndex("W_DAY"))) &&
                			   (o>=cursor4.getInt(cursor4.getColumnIndex("FROM_HM"))) &&
                			   ((cursor4.getInt(cursor4.getColumnIndex("TO_HM"))==0) || (cursor4.getInt(cursor4.getColumnIndex("TO_HM"))>=o))) {
                			  f=1;
                			}
                        }
            			// Only the hour and minute fields are set, which is all the time pattern
            			// prints, e.g. "09:00 - 10:30"; the end part is added only when TO_HM is
            			// above 0.
            			c.set(Calendar.HOUR_OF_DAY,cursor4.getInt(cursor4.getColumnIndex("FROM_H")));
            			c.set(Calendar.MINUTE,cursor4.getInt(cursor4.getColumnIndex("FROM_M")));

			    		time=DateFormat.format(time_format, c).toString();
			    		if(cursor4.getInt(cursor4.getColumnIndex("TO_HM"))>0) {
			    			c.set(Calendar.HOUR_OF_DAY,cursor4.getInt(cursor4.getColumnIndex("TO_H")));
			    			c.set(Calendar.MINUTE,cursor4.getInt(cursor4.getColumnIndex("TO_M")));
			    			time=time+" - "+DateFormat.format(time_format, c).toString();
						}

			    		// Colour, icon and name come from the LABEL row whose UNIC_ID equals this
			    		// entry's LABEL. If there is no such label, the entry is skipped.
			    		Cursor cursor5=db.query("LABEL", null, "UNIC_ID=?", new String[] {cursor4.getString(cursor4.getColumnIndex("LABEL"))}, null, null, null);
			            if (cursor5.moveToFirst()) {
							// COLOR and ICON are indices into Helper.color and Helper.icons.
							mArrayList.add(new ItemTodaySchedule(i,1,"",cursor4.getString(cursor4.getColumnIndex("UNIC_ID")),Helper.color[cursor5.getInt(cursor5.getColumnIndex("COLOR"))],Helper.icons[cursor5.getInt(cursor5.getColumnIndex("ICON"))],time,cursor5.getString(cursor5.getColumnIndex("NAME")),cursor4.getString(cursor4.getColumnIndex("DESCR")),cursor4.getInt(cursor4.getColumnIndex("VID")),cursor4.getInt(cursor4.getColumnIndex("NOTIFI")),f));
			            }
			            cursor5.close();
                	}else{
                		// Reminders take their time from the DAT timestamp and their colour, icon
                		// and text from their own row. They are never marked as running.
                		c.setTimeInMillis(cursor4.getLong(cursor4.getColumnIndex("DAT")));
                		time=DateFormat.format(time_format, c).toString();
			            mArrayList.add(new ItemTodaySchedule(i,1,"",cursor4.getString(cursor4.getColumnIndex("UNIC_ID")),Helper.color[cursor4.getInt(cursor4.getColumnIndex("COLOR"))],Helper.icons[cursor4.getInt(cursor4.getColumnIndex("ICON"))],time,cursor4.getString(cursor4.getColumnIndex("LABEL")),cursor4.getString(cursor4.getColumnIndex("DESCR")),cursor4.getInt(cursor4.getColumnIndex("VID")),cursor4.getInt(cursor4.getColumnIndex("NOTIFI")),0));
                	}
                } while (cursor4.moveToNext());
            }
            cursor4.close();
            // Moves the window to tomorrow, from 00:00 to the following midnight, for the second
            // pass.
            c = Calendar.getInstance();
            c.add(Calendar.DATE, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            first=c.getTimeInMillis();

            c.set(Calendar.HOUR_OF_DAY, 24);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            end=c.getTimeInMillis();

            // Calendar weekdays run from 1 (Sunday) to 7 (Saturday), so Saturday's 7+1 wraps to 1.
            day+=1;
            if(day==8) {
            	day=1;
            }

            // Tomorrow has no cutoff, so every weekly entry for that weekday is listed.
            date2=0;
        }

        // The ll_no view is shown only when neither day produced any row.
        if(mArrayList.size()>0) {
            rootView.findViewById(R.id.ll_no).setVisibility(View.GONE);
        }else{
        	rootView.findViewById(R.id.ll_no).setVisibility(View.VISIBLE);
        }

        DatabaseManager.getInstance().closeDatabase();
    }
}
