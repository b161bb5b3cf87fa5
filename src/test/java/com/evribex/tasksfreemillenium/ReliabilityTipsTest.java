/*
 * Checks that ReliabilityTipsActivity reflects three system states: the app ignoring battery
 * optimisations, notification policy access, and the overlay permission. systemStates sets each
 * state on the framework shadows before the activity is built or resumed, and on() judges each
 * switch icon by its image alpha. The second test drives the lifecycle by hand through an
 * ActivityController, so states changed after a settings button is pressed are read again when the
 * activity resumes.
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** ReliabilityTipsActivity: the three permission states as the system reports them, and the buttons. */
@RunWith(RobolectricTestRunner.class)
public class ReliabilityTipsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void systemStates(boolean battery, boolean dnd, boolean overlay) {
        // The shadow records the battery exemption per package, so the app's own package name is
        // the one the activity will query.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), battery);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(dnd);
        // The overlay permission is a static shadow setting that applies to every later call.
        ShadowSettings.setCanDrawOverlays(overlay);
    }

    /** SwitchIconView draws its icon full when on, faded when off. */
    private static boolean on(ReliabilityTipsActivity tips, int id) {
        return ((ImageView) tips.findViewById(id)).getImageAlpha() == 255;
    }

    @Test
    public void showsDeviceAndTheStatesTheSystemReports() {
        systemStates(true, false, true);
        ReliabilityTipsActivity tips = Robolectric.buildActivity(ReliabilityTipsActivity.class,
                new Intent(app, ReliabilityTipsActivity.class)).setup().get();

        String device = ((TextView) tips.findViewById(R.id.AboutDevice)).getText().toString();
        // The device text is passed as the failure message, so a mismatch shows what the activity
        // actually wrote.
        assertTrue(device, device.contains(Build.MODEL) && device.contains("Android " + Build.VERSION.RELEASE));
        assertTrue(on(tips, R.id.BatteryActivate));
        assertFalse(on(tips, R.id.DNDActivate));
        assertTrue(on(tips, R.id.OverlayActivate));
    }

    @Test
    public void buttonOpensItsSettingsAndTheStateIsCheckedOnReturn() {
        systemStates(false, false, false);
        ActivityController<ReliabilityTipsActivity> controller = Robolectric.buildActivity(
                ReliabilityTipsActivity.class, new Intent(app, ReliabilityTipsActivity.class)).setup();
        ReliabilityTipsActivity tips = controller.get();

        tips.findViewById(R.id.DNDSettings).performClick();
        // Each getNextStartedActivity call consumes one started intent, so clicks and reads must
        // alternate in this order.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(tips).getNextStartedActivity().getAction());
        tips.findViewById(R.id.OverlaySettings).performClick();
        Intent overlay = shadowOf(tips).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay screen is opened for this app alone, through a package: data URI.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        // The user grants everything in the system screens; only the two opened are read again.
        systemStates(true, true, true);
        // Stopping and resuming stands in for returning from the settings screens. Battery stays
        // off because its button had not been pressed before the return.
        controller.pause().stop().restart().start().resume();
        assertFalse(on(tips, R.id.BatteryActivate));
        assertTrue(on(tips, R.id.DNDActivate));
        assertTrue(on(tips, R.id.OverlayActivate));

        // Pressed only after the return, the battery button must open the battery optimisation
        // settings list.
        tips.findViewById(R.id.BatterySettings).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(tips).getNextStartedActivity().getAction());
    }
}
