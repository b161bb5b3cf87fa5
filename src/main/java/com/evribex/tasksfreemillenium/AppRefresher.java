package com.evribex.tasksfreemillenium;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Called after a setting that changes what the app shows (time format, colours, fonts, language,
 * defaults): asks the digital clock widgets, whose text colour, date and language come from the
 * preferences, to redraw.
 */
class AppRefresher {

    static void refresh(Context context) {
        ComponentName widget = new ComponentName(context, "com.evribex.tasksfreemillenium.DigiWidget0");
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(widget);
        if (ids != null && ids.length > 0) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.setComponent(widget);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }
}
