/*
 * Reschedules the next occurrence of a repeating task alarm. The service enters the foreground
 * with a silent placeholder notification, reads the task fields from the start intent's extras and
 * hands them to scheduleRepeatingTask. That method computes the next fire time from the previous
 * one and the repeat kind, registers a TasksAlarmsReceiver broadcast carrying the same fields
 * through AlarmManager, and writes the new date and time into the task's row in the Taches table.
 * The flag chosen in onStartCommand is passed to all three extra getters to pick the bundle they
 * read. The service stops itself after every start command, whether or not anything was scheduled.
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

public class RepeatingTasksAlarmService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * True on API 21 and up, the level that added BaseBundle; onStartCommand uses it to decide
     * which bundle the extra getters read.
     */
    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before the foreground notification below is posted on API 26 and
        // up, because the builder names the same channel id.
        createSilentChannel(this);
        Intent notificationIntent = new Intent(RepeatingTasksAlarmService.this, MainActivity.class);
        notificationIntent.putExtra("StopWatchOpen",0);
        PendingIntent pendingIntent = PendingIntent.getActivity(RepeatingTasksAlarmService.this, 0, notificationIntent, 0);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.reset_layout);
        // Priority -2 is the minimum notification priority; the reset layout serves as both the
        // collapsed and the expanded view.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(RepeatingTasksAlarmService.this, "millenium_silent")
                .setSmallIcon(R.drawable.icon_not_new)
                .setCustomContentView(remoteViews)
                .setCustomBigContentView(remoteViews)
                .setContentIntent(pendingIntent)
                .setPriority(-2);
        try {
            // If entering the foreground throws, the user gets a warning notification with the
            // exception text instead. Any failure while showing it is swallowed, so onCreate still
            // completes.
            startForeground(4224, builder.build());
        }
        catch (Exception ex) {
            try{
                showWarningNotification(this, "Error", "Please try to reinstall the App or reset alarms in Backup & Restore part.  "
                        + ex.toString());}
            catch (Exception ignored){}
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent carries no task, so the service stops without scheduling and asks not to
        // be restarted.
        if (intent == null){
            stopServiceSafely();
            return START_NOT_STICKY;
        }

        // lollipopOrLater is also the selector for the get*Extra helpers: when it is true they
        // read bundle, otherwise bundle_up.
        boolean lollipopOrLater = isLollipopOrLater();
        BaseBundle bundle = null;
        Bundle bundle_up = intent.getExtras();

        // On Lollipop and later the extras are read through a BaseBundle copy
        if (lollipopOrLater) {
            if (bundle_up != null)
                bundle_up.clear();
            bundle = getExtrasBundle(intent);
            // With no BaseBundle the flag is dropped, so the helpers read bundle_up instead.
            // bundle_up may still be null, which the check further down catches.
            if (bundle == null) {
                bundle_up = intent.getExtras();
                lollipopOrLater = false;
            }
        }

        long taskTime = 0; int taskID = 0;
        String taskTitle = null;
        // Missing numeric keys read as 0. A failure in any of these three reads is ignored and
        // leaves taskTitle null, which skips scheduling below.
        try {
            taskTime = getLongExtra(bundle_up, bundle, lollipopOrLater, "CurrentTaskTime");
            taskID = getIntExtra(bundle_up, bundle, lollipopOrLater, "TaskID");
            taskTitle = getStringExtra(bundle_up, bundle, lollipopOrLater, "TaskTitle");
        } catch (Exception ignored) {
        }

        // Both a bundle and a title are required; otherwise nothing is rescheduled and the service
        // just stops.
        if (bundle_up != null && taskTitle != null) {
            // The locale is applied before scheduling because the month and weekday names written
            // to the database come from string resources.
            LocaleContextWrapper.updateLocaleConfig(this);
            String taskBody = getStringExtra(bundle_up, bundle, lollipopOrLater, "TaskBody");
            int taskRepeat = getIntExtra(bundle_up, bundle, lollipopOrLater, "Repeat");
            int alarmOrNotif = getIntExtra(bundle_up, bundle, lollipopOrLater, "AlarmOrNotif");
            int soundCheckCase = getIntExtra(bundle_up, bundle, lollipopOrLater, "SoundCheckCase");
            int vibrateCheckCase = getIntExtra(bundle_up, bundle, lollipopOrLater, "VibrateCheckCase");
            int ringState = getIntExtra(bundle_up, bundle, lollipopOrLater, "RingState");
            long repeatSeconds = getLongExtra(bundle_up, bundle, lollipopOrLater, "RepeatSeconds");
            String ringtone = getStringExtra(bundle_up, bundle, lollipopOrLater, "TaskRingtone");
            String ringType = getStringExtra(bundle_up, bundle, lollipopOrLater, "TaskRingType");
            int priority = getIntExtra(bundle_up, bundle, lollipopOrLater, "TaskPriority");
            int newRepeat = getIntExtra(bundle_up, bundle, lollipopOrLater, "TaskNewRepeat");
            int hourNum = getIntExtra(bundle_up, bundle, lollipopOrLater, "TaskHourNum");
            int minuteNum = getIntExtra(bundle_up, bundle, lollipopOrLater, "TaskMinuteNum");
            scheduleRepeatingTask(this, taskID, repeatSeconds, taskTitle, taskBody, taskRepeat, alarmOrNotif, soundCheckCase, vibrateCheckCase, ringState, ringtone, ringType, taskTime, priority, newRepeat, hourNum, minuteNum);
            stopServiceSafely();
            return START_STICKY;
        }
        stopServiceSafely();
        return START_NOT_STICKY;
    }

    /**
     * Computes the next fire time, schedules the TasksAlarmsReceiver broadcast for it and stores
     * that date and time in the task's row. The broadcast PendingIntent uses taskID as its request
     * code with FLAG_UPDATE_CURRENT, so rescheduling the same task replaces the earlier alarm and
     * its extras instead of adding a second one. In every branch the calendar c ends up holding
     * the scheduled moment, and its fields are what gets written.
     */
    private void scheduleRepeatingTask(Context context, int taskID, long repeatSeconds, String taskTitle, String taskBody, int taskRepeat, int alarmOrNotif, int soundCheckCase, int vibrateCheckCase, int ringState, String ringtone, String ringType, long taskTime, int priority, int newRepeat, int hourNum, int minuteNum ) {
        Intent intent = new Intent(context, TasksAlarmsReceiver.class);
        Calendar c = Calendar.getInstance();
        long addCalendarTime = 0;
        boolean weekend = taskRepeat == 4 || taskRepeat == 5;
        // repeatSeconds is a long, so the product is computed in long arithmetic. For example, a
        // daily repeat of 86400 s adds 86,400,000 ms to the previous fire time.
        long newTaskTime = taskTime + 1000 * repeatSeconds;
        if (weekend) {
            c.setTimeInMillis(newTaskTime);
            int day_Current = c.get(Calendar.DAY_OF_WEEK);
            // Repeat kind 4 skips weekends: a next date on Saturday is pushed 2 days and one on
            // Sunday 1 day, so both land on Monday.
            if (taskRepeat == 4) {
                if (day_Current == Calendar.SATURDAY)
                    addCalendarTime = 2;
                else if (day_Current == Calendar.SUNDAY)
                    addCalendarTime = 1;
            } else if (day_Current != Calendar.SATURDAY && day_Current != Calendar.SUNDAY) {
                // Repeat kind 5 moves any weekday to the following Saturday. With SUNDAY = 1 and
                // SATURDAY = 7, a Wednesday (4) gets 7 - 4 = 3 extra days.
                addCalendarTime = 7 - day_Current;
            }
        }
        intent.putExtra("TaskID",taskID);
        intent.putExtra("RingState", ringState);
        intent.putExtra("TaskRingtone", ringtone);
        intent.putExtra("TaskTitle", taskTitle);
        intent.putExtra("TaskBody", taskBody);
        intent.putExtra("Repeat", taskRepeat);
        intent.putExtra("AlarmOrNotif", alarmOrNotif);
        intent.putExtra("SoundCheckCase", soundCheckCase);
        intent.putExtra("VibrateCheckCase", vibrateCheckCase);
        intent.putExtra("RepeatSeconds", repeatSeconds);
        intent.putExtra("FirstTime",0);
        intent.putExtra("TaskRingType", ringType);
        intent.putExtra("TaskPriority", priority);
        intent.putExtra("TaskHourNum", hourNum);
        intent.putExtra("TaskMinuteNum", minuteNum);
        // The next firing always sees TaskNewRepeat 10, so from then on repeat kinds above 2 are
        // pinned to the stored hour and minute; FirstTime is sent as 0.
        intent.putExtra("TaskNewRepeat", 10);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, taskID,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // For repeat kinds above 2 with TaskNewRepeat 10, the time of day is pinned to the stored
        // hour and minute with seconds zeroed. At this point that affects only the monthly and
        // yearly branches, which build on c.
        if(taskRepeat>2 && newRepeat == 10) {
            c.set(Calendar.HOUR_OF_DAY, hourNum);
            c.set(Calendar.MINUTE, minuteNum);
            c.set(Calendar.SECOND,0);
        }


        // Monthly: c still holds the current time here (it moves only for kinds 4 and 5), and the
        // month step is the number of whole 30-day units in repeatSeconds. Example: in November
        // (MONTH 10) with 60 days, repeat_for_Months = 2 and alarm_month = 11, so months = 12
        // gives MONTH 0 and one year added.
        if(taskRepeat==7){
            int repeat_for_Months = (int) (repeatSeconds/(30*24*60*60));
            int alarm_month = c.get(Calendar.MONTH) + repeat_for_Months - 1;
            int alarm_day = c.get(Calendar.DAY_OF_MONTH);
            // The day is set to 1 before the month changes so that getActualMaximum measures the
            // target month rather than one rolled over from a 31st. The original day is then
            // restored, clamped to that month's length, so 31 becomes 30 in April.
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
            // Yearly: the number of whole 365-day units in repeatSeconds, with a minimum of 1, is
            // added to the current year of c. For example, 0 seconds still gives next year, and
            // the other fields keep their current or pinned values.
            long repeat_years = (repeatSeconds/(365*24*60*60));
            int alarm_year = c.get(Calendar.YEAR);
            if(repeat_years==0)
                repeat_years = 1;
            repeat_years+= alarm_year;
            c.set(Calendar.YEAR, (int) repeat_years);
            scheduleAlarm(alarmManager,c.getTimeInMillis(), pendingIntent, -taskID);
        }
        else {
            // All other kinds, including 4 and 5, start from the previous fire time plus
            // repeatSeconds plus any weekend shift in whole days. addCalendarTime is a long, so
            // the day product is computed in long arithmetic.
            newTaskTime += (addCalendarTime * 1000 * 60 * 60 * 24);
            c.setTimeInMillis(newTaskTime);
            // Pinning is repeated here because the line above reset c to the new time, which
            // discarded the earlier hour and minute settings.
            if(taskRepeat>2 && newRepeat == 10) {
                c.set(Calendar.HOUR_OF_DAY, hourNum);
                c.set(Calendar.MINUTE, minuteNum);
                c.set(Calendar.SECOND,0);
                newTaskTime = c.getTimeInMillis();
            }
            scheduleAlarm(alarmManager,newTaskTime, pendingIntent, -taskID);
        }

        // c now holds the scheduled moment in every branch, and its fields feed the database
        // update.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int dayW = c.get(Calendar.DAY_OF_WEEK);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);

        String year_S = String.valueOf(year);
        // MONTH is zero-based, so the stored text is the index, a dash and the matching
        // MonthsOFYear entry; a January alarm starts with 0.
        String month_S = month + "-" + context.getResources().getStringArray(R.array.MonthsOFYear)[month];
        String day_S = String.valueOf(day);
        // DAY_OF_WEEK runs from 1 (SUNDAY) to 7 (SATURDAY) and is used directly as the index into
        // DaysOFWeek.
        String day_W = context.getResources().getStringArray(R.array.DaysOFWeek)[dayW];
        String hour_S = String.valueOf(hour);
        // Hour and minute are zero-padded to two digits, so 7:05 is stored as 07 and 05.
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
        // The row is matched on Tid equal to the negated taskID.
        String whereArgs = String.valueOf(-taskID);
        SQLiteOpenHelper taskDatabaseHelper = new AlarmDatabaseHelper(context);
        SQLiteDatabase db = taskDatabaseHelper.getWritableDatabase();
        // Updating task details
        db.update("Taches", values, whereClause,
                new String[] {whereArgs});
        // The helper is closed right after the single update, and a new one is opened on each
        // reschedule.
        taskDatabaseHelper.close();
        try {
            // colorText is set to 1 once the row has been updated; any exception here is ignored,
            // so the reschedule is not undone.
            AppSettings.AlarmStateHolder.colorText = 1;
        }
        catch (Exception ignored){}
    }

    /**
     * Registers pendingIntent to fire at the given time, with the API chosen by platform level: an
     * alarm clock on API 21 and up, an exact RTC wake-up on API 19 and 20, and a plain RTC wake-up
     * below that. Callers pass the negated task id, and the lines below turn it back into its
     * absolute value.
     */
    private void scheduleAlarm(AlarmManager alarmManager, long time, PendingIntent pendingIntent, int taskID) {
        int sDK_INT = Build.VERSION.SDK_INT;
        if (sDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(taskID < 0) {
                taskID = -taskID;
            }
            // The alarm-clock path also needs a show intent. Here it opens MainActivity with the
            // task id under TaskEditID, reusing the instance already on top, and the id doubles as
            // that intent's request code.
            Intent intent2 = new Intent(RepeatingTasksAlarmService.this, MainActivity.class);
            intent2.putExtra("TaskEditID",taskID);
            intent2.putExtra("StopWatchOpen",0);
            intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent2 = PendingIntent.getActivity(RepeatingTasksAlarmService.this, taskID, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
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
     * Creates the low-importance channel named in the foreground notification's builder; this only
     * happens on API 26 and up.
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
     * Returns the extras typed as BaseBundle so the Lollipop-only getters can be called on them.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private BaseBundle getExtrasBundle(final Intent intent) {
        return intent.getExtras();
    }

    /**
     * Reads an int from bundle when the flag is set and from bundle_up otherwise; a missing key
     * gives 0. The selected bundle must not be null.
     */
    @SuppressLint("NewApi")
    private int getIntExtra(final Bundle bundle_up, final BaseBundle bundle, final boolean isLollipopOrLater, final String extra) {
        return isLollipopOrLater ? bundle.getInt(extra) : bundle_up.getInt(extra);
    }

    /**
     * Reads a long the same way, with 0 as the default for a missing key.
     */
    @SuppressLint("NewApi")
    private long getLongExtra(final Bundle bundle_up, final BaseBundle bundle, final boolean isLollipopOrLater, final String extra) {
        return isLollipopOrLater ? bundle.getLong(extra, 0) : bundle_up.getLong(extra, 0);
    }

    /**
     * Reads a string from the selected bundle, turning any exception into null; a null TaskTitle
     * makes onStartCommand skip scheduling.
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
     * Posts an auto-cancelling error notification with id 1504 on the millenium_warning channel,
     * creating that channel first on API 26 and up; tapping it opens MainActivity.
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
     * Leaves the foreground, which removes the placeholder notification, and stops the service.
     * Each step swallows its own exceptions, so a failure in the first does not prevent the
     * second.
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
