package com.brivovia.android.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.brivovia.android.R;

/**
 * Home-screen widget listing the recent log entries (rows from MyService2 / MyFactory2). Every
 * screen that changes the log sends it an update broadcast; the list is then reloaded, but only
 * once the previous reload has finished (MyFactory2 sets syncAllowed when it has read the data).
 */
public class MyProvider2 extends AppWidgetProvider {
    public static boolean syncAllowed = true;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        if (syncAllowed && appWidgetIds != null && appWidgetIds.length > 0) {
            syncAllowed = false;
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lvList);
        }
    }
}
