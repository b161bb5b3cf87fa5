/*
 * Robolectric tests of MainActivity's grouped task list and the actions it offers. Rows are
 * inserted straight into the Taches table through AlarmDatabaseHelper, and group visibility is set
 * in PreferenceStore, both before the activity starts, because the list loads its data on startup.
 * start and waitForList build the activity and poll until the adapter holds its headers; layOut
 * then forces a fixed-size layout so rows, rowWithTitle and strikeOf can read the attached rows
 * and the stored state. Alarms are checked through ShadowAlarmManager and are matched to a task by
 * a broadcast to TasksNotificationsReceiver whose request code is the negated task id.
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The task list on MainActivity's screen, over rows of the Taches table. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

    /**
     * Shared by every helper, so the database, preferences and AlarmManager the tests inspect are
     * the activity's own.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Adds a task row as the editor stores it; alarmOrNotif 0 notification, 1 alarm, 2 note. */
    private int addRow(String title, String body, Calendar when, int alarmOrNotif, int strike, int priority, String repeating) {
        // Most columns are stored as strings; TaskStrike and TaskPriority are stored as numbers.
        ContentValues v = new ContentValues();
        v.put("TaskTitle", title);
        v.put("TaskBody", body);
        v.put("AlarmOrNotif", String.valueOf(alarmOrNotif));
        v.put("InTimeOrDate", "1");
        v.put("DateYear", String.valueOf(when.get(Calendar.YEAR)));
        // Stores the zero-based Calendar month with a suffix: a date in March is stored as
        // "2-Month".
        v.put("DateMonth", when.get(Calendar.MONTH) + "-Month");
        v.put("DateDay", String.valueOf(when.get(Calendar.DAY_OF_MONTH)));
        v.put("DateDayOfWeek", "Day");
        v.put("DateHour", String.valueOf(when.get(Calendar.HOUR_OF_DAY)));
        // Minutes are zero-padded, so 5 becomes "05".
        v.put("DateMinute", String.format("%02d", when.get(Calendar.MINUTE)));
        v.put("TaskSoundCheck", "0");
        v.put("TaskVibrateCheck", "0");
        v.put("TaskState", "0");
        // "0 1" leaves the repeat label empty; any other code, such as "3 1", gets "Every day".
        v.put("TaskRepeat", repeating.startsWith("0") ? "" : "Every day");
        v.put("Repeating", repeating);
        v.put("RepeatNumber", "0");
        v.put("RepeatNumbPosition", "0");
        v.put("TaskRingType", "1");
        // The tests below expect 0 for an active task, 1 after the row's tick deactivates it, and
        // -1 after a deletion.
        v.put("TaskStrike", strike);
        v.put("TaskPriority", priority);
        AlarmDatabaseHelper helper = new AlarmDatabaseHelper(context);
        // The new row id is returned as the task id; the later queries select by Tid with this
        // same value. insert returns -1 when the row cannot be written.
        int tid = (int) helper.getWritableDatabase().insert("Taches", null, v);
        helper.close();
        return tid;
    }

    /**
     * Keeps the current seconds and milliseconds, so only the day, the hour and minute 30 are
     * fixed: daysFromNow(1, 9) is tomorrow at 09:30:ss.
     */
    private static Calendar daysFromNow(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 30);
        return c;
    }

    /**
     * Turns on all five group flags so every group opens expanded; without them the groups start
     * collapsed, as the notes test below shows.
     */
    private static void showAllGroups(Context context) {
        for (String key : new String[]{"ShowTaskPassed", "ShowTaskToday", "ShowTaskDemain", "ShowTaskWeek", "ShowTaskLater"}) {
            PreferenceStore.putBoolean2(context, key, true);
        }
    }

    private MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitForList(main);
        return main;
    }

    /** The list loads on a thread of its own; waits until its five headers are bound. */
    private static RecyclerView waitForList(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.TaskRecyclerview);
        // Polls for at most 300 rounds of about 10 ms each, draining the main looper so the loader
        // thread's posts reach the adapter. On timeout it simply stops, and the asserts that
        // follow catch the failure.
        for (int i = 0; i < 300 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 5); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        layOut(list);
        return list;
    }

    private static void layOut(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 1080x6000 size makes the RecyclerView attach enough children for every row
        // these tests add; rows and rowWithTitle only see attached children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        // A second drain runs work that the layout itself posted, such as rebinding.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            // Any interrupt is ignored and only shortens the wait.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** The texts of the rows in screen order: headers as "#title (n)", tasks by title. */
    private static List<String> rows(RecyclerView list) {
        // A child counts as a header when it has a TaskHeaderTitle view. TaskNumber already holds
        // the bracketed count, which gives strings such as "#Today (1)".
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.TaskHeaderTitle);
            if (header != null) {
                rows.add("#" + header.getText() + " " + ((TextView) row.findViewById(R.id.TaskNumber)).getText());
            } else {
                rows.add(((TextView) row.findViewById(R.id.Task)).getText().toString());
            }
        }
        return rows;
    }

    /**
     * Returns the first attached row whose Task text equals the title exactly, or null when no
     * such row is attached.
     */
    private static View rowWithTitle(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.Task);
            if (t != null && t.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private int strikeOf(int tid) {
        AlarmDatabaseHelper helper = new AlarmDatabaseHelper(context);
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT TaskStrike FROM Taches WHERE Tid = ?", new String[]{String.valueOf(tid)})) {
            // A missing row also reads -1, so a deleted task reads the same whether its row was
            // removed or marked -1.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            helper.close();
        }
    }

    private ShadowAlarmManager alarms() {
        // The shadow records every alarm the app sets or cancels on the real AlarmManager service.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void listShowsTheTasksInTheirGroupsWithTitleBodyTimeAndPriorityColour() {
        // Without this the groups start collapsed and only the headers would be attached.
        showAllGroups(context);
        addRow("Later task", "", daysFromNow(30, 9), 0, 0, 6, "0 1");
        addRow("Tomorrow task", "", daysFromNow(1, 9), 1, 0, 6, "0 1");
        // A past date with strike 1 lands in the first group, "Done + Notes".
        addRow("Old task", "", daysFromNow(-3, 9), 0, 1, 6, "0 1");
        // 23:30 today puts the task in the Today group, and the time text checked below must
        // contain "23:30".
        addRow("Today task", "Buy bread", daysFromNow(0, 23), 0, 0, 3, "0 1");
        RecyclerView list = waitForList(start(new Intent(context, MainActivity.class)));

        List<String> rows = rows(list);
        assertEquals("#" + context.getString(R.string.Done) + " + " + context.getString(R.string.Notes) + " (1)", rows.get(0));
        assertEquals("Old task", rows.get(1));
        assertEquals("#" + context.getString(R.string.Today) + " (1)", rows.get(2));
        assertEquals("Today task", rows.get(3));
        assertEquals("#" + context.getString(R.string.Tomorrow) + " (1)", rows.get(4));
        assertEquals("Tomorrow task", rows.get(5));
        // The This week header has no task of its own here, so only its title is checked, not its
        // count.
        assertTrue(rows.get(6).startsWith("#" + context.getString(R.string.ThisWeek)));
        assertTrue(rows.get(7).startsWith("#" + context.getString(R.string.Later)));
        assertEquals("Later task", rows.get(8));

        View today = rowWithTitle(list, "Today task");
        assertEquals("Buy bread", ((TextView) today.findViewById(R.id.TaskBody)).getText().toString());
        assertTrue(((TextView) today.findViewById(R.id.TaskTime)).getText().toString().contains("23:30"));
        // getCreatedFromResId gives the drawable resource the card background was loaded from;
        // priority 3 is expected to give layout_task_bg4.
        assertEquals(R.drawable.layout_task_bg4,
                shadowOf(today.findViewById(R.id.TaskCardView).getBackground()).getCreatedFromResId());
    }

    private void installSpeechRecognizer() {
        // Registers an activity that resolves ACTION_RECOGNIZE_SPEECH, so the app finds a
        // recogniser. Callers install it before start so it is there when the activity checks.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.speech";
        info.activityInfo.name = "Recognizer";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
    }

    /** Taps the mic, answers the recogniser with the spoken text and returns the quick-add dialog. */
    private Dialog speak(MainActivity main, String spoken) {
        main.findViewById(R.id.VoiceTaskBtn).performClick();
        // Takes the intent the mic launched for a result, so the reply below is matched to that
        // request.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // The reply carries a single candidate, which the quick-add parses into hour, minute and
        // title.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(spoken)));
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, result);
        // Draining the looper lets the result handler show the quick-add dialog before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void spokenTimeAndTitleFillTheQuickAddWhichSavesAndSchedulesTheTask() {
        installSpeechRecognizer();
        MainActivity main = start(new Intent(context, MainActivity.class));
        // "7 30 buy milk" splits into hour "07", minute "30" and title "buy milk".
        Dialog quickAdd = speak(main, "7 30 buy milk");
        assertEquals("buy milk", ((TextView) quickAdd.findViewById(R.id.SpeakTaskTitle)).getText().toString());
        assertEquals("07", ((TextView) quickAdd.findViewById(R.id.SpeakTaskHour)).getText().toString());
        assertEquals("30", ((TextView) quickAdd.findViewById(R.id.SpeakTaskMinute)).getText().toString());
        ((TextView) quickAdd.findViewById(R.id.SpeakTaskNote)).setText("two bottles");

        // The alarm is expected 7 h 30 min after this moment, which means the spoken time is read
        // as a delay from now: (7*60+30)*60,000 = 27,000,000 ms, within 5 s.
        long before = System.currentTimeMillis();
        quickAdd.findViewById(R.id.SpeakTaskSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlarmDatabaseHelper helper = new AlarmDatabaseHelper(context);
        int tid;
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT Tid, TaskBody FROM Taches WHERE TaskTitle = ?", new String[]{"buy milk"})) {
            assertTrue(c.moveToFirst());
            tid = c.getInt(0);
            assertEquals("two bottles", c.getString(1));
        } finally {
            helper.close();
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        long due = before + (7 * 60 + 30) * 60_000L;
        assertTrue(Math.abs(alarm.triggerAtTime - due) < 5_000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TasksNotificationsReceiver.class.getName(), fired.getComponent().getClassName());
        // The extra is the negated id, the same value the reminder's request code uses.
        assertEquals(-tid, fired.getIntExtra("TaskID", 0));
        assertTrue(!quickAdd.isShowing());
    }

    @Test
    public void aQuickAddPastMidnightStoresTheNextDaysName() {
        installSpeechRecognizer();
        MainActivity main = start(new Intent(context, MainActivity.class));
        // Sets Saturday 20:00 and keeps the zone it replaced. 7 h 30 min later is Sunday 03:30, so
        // "Sun" is stored. The zone is restored before the Monday clock so the second setting
        // starts from the real zone; Monday 20:00 plus 7 h 30 min gives "Tue".
        TimeZone real = AddTaskTest.setClock(Calendar.SATURDAY, 20, 0);
        try {
            speak(main, "7 30 late call").findViewById(R.id.SpeakTaskSave).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TimeZone.setDefault(real);
            AddTaskTest.setClock(Calendar.MONDAY, 20, 0);
            speak(main, "7 30 night shift").findViewById(R.id.SpeakTaskSave).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            TimeZone.setDefault(real);
        }

        AlarmDatabaseHelper helper = new AlarmDatabaseHelper(context);
        // Ordering by Tid reads the rows in insertion order: the Saturday task first.
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT DateDayOfWeek FROM Taches ORDER BY Tid", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Sun", c.getString(0));
            assertTrue(c.moveToNext());
            assertEquals("Tue", c.getString(0));
        } finally {
            helper.close();
        }
    }

    @Test
    public void quickAddRefusesAnEmptyTitle() {
        installSpeechRecognizer();
        MainActivity main = start(new Intent(context, MainActivity.class));
        // "8 15" gives a time but no title, so saving must fail: the dialog stays open, no alarm
        // is set and the snackbar asks for a title.
        Dialog quickAdd = speak(main, "8 15");
        quickAdd.findViewById(R.id.SpeakTaskSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(quickAdd.isShowing());
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(context.getString(R.string.PleaseAddTaskTitle),
                ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void withoutARecogniserTheMicIsCrossedOutAndOpensTheAboutDialog() {
        MainActivity main = start(new Intent(context, MainActivity.class));
        // About one second of draining and sleeping lets the app finish its recogniser check
        // before the mic icon is read.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        FloatingActionButton mic = main.findViewById(R.id.VoiceTaskBtn);
        assertEquals(2131230956, shadowOf(mic.getDrawable()).getCreatedFromResId());
        mic.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertNotNull(about.findViewById(R.id.AboutAppVersion));
    }

    private PendingIntent reminderOf(int tid) {
        // FLAG_NO_CREATE returns the existing reminder for this task, or null when none is
        // registered.
        return PendingIntent.getBroadcast(context, -tid, new Intent(context, TasksNotificationsReceiver.class), PendingIntent.FLAG_NO_CREATE);
    }

    @Test
    public void theRowTickDeactivatesAndReactivatesTheTaskAndItsAlarm() {
        showAllGroups(context);
        Calendar when = daysFromNow(1, 10);
        int tid = addRow("Dentist", "", when, 0, 0, 6, "0 1");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Registers the reminder the way the app keys it, with the request code -tid, so the tick
        // can find and cancel it.
        am.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(),
                PendingIntent.getBroadcast(context, -tid, new Intent(context, TasksNotificationsReceiver.class), 0));
        RecyclerView list = waitForList(start(new Intent(context, MainActivity.class)));

        rowWithTitle(list, "Dentist").findViewById(R.id.TaskActivate).performClick();
        // The tick marks the task 1 and cancels its alarm.
        assertEquals(1, strikeOf(tid));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // The tick rebinds the row, so the layout is run again before the row is looked up.
        layOut(list);
        rowWithTitle(list, "Dentist").findViewById(R.id.TaskActivate).performClick();
        assertEquals(0, strikeOf(tid));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // Compared by whole minutes, because the stored row keeps only the hour and minute while
        // `when` also carries seconds.
        assertEquals(when.getTimeInMillis() / 60_000, alarm.triggerAtTime / 60_000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(-tid, fired.getIntExtra("TaskID", 0));
        assertEquals(1, fired.getIntExtra("FirstTime", 0));
        assertEquals("Dentist", fired.getStringExtra("TaskTitle"));
    }

    @Test
    public void reactivatingAPastRepeatingTaskSchedulesItsNextOccurrence() {
        showAllGroups(context);
        // 00:00 today is already past. The row is struck and repeats ("3 1"), so reactivating it
        // must schedule 00:00 tomorrow: the same minute count plus 24*60 = 1440.
        Calendar midnight = daysFromNow(0, 0);
        midnight.set(Calendar.MINUTE, 0);
        int tid = addRow("Pills", "", midnight, 0, 1, 6, "3 1");
        RecyclerView list = waitForList(start(new Intent(context, MainActivity.class)));

        rowWithTitle(list, "Pills").findViewById(R.id.TaskActivate).performClick();
        assertEquals(0, strikeOf(tid));
        long next = alarms().getNextScheduledAlarm().triggerAtTime;
        assertEquals(midnight.getTimeInMillis() / 60_000 + 24 * 60, next / 60_000);
    }

    @Test
    public void selectedRowsAreDeletedAfterTheSnackbarConfirmAndTheirAlarmsCancelled() {
        showAllGroups(context);
        Calendar when = daysFromNow(1, 8);
        int gone = addRow("Old errand", "", when, 0, 0, 6, "0 1");
        int kept = addRow("Keep me", "", daysFromNow(1, 9), 0, 0, 6, "0 1");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(),
                PendingIntent.getBroadcast(context, -gone, new Intent(context, TasksNotificationsReceiver.class), 0));
        MainActivity main = start(new Intent(context, MainActivity.class));
        RecyclerView list = waitForList(main);

        // A long press on the add button shows the select button; pressing that puts the rows in
        // selection mode and shows their checkboxes.
        main.findViewById(R.id.AddTaskBtn).performLongClick();
        main.findViewById(R.id.SelTaskBtn).performClick();
        layOut(list);
        CheckBox box = rowWithTitle(list, "Old errand").findViewById(R.id.TaskCheckBox);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setChecked(true);
        main.findViewById(R.id.DelTaskBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar action confirms the deletion; the 400 ms idle lets the posted delete work
        // run.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        assertEquals(-1, strikeOf(gone));
        assertEquals(0, strikeOf(kept));
        // Only the errand had a registered alarm, and deleting it cancels that alarm.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        layOut(list);
        assertNull(rowWithTitle(list, "Old errand"));
        assertNotNull(rowWithTitle(list, "Keep me"));
    }

    @Test
    public void aRowsDeleteButtonDeletesThatTaskEvenIfAnotherIsAddedBeforeTheUndoEnds() {
        showAllGroups(context);
        int gone = addRow("Old errand", "", daysFromNow(1, 8), 0, 0, 6, "0 1");
        int kept = addRow("Keep me", "", daysFromNow(1, 9), 0, 0, 6, "0 1");
        RecyclerView list = waitForList(start(new Intent(context, MainActivity.class)));

        // The delete button starts an undo window. The row added during that window at 07:30
        // tomorrow sorts before the errand, so it shifts list positions. After 3 s the delete must
        // still hit the errand's id, not whatever row now sits at its old position.
        rowWithTitle(list, "Old errand").findViewById(R.id.btnTaskDel).performClick();
        int added = addRow("Early call", "", daysFromNow(1, 7), 0, 0, 6, "0 1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        assertEquals(-1, strikeOf(gone));
        assertEquals(0, strikeOf(kept));
        assertEquals(0, strikeOf(added));
    }

    @Test
    public void editingARowOpensTheEditorWithItsExtras() {
        showAllGroups(context);
        // alarmOrNotif 1 and priority 2 should come back as the NotifOrAlarm and TaskPriority
        // extras.
        int tid = addRow("Call mum", "Sunday", daysFromNow(1, 18), 1, 0, 2, "0 1");
        MainActivity main = start(new Intent(context, MainActivity.class));
        RecyclerView list = waitForList(main);

        View row = rowWithTitle(list, "Call mum");
        row.findViewById(R.id.btnTaskModify).performClick();
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(AddTaskActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(tid, editor.getIntExtra("TaskId", 0));
        assertEquals("Call mum", editor.getStringExtra("TaskTitle"));
        assertEquals("Sunday", editor.getStringExtra("TaskBody"));
        assertEquals("18", editor.getStringExtra("TaskHour"));
        assertEquals(1, editor.getIntExtra("NotifOrAlarm", -1));
        assertEquals(2, editor.getIntExtra("TaskPriority", -1));
        assertEquals(2, editor.getIntExtra("MyTaskKind", -1));
        // FirstPosition carries the row's adapter position.
        assertEquals(list.getChildAdapterPosition(row), editor.getIntExtra("FirstPosition", -1));
    }

    @Test
    public void theAddButtonOpensTheEditorForANewTask() {
        MainActivity main = start(new Intent(context, MainActivity.class));
        main.findViewById(R.id.AddTaskBtn).performClick();
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(AddTaskActivity.class.getName(), editor.getComponent().getClassName());
        // A TaskId of -1 tells the editor to create a task instead of editing one.
        assertEquals(-1, editor.getIntExtra("TaskId", 0));
    }

    @Test
    public void theTaskEditIdOfAnAlarmsShowIntentOpensTheSameEditor() {
        int tid = addRow("Meeting", "", daysFromNow(2, 11), 0, 0, 6, "0 1");
        showAllGroups(context);
        int other = addRow("Gym", "", daysFromNow(2, 12), 0, 0, 6, "0 1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("TaskEditID", tid).putExtra("StopWatchOpen", 0)).setup();
        MainActivity main = controller.get();
        waitForList(main);
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(AddTaskActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(tid, editor.getIntExtra("TaskId", 0));
        assertEquals("Meeting", editor.getStringExtra("TaskTitle"));
        // The activity clears the extra after using it, so the intent no longer names a task.
        assertEquals(0, main.getIntent().getIntExtra("TaskEditID", 0));

        // The show intent of a ringing alarm reaches the running list as a new intent.
        controller.pause().newIntent(new Intent(context, MainActivity.class).putExtra("TaskEditID", other)).resume();
        assertEquals("Gym", shadowOf(main).getNextStartedActivity().getStringExtra("TaskTitle"));
    }

    @Test
    public void searchKeepsOnlyTheMatchingRows() {
        addRow("Buy milk", "", daysFromNow(1, 8), 0, 0, 6, "0 1");
        addRow("Wash car", "", daysFromNow(5, 8), 0, 0, 6, "0 1");
        MainActivity main = start(new Intent(context, MainActivity.class));
        RecyclerView list = waitForList(main);
        ((SearchView) main.findViewById(R.id.TaskSearch)).setQuery("milk", false);
        layOut(list);

        assertTrue(rowWithTitle(list, "Buy milk").findViewById(R.id.TaskCardView).getHeight() > 0);
        assertEquals(0, rowWithTitle(list, "Wash car").findViewById(R.id.TaskCardView).getHeight());
    }

    @Test
    public void aTaskAddedElsewhereShowsUpWhenTheListResumes() {
        showAllGroups(context);
        addRow("First", "", daysFromNow(1, 8), 0, 0, 6, "0 1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class)).setup();
        RecyclerView list = waitForList(controller.get());
        controller.pause().stop();

        // As the editor leaves it after saving a new task.
        int tid = addRow("Second", "", daysFromNow(1, 9), 0, 0, 6, "0 1");
        // The same two static fields the editor sets; the resume below reloads the list with them
        // in place.
        AppSettings.AlarmStateHolder.colorBackground = 1;
        AppSettings.AlarmStateHolder.anchorIndex = tid;
        controller.restart().resume();
        layOut(list);

        List<String> rows = rows(list);
        // Both tasks fall tomorrow, so the Tomorrow header counts 2 and lists them in time order,
        // 08:30 then 09:30.
        int header = rows.indexOf("#" + context.getString(R.string.Tomorrow) + " (2)");
        assertEquals("First", rows.get(header + 1));
        assertEquals("Second", rows.get(header + 2));
    }

    @Test
    public void notesGoFirstNextSevenDaysToThisWeekAndCollapsedGroupsOpenOnATap() {
        // A note with year 0 and strike 1 goes to the first group. Three days ahead falls in This
        // week and ten days ahead in Later.
        Calendar noYear = daysFromNow(0, 12);
        noYear.set(Calendar.YEAR, 0);
        addRow("A note", "", noYear, 2, 1, 6, "0 1");
        addRow("In three days", "", daysFromNow(3, 8), 0, 0, 6, "0 1");
        addRow("In ten days", "", daysFromNow(10, 8), 0, 0, 6, "0 1");
        RecyclerView list = waitForList(start(new Intent(context, MainActivity.class)));

        // Every group starts collapsed: only the headers with their counts show.
        List<String> rows = rows(list);
        // No group flags are set, so only the five headers are attached.
        assertEquals(5, rows.size());
        assertTrue(rows.get(0).endsWith("(1)"));
        assertTrue(rows.get(3).startsWith("#" + context.getString(R.string.ThisWeek)) && rows.get(3).endsWith("(1)"));
        assertTrue(rows.get(4).startsWith("#" + context.getString(R.string.Later)) && rows.get(4).endsWith("(1)"));

        // Group 3 is opened first because opening group 0 inserts the note row and shifts later
        // indices. Afterwards the rows run: Done header, note, Today, Tomorrow, This week, "In
        // three days", Later.
        list.getChildAt(3).performClick();
        list.getChildAt(0).performClick();
        layOut(list);
        rows = rows(list);
        assertEquals("A note", rows.get(1));
        assertEquals("In three days", rows.get(5));
        // Opening a group stores its flag, so it stays open on the next start.
        assertTrue(PreferenceStore.getBoolean2(context, "ShowTaskWeek", false));
        assertTrue(PreferenceStore.getBoolean2(context, "ShowTaskPassed", false));
    }

    @Test
    public void theMenuIconListsAboutTheGuideAndTheReliabilityTips() {
        MainActivity main = start(new Intent(context, MainActivity.class));
        main.findViewById(R.id.AppMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(3, menu.getMenu().size());
        // Item id 3 opens the reliability tips; item id 1 shows the About dialog.
        menu.getMenu().performIdentifierAction(3, 0);
        assertEquals(ReliabilityTipsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu.getMenu().performIdentifierAction(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.AboutAppVersion));
    }

    /** Taps the About dialog's rate button and e-mail label; returns the two started intents. */
    private static Intent[] rateAndMail(Activity activity) {
        // Draining shows the dialog. getNextStartedActivity removes each intent it returns, so the
        // rate intent must be taken before the mail label is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog about = ShadowDialog.getLatestDialog();
        about.findViewById(R.id.RateLink).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        about.findViewById(R.id.SendEmail).performClick();
        return new Intent[]{rate, shadowOf(activity).getNextStartedActivity()};
    }

    @Test
    public void theMenusAboutRatesAndMailsAsTheSettingsAboutDoes() {
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(context, PreferencesActivity.class)).setup().get();
        prefs.findViewById(R.id.AboutPreference).performClick();
        Intent[] expected = rateAndMail(prefs);

        MainActivity main = start(new Intent(context, MainActivity.class));
        main.findViewById(R.id.AppMenu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        Intent[] started = rateAndMail(main);

        // toUri(0) covers the action, data, component and simple extras of the rate intent.
        assertEquals(expected[0].toUri(0), started[0].toUri(0));
        // The mail goes through a chooser, so its title and the wrapped mail intent are compared
        // instead of the chooser itself.
        assertEquals(Intent.ACTION_CHOOSER, started[1].getAction());
        assertEquals(expected[1].getCharSequenceExtra(Intent.EXTRA_TITLE), started[1].getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent expectedMail = expected[1].getParcelableExtra(Intent.EXTRA_INTENT);
        Intent mail = started[1].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(expectedMail.toUri(0), mail.toUri(0));
        // toUri does not encode array extras, so the recipient arrays are compared on their own.
        assertArrayEquals(expectedMail.getStringArrayExtra(Intent.EXTRA_EMAIL), mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void aPendingChangeBacksTheDatabaseUpOnResumeWhenAutoBackupIsOn() {
        addRow("Backed up", "", daysFromNow(1, 8), 0, 0, 6, "0 1");
        PreferenceStore.putBoolean2(context, "AutoBackupCheckState", true);
        // Backup location 1 puts the copy under the app's external files directory, the path
        // checked below.
        PreferenceStore.putInt2(context, "BackupLocationPostion", 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class)).setup();
        waitForList(controller.get());
        controller.pause();
        // Setting the flag while paused makes the next resume start a backup.
        MainActivity.AppState.pendingFlag = 1;
        controller.resume();

        File copy = new File(context.getExternalFilesDir(null), "EvriBexBackup/milleniumappsbackup.db");
        // The copy is written off the main thread, so the test polls for up to about 2 s.
        for (int i = 0; i < 200 && !copy.exists(); i++) {
            sleep(10);
        }
        assertTrue(copy.length() > 0);
        // The flag is cleared once the backup has run.
        assertEquals(0, MainActivity.AppState.pendingFlag);
    }
}
