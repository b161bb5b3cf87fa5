/*
 * Keeps this widget's button opening NightModeActivity: on each update broadcast it rebuilds the
 * layout, attaches the click intent and pushes the views to all instances by component name.
 */
package com.evribex.tasksfreemillenium;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class NightModeWidget extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The action string is checked inside onReceive, so any other broadcast passes straight to
        // the base class untouched.
        if ("android.appwidget.action.APPWIDGET_UPDATE".equals(intent.getAction())) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.nightmode_widget);

            // Setting PendingIntent for open Application by Widget touch event...
            Intent appIntent = new Intent(context, NightModeActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates
            // instead of creating more.
            views.setOnClickPendingIntent(R.id.NightModeBtn, PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            ComponentName component = new ComponentName(context, NightModeWidget.class);
            AppWidgetManager aWidgetManager = AppWidgetManager.getInstance(context);
            aWidgetManager.updateAppWidget(component, views);
        }
        // The base call still runs for every broadcast, including the update just handled.
        super.onReceive(context, intent);
    }
}
