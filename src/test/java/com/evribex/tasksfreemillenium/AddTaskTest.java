/*
 * Drives the task editor and the assistant's create-note entry under Robolectric. Each result is
 * checked in two places: the newest Taches row read back through AlarmDatabaseHelper, and the
 * broadcasts left in the application's AlarmManager. Helpers type, click, select and pick dates as
 * a user would, and idle the main looper after each step so that posted work has run. A shadowed
 * AlarmManager passes cancels on to the application's list, and setClock moves the default time
 * zone so that now reads as a chosen weekday and time.
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The task editor (AddTaskActivity) as the task list opens it, and the assistant's note to self
 * (GoogleNowActivity) as the assistant sends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddTaskTest.OneAlarmService.class)
public class AddTaskTest {

    /**
     * On a device every context's AlarmManager talks to the one system service; Robolectric gives
     * each context its own list, so a cancel made through the activity is passed on to the
     * application's list, where the broadcasts are scheduled.
     */
    @Implements(AlarmManager.class)
    public static class OneAlarmService extends ShadowAlarmManager {
        /**
         * Stands in for AlarmManager.cancel on every AlarmManager, because the class's Config
         * annotation registers this shadow.
         */
        @Implementation
        @Override
        protected void cancel(PendingIntent operation) {
            // Removes the alarm from this context's own list first.
            super.cancel(operation);
            OneAlarmService app = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
            // Without this check a cancel made on the application's manager would call itself
            // again without end.
            if (app != this) {
                app.cancel(operation);
            }
        }
    }

    /**
     * The application context, which owns the AlarmManager list and the database that the
     * assertions read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs everything queued on the main looper, so work that a click or a selection posted is
     * finished before the test looks at the result.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AddTaskActivity open(Intent intent) {
        // setup moves the activity through create, start, resume and visible; the idle afterwards
        // lets start-up posts run.
        AddTaskActivity activity = Robolectric.buildActivity(AddTaskActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** As the list's add button opens it. */
    private AddTaskActivity openNew() {
        // TaskId -1 marks a new task; the edit test passes the row's Tid instead.
        return open(new Intent(context, AddTaskActivity.class).putExtra("TaskId", -1));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * The idle lets work posted by the selection run before the next step reads the editor.
     */
    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /** Picks date and time in the dialogs of the date and time fields. */
    private static void pickDateTime(Activity activity, Calendar at) {
        // The date comes first, then the time: each picker is taken as the latest dialog shown, so
        // the order of opening decides what the cast receives.
        click(activity, R.id.btnModify);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, like the month DatePickerDialog takes, so it is passed
        // unchanged.
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        click(activity, R.id.AlarmTimeLayout);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // HOUR_OF_DAY runs from 0 to 23 and is passed as is, even when the editor shows a 12-hour
        // clock.
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A month away or back, on the 10th, at 08:15. */
    private static Calendar monthsAway(int months) {
        // Months are added before the day is set, so no month rolls over: from 31 January, one
        // month on is 28 or 29 February, and then the 10th of February.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MONTH, months);
        at.set(Calendar.DAY_OF_MONTH, 10);
        at.set(Calendar.HOUR_OF_DAY, 8);
        at.set(Calendar.MINUTE, 15);
        // Milliseconds are left as they were at now, which is why trigger times are compared
        // within 1000 ms.
        at.set(Calendar.SECOND, 0);
        return at;
    }

    /**
     * Reads the application's list, which is why OneAlarmService passes cancels on to it.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static Intent broadcastOf(ScheduledAlarm alarm) {
        // The intent the PendingIntent would broadcast, with every extra the receiver would get.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Opens the same database the app writes to; the zero-row checks below rely on each test
     * starting with an empty Taches table.
     */
    private final AlarmDatabaseHelper helper = new AlarmDatabaseHelper(context);

    private SQLiteDatabase db() {
        return helper.getReadableDatabase();
    }

    /** The last row of Taches, its columns by name. */
    private Cursor lastRow() {
        // The row with the highest Tid is the one saved last.
        Cursor c = db().rawQuery("SELECT * FROM Taches ORDER BY Tid DESC LIMIT 1", null);
        assertTrue(c.moveToFirst());
        return c;
    }

    /**
     * Reads every column as text, so numeric columns are compared with strings such as "1".
     */
    private static String col(Cursor c, String name) {
        return c.getString(c.getColumnIndexOrThrow(name));
    }

    private int rowCount() {
        try (Cursor c = db().rawQuery("SELECT COUNT(*) FROM Taches", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void newAlarmIsStoredAndScheduledForTheAlarmsReceiver() {
        AddTaskActivity activity = openNew();
        type(activity, R.id.TaskTitle, "Call Anna");
        type(activity, R.id.TaskBody, "About the trip");
        click(activity, R.id.radioAlarm);
        // Type 3 with count position 1 is stored as "3 2" and scheduled with RepeatSeconds 2 ×
        // 86400 = 172800.
        select(activity, R.id.SpinnerRepeat, 3); // every day ...
        select(activity, R.id.SpinnerRepeatNumber, 1); // ... every 2 days
        click(activity, R.id.VibrateCheckBoxTask);
        click(activity, R.id.CheckReadTask);
        // The colour gallery is the first child of galleryTasks; clicking position 3 gives
        // priority 3.
        Gallery colours = (Gallery) ((ViewGroup) activity.findViewById(R.id.galleryTasks)).getChildAt(0);
        colours.performItemClick(null, 3, 3);
        // Taken before saving, so the default one-hour delay is checked as before + 3600000,
        // within one minute.
        long before = System.currentTimeMillis();
        click(activity, R.id.btnAddTask);

        assertTrue(activity.isFinishing());
        Cursor row = lastRow();
        int tid = row.getInt(row.getColumnIndexOrThrow("Tid"));
        assertEquals("Call Anna", col(row, "TaskTitle"));
        assertEquals("About the trip", col(row, "TaskBody"));
        assertEquals("1", col(row, "AlarmOrNotif"));
        assertEquals("3 2", col(row, "Repeating"));
        assertEquals("2", col(row, "TaskVibrateCheck"));
        assertEquals("3", col(row, "TaskPriority"));
        assertEquals("0", col(row, "TaskStrike"));
        // After an insert the list state holds 1, with the new Tid as its anchor.
        assertEquals(1, AppSettings.AlarmStateHolder.colorBackground);
        assertEquals(tid, AppSettings.AlarmStateHolder.anchorIndex);

        // The default "in" time is one hour from now.
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(before + 3600000, alarm.triggerAtTime, 60000);
        // The request code and the TaskID extra are both the negated Tid, so each task's
        // PendingIntent stays apart from the others.
        assertEquals(-tid, shadowOf(alarm.operation).getRequestCode());
        Intent fired = broadcastOf(alarm);
        assertEquals(TasksAlarmsReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(-tid, fired.getIntExtra("TaskID", 0));
        assertEquals("Call Anna", fired.getStringExtra("TaskTitle"));
        assertEquals("About the trip", fired.getStringExtra("TaskBody"));
        assertEquals(1, fired.getIntExtra("AlarmOrNotif", -1));
        assertEquals(3, fired.getIntExtra("Repeat", -1));
        assertEquals(2 * 86400L, fired.getLongExtra("RepeatSeconds", -1));
        assertEquals(2, fired.getIntExtra("VibrateCheckCase", -1));
        assertEquals(3, fired.getIntExtra("TaskPriority", -1));
        assertEquals(1, fired.getIntExtra("FirstTime", -1));
        assertEquals("1", fired.getStringExtra("TaskRingType"));
    }

    @Test
    public void editingUpdatesTheRowCancelsTheOldReminderAndSchedulesTheNewTime() {
        // A reminder is saved first, so the edit has an old alarm and an old notification to
        // clear.
        AddTaskActivity first = openNew();
        type(first, R.id.TaskTitle, "Dentist");
        click(first, R.id.radioNotif);
        click(first, R.id.btnAddTask);
        Cursor row = lastRow();
        int tid = row.getInt(row.getColumnIndexOrThrow("Tid"));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created before posting, and the notification gets id -tid, the id the
        // edit is expected to cancel.
        nm.createNotificationChannel(new NotificationChannel("millenium_loud", "Tasks", NotificationManager.IMPORTANCE_HIGH));
        nm.notify(-tid, new Notification.Builder(context, "millenium_loud").setSmallIcon(R.mipmap.timeoutreminder).build());

        // Opened from the list as TaskListFragment does: the row's values as extras.
        Intent edit = new Intent(context, AddTaskActivity.class)
                .putExtra("TaskId", tid).putExtra("TaskTitle", col(row, "TaskTitle"))
                .putExtra("TaskBody", col(row, "TaskBody")).putExtra("TaskState", col(row, "TaskState"))
                .putExtra("TaskYear", col(row, "DateYear")).putExtra("TaskMonth", col(row, "DateMonth"))
                .putExtra("TaskDay", col(row, "DateDay")).putExtra("TaskHour", col(row, "DateHour"))
                .putExtra("TaskMinute", col(row, "DateMinute")).putExtra("TaskInHour", col(row, "InTimeHour"))
                .putExtra("TaskInMinute", col(row, "InTimeMinute"))
                .putExtra("NotifOrAlarm", 0).putExtra("InTimeOrDate", 1)
                .putExtra("TaskRingType", 1).putExtra("TaskPriority", 6)
                .putExtra("FirstPosition", 4).putExtra("MyTaskKind", 1);
        AddTaskActivity activity = open(edit);
        assertEquals("Dentist", ((TextView) activity.findViewById(R.id.TaskTitle)).getText().toString());
        type(activity, R.id.TaskTitle, "Dentist, 2nd floor");
        click(activity, R.id.radioAlarm);
        Calendar at = monthsAway(2);
        pickDateTime(activity, at);
        click(activity, R.id.btnAddTask);

        row = lastRow();
        // The same Tid and still one row: saving an edit updates the row instead of adding one.
        assertEquals(tid, row.getInt(row.getColumnIndexOrThrow("Tid")));
        assertEquals(1, rowCount());
        assertEquals("Dentist, 2nd floor", col(row, "TaskTitle"));
        assertEquals("1", col(row, "AlarmOrNotif"));
        // No notification is left and the list holds one alarm, so the reminder's notification and
        // alarm were both cancelled and only the new time remains.
        assertEquals(0, shadowOf(nm).size());
        assertEquals(1, alarms().size());
        Intent fired = broadcastOf(alarms().get(0));
        assertEquals(TasksAlarmsReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("Dentist, 2nd floor", fired.getStringExtra("TaskTitle"));
        assertEquals(at.getTimeInMillis(), alarms().get(0).triggerAtTime, 1000);
        // After an edit the list state is 2, and the list position comes from the FirstPosition
        // extra.
        assertEquals(2, AppSettings.AlarmStateHolder.colorBackground);
        assertEquals(4, AppSettings.AlarmStateHolder.selectedIndex);
        assertEquals(1, AppSettings.AlarmStateHolder.colorPriorityLow);
    }

    @Test
    public void aTwelveHourTimeAfterMidnightStaysAmWhenTheScreenIsRecreated() {
        // Switches the editor to a 12-hour display.
        PreferenceStore.putBoolean2(context, "TimeFormat", false);
        ActivityController<AddTaskActivity> controller = Robolectric.buildActivity(AddTaskActivity.class,
                new Intent(context, AddTaskActivity.class).putExtra("TaskId", -1)).setup();
        Calendar at = monthsAway(1);
        // Hour 0 falls just after midnight, the case that a 12-hour display shows as 12.
        at.set(Calendar.HOUR_OF_DAY, 0);
        click(controller.get(), R.id.AlarmAtOrInBtn);
        pickDateTime(controller.get(), at);
        // The activity is rebuilt from its saved state, and the alarm must still fire at hour 0,
        // not twelve hours later.
        AddTaskActivity activity = controller.recreate().get();
        idle();
        type(activity, R.id.TaskTitle, "Night train");
        click(activity, R.id.btnAddTask);

        assertEquals(1, alarms().size());
        assertEquals(at.getTimeInMillis(), alarms().get(0).triggerAtTime, 1000);
    }

    @Test
    public void anEmptyTitleIsRefusedAndNothingIsStored() {
        AddTaskActivity activity = openNew();
        type(activity, R.id.TaskTitle, "");
        click(activity, R.id.btnAddTask);
        // The toast is the only output: the screen stays open, and neither a row nor an alarm is
        // written.
        assertEquals(context.getString(R.string.PleaseAddTaskTitle), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, rowCount());
        assertTrue(alarms().isEmpty());
    }

    /**
     * Moves the local clock to the coming weekday (Calendar.SATURDAY...) at this hour and minute,
     * through a default time zone of that offset; returns the zone to put back.
     */
    static TimeZone setClock(int weekday, int hour, int minute) {
        // Kept so the caller can put it back; only the default zone changes, while
        // System.currentTimeMillis does not.
        TimeZone real = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        // Moves one day at a time from today at hour:minute until the weekday matches and the
        // moment is not in the past, which takes at most seven steps.
        while (at.get(Calendar.DAY_OF_WEEK) != weekday || at.getTimeInMillis() < now) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The target's local wall-clock time, written as milliseconds in UTC.
        long wall = at.getTimeInMillis() + real.getOffset(at.getTimeInMillis());
        // A fixed offset of wall minus now makes the current instant read as the target. With a
        // UTC real zone, now Wednesday 10:00 and target Saturday 23:30, the offset is 3 days 13.5
        // hours, 307800000 ms, which fits an int like any gap under about 24 days.
        TimeZone.setDefault(new SimpleTimeZone((int) (wall - now), "Clock"));
        return real;
    }

    @Test
    public void aDelayPastMidnightStoresTheNextDaysName() {
        // The default "in" time is one hour: from Saturday 23:30 it is due on Sunday, from Monday
        // 23:30 on Tuesday.
        TimeZone real = setClock(Calendar.SATURDAY, 23, 30);
        try {
            AddTaskActivity saturday = openNew();
            type(saturday, R.id.TaskTitle, "Late call");
            click(saturday, R.id.btnAddTask);
            assertEquals("Sun", col(lastRow(), "DateDayOfWeek"));

            // Put back before the Monday shift, so setClock starts again from the real zone.
            TimeZone.setDefault(real);
            setClock(Calendar.MONDAY, 23, 30);
            AddTaskActivity monday = openNew();
            type(monday, R.id.TaskTitle, "Late call");
            click(monday, R.id.btnAddTask);
            assertEquals("Tue", col(lastRow(), "DateDayOfWeek"));
        } finally {
            // Restores the zone even when an assertion fails, so later tests run on the real
            // clock.
            TimeZone.setDefault(real);
        }
    }

    @Test
    public void ringtoneTapOpensTheSoundPickerAndLongPressTheSystemPicker() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AddTaskActivity activity = openNew();
        type(activity, R.id.TaskTitle, "Wake up");
        click(activity, R.id.radioAlarm);
        ShadowActivity shadow = shadowOf(activity);

        // A tap starts SoundPickerActivity for a result, under request code 46767.
        click(activity, R.id.TaskSelectRingtone);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(SoundPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(46767, picker.requestCode);

        // A long press starts the system ringtone picker instead, and its result is fed back as if
        // a sound had been picked.
        activity.findViewById(R.id.TaskSelectRingtone).performLongClick();
        ShadowActivity.IntentForResult system = shadow.getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, system.intent.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        shadow.receiveResult(system.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        click(activity, R.id.btnAddTask);

        Cursor row = lastRow();
        // The picked URI is stored as the ring path with ring type "1", and it reaches the alarm
        // broadcast as TaskRingtone with RingState 1.
        assertEquals(sound.toString(), col(row, "TaskRingPath"));
        assertEquals("1", col(row, "TaskRingType"));
        Intent fired = broadcastOf(alarms().get(0));
        assertEquals(sound.toString(), fired.getStringExtra("TaskRingtone"));
        assertEquals(1, fired.getIntExtra("RingState", 0));
    }

    @Test
    public void spokenHourMinuteAndTitleFillTheTimeAndTitle() {
        AddTaskActivity activity = openNew();
        // The voice button asks for speech recognition and expects a result.
        click(activity, R.id.SetVoiceAlarm);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult speech = shadow.getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        ArrayList<String> heard = new ArrayList<>();
        // One heard phrase: the leading h:mm fills the hour and minute fields, and the rest,
        // capitalised, becomes the title.
        heard.add("7:30 buy milk");
        shadow.receiveResult(speech.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("Buy milk", ((TextView) activity.findViewById(R.id.TaskTitle)).getText().toString());
        assertEquals("7", ((TextView) activity.findViewById(R.id.AlarmTimeHour)).getText().toString());
        assertEquals("30", ((TextView) activity.findViewById(R.id.AlarmTimeMinutes)).getText().toString());
    }

    @Test
    public void aTaskAtADateFiresAtThatDateAndTime() {
        AddTaskActivity activity = openNew();
        type(activity, R.id.TaskTitle, "Flight");
        Calendar at = monthsAway(1);
        click(activity, R.id.AlarmAtOrInBtn); // from "in" (a delay) to "at"
        pickDateTime(activity, at);
        click(activity, R.id.btnAddTask);

        Cursor row = lastRow();
        assertEquals(String.valueOf(at.get(Calendar.YEAR)), col(row, "DateYear"));
        // DateMonth begins with the zero-based month and a dash, and DateHour is zero-padded to
        // "08".
        assertTrue(col(row, "DateMonth").startsWith(at.get(Calendar.MONTH) + "-"));
        assertEquals(String.valueOf(at.get(Calendar.DAY_OF_MONTH)), col(row, "DateDay"));
        assertEquals("08", col(row, "DateHour"));
        assertEquals("15", col(row, "DateMinute"));
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime, 1000);
        // Without radioAlarm the task stays a reminder, so it goes to TasksNotificationsReceiver.
        assertEquals(TasksNotificationsReceiver.class.getName(), broadcastOf(alarm).getComponent().getClassName());
    }

    @Test
    public void aPastOneOffIsStoredStruckAndANoteWithoutYearNeitherIsScheduled() {
        AddTaskActivity past = openNew();
        type(past, R.id.TaskTitle, "Last month's call");
        click(past, R.id.AlarmAtOrInBtn);
        // A date one month back is saved with TaskStrike 1.
        pickDateTime(past, monthsAway(-1));
        click(past, R.id.btnAddTask);
        Cursor row = lastRow();
        assertEquals("1", col(row, "TaskStrike"));

        AddTaskActivity note = openNew();
        type(note, R.id.TaskTitle, "Shopping list");
        click(note, R.id.radioNote);
        click(note, R.id.btnAddTask);
        row = lastRow();
        assertEquals("Shopping list", col(row, "TaskTitle"));
        assertEquals("2", col(row, "AlarmOrNotif"));
        // A note has no date, so DateYear is "0".
        assertEquals("0", col(row, "DateYear"));
        // Checked after both saves, so neither the past one-off nor the note left an alarm.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void eachRepeatTypeIsScheduledWithItsRepeatLength() {
        // Each row holds the repeat spinner position, the repeat count and the RepeatSeconds
        // expected: position 1 with count 5 gives 5 × 60 = 300, and position 7 with count 2 gives
        // 2 × 30 × 86400 = 5184000.
        int[][] typeCountSeconds = {{1, 5, 5 * 60}, {6, 3, 7 * 86400}, {7, 2, 2 * 30 * 86400}, {8, 1, 365 * 86400}};
        for (int[] t : typeCountSeconds) {
            AddTaskActivity activity = openNew();
            type(activity, R.id.TaskTitle, "Repeat " + t[0]);
            select(activity, R.id.SpinnerRepeat, t[0]);
            // Count n is at spinner position n - 1.
            select(activity, R.id.SpinnerRepeatNumber, t[1] - 1);
            click(activity, R.id.btnAddTask);
            Intent fired = null;
            // Alarms pile up across the loop, so the one for this pass is found by its title.
            for (ScheduledAlarm alarm : alarms()) {
                if (("Repeat " + t[0]).equals(broadcastOf(alarm).getStringExtra("TaskTitle"))) {
                    fired = broadcastOf(alarm);
                }
            }
            assertNotNull(fired);
            assertEquals(t[0], fired.getIntExtra("Repeat", -1));
            assertEquals(t[2], fired.getLongExtra("RepeatSeconds", -1));
        }
    }

    @Test
    public void theAssistantsCreateNoteStoresANoteAndAnEmptyOneNothing() {
        Intent empty = new Intent("com.google.android.gms.actions.CREATE_NOTE").setType("text/plain");
        // The manifest must route the create-note action with type text/plain to
        // GoogleNowActivity.
        assertEquals(GoogleNowActivity.class.getName(),
                context.getPackageManager().resolveActivity(empty, 0).activityInfo.name);
        // With no text the activity finishes at once and stores no row.
        GoogleNowActivity none = Robolectric.buildActivity(GoogleNowActivity.class, empty).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(0, rowCount());

        // The NAME extra becomes the title and EXTRA_TEXT becomes the body.
        Intent note = new Intent(empty).putExtra(Intent.EXTRA_TEXT, "milk, eggs, bread")
                .putExtra("com.google.android.gms.actions.extra.NAME", "Groceries");
        GoogleNowActivity activity = Robolectric.buildActivity(GoogleNowActivity.class, note).setup().get();
        assertTrue(activity.isFinishing());
        Cursor row = lastRow();
        assertEquals("Groceries", col(row, "TaskTitle"));
        assertEquals("milk, eggs, bread", col(row, "TaskBody"));
        assertEquals("2", col(row, "AlarmOrNotif"));
        assertEquals("0", col(row, "DateYear"));
        // It is saved as an undated note with priority 6, sets the list state as any insert does,
        // and schedules no alarm.
        assertEquals("6", col(row, "TaskPriority"));
        assertEquals(1, AppSettings.AlarmStateHolder.colorBackground);
        assertEquals(row.getInt(row.getColumnIndexOrThrow("Tid")), AppSettings.AlarmStateHolder.anchorIndex);
        assertTrue(alarms().isEmpty());
    }
}
