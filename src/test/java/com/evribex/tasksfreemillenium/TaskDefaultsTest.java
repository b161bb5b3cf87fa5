/*
 * Runs Robolectric tests of the screen that edits the defaults for new tasks, stored in the
 * "TasksPreferences" SharedPreferences. Each test opens TaskDefaultProfile through openProfile,
 * changes its views, and closes it with back. It then reads the stored keys, or opens the code
 * that uses them: AddTaskActivity for a new task, GoogleNowActivity given a create-note intent, or
 * TaskNotifService ringing a task. Fields edited in dialogs are reached through clickForDialog.
 * Durations are checked in the units the code stores them, for example a two-minute ring stored as
 * 120000 milliseconds.
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.database.Cursor;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The defaults for new tasks (TaskDefaultProfile, opened from the settings) as the user edits
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDefaultsTest {

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; a fresh instance is read on each call so the assertions see what
        // the screen stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("TasksPreferences", 0);
    }

    private static TaskDefaultProfile openProfile() {
        // setup() takes the screen through create, start and resume.
        TaskDefaultProfile profile = Robolectric.buildActivity(TaskDefaultProfile.class,
                new Intent(RuntimeEnvironment.getApplication(), TaskDefaultProfile.class)).setup().get();
        // Runs the tasks posted to the main thread during startup before any view is touched.
        shadowOf(Looper.getMainLooper()).idle();
        return profile;
    }

    /**
     * Returns the dialog shown most recently, so a click that opens no dialog yields an earlier
     * one.
     */
    private static Dialog clickForDialog(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle(); // lets a closing dialog finish first
        activity.findViewById(id).performClick();
        // Idling here lets the dialog finish showing before its fields are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void savedDefaultsAreStoredUnderTheKeysTheirReadersUse() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage read access is granted before the screen opens, so the screen starts with it
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TaskDefaultProfile profile = openProfile();
        // A ring duration stored in minutes (the default 5) is turned into milliseconds.
        assertEquals(300000, prefs().getInt("TaskRingDurationPosition", 0));

        ((EditText) profile.findViewById(R.id.TaskTitle)).setText("Water the plants");
        ((EditText) profile.findViewById(R.id.TaskBody)).setText("Balcony");
        // Choosing the alarm radio is stored as AlarmOrNotif 1.
        profile.findViewById(R.id.radioAlarm).performClick();
        profile.findViewById(R.id.AlarmAtOrInBtn).performClick(); // delay -> at a time
        // Each box is clicked once to toggle it. Force sound starts on and ends off, while the
        // others start off and end on, as the assertions show.
        for (int id : new int[]{R.id.SoundCheckBoxTask, R.id.VibrateCheckBoxTask, R.id.CheckReadTask,
                R.id.checkBoxVolumeUp, R.id.CheckTaskForceSnd, R.id.CheckAutoDelete}) {
            profile.findViewById(id).performClick();
        }
        ((Spinner) profile.findViewById(R.id.SpinnerRepeat)).setSelection(3);
        // Idling delivers the repeat spinner's selection callback before the repeat count is set.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) profile.findViewById(R.id.SpinnerRepeatNumber)).setSelection(1);
        ((Spinner) profile.findViewById(R.id.TaskSelectVibrDuration)).setSelection(2);
        // Idling again delivers the count and vibration selections before the dialogs are opened.
        shadowOf(Looper.getMainLooper()).idle();

        // The snooze dialog's minute field "01" and second field "30" are stored as TaskSnoozeHour
        // 1 and TaskSnoozeMinute 30.
        Dialog snooze = clickForDialog(profile, R.id.SnoozeSelRingDurLay);
        ((EditText) snooze.findViewById(R.id.TimerMin)).setText("01");
        ((EditText) snooze.findViewById(R.id.TimerSec)).setText("30");
        // Typing 00:02:00 into the ring dialog gives 2 × 60 × 1000 = 120000 ms.
        Dialog ring = clickForDialog(profile, R.id.AlarmSelRingDurLay);
        ((EditText) ring.findViewById(R.id.TimerHours)).setText("00");
        ((EditText) ring.findViewById(R.id.TimerMin)).setText("02");
        ((EditText) ring.findViewById(R.id.TimerSec)).setText("00");
        // The volume is stored, as the string "80", once the positive button is clicked.
        AlertDialog volume = (AlertDialog) clickForDialog(profile, R.id.AlarmSelectRingVolume);
        ((SeekBar) volume.findViewById(R.id.VolumeSeekBar)).setProgress(80);
        volume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The ringtone's long press opens the system picker; its answer is the default sound.
        profile.findViewById(R.id.TaskSelectRingtone).performLongClick();
        // The picker's reply is delivered by hand with an internal media URI.
        ShadowActivity shadow = shadowOf(profile);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri ringtone = Uri.parse("content://media/internal/audio/media/12");
        shadow.receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
        // Leaving with back is the point after which every value below is checked.
        profile.onBackPressed();

        SharedPreferences p = prefs();
        assertEquals("Water the plants", p.getString("TaskTitle", null));
        assertEquals("Balcony", p.getString("TaskBody", null));
        assertEquals(1, p.getInt("AlarmOrNotif", -1));
        assertEquals(1, p.getInt("TaskTimeCheckState", -1));
        // Switching to "at a time" makes the stored delay hour equal the stored hour.
        assertEquals(p.getString("TaskHour", null), p.getString("TaskInHour", null));
        assertEquals(1, p.getInt("SoundCheckBox", -1));
        assertEquals(1, p.getInt("VibrateCheckBox", -1));
        assertTrue(p.getBoolean("ReadTask", false));
        assertTrue(p.getBoolean("IncreasingVolume", false));
        assertFalse(p.getBoolean("TaskForceSound", true));
        assertTrue(p.getBoolean("AutoDeleteTaskState", false));
        assertEquals(3, p.getInt("SpinnerRepeat", -1));
        assertEquals(1, p.getInt("SpinnerRepeatNumb", -1));
        assertEquals(2, p.getInt("TaskVibrDuraPosition", -1));
        assertEquals(1, p.getInt("TaskSnoozeHour", -1));
        assertEquals(30, p.getInt("TaskSnoozeMinute", -1));
        assertEquals(120000, p.getInt("TaskRingDurationPosition", -1));
        assertEquals("80", p.getString("AlarmVolValue", null));
        // The picked URI is stored as text, and the ring type becomes 1.
        assertEquals(ringtone.toString(), p.getString("TaskRingPath", null));
        assertEquals(1, p.getInt("TaskRingType", -1));
    }

    @Test
    public void aStoredRepeatAndItsCountShowAndStayWhenTheProfileIsReopened() {
        TaskDefaultProfile profile = openProfile();
        ((Spinner) profile.findViewById(R.id.SpinnerRepeat)).setSelection(1);
        // Idling after each selection runs its callback before the next change, the same order a
        // user's taps would produce.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) profile.findViewById(R.id.SpinnerRepeatNumber)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Back stores the two choices before the profile is opened again.
        profile.onBackPressed();

        TaskDefaultProfile reopened = openProfile();
        // The reopened profile must show the stored positions, and showing them must not overwrite
        // the stored values.
        assertEquals(1, ((Spinner) reopened.findViewById(R.id.SpinnerRepeat)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) reopened.findViewById(R.id.SpinnerRepeatNumber)).getSelectedItemPosition());
        assertEquals(1, prefs().getInt("SpinnerRepeat", -1));
        assertEquals(1, prefs().getInt("SpinnerRepeatNumb", -1));
    }

    @Test
    public void aSpokenZeroDelayShowsTwoMinuteDigitsAndTheModeToggles() {
        TaskDefaultProfile profile = openProfile();
        profile.findViewById(R.id.SetVoiceAlarm).performClick();
        ShadowActivity shadow = shadowOf(profile);
        // The microphone button starts speech recognition for a result; its reply is delivered by
        // hand.
        Intent speech = shadow.getNextStartedActivityForResult().intent;
        ArrayList<String> heard = new ArrayList<>();
        // A spoken delay of zero hours and zero minutes.
        heard.add("0 0");
        shadow.receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        TextView minutes = profile.findViewById(R.id.AlarmTimeMinutes);
        // A zero delay is shown as "01" minutes.
        assertEquals("01", minutes.getText().toString());
        profile.findViewById(R.id.AlarmAtOrInBtn).performClick(); // delay -> at a time
        profile.findViewById(R.id.AlarmAtOrInBtn).performClick(); // and back
        // Toggling to "at a time" and back must keep the "01" shown.
        assertEquals("01", minutes.getText().toString());
    }

    @Test
    public void outOfRangeDigitsInTheDurationFieldsAreCutToTheirFirstDigit() {
        TaskDefaultProfile profile = openProfile();
        Dialog ring = clickForDialog(profile, R.id.AlarmSelRingDurLay);
        EditText minutes = ring.findViewById(R.id.TimerMin);
        EditText seconds = ring.findViewById(R.id.TimerSec);
        // 75 minutes is out of range, so only its first digit, "7", stays.
        minutes.setText("75");
        assertEquals("7", minutes.getText().toString());
        // 90 seconds is out of range, so only its first digit, "9", stays; the valid "45" then
        // replaces it.
        seconds.setText("90");
        assertEquals("9", seconds.getText().toString());
        seconds.setText("45");
        // 7 minutes 45 seconds is 465 seconds, stored as 465000 ms while the dialog is still open,
        // with no confirm step.
        assertEquals((7 * 60 + 45) * 1000, prefs().getInt("TaskRingDurationPosition", -1));
    }

    @Test
    public void aNewTaskAndAnAssistantNoteStartFromTheDefaults() {
        TaskDefaultProfile profile = openProfile();
        ((EditText) profile.findViewById(R.id.TaskTitle)).setText("Daily check");
        profile.findViewById(R.id.radioAlarm).performClick();
        for (int id : new int[]{R.id.SoundCheckBoxTask, R.id.VibrateCheckBoxTask, R.id.CheckReadTask}) {
            profile.findViewById(id).performClick();
        }
        ((Spinner) profile.findViewById(R.id.SpinnerRepeat)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Back stores the defaults before a new task is opened.
        profile.onBackPressed();

        AddTaskActivity task = Robolectric.buildActivity(AddTaskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddTaskActivity.class).putExtra("TaskId", -1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Daily check", ((EditText) task.findViewById(R.id.TaskTitle)).getText().toString());
        assertTrue(((RadioButton) task.findViewById(R.id.radioAlarm)).isChecked());
        assertTrue(((CheckedTextView) task.findViewById(R.id.VibrateCheckBoxTask)).isChecked());
        assertTrue(((CheckedTextView) task.findViewById(R.id.CheckReadTask)).isChecked());
        assertEquals(2, ((Spinner) task.findViewById(R.id.SpinnerRepeat)).getSelectedItemPosition());

        Intent note = new Intent("com.google.android.gms.actions.CREATE_NOTE").setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Buy stamps");
        // The query follows setup without idling, so the note row must already be inserted by
        // then.
        Robolectric.buildActivity(GoogleNowActivity.class, note).setup();
        try (Cursor row = new AlarmDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT TaskTitle, TaskSoundCheck, TaskVibrateCheck, Repeating FROM Taches", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Buy stamps", row.getString(0));
            // The assistant note takes the sound, vibration and repeat defaults chosen above.
            assertEquals("1", row.getString(1));
            assertEquals("1", row.getString(2));
            assertEquals("2", row.getString(3));
        }
    }

    @Test
    public void theRingingServiceSnoozesWithTheDefaultRingAndSnoozeTimes() {
        Application app = RuntimeEnvironment.getApplication();
        // A ring duration of 120000 ms and a snooze of 1 hour 30 minutes.
        PreferenceStore.putInt2(app, "TaskRingDurationPosition", 120000);
        PreferenceStore.putInt2(app, "TaskSnoozeHour", 1);
        PreferenceStore.putInt2(app, "TaskSnoozeMinute", 30);
        // Starts the ringing path for a type-0 task; the ringtone "0" with ring type "1" are fixed
        // test inputs.
        Intent ring = new Intent(app, TaskNotifService.class).putExtra("StartPlyer", 1)
                .putExtra("TaskID", -5).putExtra("TaskTitle", "Wake up").putExtra("TaskBody", "")
                .putExtra("TaskRingtone", "0").putExtra("TaskRingType", "1").putExtra("TaskKind", 0);
        Robolectric.buildService(TaskNotifService.class, ring).create().startCommand(0, 1);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // At 119 seconds the ring is still within its two minutes, so no snooze is scheduled yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119)); // still ringing
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At 120 seconds the ring ends and a snooze alarm appears.
        ShadowAlarmManager.ScheduledAlarm snooze = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(TasksSnoozeReceiver.class.getName(),
                shadowOf(snooze.operation).getSavedIntent().getComponent().getClassName());
        // 1 hour 30 minutes is 90 × 60000 ms after the current fake time, allowed 5 seconds either
        // way.
        assertEquals(System.currentTimeMillis() + 90 * 60000, snooze.triggerAtTime, 5000);
    }
}
