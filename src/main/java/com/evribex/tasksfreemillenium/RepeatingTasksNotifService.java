/*
 * Reschedules the next occurrence of a repeating task notification. The service runs briefly in
 * the foreground under a silent placeholder notification and reads the task fields from the start
 * intent's extras. scheduleRepeatingNotification then derives the next fire time from the previous
 * one and the repeat kind, arms a TasksNotificationsReceiver broadcast with the same fields via
 * AlarmManager, and records the new date and time in the task's row in Taches. The flag set in
 * onStartCommand tells every extra getter which bundle to read, and the service stops itself at
 * the end of each start command.
 */
package com.evribex.tasksfreemillenium;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

public class RepeatingTasksNotifService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * True on API 21 and up, the level that added BaseBundle; it selects which bundle the extra
     * getters read.
     */
    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The silent channel is created first because on API 26 and up the foreground notification
        // built below names it.
        createSilentChannel(this);
        Intent notificationIntent = new Intent(RepeatingTasksNotifService.this, MainActivity.class);
        notificationIntent.putExtra("StopWatchOpen",0);
        PendingIntent pendingIntent = PendingIntent.getActivity(RepeatingTasksNotifService.this, 0, notificationIntent, 0);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.reset_layout);
        // Priority -2 is the minimum notification priority, and the reset layout is used for both
        // the normal and the expanded view.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(RepeatingTasksNotifService.this, "millenium_silent")
                .setSmallIcon(R.drawable.icon_not_new)
                .setCustomContentView(remoteViews)
                .setCustomBigContentView(remoteViews)
                .setContentIntent(pendingIntent)
                .setPriority(-2);
        try {
            // A failure to enter the foreground is reported through a warning notification that
            // includes the exception text. Errors while posting that warning are swallowed.
            startForeground(4222, builder.build());
        }
        catch (Exception ex) {
            try{
                showWarningNotification(this, "Error", "Please try to reinstall the App or reset alarms in Backup & Restore part.2  "
                        + ex.toString());}
            catch (Exception ignored){}
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Without an intent there is nothing to reschedule, so the service stops and returns
        // START_NOT_STICKY.
        if (intent == null){
            stopServiceSafely();
            return START_NOT_STICKY;
        }

        // The flag chooses the source for all get*Extra calls below: bundle when true, bundle_up
        // when false.
        boolean lollipopOrLater = isLollipopOrLater();
        BaseBundle bundle = null;
        Bundle bundle_up = intent.getExtras();

        // On Lollipop and later the extras are read through a BaseBundle copy
        if (lollipopOrLater) {
            if (bundle_up != null)
                bundle_up.clear();
            bundle = getExtrasBundle(intent);
            // If no BaseBundle is available, reading falls back to bundle_up through the Bundle
            // getters. The null check on bundle_up below covers the case where that is missing
            // too.
            if (bundle == null) {
                bundle_up = intent.getExtras();
                lollipopOrLater = false;
            }
        }

        long taskTime = 0; int taskID = 0;
        String taskTitle = null;
        try {
            // Only the id and title are read up front. An exception here leaves taskTitle null,
            // and the task is then not rescheduled.
            taskID = getIntExtra(bundle_up, bundle, lollipopOrLater, "TaskID");
            taskTitle = getStringExtra(bundle_up, bundle, lollipopOrLater, "TaskTitle");
        } catch (Exception ignored) {
        }

        // Scheduling happens only when both a bundle and a title are present; any other start just
        // stops the service.
        if (bundle_up != null && taskTitle != null) {
            // The locale is applied first because the month and weekday names stored in the
            // database are read from resources.
            LocaleContextWrapper.updateLocaleConfig(this);
            String taskBody = getStringExtra(bundle_up, bundle, lollipopOrLater, "TaskBody");
            int taskRepeat = getIntExtra(bundle_up, bundle, lollipopOrLater, "Repeat");
            int alarmOrNotif = getIntExtra(bundle_up, bundle, lollipopOrLater, "AlarmOrNotif");
            int soundCheckCase = getIntExtra(bundle_up, bundle, lollipopOrLater, "SoundCheckCase");
            int vibrateCheckCase = getIntExtra(bundle_up, bundle, lollipopOrLater, "VibrateCheckCase");
            int ringState = getIntExtra(bundle_up, bundle, lollipopOrLater, "RingState");
            long repeatSeconds = getLongExtra(bundle_up, bundle, lollipopOrLater, "RepeatSeconds");
            // CurrentTaskTime is the previous fire time; a missing value reads as 0.
            taskTime = getLongExtra(bundle_up, bundle, lollipopOrLater, "CurrentTaskTime");
            int priority = getIntExtra(bundle_up, bundle, lollipopOrLater, "TaskPriority");
            int newRepeat = getIntExtra(bundle_up, bundle, lollipopOrLater, "TaskNewRepeat");
            int hourNum = getIntExtra(bundle_up, bundle, lollipopOrLater, "TaskHourNum");
            int minuteNum = getIntExtra(bundle_up, bundle, lollipopOrLater, "TaskMinuteNum");
            scheduleRepeatingNotification(this, taskID, repeatSeconds, taskTitle, taskBody, taskRepeat, alarmOrNotif, soundCheckCase, vibrateCheckCase, ringState, taskTime, priority, newRepeat, hourNum, minuteNum);
            stopServiceSafely();
            return START_STICKY;
        }
        stopServiceSafely();
        return START_NOT_STICKY;
    }

    /**
     * Computes the next fire time, schedules the TasksNotificationsReceiver broadcast for it and
     * writes that moment into the task's row. The request code is taskID with FLAG_UPDATE_CURRENT,
     * so a later reschedule of the same task replaces both the pending alarm and its extras. Every
     * branch leaves c holding the scheduled time, which is the source of the stored fields.
     */
    private void scheduleRepeatingNotification(Context context, int taskID, long repeatSeconds, String taskTitle, String taskBody, int taskRepeat, int alarmOrNotif, int soundCheckCase, int vibrateCheckCase, int ringState, long taskTime, int priority, int newRepeat, int hourNum, int minuteNum ) {
        Intent intent = new Intent(context, TasksNotificationsReceiver.class);
        Calendar c = Calendar.getInstance();
        long addCalendarTime = 0;
        boolean weekend = taskRepeat == 4 || taskRepeat == 5;
        // The step from the previous fire time is in long milliseconds. For a weekly repeat,
        // 604800 s adds 604,800,000 ms.
        long newTaskTime = taskTime + 1000 * repeatSeconds;
        if (weekend) {
            c.setTimeInMillis(newTaskTime);
            int day_Current = c.get(Calendar.DAY_OF_WEEK);
            // Kind 4 skips weekends: Saturday is pushed 2 days and Sunday 1 day, so both land on
            // Monday.
            if (taskRepeat == 4) {
                if (day_Current == Calendar.SATURDAY)
                    addCalendarTime = 2;
                else if (day_Current == Calendar.SUNDAY)
                    addCalendarTime = 1;
            } else if (day_Current != Calendar.SATURDAY && day_Current != Calendar.SUNDAY) {
                // Kind 5 moves any weekday to the next Saturday (value 7). A Monday (2) is shifted
                // 5 days.
                addCalendarTime = 7 - day_Current;
            }
        }
        intent.putExtra("TaskID",taskID);
        intent.putExtra("RingState", ringState);
        intent.putExtra("TaskTitle", taskTitle);
        intent.putExtra("TaskBody", taskBody);
        intent.putExtra("Repeat", taskRepeat);
        intent.putExtra("AlarmOrNotif", alarmOrNotif);
        intent.putExtra("SoundCheckCase", soundCheckCase);
        intent.putExtra("VibrateCheckCase", vibrateCheckCase);
        intent.putExtra("RepeatSeconds", repeatSeconds);
        intent.putExtra("FirstTime",0);
        intent.putExtra("TaskPriority", priority);
        intent.putExtra("TaskHourNum", hourNum);
        intent.putExtra("TaskMinuteNum", minuteNum);
        // Outgoing alarms always carry TaskNewRepeat 10 and FirstTime 0, so later firings of kinds
        // above 2 are pinned to the stored hour and minute.
        intent.putExtra("TaskNewRepeat", 10);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, taskID,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // When pinning applies, the stored hour and minute with zero seconds replace the current
        // time of day. This matters for the monthly and yearly branches, which keep using c as it
        // stands.
        if(taskRepeat>2 && newRepeat == 10) {
            c.set(Calendar.HOUR_OF_DAY, hourNum);
            c.set(Calendar.MINUTE, minuteNum);
            c.set(Calendar.SECOND,0);
        }


        // Monthly: c still holds now (only kinds 4 and 5 moved it), and the month step is the
        // number of whole 30-day units. Example: in December (MONTH 11) with 30 days, alarm_month
        // = 11, so months = 12 gives January of the next year.
        if(taskRepeat==7){
            int repeat_for_Months = (int) (repeatSeconds/(30*24*60*60));
            int alarm_month = c.get(Calendar.MONTH) + repeat_for_Months - 1;
            int alarm_day = c.get(Calendar.DAY_OF_MONTH);
            // Moving to day 1 first means getActualMaximum sees the target month rather than one
            // that rolled over from a late day. The original day then returns, capped at the
            // month's length: 31 in February becomes 28 or 29.
            c.set(Calendar.DAY_OF_MONTH, 1);
            if(alarm_month<11) {
                c.set(Calendar.MONTH, alarm_month + 1);
            }
            else {
                // Carry whole years over into the YEAR field
                int months = alarm_month + 1;
                int years = months / 12;
                c.set(Calendar.MONTH, months % 12);
                c.set(Calendar.YEAR, c.get(Calendar.YEAR) + years);
            }
            c.set(Calendar.DAY_OF_MONTH, Math.min(alarm_day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
            scheduleAlarm(alarmManager,c.getTimeInMillis(), pendingIntent, -taskID);
        }
        else if(taskRepeat==8){
            // Yearly: the number of whole 365-day units, at least 1, is added to the current year
            // of c. A value of 730 days moves the alarm two years ahead.
            long repeat_years = (repeatSeconds/(365*24*60*60));
            int alarm_year = c.get(Calendar.YEAR);
            if(repeat_years==0)
                repeat_years = 1;
            repeat_years+= alarm_year;
            c.set(Calendar.YEAR, (int) repeat_years);
            scheduleAlarm(alarmManager,c.getTimeInMillis(), pendingIntent, -taskID);
        }
        else {
            // Other kinds advance from the previous fire time by repeatSeconds plus the weekend
            // shift in whole days, computed as a long.
            newTaskTime += (addCalendarTime * 1000 * 60 * 60 * 24);
            c.setTimeInMillis(newTaskTime);
            // The time of day is pinned again because resetting c above discarded the earlier hour
            // and minute settings.
            if(taskRepeat>2 && newRepeat == 10) {
                c.set(Calendar.HOUR_OF_DAY, hourNum);
                c.set(Calendar.MINUTE, minuteNum);
                c.set(Calendar.SECOND,0);
                newTaskTime = c.getTimeInMillis();
            }
            scheduleAlarm(alarmManager,newTaskTime, pendingIntent, -taskID);
        }
        // These fields of c describe the moment just scheduled and are written to the task's row.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int dayW = c.get(Calendar.DAY_OF_WEEK);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);

        String year_S = String.valueOf(year);
        // MONTH is zero-based, so the text is the index, a dash and the MonthsOFYear entry at that
        // index.
        String month_S = month + "-" + context.getResources().getStringArray(R.array.MonthsOFYear)[month];
        String day_S = String.valueOf(day);
        // DAY_OF_WEEK values 1 (SUNDAY) to 7 (SATURDAY) index DaysOFWeek directly.
        String day_W = context.getResources().getStringArray(R.array.DaysOFWeek)[dayW];
        String hour_S = String.valueOf(hour);
        // Two-digit padding stores 9:03 as 09 and 03.
        if(hour < 10)
            hour_S = "0"+hour_S;
        String minute_S = String.valueOf(minutes);
        if(minutes < 10)
            minute_S = "0"+minute_S;
        ContentValues values = new ContentValues();
        values.put("DateYear", year_S);
        values.put("DateMonth", month_S);
        values.put("DateDay", day_S);
        values.put("DateDayOfWeek", day_W);
        values.put("DateHour", hour_S);
        values.put("DateMinute", minute_S);
        String whereClause = "Tid=?";
        // The task's row is found by Tid equal to the negated taskID.
        String whereArgs = String.valueOf(-taskID);
        SQLiteOpenHelper taskDatabaseHelper = new AlarmDatabaseHelper(context);
        SQLiteDatabase db = taskDatabaseHelper.getWritableDatabase();
        // Updating task details
        db.update("Taches", values, whereClause,
                new String[] {whereArgs});
        // The helper is closed straight after the update; each reschedule opens its own.
        taskDatabaseHelper.close();
        try {
            // colorText is set to 1 after the write, and any exception from doing so is ignored.
            AppSettings.AlarmStateHolder.colorText = 1;
        }
        catch (Exception ignored){}
    }

    /**
     * Arms the broadcast for the given time: as an alarm clock on API 21 and up, an exact RTC
     * wake-up on API 19 and 20, and a plain RTC wake-up on older versions. The negated id passed
     * in is turned back into its absolute value.
     */
    private void scheduleAlarm(AlarmManager alarmManager, long time, PendingIntent pendingIntent, int taskID) {
        int sDK_INT = Build.VERSION.SDK_INT;
        if (sDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(taskID < 0) {
                taskID = -taskID;
            }
            // The alarm clock's show intent opens MainActivity at the task under TaskEditID, and
            // the id is also used as its request code.
            Intent intent2 = new Intent(RepeatingTasksNotifService.this, MainActivity.class);
            intent2.putExtra("TaskEditID",taskID);
            intent2.putExtra("StopWatchOpen",0);
            intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent2 = PendingIntent.getActivity(RepeatingTasksNotifService.this, taskID, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager.AlarmClockInfo alarmClockInfo;
            alarmClockInfo = new AlarmManager.AlarmClockInfo(time, pendingIntent2);
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
        } else if (sDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    /**
     * Creates the low-importance channel used by the foreground notification, only on API 26 and
     * up.
     */
    private void createSilentChannel(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "millenium_silent";
            CharSequence channelName = "Background notification";
            int channelPriority = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, channelPriority);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the extras typed as BaseBundle so the API 21 getters can be used on them.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private BaseBundle getExtrasBundle(final Intent intent) {
        return intent.getExtras();
    }

    /**
     * Reads an int from whichever bundle the flag selects; an absent key gives 0. The selected
     * bundle must not be null.
     */
    @SuppressLint("NewApi")
    private int getIntExtra(final Bundle bundle_up, final BaseBundle bundle, final boolean isLollipopOrLater, final String extra) {
        return isLollipopOrLater ? bundle.getInt(extra) : bundle_up.getInt(extra);
    }

    /**
     * Reads a long from the selected bundle, giving 0 for an absent key.
     */
    @SuppressLint("NewApi")
    private long getLongExtra(final Bundle bundle_up, final BaseBundle bundle, final boolean isLollipopOrLater, final String extra) {
        return isLollipopOrLater ? bundle.getLong(extra, 0) : bundle_up.getLong(extra, 0);
    }

    /**
     * Reads a string from the selected bundle; any exception becomes null, which for TaskTitle
     * cancels rescheduling.
     */
    @SuppressLint("NewApi")
    private String getStringExtra(final Bundle bundle_up, final BaseBundle bundle, final boolean isLollipopOrLater, final String extra) {
        try {
            return isLollipopOrLater ? bundle.getString(extra) : bundle_up.getString(extra);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Shows an auto-cancelling error notification with id 1504 on the millenium_warning channel,
     * creating the channel on API 26 and up; tapping it opens MainActivity.
     */
    private void showWarningNotification(Context context, String title, String message){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "millenium_warning";
            CharSequence channelName = "Error Notication";
            int channelPriority = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, channelPriority);
            channel.canShowBadge();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "millenium_warning")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon_not_new)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis());
        NotificationManagerCompat.from(context).notify(1504, builder.build());
    }

    /**
     * Drops the foreground state, which removes its notification, and stops the service; each
     * step's exceptions are caught separately so the second step always runs.
     */
    private void stopServiceSafely() {
        try {
            stopForeground(true);
        } catch (Exception ignored) {
        }
        try {
            stopSelf();
        } catch (Exception ignored) {
        }
    }
}
