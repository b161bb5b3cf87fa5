/*
 * Handles a snooze broadcast. It re-reads the task extras, resolves the ringtone fields and builds
 * a TaskAlarm intent set to fire at the current time. On API 29+, that intent goes to AlarmManager
 * only when the screen is interactive and night mode is on; otherwise TaskNotifService is started
 * with the original extras. Below API 29 the alarm is always scheduled. A wake lock is acquired at
 * the start. It stays held only when the screen was not reported interactive; every other path
 * releases it.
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

import java.util.Objects;

public class TasksSnoozeReceiver extends BroadcastReceiver {

    /**
     * A value of 1 leaves the wake lock held after onReceive. It is reset to 0 at the end of each
     * call so no value carries into the next broadcast.
     */
    private int alarmScheduled = 0;

    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * On API 21+ it uses setAlarmClock, with a show intent that opens MainActivity on the task's
     * edit page. API 19–20 use setExact, and older versions use set.
     */
    private void scheduleAlarm(Context context, AlarmManager alarmManager, long triggerTime,
                               PendingIntent intentPending, int taskID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The sign is dropped first, so an id of -5 gives TaskEditID 5 and request code 5.
            if(taskID < 0)
                taskID = -taskID;

            Intent taskIntent = new Intent(context, MainActivity.class);
            taskIntent.putExtra("TaskEditID", taskID);
            taskIntent.putExtra("StopWatchOpen", 0);
            taskIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pIntentTask =
                    PendingIntent.getActivity(context, taskID, taskIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The show intent is what the system offers for the upcoming alarm; the alarm itself
            // fires intentPending.
            AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(triggerTime, pIntentTask);
            alarmManager.setAlarmClock(info, intentPending);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, intentPending);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, intentPending);
        }
    }

    /**
     * Below API 29 this always returns false. On older versions the wake lock is therefore kept
     * and the alarm path is used.
     */
    private boolean isScreenInteractive(Context context){

        PowerManager myPM = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        boolean isPowerInteractive;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
            isPowerInteractive = myPM.isInteractive();
        else
            isPowerInteractive = false;

        return isPowerInteractive;
    }

    @TargetApi(21)
    private BaseBundle getExtrasBundle(Intent intent) {
        return intent.getExtras();
    }

    @SuppressLint("NewApi")
    private int getIntExtra(Bundle extras, BaseBundle extrasPie, boolean isPieImplemented, String key) {
        if (isPieImplemented) {
            return extrasPie.getInt(key);
        } else {
            return extras.getInt(key);
        }
    }

    @SuppressLint("NewApi")
    private String getStringExtra(Bundle extras, BaseBundle extrasPie, boolean isPieImplemented, String key) {
        try {
            if (isPieImplemented) {
                return extrasPie.getString(key);
            } else {
                return extras.getString(key);
            }
        }
        catch (Exception ex){
            return null;
        }
    }

    /**
     * Forwards every original extra plus StartPlyer 1. requireNonNull throws NullPointerException
     * when the intent has no extras, and onReceive's catch swallows it.
     */
    private void startNotifService(Context context, Intent intent){

        Intent intent2 = new Intent(context, TaskNotifService.class);
        intent2.putExtra("StartPlyer", 1);
        intent2.putExtras(Objects.requireNonNull(intent.getExtras()));
        ContextCompat.startForegroundService(context, intent2);

    }

    /**
     * If scheduling throws on API 29+, control falls through to starting the service, so the
     * snooze is not lost. The id is negated here, but scheduleAlarm restores its sign.
     */
    private void scheduleSnooze(Context context, AlarmManager alarmManager, long snoozeTime,
                                   Intent intent, PendingIntent intentPending, int taskID,
                                   boolean isScreenInteractive) {

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {

            if (isScreenInteractive && ThemeUtils.isNightModeEnabled()) {
                try {
                    scheduleAlarm(context, alarmManager, snoozeTime, intentPending, -taskID);
                    return;
                }
                catch (Exception ex){
                }
            }
            //start TaskNotifService
            startNotifService(context, intent);
        } else {
            //schedule Alarm
            scheduleAlarm(context, alarmManager, snoozeTime, intentPending, -taskID);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent != null) {
            // The lock is taken before any early return, so each exit path below must decide
            // whether to release it.
            AlarmScheduler.acquireWakeLock(context);
            boolean isPieImplemented = isLollipopOrLater();
            Bundle extras = intent.getExtras();
            BaseBundle extrasPie = null;
            if(isPieImplemented)
                extrasPie = getExtrasBundle(intent);

            try {
                String taskTitle = getStringExtra(extras, extrasPie, isPieImplemented, "TaskTitle");
                if (taskTitle == null) {
                    AlarmScheduler.releaseWakeLock();
                    return;
                }

                try {
                    // Closes open system dialogs and the notification shade. Newer Android
                    // versions may refuse this with an exception, which is ignored.
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                }
                catch (Exception ex){}

                Uri ringtoneUri = null;
                int ringState = getIntExtra(extras, extrasPie, isPieImplemented, "RingState");
                String tempRingUri = getStringExtra(extras, extrasPie, isPieImplemented, "TaskRingtone");

                // A ringtone URI is parsed only when RingState is 1 and the stored string has more
                // than one character.
                if (ringState == 1) {
                    if (tempRingUri != null) {
                        if (tempRingUri.length() > 1)
                            try {
                                ringtoneUri = Uri.parse(tempRingUri);
                            } catch (Exception ignored) {
                            }
                    }
                }

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                String taskBody = getStringExtra(extras, extrasPie, isPieImplemented, "TaskBody");
                int soundNotifKey = getIntExtra(extras, extrasPie, isPieImplemented, "SoundCheckCase");
                int vibrationNotifKey = getIntExtra(extras, extrasPie, isPieImplemented, "VibrateCheckCase");
                int taskRepeat = getIntExtra(extras, extrasPie, isPieImplemented, "Repeat");
                String tempTaskRingType = null;
                // A parsed URI is sent as its string together with TaskRingType. A one-character
                // value is kept as is, also with TaskRingType. Anything else sends null for both.
                if (ringtoneUri != null) {
                    tempRingUri = ringtoneUri.toString();
                    tempTaskRingType = getStringExtra(extras, extrasPie, isPieImplemented, "TaskRingType");
                } else {
                    if (tempRingUri != null && tempRingUri.length() == 1)
                        tempTaskRingType = getStringExtra(extras, extrasPie, isPieImplemented, "TaskRingType");
                    else
                        tempRingUri = null;
                }

                Intent taskIntent = new Intent(context, TaskAlarm.class);
                taskIntent.putExtra("RingState", ringState);
                taskIntent.putExtra("TaskTitle", taskTitle);
                taskIntent.putExtra("TaskBody", taskBody);
                taskIntent.putExtra("TaskRingtone", tempRingUri);
                taskIntent.putExtra("SoundCheckCase", soundNotifKey);
                taskIntent.putExtra("VibrateCheckCase", vibrationNotifKey);
                taskIntent.putExtra("TaskRingType", tempTaskRingType);
                taskIntent.putExtra("Repeat", taskRepeat);

                int taskID = getIntExtra(extras, extrasPie, isPieImplemented, "TaskID");

                taskIntent.putExtra("TaskID", taskID);
                taskIntent.putExtra("TaskPriority", getIntExtra(extras, extrasPie, isPieImplemented, "TaskPriority"));
                taskIntent.putExtra("TaskKind", 0);
                taskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The request code taskID and FLAG_UPDATE_CURRENT make a repeated snooze of the
                // same task reuse one PendingIntent.
                PendingIntent pIntent = PendingIntent.getActivity(context, taskID, taskIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The trigger time is now, so a scheduled alarm fires immediately.
                long snoozeTime = System.currentTimeMillis();

                boolean isScreenInteractive = isScreenInteractive(context);

                scheduleSnooze(context, alarmManager, snoozeTime, taskIntent, pIntent,
                        taskID, isScreenInteractive);

                // The lock stays held only when the screen is not interactive. This includes every
                // device below API 29.
                alarmScheduled = 1;
                if(isScreenInteractive)
                    alarmScheduled = 0;

            } catch (NullPointerException ex) {
            }
        // A NullPointerException thrown before the flag is set leaves it at 0, so the lock is
        // released in that case too.
        if(alarmScheduled == 0)
            AlarmScheduler.releaseWakeLock();
        alarmScheduled = 0;
        }
    }
}
