/*
 * Checks ResetAlarmsService, which re-arms AlarmManager entries from Taches rows, and the
 * receivers that start it. Tests insert rows with addTask, then trigger a reset in one of two
 * ways. Either they broadcast a system intent, and runStartedReset takes the service intent the
 * receiver started, or they start the service directly with runReset. The test polls until the
 * service stops itself, then filters the scheduled alarms by receiver class and request code with
 * find and only. The default time zone is Europe/Paris during each test and is restored
 * afterwards, because rows store local calendar fields.
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Alarms are re-armed after boot, clock and time-zone changes, app updates and daylight saving.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetAlarmsTest {

    /**
     * HOUR is 3,600,000 ms and DAY is 86,400,000 ms.
     */
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    private Application app;
    private TimeZone savedZone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The default zone is saved so tearDown can restore it; TimeZone.setDefault changes it for
        // the whole JVM.
        savedZone = TimeZone.getDefault();
        // A zone with daylight saving, so the DST check is armed
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /** A Taches row as the task editor stores it; returns its Tid. */
    private int addTask(String title, int alarmOrNotif, Calendar at, String repeating, int strike, long snoozeMillis) {
        ContentValues v = new ContentValues();
        v.put("TaskTitle", title);
        v.put("TaskBody", title + " body");
        // AlarmOrNotif 1 makes an alarm handled by TasksAlarmsReceiver, and 0 a notification
        // handled by TasksNotificationsReceiver.
        v.put("AlarmOrNotif", String.valueOf(alarmOrNotif));
        v.put("InTimeOrDate", "1");
        v.put("DateYear", String.valueOf(at.get(Calendar.YEAR)));
        // The month is stored zero-based with a "-Month" suffix, so May becomes "4-Month".
        v.put("DateMonth", at.get(Calendar.MONTH) + "-Month");
        v.put("DateDay", String.valueOf(at.get(Calendar.DAY_OF_MONTH)));
        v.put("DateHour", String.valueOf(at.get(Calendar.HOUR_OF_DAY)));
        v.put("DateMinute", String.valueOf(at.get(Calendar.MINUTE)));
        v.put("TaskSoundCheck", "1");
        v.put("TaskVibrateCheck", "0");
        // Repeating is "0" for a one-off. These tests use "3 1" as daily, "2 3" as every three
        // hours and "6 5" as weekly.
        v.put("Repeating", repeating);
        // Only alarm rows get ring path "0"; the snooze test later expects it back as
        // TaskRingtone.
        v.put("TaskRingPath", alarmOrNotif == 1 ? "0" : null);
        v.put("TaskRingType", "1");
        v.put("TaskStrike", strike);
        v.put("TaskSnoozeTimeMillis", snoozeMillis);
        AlarmDatabaseHelper helper = new AlarmDatabaseHelper(app);
        int tid = (int) helper.getWritableDatabase().insert("Taches", null, v);
        helper.close();
        return tid;
    }

    /** Today's date moved by days, at hour:minute, seconds cleared. */
    private static Calendar at(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // The days are added before the time is set, so Calendar handles any month or year
        // rollover.
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to the app's receivers, which is what starts the service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the ResetAlarmsService a receiver started, until it stops itself. */
    private List<ScheduledAlarm> runStartedReset() throws InterruptedException {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ResetAlarmsService.class.getName(), started.getComponent().getClassName());
        return runReset(started);
    }

    private List<ScheduledAlarm> runReset(Intent intent) throws InterruptedException {
        ResetAlarmsService service = Robolectric.buildService(ResetAlarmsService.class, intent).create().startCommand(0, 1).get();
        // The service is expected to run in the foreground under this notification id.
        assertEquals(4216, shadowOf(service).getLastForegroundNotificationId());
        // 500 polls of 20 ms give the service up to ten seconds to call stopSelf.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        return alarms();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** The alarms whose broadcast goes to the receiver with the request code. */
    private static List<ScheduledAlarm> find(List<ScheduledAlarm> alarms, Class<?> receiver, int requestCode) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm a : alarms) {
            // Alarms without a PendingIntent are skipped. A match needs both the request code and
            // the target receiver class.
            if (a.operation != null && shadowOf(a.operation).getRequestCode() == requestCode
                    && receiver.getName().equals(sent(a).getComponent().getClassName())) {
                found.add(a);
            }
        }
        return found;
    }

    private static ScheduledAlarm only(List<ScheduledAlarm> alarms, Class<?> receiver, int requestCode) {
        List<ScheduledAlarm> found = find(alarms, receiver, requestCode);
        // Exactly one alarm per receiver and request code, so duplicates also fail.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static Intent sent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** The service keeps the current millisecond in the trigger time. */
    private static void assertAbout(long expected, long actual) {
        // The actual time may be at most 999 ms after the expected one and never before it.
        assertTrue("expected " + expected + " got " + actual, actual - expected >= 0 && actual - expected < 1000);
    }

    @Test
    public void bootCompletedReschedulesActiveTasksSnoozeAndDstCheck() throws Exception {
        Calendar tomorrow = at(1, 10, 30);
        int dentist = addTask("Dentist", 0, tomorrow, "0", 0, 0);
        // The snooze ends ten minutes from now.
        long snoozeEnd = System.currentTimeMillis() + 10 * 60_000L;
        // A one-off alarm from yesterday whose snooze is still pending.
        int wakeUp = addTask("Wake up", 1, at(-1, 7, 0), "0", 0, snoozeEnd);
        Calendar firstPill = at(-2, 8, 15);
        // A daily task first due two days ago at 08:15, so it is overdue.
        int pills = addTask("Pills", 0, firstPill, "3 1", 0, 0);
        // A struck task gets no alarm. The four alarms counted below are the dentist task, the
        // snooze, the daily pills and the DST check.
        addTask("Done", 1, tomorrow, "0", 1, 0);

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ScheduledAlarm> alarms = runStartedReset();
        // now is read after the reset, so every trigger computed during it is at or before this
        // moment.
        long now = System.currentTimeMillis();

        // future one-off: at its time, with its extras, opening its editor from the clock icon
        ScheduledAlarm first = only(alarms, TasksNotificationsReceiver.class, -dentist);
        assertAbout(tomorrow.getTimeInMillis(), first.triggerAtTime);
        Intent extras = sent(first);
        assertEquals(-dentist, extras.getIntExtra("TaskID", 0));
        assertEquals("Dentist", extras.getStringExtra("TaskTitle"));
        assertEquals(1, extras.getIntExtra("FirstTime", 0));
        // The row's hour and minute, 10 and 30, travel as TaskNewRepeat and TaskMinuteNum.
        assertEquals(10, extras.getIntExtra("TaskNewRepeat", 0));
        assertEquals(30, extras.getIntExtra("TaskMinuteNum", 0));
        // The alarm-clock show intent carries the positive Tid as TaskEditID, which opens the
        // editor.
        assertEquals(dentist, shadowOf(first.showIntent).getSavedIntent().getIntExtra("TaskEditID", 0));

        // past one-off alarm: not re-armed, but its pending snooze is
        assertTrue(find(alarms, TasksAlarmsReceiver.class, -wakeUp).isEmpty());
        ScheduledAlarm snooze = only(alarms, TasksSnoozeReceiver.class, wakeUp);
        // The snooze end is stored in milliseconds and must be re-armed exactly.
        assertEquals(snoozeEnd, snooze.triggerAtTime);
        assertEquals("0", sent(snooze).getStringExtra("TaskRingtone"));
        assertEquals(-wakeUp, sent(snooze).getIntExtra("TaskID", 0));

        // overdue daily task: the first slot after now on its daily grid
        ScheduledAlarm daily = only(alarms, TasksNotificationsReceiver.class, -pills);
        assertTrue(daily.triggerAtTime > now - 1000 && daily.triggerAtTime <= now + DAY);
        // The slot stays on the grid of whole days from the first time, within the service's
        // sub-second drift. For example, 08:15 two days ago gives 08:15 today, or tomorrow if that
        // has passed.
        assertTrue((daily.triggerAtTime - firstPill.getTimeInMillis()) % DAY < 1000);
        assertEquals(DAY / 1000, sent(daily).getLongExtra("RepeatSeconds", 0));

        // the next daylight-saving check
        ScheduledAlarm dst = only(alarms, ResetDSTReceiver.class, -15057);
        assertEquals("DST", sent(dst).getAction());
        assertTrue(dst.allowWhileIdle);
        assertTrue(dst.triggerAtTime > now && dst.triggerAtTime < now + 366 * DAY);

        // nothing for the struck task
        assertEquals(4, alarms.size());

        // and the home-screen widgets are asked to redraw
        List<String> updated = new ArrayList<>();
        for (Intent sentIntent : shadowOf(app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sentIntent.getAction())) {
                updated.add(sentIntent.getComponent().getShortClassName());
            }
        }
        // All three widget providers must receive an update broadcast, in this order.
        assertEquals(Arrays.asList(".DigiWidget0", ".WorldClockWidget", ".NightModeWidget"), updated);
    }

    @Test
    public void timeSetReschedulesUnlessInTheMinuteOfTheLastReset() throws Exception {
        // Near the end of a minute the test sleeps into the next one, so that storing
        // LastResetTime and the broadcast fall in the same minute.
        if (Calendar.getInstance().get(Calendar.SECOND) >= 55) {
            Thread.sleep(6000);
        }
        PreferenceStore.putLong2(app, "LastResetTime", System.currentTimeMillis());
        send(new Intent(Intent.ACTION_TIME_CHANGED));
        // A time change in the same minute as the last reset starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        Calendar later = at(3, 18, 0);
        int tid = addTask("Meeting", 1, later, "0", 0, 0);
        // With the last reset a minute earlier, the time change runs the reset and stores a new
        // LastResetTime.
        PreferenceStore.putLong2(app, "LastResetTime", System.currentTimeMillis() - 60_000L);
        send(new Intent(Intent.ACTION_TIME_CHANGED));
        assertTrue(System.currentTimeMillis() - PreferenceStore.getLong2(app, "LastResetTime", 0) < 5000);
        ScheduledAlarm alarm = only(runStartedReset(), TasksAlarmsReceiver.class, -tid);
        assertAbout(later.getTimeInMillis(), alarm.triggerAtTime);
        assertEquals("0", sent(alarm).getStringExtra("TaskRingtone"));
    }

    @Test
    public void timeZoneChangeKeepsTheLocalTimeInTheNewZone() throws Exception {
        Calendar tomorrow = at(1, 10, 30);
        int tid = addTask("Call", 0, tomorrow, "0", 0, 0);
        // The zone changes after the row was stored, so the same local 10:30 must now be read in
        // New York time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));

        send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ScheduledAlarm alarm = only(runStartedReset(), TasksNotificationsReceiver.class, -tid);
        Calendar inNewYork = Calendar.getInstance();
        inNewYork.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), inNewYork.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, inNewYork.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, inNewYork.get(Calendar.MINUTE));
    }

    @Test
    public void packageReplacedReschedules() throws Exception {
        Calendar later = at(2, 9, 0);
        int tid = addTask("Gym", 0, later, "0", 0, 0);
        // setPackage limits delivery to this app's receivers, as the system does for this action.
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        assertAbout(later.getTimeInMillis(), only(runStartedReset(), TasksNotificationsReceiver.class, -tid).triggerAtTime);
    }

    @Test
    public void dstAlarmReschedulesAndArmsTheNextCheck() throws Exception {
        Calendar later = at(2, 9, 0);
        int tid = addTask("Gym", 0, later, "0", 0, 0);
        // A direct run arms the task and the first DST check.
        runReset(new Intent(app, ResetAlarmsService.class));
        ScheduledAlarm dst = only(alarms(), ResetDSTReceiver.class, -15057);
        // The task's alarm is cancelled, so finding it again later proves the reset started by the
        // DST alarm re-armed it.
        app.getSystemService(AlarmManager.class).cancel(only(alarms(), TasksNotificationsReceiver.class, -tid).operation);
        // LastResetTime is zeroed so the DST path cannot be skipped as a recent reset, and so the
        // store at the check below is visible.
        PreferenceStore.putLong2(app, "LastResetTime", 0);

        // Firing the DST alarm delivers its broadcast to ResetDSTReceiver, which must start the
        // reset service.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(dst);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - PreferenceStore.getLong2(app, "LastResetTime", 0) < 5000);
        List<ScheduledAlarm> alarms = runStartedReset();
        assertAbout(later.getTimeInMillis(), only(alarms, TasksNotificationsReceiver.class, -tid).triggerAtTime);
        // The reset must also arm the next DST check.
        only(alarms, ResetDSTReceiver.class, -15057);
    }

    @Test
    public void refusedServiceStartPostsWarning() {
        // The wrapper throws the same exception the platform raises when a foreground service
        // start is refused.
        Context refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("Not allowed to start service " + service);
            }
        };
        // The receiver is called directly with the refusing context, so its start attempt fails.
        new ResetAlarmsReceiver().onReceive(refusing, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The warning is looked up on the application's own notification manager under id 1504.
        Notification warning = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1504);
        assertEquals("millenium_warning", warning.getChannelId());
        assertEquals("Error(IllegalStateException)!", warning.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Permission to reset Alarms was denied! You need to activate them manually",
                warning.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void overdueRepeatMovesByWholePeriodsOfItsCount() throws Exception {
        // every 3 hours, first time 10 h 20 min ago: 4 periods later is 1 h 40 min from now
        Calendar first = at(0, 0, 0);
        // Now, truncated to the minute, minus 620 minutes. 620 / 180 = 3.44 periods, so the next
        // slot is 4 periods, 12 hours, after the first time.
        first.setTimeInMillis((System.currentTimeMillis() / 60_000L) * 60_000L - 620 * 60_000L);
        int tid = addTask("Stretch", 0, first, "2 3", 0, 0);
        ScheduledAlarm alarm = only(runReset(new Intent(app, ResetAlarmsService.class)), TasksNotificationsReceiver.class, -tid);
        assertAbout(first.getTimeInMillis() + 4 * 3 * HOUR, alarm.triggerAtTime);
        assertEquals(3 * HOUR / 1000, sent(alarm).getLongExtra("RepeatSeconds", 0));
    }

    @Test
    public void overdueWeeklyRepeatIgnoresItsCount() throws Exception {
        // "6 5" is weekly whatever the count: 9 days late gives the second week, not week 5
        Calendar first = at(-9, 12, 0);
        int tid = addTask("Bins", 0, first, "6 5", 0, 0);
        ScheduledAlarm alarm = only(runReset(new Intent(app, ResetAlarmsService.class)), TasksNotificationsReceiver.class, -tid);
        // 9 days late on a weekly grid gives 14 days after the first time, which is 5 days from
        // now.
        assertAbout(first.getTimeInMillis() + 14 * DAY, alarm.triggerAtTime);
    }
}
