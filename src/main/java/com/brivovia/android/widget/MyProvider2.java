package com.brivovia.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.brivovia.android.MainActivity;
import com.brivovia.android.R;

/**
 * Home-screen widget listing the recent log entries (rows from MyService2 / MyFactory2). Every
 * screen that changes the log sends it an update broadcast; the list is then reloaded, but only
 * once the previous reload has finished (MyFactory2 sets syncAllowed when it has read the data).
 * Taps on a row open the app; the timer buttons of a running feed, sleep or stroll are passed on
 * to WidgetFeeding, WidgetSleeping or WidgetStroll, which act on the running record.
 */
public class MyProvider2 extends AppWidgetProvider {
    public static boolean syncAllowed = true;
    final static String itemClickAction = "com.brivovia.android.widget.logitem";
    // item_action of MyFactory2's buttons: 1 pause, 2 play, 3 left, 4 right, 5 stop (feed),
    // 6 pause, 7 play, 8 stop (sleep), 9 play, 10 pause, 11 stop (stroll)
    final static String[] timerActions = {null, "pause", "play", "left", "right", "stop",
            "pause", "play", "stop", "play", "pause", "stop"};

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (!itemClickAction.equals(intent.getAction()))
            return;
        int action = intent.getIntExtra("item_action", -1);
        if (action == 0) {
            Intent i = new Intent(context, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if (action > 0 && action < timerActions.length) {
            Class<?> target = action <= 5 ? WidgetFeeding.class : action <= 8 ? WidgetSleeping.class : WidgetStroll.class;
            Intent i = new Intent(context, target);
            i.setAction("com.brivovia.android.widget." + timerActions[action]);
            context.sendBroadcast(i);
            // Then the timer widgets (and through them the notification) and this list are redrawn.
            for (Class<?> redraw : new Class<?>[]{target, MyProvider2.class}) {
                context.sendBroadcast(new Intent(context, redraw).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context)
                                .getAppWidgetIds(new ComponentName(context, redraw))));
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        if (appWidgetIds == null)
            return;
        for (int widgetID : appWidgetIds) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_log);
            Intent adapter = new Intent(context, MyService2.class);
            adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
            // The data makes each widget's adapter intent distinct, so each gets its own factory.
            adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
            rv.setRemoteAdapter(R.id.lvList, adapter);
            rv.setEmptyView(R.id.lvList, R.id.ll_no);
            Intent click = new Intent(context, MyProvider2.class);
            click.setAction(itemClickAction);
            rv.setPendingIntentTemplate(R.id.lvList, PendingIntent.getBroadcast(context, 0, click, PendingIntent.FLAG_UPDATE_CURRENT));
            appWidgetManager.updateAppWidget(widgetID, rv);
        }
        if (syncAllowed && appWidgetIds.length > 0) {
            syncAllowed = false;
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lvList);
        }
    }
}
