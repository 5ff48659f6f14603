/*
 * Keeps a one-tap widget that opens the Bottle activity. Each update inflates widget_bottle and
 * attaches a PendingIntent that starts Bottle with the extras vid=11 and ids set to an empty
 * string. updateWidget and onUpdate build the same views for a widget ID and push them through
 * AppWidgetManager.
 */
package com.brivovia.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.brivovia.android.R;
import com.brivovia.android.dialogs.Bottle;

public class WidgetBottle extends AppWidgetProvider {
    private static void updateWidget(Context ctx, AppWidgetManager appWidgetManager, int widgetID) {
        RemoteViews updateViews = new RemoteViews(ctx.getPackageName(), R.layout.widget_bottle);
        Intent intent = new Intent(ctx, Bottle.class);
        Bundle b = new Bundle();
        b.putInt("vid", 11);
        b.putString("ids","");
        intent.putExtras(b);
        // Every instance uses request code 0 and an equal intent, so all of them share one
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras in place.
        PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.ll, pIntent);
        appWidgetManager.updateAppWidget(widgetID, updateViews);
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Only the IDs passed in are refreshed; an empty array leaves every widget unchanged.
        for (int widgetID : appWidgetIds) {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_bottle);
            Intent intent = new Intent(context, Bottle.class);
            Bundle b = new Bundle();
            b.putInt("vid",11);
            b.putString("ids","");
            intent.putExtras(b);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.ll, pIntent);
            appWidgetManager.updateAppWidget(widgetID, updateViews);
        }

    }
}
