/*
 * Drives the digital clock widget the way a launcher would. It binds two widget ids to
 * DigiWidget0, broadcasts an update for both, and idles the main looper so the provider receives
 * it. It then checks that a job for DigiWidgetService0 was queued, runs that service's work by
 * hand, and inspects the views each id received. The @Before step empties JobIntentService's
 * static enqueuer cache so that the work of each test is queued into that test's own application
 * scheduler.
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextClock;

import java.lang.reflect.Field;
import java.util.Map;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The digital clock widget, updated as the launcher asks for it. */
@RunWith(RobolectricTestRunner.class)
public class DigiWidgetTest {

    @Before
    public void forgetCachedEnqueuer() throws Exception {
        // JobIntentService keeps, in a static map, the JobScheduler of the first test's
        // application; each test has its own application.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private and static, so it is made accessible and read with a null receiver.
        // Emptying the map makes the next enqueue build a new enqueuer for the current
        // application.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Places two widgets, sends the launcher's update and runs the enqueued work. */
    private View[] updateAsLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        ComponentName provider = new ComponentName(app, DigiWidget0.class);
        // Ids 7 and 8 are bound to the same provider, so one update broadcast listing both must
        // draw both widgets.
        widgets.bindAppWidgetId(7, provider);
        widgets.bindAppWidgetId(8, provider);

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7, 8}));
        // The broadcast is only delivered once the main looper runs; without this idle, no job
        // would be pending below.
        shadowOf(Looper.getMainLooper()).idle();

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getPendingJob returns null when nothing was scheduled under that id, so this line also
        // fails when the provider enqueued no work.
        assertEquals(DigiWidgetService0.class.getName(), scheduler.getPendingJob(4186).getService().getClassName());
        // The pending job is not executed for the test, so onHandleWork is called directly on a
        // created service; an empty Intent is what the test passes.
        Robolectric.buildService(DigiWidgetService0.class).create().get().onHandleWork(new Intent());
        return new View[]{widgets.getViewFor(7), widgets.getViewFor(8)};
    }

    @Test
    public void launcherUpdateDrawsClockInEveryWidget() {
        Application app = RuntimeEnvironment.getApplication();
        // The stored colour index 3 is expected to come out as R.color.TextColor3 on both the time
        // and the date clock.
        PreferenceStore.putInt2(app, "TextColor", 3);
        int chosen = ContextCompat.getColor(app, R.color.TextColor3);

        for (View widget : updateAsLauncher()) {
            TextClock time = widget.findViewById(R.id.TimeDisplay);
            TextClock date = widget.findViewById(R.id.DateDisplay);
            assertEquals(chosen, time.getCurrentTextColor());
            assertEquals(chosen, date.getCurrentTextColor());
            // Robolectric's default locale is en_US: month first
            assertEquals("EEE, MMM d", date.getFormat24Hour().toString());
            assertEquals("EEE, MMM d", date.getFormat12Hour().toString());
            // The loading view is hidden only after the service has drawn the widget, so GONE
            // shows the work completed.
            assertEquals(View.GONE, widget.findViewById(R.id.WidgetLoading).getVisibility());
        }

        // Runs the update again and clicks the first widget's root. After the looper is idled, its
        // click intent must have started SplashActivity.
        updateAsLauncher()[0].findViewById(R.id.DigiWidget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void dateIsDayFirstOutsideEnUs() {
        // The fr-rFR qualifier switches the locale, so the second widget's date pattern must put
        // the day before the month.
        TextClock date = updateAsLauncher()[1].findViewById(R.id.DateDisplay);
        assertEquals("EEE, d MMM", date.getFormat24Hour().toString());
    }
}
