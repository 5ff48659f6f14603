/*
 * Supplies the rows of an app-widget list: the entries for the rest of today and for tomorrow,
 * each day introduced by a header row. onCreate creates the item list that every other call reads,
 * so it must run first. onDataSetChanged rebuilds that list from the SCHEDULE and LABEL tables,
 * opening the shared database and closing it at the end, and getViewAt turns each stored item into
 * a header or entry RemoteViews. Weekly entries are matched by weekday and by an hour*100+minute
 * time, and one-off reminders by a millisecond range.
 */
package com.brivovia.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Helper;
import com.brivovia.android.Items.ItemTodaySchedule;
import com.brivovia.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MyFactory implements RemoteViewsService.RemoteViewsFactory {
    Context context;
    int appWidgetId;
    /**
     * Created in onCreate and refilled in onDataSetChanged. getCount and getViewAt index it by
     * position, so it is null before onCreate.
     */
    ArrayList<ItemTodaySchedule> items;
    private SQLiteDatabase database;
    private DB db;
    /**
     * Scratch text for the entry being built, overwritten for every row.
     */
    String timeText;
    /**
     * Chosen at the start of each refresh from the device's 24-hour setting.
     */
    private String time_format;
    SimpleDateFormat clockFormat;

    MyFactory(Context context, Intent intent) {
        this.context = context;
        // Falls back to INVALID_APPWIDGET_ID when the launching intent carries no id.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        clockFormat = new SimpleDateFormat("HH:mm:ss");
    }

    // Same loading as onDataSetChanged(); not called anywhere.
    private void load() {
        items.clear();

        time_format = DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm a";
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        long from_date = calendar.getTimeInMillis();
        int from_hm = hour * 100 + minute;
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long to_date = calendar.getTimeInMillis();

        int status = 0;
        int last_hm = 0;
        int last_hm2 = 0;
        cursor = database.query("SCHEDULE", null, "VID=1 AND DEL<>1 AND W_DAY=" + day,
                null, null, null, "FROM_HM");
        if (cursor.moveToFirst())
            do{
                if (cursor.getInt(cursor.getColumnIndex("FROM_HM")) > from_hm) {
                    if(last_hm == 0 || from_hm <= last_hm) {
                        from_hm = last_hm2;
                        break;
                    }
                    else {
                        from_hm = cursor.getInt(cursor.getColumnIndex("FROM_HM"));
                        break;
                    }
                }
                last_hm2 = cursor.getInt(cursor.getColumnIndex("FROM_HM"));
                last_hm = cursor.getInt(cursor.getColumnIndex("TO_HM"));
            }while (cursor.moveToNext());
        cursor.close();

        int s = 0;
        status = 0;
        for (int i = 0; i < 2; i++) {
            cursor = database.query("SCHEDULE", null, " (DEL<>1 AND  W_DAY=" +
                            day + " AND ((VID=1 AND FROM_HM BETWEEN " + from_hm + " AND 2400) OR ( VID=1 AND TO_HM BETWEEN " + from_hm + " AND 2400))) OR " +
                            "(VID=2 AND DEL<>1 AND DAT>=" + from_date + " AND DAT<=" + to_date + ")"
                    , null, null, null, "FROM_HM");
            if (cursor.moveToFirst()){
                items.add(new ItemTodaySchedule(i, 0,
                        DateFormat.format(context.getString(R.string.date_format3), from_date).toString(), "", 0, 0, "", "", "", 0, 0, 0));
                do {
                    if (cursor.getInt(cursor.getColumnIndex("VID")) == 1) {
                        s++;
                        if (s == 1) {
                            calendar = Calendar.getInstance();
                            int td = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
                            if (calendar.get(Calendar.DAY_OF_WEEK) == cursor.getInt(cursor.getColumnIndex("W_DAY"))
                                    && td >= cursor.getInt(cursor.getColumnIndex("FROM_HM"))
                                    && (cursor.getInt(cursor.getColumnIndex("TO_HM")) == 0
                                    || cursor.getInt(cursor.getColumnIndex("TO_HM")) >= td))
                                status = 1;
                            else
                                status = 0;
                        }
                        else
                            status = 0;
                        calendar.set(Calendar.HOUR_OF_DAY, cursor.getInt(cursor.getColumnIndex("FROM_H")));
                        calendar.set(Calendar.MINUTE, cursor.getInt(cursor.getColumnIndex("FROM_M")));
                        timeText = DateFormat.format(time_format, calendar).toString();
                        if (cursor.getInt(cursor.getColumnIndex("TO_HM")) > 0) {
                            calendar.set(Calendar.HOUR_OF_DAY, cursor.getInt(cursor.getColumnIndex("TO_H")));
                            calendar.set(Calendar.MINUTE, cursor.getInt(cursor.getColumnIndex("TO_M")));
                            timeText += " - " + DateFormat.format(time_format, calendar).toString();
                        }
                        Cursor c2 = database.query("LABEL", null,
                                "UNIC_ID=?", new String[]{cursor.getString(cursor.getColumnIndex("LABEL"))}, null, null, null);
                        if (c2.moveToFirst())
                            items.add(new ItemTodaySchedule(i, 1,
                                    "",
                                    cursor.getString(cursor.getColumnIndex("UNIC_ID")),
                                    Helper.color[c2.getInt(c2.getColumnIndex("COLOR"))],
                                    Helper.icons[c2.getInt(c2.getColumnIndex("ICON"))],
                                    timeText, c2.getString(c2.getColumnIndex("NAME")),
                                    cursor.getString(cursor.getColumnIndex("DESCR")),
                                    cursor.getInt(cursor.getColumnIndex("VID")),
                                    cursor.getInt(cursor.getColumnIndex("NOTIFI")),
                                    status));
                        c2.close();
                    }
                    else {
                        calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("DAT")));
                        timeText = DateFormat.format(time_format, calendar).toString();
                        items.add(new ItemTodaySchedule(i, 1,
                                "",
                                cursor.getString(cursor.getColumnIndex("UNIC_ID")),
                                Helper.color[cursor.getInt(cursor.getColumnIndex("COLOR"))],
                                Helper.icons[cursor.getInt(cursor.getColumnIndex("ICON"))],
                                timeText, cursor.getString(cursor.getColumnIndex("LABEL")),
                                cursor.getString(cursor.getColumnIndex("DESCR")),
                                cursor.getInt(cursor.getColumnIndex("VID")),
                                cursor.getInt(cursor.getColumnIndex("NOTIFI")),
                                status));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            from_date = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR_OF_DAY, 24);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            to_date = calendar.getTimeInMillis();
            day++;
            if(day == 8) {
                day = Calendar.SUNDAY;
            }
            from_hm = 0;
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    @Override
    public int getCount() {
        // Header rows are counted too, so two days with entries give their entry count plus two.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, and hasStableIds reports these ids as stable.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // position will always range from 0 to getCount() - 1.

        // We construct a remote views item based on our widget item xml file, and set the
        // text based on the position.
        RemoteViews rv;
        // A header of 0 marks the day rows added in onDataSetChanged. Their day field is the loop
        // index: 0 for today, 1 for tomorrow.
        if(items.get(position).header == 0){
            rv = new RemoteViews(context.getPackageName(), R.layout.item_widget_header);
            // header_id shows the date formatted from the pass's from_date.
            rv.setTextViewText(R.id.header_id, items.get(position).date);
            rv.setTextViewText(R.id.header_day, items.get(position).day == 0 ? context.getString(R.string.today) : context.getString(R.string.tomorrow));
        }
        else {
            rv = new RemoteViews(context.getPackageName(), R.layout.item_widget);
            rv.setTextViewText(R.id.title, items.get(position).title);
            rv.setTextViewText(R.id.time, items.get(position).time);
            // The description view is collapsed when empty, so the entry row shrinks.
            if(items.get(position).descr.equals("")) {
                rv.setViewVisibility(R.id.descr, View.GONE);
            }
            else {
                rv.setViewVisibility(R.id.descr, View.VISIBLE);
                rv.setTextViewText(R.id.descr, items.get(position).descr);
            }
            rv.setImageViewResource(R.id.icon, items.get(position).img);
            // color holds a color resource id; it is resolved here and applied as a tint on the
            // circle image.
            rv.setInt(R.id.circle, "setColorFilter",  ContextCompat.getColor(context, items.get(position).color));
            // Reminders (vid 2) always show the reminder icon. Weekly entries show a bell only
            // when their status is non-zero.
            if(items.get(position).vid == 2) {
                rv.setViewVisibility(R.id.status, View.VISIBLE);
                rv.setImageViewResource(R.id.status, R.drawable.ic_status_reminder);
            }
            else {
                if (items.get(position).status == 0)
                    rv.setViewVisibility(R.id.status, View.GONE);
                else {
                    rv.setImageViewResource(R.id.status, R.drawable.ic_notifications_black_24dp);
                    rv.setViewVisibility(R.id.status, View.VISIBLE);
                }
            }

            // active toggles the marker view independently of the status icon.
            if(items.get(position).active == 1)
                rv.setViewVisibility(R.id.active, View.VISIBLE);
            else
                rv.setViewVisibility(R.id.active, View.GONE);
        }

        // Next, we set a fill-intent which will be used to fill-in the pending intent template
        // which is set on the collection view.
        Intent fillInIntent = new Intent();
        // The position is merged into the pending-intent template set on the collection. This
        // happens for header and entry rows alike, so clicks on headers also deliver a position.
        fillInIntent.putExtra("item_position", position);
        rv.setOnClickFillInIntent(R.id.ll, fillInIntent);

        return rv;
    }

    @Override
    public int getViewTypeCount() {
        // One type per layout: item_widget_header and item_widget.
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        // Created once here; later refreshes only clear and refill it.
        items = new ArrayList<>();
    }

    // Called when notifyDataSetChanged() is triggered on the remote views adapter.
    // This allows a RemoteViewsFactory to respond to data changes by updating any internal references.
    // Note: expensive tasks can be safely performed synchronously within this method.
    // In the interim, the old data will be displayed within the widget.
    @Override
    public void onDataSetChanged() {
        // This is triggered when you call AppWidgetManager notifyAppWidgetViewDataChanged on
        // the collection view corresponding to this factory. You can do heaving lifting in
        // here, synchronously. The widget will remain in its current state while work is
        // being done here, so you don't need to worry about locking up the widget.
        items.clear();

        // Rechecked on each refresh, so a change to the 24-hour setting shows in the next update.
        time_format = DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm a";
        // The manager receives a new DB helper on every refresh. This openDatabase is paired with
        // the closeDatabase at the end of the method.
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7) and is compared directly with the W_DAY
        // column.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        long from_date = calendar.getTimeInMillis();
        // Encodes now in the same form as FROM_HM and TO_HM, so 14:05 becomes 1405.
        int from_hm = hour * 100 + minute;
        // Setting hour 24 on a lenient calendar rolls over to midnight at the start of tomorrow.
        // That instant is the upper bound for today's reminders.
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long to_date = calendar.getTimeInMillis();

        int status = 0;
        int last_hm = 0;
        int last_hm2 = 0;
        // Today's weekly entries, earliest start first, used only to choose the lower time bound
        // for the main query. On an empty result isAfterLast is also true, so the check after the
        // loop sets the bound to 0.
        cursor = database.query("SCHEDULE", null, "VID=1 AND DEL<>1 AND W_DAY=" + day,
                null, null, null, "FROM_HM");
        if (cursor
                .moveToFirst())
            do{
                // The loop stops at the first entry that starts after now. If the previous entry
                // has no end (TO_HM 0) or has not ended yet, the bound moves back to its start, so
                // the running entry stays listed; otherwise the bound moves forward to the next
                // start. With entries 0900-1000 and 1100-1200, the bound is 900 at 0930 and 1100
                // at 1030. If the first entry already starts after now, last_hm is still 0 and the
                // bound becomes 0.
                if (cursor.getInt(cursor
                        .getColumnIndex("FROM_HM")) > from_hm) {
                    if(last_hm == 0 || from_hm <= last_hm) {
                        from_hm = last_hm2;
                        break;
                    }
                    else {
                        from_hm = cursor.getInt(cursor
                                .getColumnIndex("FROM_HM"));
                        break;
                    }
                }
                // Remembers this row's start and end for the comparison made on the next row.
                last_hm2 = cursor.getInt(cursor
                        .getColumnIndex("FROM_HM"));
                last_hm = cursor.getInt(cursor
                        .getColumnIndex("TO_HM"));
            }while (cursor.moveToNext());
        // If no entry starts after now, the loop ends without a break and the bound stays at the
        // current time, unless the last entry has no end, in which case its start becomes the bound.
        if (cursor.isAfterLast() && last_hm == 0)
            from_hm = last_hm2;
        cursor.close();

        // s counts weekly rows across both passes and is never reset, so only the first weekly row
        // found can get status 1.
        int s = 0;
        status = 0;
        // Pass 0 covers the rest of today and pass 1 all of tomorrow. The variables reset at the
        // end of each pass feed the next one.
        for (int i = 0; i < 2; i++) {
            // Selects this weekday's rows whose start or end falls between the bound and 2400,
            // plus non-deleted reminders whose DAT lies in the pass's millisecond range. The
            // numbers are concatenated into the SQL text, and FROM_HM orders the combined rows.
            cursor = database.query("SCHEDULE", null, " (DEL<>1 AND  W_DAY=" +
                            day + " AND ((VID=1 AND FROM_HM BETWEEN " + from_hm + " AND 2400) OR ( VID=1 AND TO_HM BETWEEN " + from_hm + " AND 2400))) OR " +
                            "(VID=2 AND DEL<>1" +
                            " AND DAT>=" + from_date + " AND DAT<=" + to_date + ")"
                    , null, null, null, "FROM_HM");
            // A header is added only when the day has at least one row. Its date comes from
            // from_date, which is now on pass 0 and tomorrow's midnight on pass 1.
            if (cursor.moveToFirst()){
                items.add(new ItemTodaySchedule(i, 0,
                        DateFormat.format(context.getString(R.string.date_format3), from_date).toString(), "", 0, 0, "", "", "", 0, 0, 0));
                do {
                    if (cursor
                            .getInt(cursor
                                    .getColumnIndex("VID"))
                            == 1) {
                        s++;
                        if (s == 1) {
                            calendar = Calendar.getInstance();
                            // Status 1 marks the entry running now: same weekday, already started,
                            // and either open-ended (TO_HM 0) or not yet over. At 1030, a
                            // 1000-1100 entry on today's weekday qualifies. On pass 1 the weekday
                            // never matches today.
                            int td = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
                            if (calendar.get(Calendar.DAY_OF_WEEK)
                                    == cursor
                                    .getInt(cursor
                                            .getColumnIndex("W_DAY")) && td >= cursor
                                    .getInt(cursor
                                            .getColumnIndex("FROM_HM")) && (cursor
                                    .getInt(cursor
                                            .getColumnIndex("TO_HM")) == 0 || cursor
                                    .getInt(cursor
                                            .getColumnIndex("TO_HM")) >= td))
                                status = 1;
                            else
                                status = 0;
                        }
                        else
                            status = 0;
                        // The current calendar serves only as a carrier for hour and minute.
                        // FROM_H 9 and FROM_M 0 format as 09:00 with kk:mm.
                        calendar.set(Calendar.HOUR_OF_DAY, cursor
                                .getInt(cursor
                                        .getColumnIndex("FROM_H")));
                        calendar.set(Calendar.MINUTE, cursor
                                .getInt(cursor
                                        .getColumnIndex("FROM_M")));
                        timeText = DateFormat.format(time_format, calendar).toString();
                        // TO_HM 0 means no end time, so the text stays a single time; otherwise it
                        // becomes a range such as 09:00 - 10:00.
                        if (cursor
                                .getInt(cursor
                                        .getColumnIndex("TO_HM")) > 0) {
                            calendar.set(Calendar.HOUR_OF_DAY, cursor
                                    .getInt(cursor
                                            .getColumnIndex("TO_H")));
                            calendar.set(Calendar.MINUTE, cursor
                                    .getInt(cursor
                                            .getColumnIndex("TO_M")));
                            timeText += " - " + DateFormat.format(time_format, calendar).toString();
                        }
                        // The LABEL column holds a label's UNIC_ID, and that label's COLOR and
                        // ICON are indices into Helper.color and Helper.icons. Without a matching
                        // label row, the entry is left out of the list.
                        Cursor c2 = database.query("LABEL", null,
                                "UNIC_ID=?", new String[]{cursor
                                        .getString(cursor
                                                .getColumnIndex("LABEL"))}, null, null, null);
                        if (c2.moveToFirst())
                            items.add(new ItemTodaySchedule(i, 1,
                                    "",
                                    cursor
                                            .getString(cursor
                                                    .getColumnIndex("UNIC_ID")),
                                    Helper.color[c2
                                            .getInt(c2
                                                    .getColumnIndex("COLOR"))],
                                    Helper.icons[c2
                                            .getInt(c2
                                                    .getColumnIndex("ICON"))],
                                    timeText, c2
                                    .getString(c2
                                            .getColumnIndex("NAME")),
                                    cursor
                                            .getString(cursor
                                                    .getColumnIndex("DESCR")),
                                    cursor
                                            .getInt(cursor
                                                    .getColumnIndex("VID")),
                                    cursor
                                            .getInt(cursor
                                                    .getColumnIndex("NOTIFI")),
                                    status));
                        c2.close();
                    }
                    else {
                        // Reminders carry their own color, icon and label text in the SCHEDULE
                        // row. Their time comes from the DAT timestamp rather than the hour and
                        // minute columns.
                        calendar.setTimeInMillis(cursor
                                .getLong(cursor
                                        .getColumnIndex("DAT")));
                        timeText = DateFormat.format(time_format, calendar).toString();
                        items.add(new ItemTodaySchedule(i, 1,
                                "",
                                cursor
                                        .getString(cursor
                                                .getColumnIndex("UNIC_ID")),
                                Helper.color[cursor
                                        .getInt(cursor
                                                .getColumnIndex("COLOR"))],
                                Helper.icons[cursor
                                        .getInt(cursor
                                                .getColumnIndex("ICON"))],
                                timeText, cursor
                                .getString(cursor
                                        .getColumnIndex("LABEL")),
                                cursor
                                        .getString(cursor
                                                .getColumnIndex("DESCR")),
                                cursor
                                        .getInt(cursor
                                                .getColumnIndex("VID")),
                                cursor
                                        .getInt(cursor
                                                .getColumnIndex("NOTIFI")),
                                status));
                    }
                } while (cursor
                        .moveToNext());
            }
            cursor.close();
            // Moves the window to tomorrow: from_date becomes 00:00 tomorrow and to_date the
            // following midnight, again through the hour-24 rollover.
            calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            from_date = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR_OF_DAY, 24);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            to_date = calendar.getTimeInMillis();
            // DAY_OF_WEEK has no 8, so Saturday (7) wraps to Sunday (1).
            day++;
            if(day == 8) {
                day = Calendar.SUNDAY;
            }
            // A bound of 0 keeps every weekly entry of tomorrow.
            from_hm = 0;
        }
        // Balances the openDatabase call made at the start of the refresh.
        DatabaseManager.getInstance().closeDatabase();
    }

    @Override
    public void onDestroy() {
    }
}
