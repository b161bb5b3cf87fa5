/*
 * Rebuilds the digital clock widget in the background. The text color comes from the user's
 * preference and is applied to a text clock layout. That layout gets a date pattern that depends
 * on the locale and is nested into the widget layout. The result is pushed to every placed
 * DigiWidget0 at once. attachBaseContext wraps the service context with the app's chosen locale
 * before any job runs, and onHandleWork sends each queued job to updateWidget.
 */
package com.evribex.tasksfreemillenium;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.google.android.play.core.splitcompat.SplitCompat;

public class DigiWidgetService0 extends JobIntentService {

    // Properties...
    private boolean useEnglishUs = false;
    /**
     * A value of -1 means the language preference has not been read yet; after the first read it
     * stays cached on this service instance, so later jobs skip the lookup.
     */
    private int prefLanguage = -1;


    private void updateWidget() {

        // Resolving widget text color...
        int prefTextColor = PreferenceStore.getInt2(this, "TextColor", 0);
        // The preference value indexes the TextColors array; if that entry holds no resource ID,
        // R.color.TitlesColors is used, and the array is recycled as soon as the ID is read.
        TypedArray widgetTextColors = getResources().obtainTypedArray(R.array.TextColors);
        int widgetTextColor = widgetTextColors.getResourceId(prefTextColor, R.color.TitlesColors);
        widgetTextColors.recycle();

        RemoteViews widgetViews = new RemoteViews(getPackageName(), R.layout.digi_widget0);

        // Setting PendingIntent for open Application by Widget touch event...
        Intent openMainActivity = new Intent(this, SplashActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every update reuse one PendingIntent
        // instead of creating a new one each time.
        widgetViews.setOnClickPendingIntent(R.id.DigiWidget, PendingIntent.getActivity(this, 0, openMainActivity, PendingIntent.FLAG_UPDATE_CURRENT));

        int textColor = ContextCompat.getColor(this, widgetTextColor);

        // Any exception from here on skips updateAppWidget, so the placed widgets keep whatever
        // they last showed.
        try {
            // A fresh clock layout is built on every run, and ClockView is emptied before it is
            // added, so repeated updates never stack a second clock.
            RemoteViews textClockViews = new RemoteViews(getPackageName(), R.layout.text_clock0);
            textClockViews.setTextColor(R.id.TimeDisplay, textColor);
            textClockViews.setTextColor(R.id.DateDisplay, textColor);

            try {
                String dayDateFormat = "EEE, d MMM";
                // Only a language preference of 0 lets the device locale decide: an en_US locale
                // swaps to month-before-day, for example "Tue, Mar 5" instead of "Tue, 5 Mar"; for
                // other values useEnglishUs keeps whatever it held before.
                if (prefLanguage == -1) prefLanguage = PreferenceStore.getInt2(getApplicationContext(), "PrefLanguage", 0);
                if (prefLanguage == 0) try { useEnglishUs = ThemeUtils.getLocaleName().startsWith("en_US"); } catch (Throwable e) { }
                if (useEnglishUs) { dayDateFormat = "EEE, MMM d"; }
                // The same pattern goes to both the 24-hour and 12-hour setters, so the date line
                // looks alike whatever clock mode the device uses.
                textClockViews.setCharSequence(R.id.DateDisplay, "setFormat24Hour", dayDateFormat);
                textClockViews.setCharSequence(R.id.DateDisplay, "setFormat12Hour", dayDateFormat);
            } catch (Throwable e) {}

            // Clear all views...
            widgetViews.removeAllViews(R.id.ClockView);

            // Setting up Clock layout to widget main layout...
            widgetViews.addView(R.id.ClockView, textClockViews);

            // Remove LoadingStatus & update widget...
            widgetViews.setViewVisibility(R.id.WidgetLoading, View.GONE);
            ComponentName component = new ComponentName(this, DigiWidget0.class);
            AppWidgetManager aWidgetManager = AppWidgetManager.getInstance(this);
            // Updating by component name reaches every instance of the widget, which is why the
            // provider sends no widget IDs.
            aWidgetManager.updateAppWidget(component, widgetViews);

        } catch (Exception e) { }
    }


    @Override
    protected void attachBaseContext(Context context) {
        try {
            super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(context));
        } catch (Throwable th) {
            super.attachBaseContext(context);
        }
        try {
            int languageCode = PreferenceStore.getInt2(context, "PrefLanguage", 0);
            // SplitCompat is installed only when a language other than the default 0 is chosen.
            if (languageCode > 0) SplitCompat.install(this);
        } catch (Throwable th) {}
    }


    @Override
    protected void onHandleWork(Intent intent) { try { updateWidget(); } catch (Throwable th) { } }

}
