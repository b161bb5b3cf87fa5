package com.evribex.tasksfreemillenium;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * The alarm screen that every alarm and reminder route opens. It shows the task over the lock
 * screen and snoozes, edits or dismisses it, from its own buttons or from the notification's
 * (DismissAction 1, 2, 3).
 */
public class TaskAlarm extends AppCompatActivity {

    /**
     * The TaskID extra is the row's Tid negated. -taskID is the Tid used for the row, the
     * notification id and the snooze request code.
     */
    private int taskID;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowWhenLocked and setTurnScreenOn exist from API 27. Older releases need the window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // The alarm receivers keep the wake lock after a screen-off hand-off; the screen is on now.
        AlarmScheduler.releaseWakeLock();
        Intent intent = getIntent();
        taskID = intent.getIntExtra("TaskID", 0);
        int dismissAction = intent.getIntExtra("DismissAction", 0);
        // A notification button: act on it without showing a layout. onAction finishes the screen.
        if (dismissAction != 0) {
            onAction(dismissAction);
            return;
        }
        setContentView(R.layout.task_alarm);
        int taskKind = intent.getIntExtra("TaskKind", 0);
        // Only on first creation. After a configuration change the ring has already been started,
        // and the intent keeps the volumes recorded the first time.
        if (taskKind == 0 && intent.getIntExtra("IsFullScreen", 0) != 1 && savedInstanceState == null) {
            // Opened directly (app in front, or before API 29): the alarm rings through
            // TaskNotifService. The volumes are kept in the intent, as the service passes them.
            AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            intent.putExtra("InitialAlarm", audio.getStreamVolume(AudioManager.STREAM_ALARM));
            intent.putExtra("InitialMusic", audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            intent.putExtra("InitialSystem", audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
            Intent ringIntent = new Intent(this, TaskNotifService.class);
            // The service gets the task's extras and the three recorded volumes.
            ringIntent.putExtras(intent);
            // StartPlyer 1 starts the ring, and onAction sends 2 to stop it.
            ringIntent.putExtra("StartPlyer", 1);
            // From API 26 a service started this way must call startForeground, or the system
            // stops the app.
            ContextCompat.startForegroundService(this, ringIntent);
        }
        showTask(intent, taskKind);
    }

    private void showTask(Intent intent, int taskKind) {
        TextView titleView = (TextView) findViewById(R.id.TaskTitle);
        TextView bodyView = (TextView) findViewById(R.id.TaskBody);
        TextClock timeView = (TextClock) findViewById(R.id.TimeDisplay);
        titleView.setText(intent.getStringExtra("TaskTitle"));
        bodyView.setText(intent.getStringExtra("TaskBody"));
        // TimeFormat true means 24-hour. Both patterns are set so the clock ignores the system's
        // 12/24 setting.
        String format = PreferenceStore.getBoolean2(this, "TimeFormat", true) ? "HH:mm" : "h:mm aaa";
        timeView.setFormat24Hour(format);
        timeView.setFormat12Hour(format);
        // Same theme keys and arrays as the alarm notification.
        TypedArray backgrounds = getResources().obtainTypedArray(R.array.BackgroundColor2);
        findViewById(R.id.TaskAlarmLayout).setBackgroundResource(backgrounds.getResourceId(
                PreferenceStore.getInt2(this, "BackGround", 13), R.drawable.background_1));
        backgrounds.recycle();
        TypedArray colors = getResources().obtainTypedArray(R.array.TextColors);
        int titleColor = ContextCompat.getColor(this, colors.getResourceId(
                PreferenceStore.getInt2(this, "TitlesColor", 20), R.color.TitlesColors));
        int textColor = ContextCompat.getColor(this, colors.getResourceId(
                PreferenceStore.getInt2(this, "TextColor", 0), R.color.TitlesColors));
        colors.recycle();
        titleView.setTextColor(titleColor);
        timeView.setTextColor(titleColor);
        bodyView.setTextColor(textColor);
        View snoozeButton = findViewById(R.id.btnSnoozeTask);
        // A reminder (TaskKind 1) has nothing ringing to snooze.
        if (taskKind == 1)
            snoozeButton.setVisibility(View.GONE);
        snoozeButton.setOnClickListener(v -> onAction(1));
        findViewById(R.id.btnEditTask).setOnClickListener(v -> onAction(2));
        findViewById(R.id.btnDismissTask).setOnClickListener(v -> onAction(3));
    }

    /**
     * 1 snooze, 2 edit, 3 dismiss; each stops the ringing first and closes the screen.
     */
    private void onAction(int action) {
        // Sent only while the service runs, so dismissing a silent reminder does not start the
        // service.
        if (TaskNotifService.isRunning) {
            Intent stopIntent = new Intent(this, TaskNotifService.class);
            stopIntent.putExtra("TaskID", taskID);
            stopIntent.putExtra("StartPlyer", 2);
            startService(stopIntent);
        }
        // Runs for every action. Volumes left at -1 are skipped, as on routes that never recorded
        // them.
        restoreVolumes();
        if (action == 1) {
            snoozeTask();
        } else if (action == 2) {
            Intent editIntent = new Intent(this, MainActivity.class);
            editIntent.putExtra("TaskEditID", -taskID);
            editIntent.putExtra("StopWatchOpen", 0);
            // SINGLE_TOP hands the intent to a MainActivity already on top through onNewIntent.
            editIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(editIntent);
        } else {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(-taskID);
            // A snooze, from this screen or from the end of the ring, is called off, and a one-off
            // alarm (Repeat 0) is done.
            ((AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(
                    getApplicationContext(), -taskID, new Intent(this, TasksSnoozeReceiver.class),
                    PendingIntent.FLAG_IMMUTABLE));
            // A time of 0 means no snooze is pending, so nothing is re-armed after a reboot.
            ContentValues values = new ContentValues();
            values.put("TaskSnoozeTimeMillis", 0);
            // Repeat defaults to -1, so an intent without it never strikes the task.
            if (getIntent().getIntExtra("Repeat", -1) == 0)
                values.put("TaskStrike", 1);
            updateTask(values);
            // The open list reloads on resume.
            AppSettings.AlarmStateHolder.colorText = 1;
        }
        // Every action ends the screen, including a notification button that never showed a
        // layout.
        finish();
    }

    private void restoreVolumes() {
        AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int[] streams = {AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM};
        String[] keys = {"InitialAlarm", "InitialMusic", "InitialSystem"};
        for (int i = 0; i < streams.length; i++) {
            // -1 means the volume was not known.
            int volume = getIntent().getIntExtra(keys[i], -1);
            if (volume > -1) {
                try {
                    // Flags 0 show no volume UI. setStreamVolume can throw, for example a
                    // SecurityException under Do Not Disturb, and that stream is then left as it
                    // is.
                    audio.setStreamVolume(streams[i], volume, 0);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Rings the task again through TasksSnoozeReceiver after TaskSnoozeHour:TaskSnoozeMinute,
     * under request code +Tid, and stores the time for re-arming after a reboot.
     */
    private void snoozeTask() {
        int snoozeHours = PreferenceStore.getInt2(getApplicationContext(), "TaskSnoozeHour", 0);
        int snoozeMinutes = PreferenceStore.getInt2(getApplicationContext(), "TaskSnoozeMinute", 5);
        // Long arithmetic. The defaults, 0 h 5 min, give 300 * 1000 = 300000 ms; 1 h 30 min gives
        // 5400000 ms.
        long snoozeTime = System.currentTimeMillis() + (snoozeHours * 3600L + snoozeMinutes * 60L) * 1000;
        Intent snoozeIntent = new Intent(this, TasksSnoozeReceiver.class);
        snoozeIntent.putExtras(getIntent());
        // The snoozed intent carries the task's data but not the button action that led here.
        snoozeIntent.removeExtra("DismissAction");
        // The dismiss path cancels this alarm with an equal PendingIntent: same request code and
        // receiver class, since extras are not compared. Keep both in step. FLAG_UPDATE_CURRENT
        // replaces the extras of a snooze already set.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), -taskID,
                snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // As everywhere else: the show intent opens the task in MainActivity for editing.
        Intent showIntent = new Intent(this, MainActivity.class);
        showIntent.putExtra("TaskEditID", -taskID);
        showIntent.putExtra("StopWatchOpen", 0);
        showIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent showPendingIntent = PendingIntent.getActivity(this, -taskID, showIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setAlarmClock fires on time even in Doze and shows in the system's next-alarm display.
        // Tapping that display opens showPendingIntent.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(snoozeTime, showPendingIntent), pendingIntent);
        ContentValues values = new ContentValues();
        values.put("TaskSnoozeTimeMillis", snoozeTime);
        updateTask(values);
    }

    /** Writes these values to this task's row of Taches. */
    private void updateTask(ContentValues values) {
        // Opened and closed for each write. The where clause takes the positive Tid.
        AlarmDatabaseHelper tasksHelper = new AlarmDatabaseHelper(this);
        tasksHelper.getWritableDatabase().update("Taches", values, "Tid=?",
                new String[]{String.valueOf(-taskID)});
        tasksHelper.close();
    }
}
