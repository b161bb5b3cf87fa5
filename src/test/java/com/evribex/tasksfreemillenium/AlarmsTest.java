/*
 * Robolectric tests that follow alarm-type tasks from a scheduled broadcast to ringing, snoozing,
 * dismissing and re-arming. Each test starts from a Taches row inserted in setUp, whose id is kept
 * in tid. A broadcast carrying that task's extras is either fired through the shadow AlarmManager
 * or turned into a TaskNotifService start. The tests then check which service or activity was
 * started next, along with the foreground notification, the shadow MediaPlayer, the alarm volume,
 * the vibrator, newly scheduled alarms and columns read back from Taches. The shared lists players
 * and services, and the static MainActivity.AppState.active, carry state between helpers and are
 * reset or cleaned up in tearDown.
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Alarm-type tasks: the broadcast AddTaskActivity schedules is fired through
 * AlarmManager and rings through TasksAlarmsReceiver, TaskNotifService and TaskAlarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /**
     * All system services are taken from this one Robolectric application, so the shadows the
     * tests inspect are the same ones the code under test uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Filled by the create listener installed in setUp, in creation order, so players.get(0) is
     * the first MediaPlayer created during the current test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Each service controller a test starts is added here so that tearDown can destroy it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Row id of the task inserted in setUp. Broadcasts carry -tid as TaskID and as the
     * PendingIntent request code, while the notification id and the snooze request code are
     * expected to be plain tid.
     */
    private int tid;

    @Before
    public void setUp() {
        // Every data source reports a 60000 ms duration and zero preparation delay, so a player
        // can prepare and start without a real media file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Captures each MediaPlayer the code under test creates, so its shadow can be checked
        // afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ContentValues row = new ContentValues();
        row.put("TaskTitle", "Call Bob");
        row.put("TaskBody", "About the trip");
        // AlarmOrNotif is stored as the string "1" and TaskStrike as 0, giving an alarm task that
        // is not yet struck.
        row.put("AlarmOrNotif", "1");
        row.put("TaskStrike", 0);
        AlarmDatabaseHelper helper = new AlarmDatabaseHelper(app);
        // insert returns the new rowid as a long, which is narrowed to int for use in extras and
        // request codes.
        tid = (int) helper.getWritableDatabase().insert("Taches", null, row);
        helper.close();
    }

    @After
    public void tearDown() {
        // Destroying the started services keeps foreground services and posted callbacks from
        // leaking into the next test.
        for (ServiceController<?> service : services) service.destroy();
        // AppState.active is static, so a value set to true by appInFrontOpensTaskAlarmWhichRings
        // would otherwise persist into later tests.
        MainActivity.AppState.active = false;
    }

    /** The extras AddTaskActivity puts on an alarm task's broadcast. */
    static Intent taskBroadcast(Context c, Class<?> receiver, int tid, int repeat, long repeatSeconds, int firstTime) {
        // The receiver argument sets the component, so the same extras can target
        // TasksAlarmsReceiver or RepeatingTasksAlarmService.
        Intent intent = new Intent(c, receiver);
        intent.putExtra("TaskRingtone", "0");
        intent.putExtra("TaskRingType", "0");
        // The task id is sent negated, matching the -tid request code used in fire.
        intent.putExtra("TaskID", -tid);
        intent.putExtra("RingState", 1);
        intent.putExtra("TaskTitle", "Call Bob");
        intent.putExtra("TaskBody", "About the trip");
        intent.putExtra("Repeat", repeat);
        // AlarmOrNotif is 1 only when the target is TasksAlarmsReceiver. The planning intent built
        // in planFrom therefore carries 0.
        intent.putExtra("AlarmOrNotif", receiver == TasksAlarmsReceiver.class ? 1 : 0);
        intent.putExtra("SoundCheckCase", 1);
        intent.putExtra("VibrateCheckCase", 1);
        intent.putExtra("RepeatSeconds", repeatSeconds);
        // A value of 1 marks the first arming. Re-armed broadcasts are asserted to carry 0 in
        // assertRearmed.
        intent.putExtra("FirstTime", firstTime);
        intent.putExtra("TaskPriority", 6);
        // Hour 8 and minute 30 are the time of day the repeat tests expect each re-armed run to
        // have.
        intent.putExtra("TaskHourNum", 8);
        intent.putExtra("TaskMinuteNum", 30);
        intent.putExtra("TaskNewRepeat", 10);
        return intent;
    }

    /** Schedules the broadcast as AddTaskActivity does and lets AlarmManager deliver it. */
    static void fire(Context c, Intent broadcast, int tid) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The request code -tid together with FLAG_UPDATE_CURRENT means a second fire for the same
        // task reuses that PendingIntent and replaces its extras.
        PendingIntent operation = PendingIntent.getBroadcast(c, -tid, broadcast, PendingIntent.FLAG_UPDATE_CURRENT);
        // The trigger is set one minute ahead, but fireNext delivers it at once without advancing
        // the clock.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 60000, null), operation);
        fireNext(am);
    }

    static void fireNext(AlarmManager am) {
        ShadowAlarmManager shadow = shadowOf(am);
        // Fires the earliest scheduled alarm. The main looper is then idled so that the receiver
        // and anything it posts actually run before the test inspects results.
        shadow.fireAlarm(shadow.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextService() {
        // Each call consumes one entry from the started-services queue and returns null once it is
        // empty, so consecutive calls walk through services in start order.
        return shadowOf(app).getNextStartedService();
    }

    private TaskNotifService ring(Intent intent) {
        // The service is started directly with flags 0 and startId 1, and the controller is
        // recorded for tearDown.
        ServiceController<TaskNotifService> controller = Robolectric.buildService(TaskNotifService.class, intent).create().startCommand(0, 1);
        services.add(controller);
        // The sound starts half a second after the notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return controller.get();
    }

    private Intent buttonIntent(Notification notification, int buttonId) {
        // The notification's custom RemoteViews are inflated into a FrameLayout so a button in it
        // can be clicked. The click sends its PendingIntent, and the resulting activity intent is
        // read back.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        view.findViewById(buttonId).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void alarmBroadcastRingsThroughServiceWithFullScreenNotification() {
        // The alarm volume starts at 1, so a later change to half of the maximum, or a restore to
        // 1, is visible.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        // Repeat 0, RepeatSeconds 0 and FirstTime 1 make this a one-off alarm on its first arming.
        fire(app, taskBroadcast(app, TasksAlarmsReceiver.class, tid, 0, 0, 1), tid);
        Intent start = nextService();
        assertEquals(TaskNotifService.class.getName(), start.getComponent().getClassName());
        // StartPlyer 1 asks the service to ring. Other tests show 2 stops it.
        assertEquals(1, start.getIntExtra("StartPlyer", 0));

        TaskNotifService service = ring(start);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification id is the positive tid, even though the TaskID extra carried -tid.
        assertEquals(tid, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("millenium_ring", notification.getChannelId());
        Intent fullScreen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(TaskAlarm.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals(1, fullScreen.getIntExtra("IsFullScreen", 0));
        assertEquals(1, fullScreen.getIntExtra("InitialAlarm", -1));
        // Code "0": a bundled ringtone, on the alarm usage, at AlarmVolValue 50 %.
        ShadowMediaPlayer player = shadowOf(players.get(0));
        // The chosen ringtone may be any of raw/ringtone_1 to raw/ringtone_10, so the test accepts
        // a match with any one of them.
        assertTrue(IntStream.rangeClosed(1, 10).anyMatch(n -> player.getDataSource().equals(DataSource.toDataSource(app,
                Uri.parse("android.resource://com.evribex.tasksfreemillenium/raw/ringtone_" + n)))));
        assertTrue(player.isReallyPlaying());
        assertEquals(AudioAttributes.USAGE_ALARM, player.getAudioAttributes().getUsage());
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Half the maximum, rounded: a maximum of 7 gives 3.5, which rounds to 4.
        assertEquals(Math.round(max / 2.0), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void snoozeButtonStopsRingingAndSchedulesSnoozeReceiver() {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        // withStart skips the receiver and starts TaskNotifService with the broadcast's extras.
        TaskNotifService service = ring(withStart(taskBroadcast(app, TasksAlarmsReceiver.class, tid, 0, 0, 1)));
        Intent snooze = buttonIntent(shadowOf(service).getLastForegroundNotification(), R.id.btnSnoozeTask);
        assertEquals(1, snooze.getIntExtra("DismissAction", 0));

        // Taken before TaskAlarm is built, so the expected snooze time is bounded from below.
        long before = System.currentTimeMillis();
        TaskAlarm alarm = Robolectric.buildActivity(TaskAlarm.class, snooze).setup().get();
        assertEquals(2, nextService().getIntExtra("StartPlyer", 0));
        // Snoozing puts the alarm volume back to the 1 set at the start of the test.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // getNextScheduledAlarm removes the alarm from the shadow's list, while
        // peekNextScheduledAlarm, used elsewhere, leaves it there.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).getNextScheduledAlarm();
        Intent snoozeBroadcast = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(TasksSnoozeReceiver.class.getName(), snoozeBroadcast.getComponent().getClassName());
        assertEquals(tid, shadowOf(scheduled.operation).getRequestCode());
        // Five minutes is 300000 ms, and the assertion allows 5000 ms for the time spent building
        // the activity.
        assertEquals(before + 5 * 60000, scheduled.triggerAtTime, 5000);
        // The snooze time written to Taches must equal the scheduled trigger time exactly.
        assertEquals(scheduled.triggerAtTime, snoozeTime());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void editButtonOpensTaskInMainActivity() {
        TaskNotifService service = ring(withStart(taskBroadcast(app, TasksAlarmsReceiver.class, tid, 0, 0, 1)));
        Intent edit = buttonIntent(shadowOf(service).getLastForegroundNotification(), R.id.btnEditTask);
        TaskAlarm alarm = Robolectric.buildActivity(TaskAlarm.class, edit).setup().get();
        assertEquals(2, nextService().getIntExtra("StartPlyer", 0));
        Intent main = shadowOf(alarm).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(tid, main.getIntExtra("TaskEditID", 0));
    }

    @Test
    public void dismissButtonStopsServiceAndLetsListReload() {
        TaskNotifService service = ring(withStart(taskBroadcast(app, TasksAlarmsReceiver.class, tid, 0, 0, 1)));
        Intent dismiss = buttonIntent(shadowOf(service).getLastForegroundNotification(), R.id.btnDismissTask);
        // Reset to 0 first, so that reading 1 afterwards shows the dismiss path set it.
        AppSettings.AlarmStateHolder.colorText = 0;
        TaskAlarm alarm = Robolectric.buildActivity(TaskAlarm.class, dismiss).setup().get();
        Intent stop = nextService();
        assertEquals(2, stop.getIntExtra("StartPlyer", 0));
        assertEquals(1, AppSettings.AlarmStateHolder.colorText);
        assertTrue(alarm.isFinishing());
        // Dismiss leaves no alarm scheduled, not even a snooze.
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        // StartPlyer=2 stops the sound and the service.
        MediaPlayer player = players.get(0);
        // The stop intent is delivered to the same service instance with a new startId of 2.
        services.get(0).withIntent(stop).startCommand(0, 2);
        assertFalse(shadowOf(player).isReallyPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void dismissAfterTheRingSnoozedItselfCallsTheSnoozeOffAndStrikesAOneOffAlarm() {
        // With this ring-duration setting, sixty seconds of looper time are enough for the ring to
        // end by itself, as the next test also relies on.
        PreferenceStore.putInt2(app, "TaskRingDurationPosition", 1);
        // TaskId -1 opens the editor for a new task instead of an existing row.
        AddTaskActivity editor = Robolectric.buildActivity(AddTaskActivity.class,
                new Intent(app, AddTaskActivity.class).putExtra("TaskId", -1)).setup().get();
        ((TextView) editor.findViewById(R.id.TaskTitle)).setText("Wake up");
        editor.findViewById(R.id.radioAlarm).performClick();
        // Saving an alarm-type task schedules its broadcast. The idle that follows lets the save
        // finish before the alarm is fired.
        editor.findViewById(R.id.btnAddTask).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fireNext(alarmManager);
        TaskNotifService service = ring(nextService());
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
        TaskAlarm alarm = Robolectric.buildActivity(TaskAlarm.class, screen).setup().get();
        // After the ring times out, a TasksSnoozeReceiver alarm is left scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(TasksSnoozeReceiver.class.getName(),
                shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // Dismissing from the activity must cancel that pending snooze, strike the one-off task
        // and zero its stored snooze time.
        alarm.findViewById(R.id.btnDismissTask).performClick();
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        assertTrue(alarm.isFinishing());
        AlarmDatabaseHelper helper = new AlarmDatabaseHelper(app);
        // This row was created through the editor, so it is found by its title rather than by tid.
        try (Cursor row = helper.getReadableDatabase().rawQuery(
                "SELECT TaskStrike, TaskSnoozeTimeMillis FROM Taches WHERE TaskTitle = ?", new String[]{"Wake up"})) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(0, row.getLong(1));
        } finally {
            helper.close();
        }
    }

    @Test
    public void appInFrontOpensTaskAlarmWhichRings() {
        // Marks the app as in front, which sends the broadcast down the TaskAlarm path instead of
        // the service path.
        MainActivity.AppState.active = true;
        fire(app, taskBroadcast(app, TasksAlarmsReceiver.class, tid, 0, 0, 1), tid);
        // No service is started directly. An alarm that opens TaskAlarm is scheduled instead.
        assertNull(nextService());
        ShadowAlarmManager.ScheduledAlarm now = shadowOf(alarmManager).getNextScheduledAlarm();
        Intent screen = shadowOf(now.operation).getSavedIntent();
        assertEquals(TaskAlarm.class.getName(), screen.getComponent().getClassName());

        TaskAlarm alarm = Robolectric.buildActivity(TaskAlarm.class, screen).setup().get();
        assertEquals("Call Bob", ((TextView) alarm.findViewById(R.id.TaskTitle)).getText().toString());
        assertEquals("About the trip", ((TextView) alarm.findViewById(R.id.TaskBody)).getText().toString());
        // TaskAlarm itself starts the ringing service once it is shown.
        Intent start = nextService();
        assertEquals(TaskNotifService.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("StartPlyer", 0));
        assertFalse(alarm.isFinishing());
    }

    @Test
    public void ringDurationOverSnoozesAndSnoozeBroadcastRingsAgain() {
        PreferenceStore.putInt2(app, "TaskRingDurationPosition", 1);
        TaskNotifService service = ring(withStart(taskBroadcast(app, TasksAlarmsReceiver.class, tid, 0, 0, 1)));
        // Advancing sixty seconds lets the ring time out: the service stops itself and a snooze
        // alarm is scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(TasksSnoozeReceiver.class.getName(),
                shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // Firing the snooze alarm starts TaskNotifService again with the original task extras.
        fireNext(alarmManager);
        Intent again = nextService();
        assertEquals(TaskNotifService.class.getName(), again.getComponent().getClassName());
        assertEquals(1, again.getIntExtra("StartPlyer", 0));
        assertEquals("Call Bob", again.getStringExtra("TaskTitle"));
    }

    @Test
    public void repeatingAlarmIsRearmedForItsNextDay() {
        // Repeat code 3 with RepeatSeconds of one day. With FirstTime 1, the receiver first starts
        // the planning service.
        fire(app, taskBroadcast(app, TasksAlarmsReceiver.class, tid, 3, 86400, 1), tid);
        Intent plan = nextService();
        assertEquals(RepeatingTasksAlarmService.class.getName(), plan.getComponent().getClassName());
        // The planning service has to run before it can write the next time to Taches and schedule
        // the next broadcast.
        services.add(Robolectric.buildService(RepeatingTasksAlarmService.class, plan).create().startCommand(0, 1));

        Calendar next = Calendar.getInstance();
        // 86400000 ms is one day. The expected time is the current run plus one day, with the time
        // of day set to 08:30:00.
        next.setTimeInMillis(plan.getLongExtra("CurrentTaskTime", 0) + 86400000L);
        next.set(Calendar.HOUR_OF_DAY, 8);
        next.set(Calendar.MINUTE, 30);
        next.set(Calendar.SECOND, 0);
        assertRearmed(next);
    }

    @Test
    public void nextTimeOfWeekdayRepeatSkipsWeekend() {
        // Friday 2026-12-18 08:30 plus one day is a Saturday: Monday the 21st.
        planFrom(4, 2026, Calendar.DECEMBER, 18);
        assertRearmed(at(2026, Calendar.DECEMBER, 21));
        // The weekday name of the next run is also stored in Taches.
        assertEquals("Monday", column("DateDayOfWeek"));
    }

    @Test
    public void nextTimeOfWeekendRepeatSkipsWeekdays() {
        // Monday 2026-12-14 08:30 plus one day is a Tuesday: Saturday the 19th.
        planFrom(5, 2026, Calendar.DECEMBER, 14);
        assertRearmed(at(2026, Calendar.DECEMBER, 19));
        assertEquals("Saturday", column("DateDayOfWeek"));
    }

    @Test
    public void weekdayOrWeekendRepeatDoesNotRingOnTheOtherDays() {
        // Picks the repeat code whose days exclude today, so the non-first arming has to stay
        // silent.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int offToday = day == Calendar.SATURDAY || day == Calendar.SUNDAY ? 4 : 5;
        // FirstTime 0 marks a re-armed run: the planning service still starts, but nothing rings.
        fire(app, taskBroadcast(app, TasksAlarmsReceiver.class, tid, offToday, 86400, 0), tid);
        assertEquals(RepeatingTasksAlarmService.class.getName(), nextService().getComponent().getClassName());
        // Null means no TaskNotifService was started after the planning service.
        assertNull(nextService());

        // The first arming rings whatever the day.
        fire(app, taskBroadcast(app, TasksAlarmsReceiver.class, tid, offToday, 86400, 1), tid);
        // Discards the first started service, so the next one read is the ring service.
        nextService();
        assertEquals(TaskNotifService.class.getName(), nextService().getComponent().getClassName());
    }

    private Intent withStart(Intent broadcast) {
        Intent intent = new Intent(app, TaskNotifService.class);
        intent.putExtras(broadcast);
        // TaskKind 0 and StartPlyer 1 are added on top of the copied extras.
        intent.putExtra("TaskKind", 0);
        intent.putExtra("StartPlyer", 1);
        return intent;
    }

    private void planFrom(int repeat, int year, int month, int day) {
        // The planning intent targets RepeatingTasksAlarmService and starts from FirstTime 0, as a
        // re-armed run would.
        Intent plan = taskBroadcast(app, RepeatingTasksAlarmService.class, tid, repeat, 86400, 0);
        // CurrentTaskTime is the run the next time is computed from.
        plan.putExtra("CurrentTaskTime", at(year, month, day).getTimeInMillis());
        services.add(Robolectric.buildService(RepeatingTasksAlarmService.class, plan).create().startCommand(0, 1));
    }

    private static Calendar at(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear drops the current milliseconds and all other fields, so the result is exactly
        // 08:30:00.000 local time on the given day.
        c.clear();
        c.set(year, month, day, 8, 30, 0);
        return c;
    }

    /** The next run is written to Taches and the alarm broadcast scheduled again for it. */
    private void assertRearmed(Calendar next) {
        ShadowAlarmManager.ScheduledAlarm rearmed = shadowOf(alarmManager).getNextScheduledAlarm();
        assertNotNull(rearmed);
        // Both times are compared as whole seconds, ignoring milliseconds.
        assertEquals(next.getTimeInMillis() / 1000, rearmed.triggerAtTime / 1000);
        Intent broadcast = shadowOf(rearmed.operation).getSavedIntent();
        assertEquals(TasksAlarmsReceiver.class.getName(), broadcast.getComponent().getClassName());
        // The default of 1 makes the assertion fail if the FirstTime extra is missing.
        assertEquals(0, broadcast.getIntExtra("FirstTime", 1));
        assertEquals("0", broadcast.getStringExtra("TaskRingtone"));
        // DateDay is compared without zero padding, while DateHour and DateMinute are expected as
        // two digits.
        assertEquals(String.valueOf(next.get(Calendar.DAY_OF_MONTH)), column("DateDay"));
        assertEquals("08", column("DateHour"));
        assertEquals("30", column("DateMinute"));
    }

    private String column(String name) {
        AlarmDatabaseHelper helper = new AlarmDatabaseHelper(app);
        // The column name is placed directly into the SQL, and tid is bound as a parameter.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT " + name + " FROM Taches WHERE Tid=?",
                new String[]{String.valueOf(tid)})) {
            // Reads the first row for tid. A missing row would make getString throw instead of
            // returning a value.
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            helper.close();
        }
    }

    private long snoozeTime() {
        // The snooze time column is read back as a string and parsed into epoch milliseconds.
        return Long.parseLong(column("TaskSnoozeTimeMillis"));
    }
}
