/*
 * Robolectric checks on SplashActivity. The first test shows that a first launch writes text-size
 * preferences taken from the screen and that a later launch leaves them alone. The next two show
 * that the hand-over to MainActivity waits unless the screen is tapped or the start-animation
 * preference skips the wait. The last shows that the process-wide uncaught exception handler logs
 * the failure through Crashlytics. Every test builds a fresh activity and reads preferences
 * through PreferenceStore against the shared application context.
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashRulesTest {

    /**
     * The Robolectric application is the context that both the activity and PreferenceStore use,
     * so values written here are the ones the splash reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunWritesSizesFromScreenOnce() {
        // setup() drives create, start and resume, so whatever the splash does on its first run
        // has happened by the next line.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The default 320 dp wide screen is below 360 dp: offset -1.
        assertEquals(5, PreferenceStore.getInt2(app, "TitlesSize", 0));
        assertEquals(2, PreferenceStore.getInt2(app, "TextSize", 0));
        // "Updated" is checked only for the value 3 that the first run leaves behind.
        assertEquals(3, PreferenceStore.getInt2(app, "Updated", 0));

        // Overwriting one size and launching again must keep the 9, which shows that the sizes are
        // written only when they are not yet stored.
        PreferenceStore.putInt2(app, "TitlesSize", 9);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(9, PreferenceStore.getInt2(app, "TitlesSize", 0));
    }

    @Test
    public void splashWaitsThenTapOpensMainActivityOnce() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Right after setup nothing has started yet: without a tap or the skip preference, the
        // splash waits for a delayed message.
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.findViewById(R.id.LayoutSplash).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The delayed message was dropped: no second start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void startAnimationSettingOpensMainActivityAtOnce() {
        // With this flag set, create() alone is enough: the splash starts MainActivity and
        // finishes itself inside onCreate.
        PreferenceStore.putBoolean2(app, "StartAnimCheckState", true);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        SplashActivity splash = controller.get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void uncaughtExceptionIsLoggedByTheApplication() {
        // Calls the default handler directly, the way the runtime would for an exception nobody
        // caught on this thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String last = FirebaseCrashlytics.getInstance().getLoggedLines().get(FirebaseCrashlytics.getInstance().getLoggedLines().size() - 1);
        // Only the prefix is compared, so whatever the handler appends after the exception text is
        // left free.
        assertTrue(last.startsWith("Acmesoft null || java.lang.IllegalStateException: boom"));
    }
}
