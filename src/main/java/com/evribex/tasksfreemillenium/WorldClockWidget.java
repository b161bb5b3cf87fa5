/*
 * Handles widget update broadcasts by rebuilding the widget layout with a button that opens
 * WorldClockActivity, then pushing that layout to every instance of this provider at once.
 */
package com.evribex.tasksfreemillenium;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WorldClockWidget extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.worldclock_widget);

            Intent workActivity = new Intent(context, WorldClockActivity.class);
            // With request code 0 and FLAG_UPDATE_CURRENT, each update reuses one PendingIntent
            // and refreshes it instead of adding another.
            PendingIntent pendingWorkIntent = PendingIntent.getActivity(context, 0, workActivity, PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.WorldClockBtn, pendingWorkIntent);

            ComponentName WorldClockWidget = new ComponentName(context, WorldClockWidget.class);
            AppWidgetManager.getInstance(context).updateAppWidget(WorldClockWidget, updateViews);
        }
        // Every broadcast, updates included, still reaches AppWidgetProvider so its own callbacks
        // run.
        super.onReceive(context, intent);
    }
}
