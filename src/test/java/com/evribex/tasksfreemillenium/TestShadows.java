package com.evribex.tasksfreemillenium;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Shadows every test runs with (robolectric.properties). */
public class TestShadows {

    /**
     * Updating by provider reaches every placed instance, as the system's widget service does.
     * Robolectric keeps widgets per AppWidgetManager, so the application's one is used.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetManagerShadow extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Robolectric keeps widgets on the application's manager, so an update on any other
            // instance would reach none. Passing the provider's ids gives every placed instance
            // the views, and none when nothing is placed.
            AppWidgetManager system = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
            system.updateAppWidget(system.getAppWidgetIds(provider), views);
        }
    }

    /**
     * Robolectric's own WallpaperManager shadow names android.app.wallpaper.WallpaperDescription,
     * which android-all 15 lacks; this one lets the real class run (no wallpaper service).
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
    }
}
