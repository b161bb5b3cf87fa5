/*
 * Hands each widget update broadcast to DigiWidgetService0 as queued background work, so the
 * widget's views are built and pushed by that service rather than here.
 */
package com.evribex.tasksfreemillenium;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class DigiWidget0 extends AppWidgetProvider {

    // Properties...
    private Intent serviceIntent;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (serviceIntent == null ) serviceIntent = new Intent(context, DigiWidgetService0.class);
        // JobIntentService expects the same job ID on every enqueue for a given service class, so
        // this number must not change between calls.
        JobIntentService.enqueueWork(context, DigiWidgetService0.class, 4186, serviceIntent);
    }

}
