/*
 * Tests the reminder path for notification tasks. setUp inserts one Taches row and keeps its Tid.
 * reminder() builds the broadcast through AlarmsTest.taskBroadcast and then adjusts its extras for
 * a notification. AlarmsTest.fire is given that intent together with the Tid. The results are read
 * from the notification shadow, where posts are keyed by the negated Tid, from started services,
 * from the alarm shadow, and from the database through column().
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Calendar;

/**
 * Notification-type tasks: the broadcast AddTaskActivity schedules, fired through
 * AlarmManager to TasksNotificationsReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so these service handles belong to
     * that test's application.
     */
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private int tid;

    @Before
    public void setUp() {
        ContentValues row = new ContentValues();
        row.put("TaskTitle", "Call Bob");
        // AlarmOrNotif "0" marks the row as a notification task rather than an alarm.
        row.put("AlarmOrNotif", "0");
        row.put("TaskStrike", 0);
        AlarmDatabaseHelper helper = new AlarmDatabaseHelper(app);
        // insert returns the new row id, which becomes the Tid used for notification ids, request
        // codes and the queries below.
        tid = (int) helper.getWritableDatabase().insert("Taches", null, row);
        helper.close();
    }

    /** The extras AddTaskActivity puts on a notification task's broadcast. */
    private Intent reminder(int repeat, long repeatSeconds, int firstTime, int vibrate) {
        // The ringtone extras are removed and RingState is set to 0. The vibrate value is chosen
        // per test: 1 for the loud notification, 2 when tapping, 3 for speech, and 0 otherwise.
        Intent intent = AlarmsTest.taskBroadcast(app, TasksNotificationsReceiver.class, tid, repeat, repeatSeconds, firstTime);
        intent.removeExtra("TaskRingtone");
        intent.removeExtra("TaskRingType");
        intent.putExtra("RingState", 0);
        intent.putExtra("VibrateCheckCase", vibrate);
        return intent;
    }

    @Test
    public void reminderBroadcastPostsLoudNotification() {
        AlarmsTest.fire(app, reminder(0, 0, 1, 1), tid);
        // The notification is posted under the negated Tid.
        Notification notification = notifications.getNotification(-tid);
        assertEquals("millenium_loud", notification.getChannelId());
        assertEquals("Call Bob", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The row has no body column set, so this text comes from the broadcast's extras.
        assertEquals("About the trip", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.timeoutreminder, notification.getSmallIcon().getResId());
        // From API 26 the channel gives the sound and vibration (NotificationCompat drops them).
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("millenium_loud").getImportance());
    }

    @Test
    public void tappingReminderShowsItInTaskAlarm() {
        AlarmsTest.fire(app, reminder(0, 0, 1, 2), tid);
        // The content intent's saved intent is the activity launch that tapping performs; TaskKind
        // 1 marks it as a reminder.
        Intent tap = shadowOf(notifications.getNotification(-tid).contentIntent).getSavedIntent();
        assertEquals(1, tap.getIntExtra("TaskKind", 0));
        // Clearing the started services first means the null check below only sees what TaskAlarm
        // itself starts.
        shadowOf(app).clearStartedServices();
        TaskAlarm alarm = Robolectric.buildActivity(TaskAlarm.class, tap).setup().get();
        assertEquals("Call Bob", ((TextView) alarm.findViewById(R.id.TaskTitle)).getText().toString());
        assertEquals("About the trip", ((TextView) alarm.findViewById(R.id.TaskBody)).getText().toString());
        // A reminder offers no snooze button.
        assertEquals(View.GONE, alarm.findViewById(R.id.btnSnoozeTask).getVisibility());
        // A reminder does not ring.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void oneOffReminderIsStruckOrDeleted() {
        AlarmsTest.fire(app, reminder(0, 0, 1, 0), tid);
        // With auto-delete off, a one-off reminder is struck through in place, stored as "1".
        assertEquals("1", strike());

        PreferenceStore.putBoolean2(app, "AutoDeleteTaskState", true);
        // colorText is reset to 0 first, so reading 1 afterwards shows that the delete path set
        // it.
        AppSettings.AlarmStateHolder.colorText = 0;
        AlarmsTest.fire(app, reminder(0, 0, 1, 0), tid);
        // A null column value means the row no longer exists.
        assertNull(strike());
        assertEquals(1, AppSettings.AlarmStateHolder.colorText);
    }

    @Test
    public void speakingReminderSaysTimeTitleAndBody() {
        AlarmsTest.fire(app, reminder(0, 0, 1, 3), tid);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The listener is invoked by hand with SUCCESS so that speaking starts.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String spoken = tts.getLastSpokenText();
        assertTrue(spoken, spoken.matches("Current time \\d\\d:\\d\\d\\.  Call Bob\\.  About the trip"));
    }

    @Test
    public void repeatingReminderIsRearmedForItsNextDay() {
        // Repeat 3 with 86400 seconds, which is one day, makes the receiver start the planning
        // service.
        AlarmsTest.fire(app, reminder(3, 86400, 1, 0), tid);
        Intent plan = shadowOf(app).getNextStartedService();
        assertEquals(RepeatingTasksNotifService.class.getName(), plan.getComponent().getClassName());
        // The service is run with the very intent the receiver started, so it re-arms from the
        // same extras.
        Robolectric.buildService(RepeatingTasksNotifService.class, plan).create().startCommand(0, 1);

        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(plan.getLongExtra("CurrentTaskTime", 0) + 86400000L);
        ShadowAlarmManager.ScheduledAlarm rearmed = shadowOf(alarmManager).getNextScheduledAlarm();
        Intent broadcast = shadowOf(rearmed.operation).getSavedIntent();
        assertEquals(TasksNotificationsReceiver.class.getName(), broadcast.getComponent().getClassName());
        // The re-armed broadcast carries FirstTime 0, marking it as a repeat.
        assertEquals(0, broadcast.getIntExtra("FirstTime", 1));
        next.setTimeInMillis(rearmed.triggerAtTime);
        // The next run is expected at hour 8. The row stores that hour zero-padded as "08", while
        // the day is stored without padding.
        assertEquals(8, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(String.valueOf(next.get(Calendar.DAY_OF_MONTH)), column("DateDay"));
        assertEquals("08", column("DateHour"));
        // A repeating reminder stays unstruck, "0", after it fires.
        assertEquals("0", strike());
    }

    @Test
    public void reminderIsSkippedOnOtherDaysAndWithoutTitle() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Repeat code 4 is chosen on Saturday or Sunday and 5 otherwise, with FirstTime 0; the
        // test expects either one not to post today.
        int offToday = day == Calendar.SATURDAY || day == Calendar.SUNDAY ? 4 : 5;
        AlarmsTest.fire(app, reminder(offToday, 86400, 0, 0), tid);
        assertNull(notifications.getNotification(-tid));
        // Even on a skipped day, the receiver starts the planning service so that the next
        // occurrence gets armed.
        assertEquals(RepeatingTasksNotifService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        Intent noTitle = reminder(0, 86400, 1, 0);
        noTitle.removeExtra("TaskTitle");
        // Fired under Tid + 1 with no title: nothing is posted, no service starts, and this row is
        // not struck.
        AlarmsTest.fire(app, noTitle, tid + 1);
        assertNull(notifications.getNotification(-tid));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse("1".equals(strike()));
    }

    private String strike() {
        return column("TaskStrike");
    }

    private String column(String name) {
        AlarmDatabaseHelper helper = new AlarmDatabaseHelper(app);
        // The column name is joined into the SQL directly, and every caller passes a fixed name;
        // the Tid is bound as an argument.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT " + name + " FROM Taches WHERE Tid=?",
                new String[]{String.valueOf(tid)})) {
            // Returns null when the row is missing, which is how the tests detect deletion.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            helper.close();
        }
    }
}
