/*
 * Runs a home-screen list widget. Each update builds RemoteViews from the widget layout and binds
 * the list to MyService through an intent carrying the widget ID. It also sets an empty-view
 * fallback, a broadcast template for row taps, and an activity launch for the whole widget. Row
 * taps return here as broadcasts, and onReceive turns them into a MainActivity launch with action
 * "widget". After the views are pushed, a data-changed notice makes the remote adapter reload its
 * rows.
 */
package com.brivovia.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.brivovia.android.MainActivity;
import com.brivovia.android.R;

import java.text.SimpleDateFormat;

public class MyProvider extends AppWidgetProvider {
    final String itemClickAction = "com.brivovia.android.widget.itemonclick";
    /**
     * The widget ID extra tells the service side which widget instance it serves; ll_no is shown
     * instead of the list when the adapter has no rows.
     */
    private static void setList(RemoteViews rv, Context context, int widgetID) {
        Intent adapter = new Intent(context, MyService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        rv.setRemoteAdapter(R.id.lvList, adapter);
        rv.setEmptyView(R.id.lvList, R.id.ll_no);
    }
    /**
     * Per-row fill-in intents are merged into this template, so its action must match
     * itemClickAction or onReceive ignores the tap.
     */
    private static void setListClick(RemoteViews rv, Context context) {
        Intent listClickIntent = new Intent(context, MyProvider.class);
        listClickIntent.setAction("com.brivovia.android.widget.itemonclick");
        PendingIntent listClickPIntent = PendingIntent.getBroadcast(context, 0, listClickIntent, 0);
        rv.setPendingIntentTemplate(R.id.lvList, listClickPIntent);
    }
    private static void setUpdateTV() {
    }
    /**
     * The data-changed call makes the host ask the factory for fresh rows even when the adapter
     * intent is unchanged.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetID) {
        RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.widget);
        setList(rv,context,widgetID);
        setListClick(rv, context);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("widget");
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent instead of
        // keeping stale ones.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget, pIntent);
        appWidgetManager.updateAppWidget(widgetID, rv);
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetID, R.id.lvList);
    }
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling the superclass first lets standard widget broadcasts such as updates reach
        // onUpdate.
        super.onReceive(context, intent);
        if (intent.getAction().equalsIgnoreCase(itemClickAction)) {

            // -1 marks a broadcast without a row position, and such broadcasts are dropped; the
            // position is used only for this check.
            int clickID = intent.getIntExtra("item_position", -1);
            if (clickID != -1) {
                Intent i = new Intent(context, MainActivity.class);
                i.setAction("widget");
                // NEW_TASK is needed because a receiver's context is not an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each ID gets its own RemoteViews and adapter intent, but the click PendingIntents use
        // request code 0, so all instances share them.
        int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int widgetID = appWidgetIds[i];
            RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.widget);
            Intent adapter = new Intent(context, MyService.class);
            adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
            rv.setRemoteAdapter(R.id.lvList, adapter);
            rv.setEmptyView(R.id.lvList, R.id.ll_no);
            Intent listClickIntent = new Intent(context, MyProvider.class);
            listClickIntent.setAction("com.brivovia.android.widget.itemonclick");
            PendingIntent listClickPIntent = PendingIntent.getBroadcast(context, 0, listClickIntent, 0);
            rv.setPendingIntentTemplate(R.id.lvList, listClickPIntent);
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("widget");
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.widget, pIntent);
            appWidgetManager.updateAppWidget(widgetID, rv);
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetID, R.id.lvList);
        }

    }

}
