/*
 * Handles a task alarm broadcast. It holds a wake lock, reads the task fields from the intent
 * extras, and stops early when there is no title. When "RepeatSeconds" is positive it starts
 * RepeatingTasksAlarmService. Repeat modes 4 and 5 skip the alarm on certain days. Otherwise it
 * builds a TaskAlarm activity intent carrying the task data and hands it to scheduleTaskAlarm. The
 * alarmPending field decides at the end whether the wake lock is released or left held.
 */
package com.evribex.tasksfreemillenium;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Objects;

public class TasksAlarmsReceiver extends BroadcastReceiver {

    /**
     * Set to 1 after a task alarm is handed off while the screen is not interactive. At the end of
     * onReceive, 0 releases the wake lock and 1 keeps it, and the field is then reset to 0.
     */
    private int alarmPending = 0;

    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private void scheduleAlarm(Context context, AlarmManager alarmManager, long triggerAtMillis, PendingIntent operation, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Callers pass the negated task id, so a task id of 7 arrives as -7 and is used here
            // as request code 7 again.
            if (requestCode < 0) {
                requestCode = -requestCode;
            }
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("TaskEditID", requestCode);
            intent.putExtra("StopWatchOpen", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // On Lollipop and later an alarm clock is set, with a MainActivity intent carrying
            // "TaskEditID" as the show intent. The given operation fires at triggerAtMillis.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, pendingIntent), operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }
    }

    private boolean isScreenInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Always false below API 29, so older devices treat the screen as off whatever its real
        // state.
        return Build.VERSION.SDK_INT >= 29 && powerManager.isInteractive();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private BaseBundle getExtrasBundle(Intent intent) {
        return intent.getExtras();
    }

    @SuppressLint("NewApi")
    private int getIntExtra(Bundle extras, BaseBundle bundle, boolean isLollipop, String key) {
        // Both branches read the same extras. A missing key yields 0, and a null extras object
        // throws a NullPointerException that onReceive catches.
        return isLollipop ? bundle.getInt(key) : extras.getInt(key);
    }

    @SuppressLint("NewApi")
    private long getLongExtra(Bundle extras, BaseBundle bundle, boolean isLollipop, String key) {
        return isLollipop ? bundle.getLong(key, 0) : extras.getLong(key, 0);
    }

    @SuppressLint("NewApi")
    private String getStringExtra(Bundle extras, BaseBundle bundle, boolean isLollipop, String key) {
        try {
            // A failure while reading the string, including null extras, is turned into null,
            // which onReceive treats as no title.
            return isLollipop ? bundle.getString(key) : extras.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    private void scheduleTaskAlarm(Context context, AlarmManager alarmManager, long onRepeatTime, Intent alarmIntent, PendingIntent pendingAlarmIntent, int taskID, boolean isScreenOn) {
        if (Build.VERSION.SDK_INT >= 29) {
            // On API 29 and later, TaskNotifService is started in the foreground with all the
            // alarm extras, unless the screen is interactive and night mode is enabled. In that
            // case the alarm is scheduled instead.
            if (!isScreenOn || !ThemeUtils.isNightModeEnabled()) {
                 Intent startServiceIntent = new Intent(context, TaskNotifService.class);
                 startServiceIntent.putExtra("StartPlyer", 1);
                 Bundle extras = alarmIntent.getExtras();
                 // Missing extras throw a NullPointerException, which is caught in onReceive.
                 Objects.requireNonNull(extras);
                 startServiceIntent.putExtras(extras);
                 ContextCompat.startForegroundService(context, startServiceIntent);
            } else {
                try {
                    // onRepeatTime is the current time, so the alarm clock fires straight away.
                    scheduleAlarm(context, alarmManager, onRepeatTime, pendingAlarmIntent, -taskID);
                } catch (Exception ignored) {}
            }
        } else {
            scheduleAlarm(context, alarmManager, onRepeatTime, pendingAlarmIntent, -taskID);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // Taken before any work. Each exit path below goes through the alarmPending check or
            // an explicit release.
            AlarmScheduler.acquireWakeLock(context);
            long currentTimeMillis = System.currentTimeMillis();
            boolean isLollipopOrLater = this.isLollipopOrLater();
            Bundle extras = intent.getExtras();
            try {
                BaseBundle extrasBundle = null;
                if (isLollipopOrLater) {
                    extrasBundle = this.getExtrasBundle(intent);
                }
                String taskTitle = this.getStringExtra(extras, extrasBundle, isLollipopOrLater, "TaskTitle");
                // Without a title nothing is scheduled and the wake lock is released at once.
                if (taskTitle == null) {
                    AlarmScheduler.releaseWakeLock();
                    return;
                }
                try {
                    context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                } catch (Exception ignored) {}
                int taskId = this.getIntExtra(extras, extrasBundle, isLollipopOrLater, "TaskID");
                int repeatCase = this.getIntExtra(extras, extrasBundle, isLollipopOrLater, "Repeat");
                int weekDayCheck = 0;
                Calendar calendar = Calendar.getInstance();
                // The day of the week (Calendar.SUNDAY is 1, SATURDAY is 7) is read only for
                // repeat modes 4 and 5 and is 0 otherwise.
                if (repeatCase == 4 || repeatCase == 5) {
                    weekDayCheck = calendar.get(Calendar.DAY_OF_WEEK);
                }
                String taskBody = this.getStringExtra(extras, extrasBundle, isLollipopOrLater, "TaskBody");
                int ringstate = this.getIntExtra(extras, extrasBundle, isLollipopOrLater, "RingState");
                int soundCheck = this.getIntExtra(extras, extrasBundle, isLollipopOrLater, "SoundCheckCase");
                int vibrateCheck = this.getIntExtra(extras, extrasBundle, isLollipopOrLater, "VibrateCheckCase");
                int taskPriority = this.getIntExtra(extras, extrasBundle, isLollipopOrLater, "TaskPriority");
                long repeatAt = this.getLongExtra(extras, extrasBundle, isLollipopOrLater, "RepeatSeconds");
                // The repeating-task service is started with the current time and all original
                // extras. This happens before the day filter below, so it also runs on skipped
                // days.
                if (repeatAt > 0) {
                    Intent serviceIntent = new Intent(context, RepeatingTasksAlarmService.class);
                    serviceIntent.putExtra("CurrentTaskTime", currentTimeMillis);
                    Objects.requireNonNull(extras);
                    serviceIntent.putExtras(extras);
                    ContextCompat.startForegroundService(context, serviceIntent);
                }
                int firstTimeCheck = this.getIntExtra(extras, extrasBundle, isLollipopOrLater, "FirstTime");
                // Unless "FirstTime" is 1, mode 4 skips Saturday and Sunday, and mode 5 skips
                // Monday through Friday. For example, mode 4 firing on a Saturday (7) returns here
                // without an alarm.
                if (
                    firstTimeCheck != 1
                    && (repeatCase == 4 || repeatCase == 5)
                    && (
                            (repeatCase == 4 && (weekDayCheck == 1 || weekDayCheck == 7))
                            || (repeatCase == 5 && weekDayCheck != 1 && weekDayCheck != 7)
                    )
                ) {
                    if (this.alarmPending == 0) {
                        AlarmScheduler.releaseWakeLock();
                    }
                    this.alarmPending = 0;
                    return;
                }
                Uri ringtoneUri = null;
                String customRingtone = this.getStringExtra(extras, extrasBundle, isLollipopOrLater, "TaskRingtone");
                // A ringtone URI is parsed only when RingState is 1 and the value is longer than
                // one character.
                if (
                    ringstate == 1
                    && customRingtone != null
                    && customRingtone.length() > 1
                ) {
                    try {
                        ringtoneUri = Uri.parse(customRingtone);
                    } catch (Exception ignored) {
                        ringtoneUri = null;
                    }
                }
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context, TaskAlarm.class);
                String ringPath = null;
                String ringType = null;
                if (ringtoneUri != null) {
                    ringPath = ringtoneUri.toString();
                    ringType = this.getStringExtra(extras, extrasBundle, isLollipopOrLater, "TaskRingType");
                } else if (customRingtone != null && customRingtone.length() == 1) {
                    ringPath = customRingtone;
                    ringType = this.getStringExtra(extras, extrasBundle, isLollipopOrLater, "TaskRingType");
                }
                alarmIntent.putExtra("RingState", ringstate);
                alarmIntent.putExtra("TaskTitle", taskTitle);
                alarmIntent.putExtra("TaskBody", taskBody);
                alarmIntent.putExtra("TaskRingtone", ringPath);
                alarmIntent.putExtra("SoundCheckCase", soundCheck);
                alarmIntent.putExtra("VibrateCheckCase", vibrateCheck);
                alarmIntent.putExtra("TaskRingType", ringType);
                alarmIntent.putExtra("Repeat", repeatCase);
                alarmIntent.putExtra("TaskID", taskId);
                alarmIntent.putExtra("TaskPriority", taskPriority);
                alarmIntent.putExtra("TaskKind", 0);
                alarmIntent.addFlags(335544320);
                // The task id is used as the request code, so with FLAG_UPDATE_CURRENT a later
                // alarm for the same task replaces this PendingIntent's extras.
                PendingIntent pendingAlarmIntent = PendingIntent.getActivity(context, taskId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                boolean isScreenOn = isScreenInteractive(context);
                long onRepeatTime = System.currentTimeMillis();
                this.scheduleTaskAlarm(context, alarmManager, onRepeatTime, alarmIntent, pendingAlarmIntent, taskId, isScreenOn);
                this.alarmPending = 1;
                // With the screen interactive the wake lock is not needed after hand-off, so it is
                // released at the end.
                if (isScreenOn) {
                    this.alarmPending = 0;
                }
            } catch (NullPointerException ignored) {}
            // Also reached after a caught NullPointerException. alarmPending then still holds its
            // earlier value, normally 0, so the lock is released.
            if (this.alarmPending == 0) {
                AlarmScheduler.releaseWakeLock();
            }
            this.alarmPending = 0;
        }
    }
}
