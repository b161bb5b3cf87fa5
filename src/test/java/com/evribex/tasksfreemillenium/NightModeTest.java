/*
 * Exercises the night clock, NightModeActivity, and its home-screen widget. Each test seeds
 * PreferenceStore values and starts the activity through start(), which runs the full setup and
 * idles the main looper. It then reads views, window flags, started intents or stored preferences.
 * The activity field holds the last instance started, so @After can finish it; tests that start a
 * second instance finish the first one themselves. startFromApp adds the "IsNotWidget" extra,
 * which marks a launch from inside the app rather than from the widget.
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Night clock: NightModeActivity and NightModeWidget. */
@RunWith(RobolectricTestRunner.class)
public class NightModeTest {

    /**
     * Preferences written through this application context before start() are what the activity
     * reads while it is being set up.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private NightModeActivity activity;

    @After
    public void stop() {
        if (activity != null) {
            activity.finish();
        }
    }

    private NightModeActivity start(Intent intent) {
        activity = Robolectric.buildActivity(NightModeActivity.class, intent).setup().get();
        // Idling lets posted work and the broadcast receivers registered during setup run before
        // any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private NightModeActivity startFromApp() {
        return start(new Intent(context, NightModeActivity.class).putExtra("IsNotWidget", 1));
    }

    private static String now(String pattern) {
        // Formats in Locale.US so the expected strings use ASCII digits and a fixed pattern,
        // whatever the default locale is.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    @Test
    public void showsTimeSecondsAndDateInChosenColourAndFontOverLockScreen() {
        PreferenceStore.putBoolean2(context, "ShowSeconds", true);
        PreferenceStore.putInt2(context, "NightModeTextColor", Color.RED);
        PreferenceStore.putInt2(context, "ClockFont", 0);
        // The time is captured before start and again at the check, so the assertion still passes
        // if the minute rolls over during startup.
        String before = now("HH:mm");
        startFromApp();
        TextView time = activity.findViewById(R.id.TimeDisplay);
        TextView seconds = activity.findViewById(R.id.SecondsDisplay);
        TextView date = activity.findViewById(R.id.NightDateDisplay);

        assertTrue(time.getText().toString().equals(before) || time.getText().toString().equals(now("HH:mm")));
        // The expected date uses the default locale's month name in d MMMM order, upper-cased with
        // Locale.ROOT, so the activity must produce the same upper-case form.
        assertEquals(new SimpleDateFormat("d MMMM").format(new Date()).toUpperCase(Locale.ROOT), date.getText().toString());
        assertEquals(View.VISIBLE, seconds.getVisibility());
        assertEquals(Color.RED, time.getCurrentTextColor());
        assertEquals(Color.RED, date.getCurrentTextColor());
        // Font index 0 is expected to select the serif typeface for the time.
        assertEquals(Typeface.SERIF, time.getTypeface());
        assertTrue(shadowOf(activity).getShowWhenLocked());

        // The clock keeps itself current from the app's own tick broadcast.
        seconds.setText("--");
        context.sendBroadcast(new Intent("com.evribex.tasksfreemillenium.updatetime"));
        shadowOf(Looper.getMainLooper()).idle();
        // Two digits replacing the dashes show that the tick broadcast made the activity rewrite
        // the seconds.
        assertTrue(seconds.getText().toString().matches("\\d\\d"));
    }

    @Test
    public void batteryLevelShowsOnlyWhenShowBatteryStateIsSet() {
        startFromApp();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50);
        context.sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        TextView info = activity.findViewById(R.id.BatteryInfo);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("90%", info.getText().toString());
        assertEquals(90, ((SeekBar) activity.findViewById(R.id.BatterySeekBar)).getProgress());
        activity.finish();

        // The first half sets no ShowBatteryState, so the info appears under its default. Storing
        // false and starting again must hide it.
        PreferenceStore.putBoolean2(context, "ShowBatteryState", false);
        startFromApp();
        assertEquals(View.GONE, activity.findViewById(R.id.BatteryInfo).getVisibility());
    }

    @Test
    public void brightnessBarDimsTheClockAndStoresScreenBrightnessWithFloor20() {
        startFromApp();
        View bright = activity.findViewById(R.id.BrightBtn);
        // Clicking the brightness button reveals the layout that holds the brightness bar.
        bright.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.BrightnessLay).getVisibility());
        SeekBar bar = activity.findViewById(R.id.BrightnessBar);

        // Progress p is stored as ScreenBrightness and sets the layout alpha to p / 100, so 55
        // gives 0.55.
        bar.setProgress(55);
        assertEquals(55, PreferenceStore.getInt2(context, "ScreenBrightness", 0));
        assertEquals(0.55f, activity.findViewById(R.id.MainPrefLayout).getAlpha(), 0.001f);

        // Progress below the floor is raised to it: 5 is stored as 20 and the alpha becomes 0.2.
        bar.setProgress(5);
        assertEquals(20, PreferenceStore.getInt2(context, "ScreenBrightness", 0));
        assertEquals(0.2f, activity.findViewById(R.id.MainPrefLayout).getAlpha(), 0.001f);
    }

    @Test
    public void colourPickerChangesAndStoresNightModeTextColor() {
        PreferenceStore.putInt2(context, "NightModeTextColor", Color.RED);
        startFromApp();
        activity.findViewById(R.id.ColorPicker).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Idling lets the dialog lay out, so the hue view has a measured height and the touch
        // lands inside it.
        shadowOf(Looper.getMainLooper()).idle();
        View hue = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        assertTrue(hue.getMeasuredHeight() > 0);
        // The touch goes at half the hue bar's height and x = 1; the confirmed colour checked
        // below depends on this spot.
        float y = hue.getMeasuredHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        hue.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        // Pressing the positive button is what commits the picked colour to the preference and to
        // the clock.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Hue 180 of a full red is cyan.
        assertEquals(Color.CYAN, PreferenceStore.getInt2(context, "NightModeTextColor", 0));
        assertEquals(Color.CYAN, ((TextView) activity.findViewById(R.id.TimeDisplay)).getCurrentTextColor());
    }

    @Test
    public void orientationAndKeepScreenOnSettingsApply() {
        // Orientation position 2 is expected to request landscape, and KeepOnState to set
        // FLAG_KEEP_SCREEN_ON on the window.
        PreferenceStore.putInt2(context, "ScreenOrientationPosition", 2);
        PreferenceStore.putBoolean2(context, "KeepOnState", true);
        startFromApp();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void volumeUpSpeaksTheTimeOnlyWithSpeakTimeNight() {
        String before = now("HH:mm");
        startFromApp();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Returning true means the activity consumed the volume key instead of changing the
        // volume.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        assertTrue(spoken, spoken.equals("Current time " + before) || spoken.equals("Current time " + now("HH:mm")));
        activity.finish();

        PreferenceStore.putBoolean2(context, "SpeakTimeNight", false);
        // Resetting the shadow clears the last TextToSpeech instance, so the null check below
        // proves that no speech engine was created on the second start.
        ShadowTextToSpeech.reset();
        startFromApp();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void homeButtonReturnsToMainActivityOnlyWhenOpenedFromTheWidget() {
        // No "IsNotWidget" extra, so the activity treats this as a launch from the widget.
        start(new Intent(context, NightModeActivity.class));
        // The settings button must reveal the button bar that holds the home button.
        activity.findViewById(R.id.SettingsBtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.NightBtnsBar).getVisibility());
        activity.findViewById(R.id.HomeBtn).performClick();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Leaving a widget launch finishes the night clock and starts MainActivity as a launcher
        // entry.
        assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));

        startFromApp();
        activity.findViewById(R.id.HomeBtn).performClick();
        assertTrue(activity.isFinishing());
        // Started from the app, the home button only finishes the activity and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void widgetUpdateSetsTheClickToOpenNightModeActivity() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Placing the widget sends it APPWIDGET_UPDATE.
        int id = widgets.createWidget(NightModeWidget.class, R.layout.nightmode_widget);

        // The widget's click intent must open NightModeActivity without "IsNotWidget", so that
        // launch follows the widget path.
        widgets.getViewFor(id).findViewById(R.id.NightModeBtn).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NightModeActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasExtra("IsNotWidget"));
    }
}
