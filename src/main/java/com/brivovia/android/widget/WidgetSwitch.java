/*
 * Shows one baby's name, age and photo in a home-screen widget, and cycles to the next baby when
 * the widget is tapped. The chosen baby is the BABY row whose UNIC_ID matches the "select" key in
 * default SharedPreferences. `load` reads that row and fills the RemoteViews. A tap sends a
 * broadcast with a custom action back to this provider. `onReceive` then moves "select" to the
 * next row, asks four sibling widget providers to refresh, and redraws the tapped widget.
 * `DatabaseManager.initializeInstance` must run before any `getInstance` call.
 */
package com.brivovia.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.BabyRecord;
import com.brivovia.android.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class WidgetSwitch extends AppWidgetProvider {
    final String logTag = "myLogs";
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Parses the BIRTH column, which is expected to hold a plain "yyyy-MM-dd" date.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Reassigned on every `load` and `queryBaby` call, so it is only valid between an open and the
     * matching `closeDatabase`.
     */
    private SQLiteDatabase database;
    private SharedPreferences sp;
    private String ids = "";

    private Bitmap getCircleBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        bitmap.recycle();
        return output;
    }

    /**
     * Fills the views from the selected baby's row. If no row matches, for example when "select"
     * is unset and the empty default is used, the views are left exactly as the layout defines
     * them.
     */
    private void load(Context context, RemoteViews remoteViews) {
        // Initialises the manager with a fresh DB helper each time, because a widget broadcast can
        // arrive in a process where nothing else has set it up.
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        Cursor cur = database.query("BABY", null, "UNIC_ID=?",
                new String[]{sp.getString("select", "")}, null, null, null);
        if (cur.moveToFirst()) {
            String id = cur.getString(cur.getColumnIndex("UNIC_ID"));
            remoteViews.setTextViewText(R.id.name, cur.getString(cur.getColumnIndex("NAME")));
            // Stays null if BIRTH fails to parse. Joda then reads the null start as "now", so the
            // age comes out as zero.
            Date date1 = null;
            try {
                date1 = dateFormat.parse(cur.getString(cur.getColumnIndex("BIRTH")));
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
            // Suffixes take the singular string for a value of 1 and the plural otherwise.
            // `printZeroNever` drops zero fields, and separators appear only between printed
            // fields. For example, a period of 1 year, 0 months, 2 weeks and 3 days prints as
            // year-singular, weeks-plural, days-plural.
            PeriodFormatter formatter = new PeriodFormatterBuilder()
                    .appendYears()
                    .appendSuffix(context.getString(R.string.year), context.getString(R.string.years))
                    .appendSeparator(" ")
                    .appendMonths()
                    .appendSuffix(context.getString(R.string.month), context.getString(R.string.months))
                    .appendSeparator(" ")
                    .appendWeeks()
                    .appendSuffix(context.getString(R.string.week), context.getString(R.string.weeks))
                    .appendSeparator(" ")
                    .appendDays()
                    .appendSuffix(context.getString(R.string.day), context.getString(R.string.days))
                    .printZeroNever()
                    .toFormatter();
            Period period = calcDiff(date1, new Date());
            // Only years, months, weeks and days are summed, and hours are ignored. A baby born
            // today therefore sums to 0. The formatter would print an empty string in that case,
            // so "0" plus the singular day suffix is written instead.
            if (period.getYears() + period.getMonths() + period.getWeeks() + period.getDays() == 0) {
                remoteViews.setTextViewText(R.id.age, "0" + context.getString(R.string.day));
            } else {
                remoteViews.setTextViewText(R.id.age, formatter.print(period));
            }

            // The photo is looked up by the row's UNIC_ID. When the file is absent, the avatar
            // keeps the layout's default image.
            File imgFile = new File(Environment.getExternalStorageDirectory() + "/Rainbow/" + id + ".jpg");
            if (imgFile.exists()) {
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    ExifInterface exif = new ExifInterface(imgFile.getPath());
                    // A missing orientation tag yields 0, which matches no case in `rotateBitmap`
                    // and leaves the image unrotated.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    Bitmap bitmap;
                    bitmap = BitmapFactory.decodeFile(imgFile.getPath(), opts);
                    // Fits the photo within 250 pixels on its longer side before it is sent across
                    // processes in the RemoteViews.
                    bitmap = rotateBitmap(bitmap, 250, orientation);
                    remoteViews.setImageViewBitmap(R.id.avatar, bitmap);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    remoteViews.setImageViewResource(R.id.avatar, R.drawable.photo);
                }
            }
        }
        cur.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager,
                              int widgetID) {
        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
                R.layout.widget_switch);

        load(context, widgetView);
        // The "appWidgetId" key is the value of `AppWidgetManager.EXTRA_APPWIDGET_ID`, so
        // `onReceive` can read back which widget was tapped.
        Intent click = new Intent(context, WidgetSwitch.class);
        click.setAction("com.brivovia.android.widget.next");
        click.putExtra("appWidgetId", widgetID);
        // Using the widget id as the request code gives each widget its own PendingIntent. Intents
        // that differ only in extras are treated as equal, so a shared request code with flags 0
        // would reuse the first widget's extras.
        PendingIntent pending = PendingIntent.getBroadcast(context, widgetID, click, 0);
        widgetView.setOnClickPendingIntent(R.id.l_next, pending);

        appWidgetManager.updateAppWidget(widgetID, widgetView);
    }

    /**
     * A null argument is passed on as a null DateTime, which Joda treats as the current instant.
     * The Period uses the standard type, so days beyond whole weeks end up in days.
     */
    public Period calcDiff(Date date1, Date date2) {
        DateTime dt1 = null;
        if (date1 != null) dt1 = new DateTime(date1);
        DateTime dt2 = null;
        if (date2 != null) dt2 = new DateTime(date2);

        return new Period(dt1, dt2);
    }

    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(logTag, "onDeleted " + Arrays.toString(appWidgetIds));
    }

    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(logTag, "onDisabled");
    }

    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(logTag, "onEnabled");
    }

    public void onReceive(Context context, Intent intent) {
        // Lets the base class dispatch standard widget actions to `onUpdate`, `onDeleted` and the
        // other callbacks before the custom action is handled.
        super.onReceive(context, intent);

        if (intent.getAction().equalsIgnoreCase("com.brivovia.android.widget.next")) {
            DatabaseManager.initializeInstance(new DB(context));
            sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Loads every row whose DEL column is not 1, in the database's natural order.
            ArrayList<BabyRecord> baby = queryBaby("DEL<>1", null, new ArrayList<BabyRecord>());
            // With zero or one baby the selection stays unchanged, but the other widgets and this
            // one are still refreshed.
            if (baby.size() > 1) {
                int pos_baby = 0;
                // The last matching index wins. If nothing matches, `pos_baby` stays 0 and the
                // next step selects index 1.
                for (int i = 0; i < baby.size(); i++) {
                    if (baby.get(i).unic_id.equals(sp.getString("select", "")))
                        pos_baby = i;
                }
                // Advances with wrap-around. With 3 babies, index 0 becomes 1 and index 2 becomes
                // 0.
                pos_baby = pos_baby >= 0 && pos_baby < baby.size() - 1 ? pos_baby + 1 : 0;
                BabyRecord currentBaby = baby.get(pos_baby);
                // Copies the new baby's name, id, birth and gender into preferences, which the
                // sibling widgets presumably read.
                sp.edit().putString("select_name", currentBaby.name).commit();
                sp.edit().putString("select", currentBaby.unic_id).commit();
                sp.edit().putString("select_birth", currentBaby.birth).commit();
                sp.edit().putInt("gend", currentBaby.gender).commit();
            }
            DatabaseManager.getInstance().closeDatabase();

            // Sends an explicit update broadcast to each sibling provider with all of its current
            // widget ids, so their views follow the new selection.
            Intent updateIntent1 = new Intent(context, WidgetSleeping.class);
            updateIntent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int wids1[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetSleeping.class));
            updateIntent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, wids1);
            context.sendBroadcast(updateIntent1);

            Intent updateIntent2 = new Intent(context, WidgetFeeding.class);
            updateIntent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int wids2[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetFeeding.class));
            updateIntent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, wids2);
            context.sendBroadcast(updateIntent2);

            Intent updateIntent3 = new Intent(context, WidgetStroll.class);
            updateIntent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int wids3[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetStroll.class));
            updateIntent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, wids3);
            context.sendBroadcast(updateIntent3);

            Intent updateIntent4 = new Intent(context, WidgetNappy.class);
            updateIntent4.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int wids4[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetNappy.class));
            updateIntent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, wids4);
            context.sendBroadcast(updateIntent4);
        }

        // Only intents carrying a single EXTRA_APPWIDGET_ID, such as the tap intent built in
        // `updateWidget`, cause a redraw here. Standard updates carry an id array instead and are
        // handled by `onUpdate`.
        Bundle extras = intent.getExtras();
        int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            updateWidget(context, appWidgetManager, mAppWidgetId);
        }
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(logTag, "onUpdate " + Arrays.toString(appWidgetIds));
        // Rebuilds each widget independently. Every widget shows the same selected baby but gets
        // its own click PendingIntent.
        for (int widgetID : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetID);
        }
    }

    /**
     * Clears the caller's list and refills it, then returns that same list. Columns are read by
     * position (0 to 7), so this depends on the BABY table's column order. Callers must have
     * initialised DatabaseManager first.
     */
    public ArrayList<BabyRecord> queryBaby(String sel, String[] sel_arg, ArrayList<BabyRecord> list) {
        list.clear();
        database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.query("BABY", null, sel, sel_arg, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                list.add(new BabyRecord(cursor.getInt(0), cursor.getString(1), cursor
                        .getInt(3), cursor.getString(2), cursor.getString(4), cursor
                        .getInt(5), cursor.getInt(6), 0L, cursor.getString(7)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return list;
    }

    // Scales the bitmap to fit the given size and applies the EXIF orientation
    public Bitmap rotateBitmap(Bitmap bitmap, float size, int rotate) {
        // The smaller ratio keeps the aspect ratio. For example, 1000x500 with size 250 gives
        // min(0.25, 0.5) = 0.25, so 250x125. A 100x100 image is enlarged by 2.5 to 250x250.
        float scaleFactor = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
        int scaledWidth = Math.round(bitmap.getWidth() * scaleFactor);
        int scaledHeight = Math.round(bitmap.getHeight() * scaleFactor);
        Bitmap tmp = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        Matrix mat = new Matrix();
        // The cases are the EXIF orientation values 1 to 8. Value 1 and any unlisted value,
        // including the 0 default, leave the matrix as the identity.
        switch (rotate) {
            case 1:
                break;

            case 2:
                mat.setScale(-1, 1);
                break;

            case 3:
                mat.setRotate(180);
                break;

            case 4:
                mat.setRotate(180);
                mat.postScale(-1, 1);
                break;

            case 5:
                mat.setRotate(90);
                mat.postScale(-1, 1);
                break;

            case 6:
                mat.setRotate(90);
                break;

            case 7:
                mat.setRotate(-90);
                mat.postScale(-1, 1);
                break;

            case 8:
                mat.setRotate(-90);
                break;
        }
        // Applies the matrix to the whole scaled bitmap. For the 90-degree cases (5 to 8) the
        // result's width and height are swapped.
        return Bitmap.createBitmap(tmp, 0, 0, scaledWidth, scaledHeight,
                mat, true);
    }
}
