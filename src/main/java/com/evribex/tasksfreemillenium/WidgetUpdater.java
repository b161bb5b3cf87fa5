package com.evribex.tasksfreemillenium;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the app's home-screen widgets to redraw, by sending each provider the update broadcast
 * the launcher sends, for all its placed instances.
 */
final class WidgetUpdater {

    static void requestWidgetUpdate(Context context) {
        requestUpdate(context, DigiWidget0.class);
        requestUpdate(context, WorldClockWidget.class);
        requestUpdate(context, NightModeWidget.class);
    }

    private static void requestUpdate(Context context, Class<?> provider) {
        // Empty when none are placed; AppWidgetProvider then skips onUpdate, since it calls it
        // only for a non-empty id list.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
        // An explicit component, so only this provider receives the broadcast.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, provider);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
}
