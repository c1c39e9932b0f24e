/*
 * Sets up the home-screen widget: on each update, the image of every listed widget gets a click
 * handler that broadcasts a COM_FLASHLIGHT intent to FWR with the widget ids attached.
 */
package com.mibelor.flashlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class FWP extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            Intent intent = new Intent(context, FWR.class);
            intent.setAction("COM_FLASHLIGHT");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its
            // extras with the latest ids.
            PendingIntent pendingIntent =  PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.wg_layout);
            remoteViews.setOnClickPendingIntent(R.id.iv_wg, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
