/*
 * Re-arms every pending task reminder and the next daylight-saving reset. onCreate takes the
 * AlarmScheduler wake lock and goes foreground with a minimum-priority notification on the silent
 * channel. onStartCommand posts refreshAndStop to AsyncRunner, and that method runs three steps in
 * order: it reads the "Taches" rows and registers a broadcast alarm for each eligible task,
 * schedules the next DST reset, and asks widgets to update. The service then stops itself, and
 * onDestroy releases the wake lock.
 */
package com.evribex.tasksfreemillenium;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Service that re-schedules the alarms of all active tasks and the next DST reset.
 */
public class ResetAlarmsService extends Service {

    /**
     * Reads every task row and builds one broadcast intent per row with AlarmOrNotif below 2 and
     * Strike 0, then hands it to setAlarm. The cursor and helper are closed, and scheduleDstReset
     * runs, whether the loop finishes or throws.
     */
    private void rescheduleAllTasks() {
        SQLiteOpenHelper taskHelper = new AlarmDatabaseHelper(this);
        String str = "Taches";
        String[] args = new String[]{"Tid", "TaskTitle", "TaskBody", "DateYear", "DateMonth", "DateDay", "DateHour", "DateMinute", "AlarmOrNotif", "TaskSoundCheck", "TaskVibrateCheck", "Repeating", "TaskRingPath", "TaskRingType","TaskStrike","TaskPriority","TaskSnoozeTimeMillis"};
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Cursor cursor = null;
        // The 0+ prefix makes SQLite compare text columns as numbers, so a day stored as "10"
        // sorts after "9" instead of before it.
        String Sql_order_by = "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC, TaskTitle COLLATE NOCASE ASC";

        try {
            cursor = taskHelper.getWritableDatabase().query(str, args, null, null, null, null, Sql_order_by, null);
        } catch (SQLiteException e) {
            taskHelper.close();
            taskHelper = new AlarmDatabaseHelper(getApplicationContext());
            try {
                // The second attempt drops the title collation. If this query also fails, cursor
                // stays null, no task is re-armed, but the DST reset is still scheduled.
                Sql_order_by = "DateYear ASC, 0+DateMonth ASC, 0+DateDay ASC, 0+DateHour ASC, 0+DateMinute ASC";
                cursor = taskHelper.getWritableDatabase().query(str, args, null, null, null, null, Sql_order_by, null);
            } catch (SQLiteException unused) {

            }
        }
        try {

            if (cursor != null) {
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    int TaskID = cursor.getInt(0);

                    String TaskTitle = cursor.getString(1);
                    String TaskBody = cursor.getString(2);
                    String TaskYear = cursor.getString(3);
                    String TaskMonthNum2 = cursor.getString(4);
                    String TaskDayNum = cursor.getString(5);
                    String TaskHourNum = cursor.getString(6);
                    String TaskMinuteNumber = cursor.getString(7);
                    String AlarmOrNotifStr = cursor.getString(8);
                    String TaskSoundCheckStr = cursor.getString(9);
                    String TaskVibrateCheckStr = cursor.getString(10);
                    int Strike = cursor.getInt(14);
                    int TaskPriority = cursor.getInt(15);
                    // A non-numeric AlarmOrNotif, date or flag field throws NumberFormatException
                    // here or below. The catch at the end closes resources and rethrows, so rows
                    // after the bad one are not scheduled.
                    int AlarmOrNotif = Integer.parseInt(AlarmOrNotifStr);
                    // Only tasks with AlarmOrNotif below 2 that are not struck through get re-scheduled
                    if (AlarmOrNotif < 2 && Strike == 0) {
                        long TaskSnoozeTimeMillis = cursor.getLong(16);
                        String TaskRepeatingStr = cursor.getString(11);
                        // Repeating holds "type" or "type interval". For example, "3 2" gives type
                        // 3 with interval 2, and "5" keeps the default interval of 1. With three
                        // or more parts the interval also stays 1.
                        String[] parts = TaskRepeatingStr.split(" ");
                        String repeatTypeStr = parts[0];
                        String repeatIntervalStr = String.valueOf(1);
                        if (parts.length == 2) {
                            repeatIntervalStr = parts[1];
                        }

                        int repeatType = Integer.parseInt(repeatTypeStr);
                        int repeatInterval = Integer.parseInt(repeatIntervalStr);
                        String TaskRingPath = cursor.getString(12);
                        String TaskRingType = cursor.getString(13);
                        // Only the text before the first hyphen is used. It goes unchanged into
                        // Calendar.MONTH, which counts January as 0.
                        int monthNum = Integer.parseInt(TaskMonthNum2.split("-")[0]);
                        Intent resetAlarmIntent = new Intent(this, TasksNotificationsReceiver.class);

                        // Value 1 targets TasksAlarmsReceiver and adds the ringtone extras. Any
                        // other value below 2 keeps TasksNotificationsReceiver.
                        if (AlarmOrNotif == 1) {
                            resetAlarmIntent = new Intent(this, TasksAlarmsReceiver.class);
                            resetAlarmIntent.putExtra("TaskRingtone", TaskRingPath);
                            resetAlarmIntent.putExtra("TaskRingType", TaskRingType);
                        }
                        int ringState = 1;
                        if (TaskRingPath == null) {
                            ringState = 0;
                        }

                        // Fields 1, 2, 5, 11, 12, 13 and 14 are YEAR, MONTH, DAY_OF_MONTH,
                        // HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. Seconds are zeroed while
                        // the current millisecond is kept.
                        Calendar c = Calendar.getInstance();
                        int milliSeconds = c.get(14);
                        c.set(1, Integer.parseInt(TaskYear));
                        c.set(2, monthNum);
                        c.set(5, Integer.parseInt(TaskDayNum));
                        c.set(11, Integer.parseInt(TaskHourNum));
                        c.set(12, Integer.parseInt(TaskMinuteNumber));
                        c.set(13, 0);
                        c.set(14, milliSeconds);
                        long repeatingSeconds = 0;
                        int timeSeconds;
                        // Period in seconds by type: 1 is minutes, 2 hours, 3 to 5 days, 6 a fixed
                        // week that ignores the interval, 7 thirty-day months, 8 365-day years.
                        // Any other type stays 0. For example, type 7 with interval 2 gives
                        // 86400*2*30 = 5,184,000. The product is computed as an int, so a type 8
                        // interval of 69 or more wraps negative and that task gets no alarm.
                        if (repeatType != 0) {
                            if (repeatType != 1) {
                                if (repeatType != 2) {
                                    switch (repeatType) {
                                        case 3:
                                        case 4:
                                        case 5:
                                            timeSeconds = 86400 * repeatInterval;
                                            repeatingSeconds = (long) timeSeconds;
                                            break;
                                        case 6:
                                            repeatingSeconds = 604800;
                                            break;
                                        case 7:
                                            timeSeconds = (86400 * repeatInterval) * 30;
                                            repeatingSeconds = (long) timeSeconds;
                                            break;
                                        case 8:
                                            timeSeconds = (86400 * repeatInterval) * 365;
                                            repeatingSeconds = (long) timeSeconds;
                                            break;
                                    }
                                } else {
                                    timeSeconds = (60 * repeatInterval) * 60;
                                    repeatingSeconds = (long) timeSeconds;
                                }
                            } else {
                                timeSeconds = repeatInterval * 60;
                                repeatingSeconds = (long) timeSeconds;
                            }
                        }

                        // The negated task ID is both the TaskID extra and the PendingIntent
                        // request code. setAlarm receives the original ID and turns negatives back
                        // to positive for its activity intent.
                        int TaskID2 = -TaskID;
                        resetAlarmIntent.putExtra("TaskID", TaskID2);
                        resetAlarmIntent.putExtra("RingState", ringState);
                        resetAlarmIntent.putExtra("TaskTitle", TaskTitle);
                        resetAlarmIntent.putExtra("TaskBody", TaskBody);
                        resetAlarmIntent.putExtra("Repeat", repeatType);
                        resetAlarmIntent.putExtra("AlarmOrNotif", AlarmOrNotif);
                        resetAlarmIntent.putExtra("SoundCheckCase", Integer.parseInt(TaskSoundCheckStr));
                        resetAlarmIntent.putExtra("VibrateCheckCase", Integer.parseInt(TaskVibrateCheckStr));
                        resetAlarmIntent.putExtra("RepeatSeconds", repeatingSeconds);
                        resetAlarmIntent.putExtra("FirstTime", 1);
                        resetAlarmIntent.putExtra("TaskPriority", TaskPriority);
                        int hourNum = Integer.parseInt(TaskHourNum);
                        int minuteNum = Integer.parseInt(TaskMinuteNumber);
                        resetAlarmIntent.putExtra("TaskHourNum", hourNum);
                        resetAlarmIntent.putExtra("TaskMinuteNum", minuteNum);
                        resetAlarmIntent.putExtra("TaskNewRepeat", 10);
                        // FLAG_UPDATE_CURRENT with the same request code and receiver yields a
                        // matching PendingIntent. AlarmManager replaces an alarm with a matching
                        // PendingIntent, so running this service again does not duplicate alarms.
                        PendingIntent resetAlarmPendingIntent = PendingIntent.getBroadcast(this, TaskID2, resetAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        long millis = c.getTimeInMillis();
                        long currentTime = System.currentTimeMillis();
                        // A one-shot task whose time has passed is not re-armed.
                        if (repeatType == 0 && millis > currentTime) {
                            this.setAlarm(alarmManager, millis, resetAlarmPendingIntent, TaskID);
                        } else if (repeatType != 0 && repeatingSeconds > 0) {
                            if (millis < currentTime) {
                                // Move an overdue repeating reminder forward to its next occurrence
                                long elapsed = currentTime - millis;
                                long repeatMillis = repeatingSeconds * 1000L;
                                // Example: hourly repeat set for 09:00 with the time now 11:30.
                                // Elapsed is 2.5 h, the quotient is 2 and periods is 3, so the
                                // alarm moves to 12:00. At exactly 11:00 the remainder is 0,
                                // periods drops to 2 and the alarm lands on 11:00.
                                int periods = safeQuotient(elapsed, repeatMillis) + 1;
                                if (repeatMillis > 0L && elapsed % repeatMillis == 0L) {
                                    periods--;
                                }
                                millis += repeatMillis * periods;
                            }
                            this.setAlarm(alarmManager, millis, resetAlarmPendingIntent, TaskID);

                        }

                        // A stored snooze is restored only if it is more than one second ahead. It
                        // carries all extras of the task intent.
                        if (TaskSnoozeTimeMillis > 0 && TaskSnoozeTimeMillis - System.currentTimeMillis() > 1000) {

                            Intent snoozeIntent = new Intent(getApplicationContext(), TasksSnoozeReceiver.class);
                            snoozeIntent.putExtras(resetAlarmIntent);
                            // A positive ID is kept as the request code, and a negative one is
                            // flipped positive. The snooze intent targets a different receiver, so
                            // it does not collide with the task alarm even when the codes match.
                            if (TaskID <= 0) {
                                TaskID = TaskID2;
                            }
                            PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), TaskID, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            this.setAlarm(alarmManager, TaskSnoozeTimeMillis, snoozePendingIntent, TaskID);

                        }
                    }

                }

            }

        } catch (Throwable th) {

            // This cleanup mirrors the normal path before the rethrow, so the DST reset is still
            // attempted after a failure.
            taskHelper.close();
            if (cursor != null) {

                cursor.close();
            }
            try {
                scheduleDstReset(alarmManager);
            } catch (Exception ignored) {


            }

            throw th;
        }
        taskHelper.close();
        if (cursor != null) {

            cursor.close();
        }

        try {
            scheduleDstReset(alarmManager);
        } catch (Exception ignored) {


        }

    }

    /**
     * Runs only on API 26+. It checks whether the next offset transition, or the one after it,
     * enters daylight time. If either does, it schedules ResetDSTReceiver at second 58 of the
     * wall-clock time just after the next transition. For a zone with no further transitions,
     * nextTransition returns null, and the resulting exception is caught by the callers.
     */
    private void scheduleDstReset(AlarmManager alarmManager) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        }
        String timeZoneId = TimeZone.getDefault().getID();
        if (Build.VERSION.SDK_INT >= 26) {
            ZoneId zoneId = ZoneId.of(timeZoneId);
            ZoneRules zoneRules = zoneId.getRules();
            if (zoneRules != null) {
                ZonedDateTime now = ZonedDateTime.now(zoneId);
                ZoneOffsetTransition zoneOffsetTransition = zoneRules.nextTransition(now.toInstant());
                Instant instant = zoneOffsetTransition.getInstant();
                ZoneOffsetTransition zoneOffsetTransition2 = zoneRules.nextTransition(instant);
                Instant instant2 = zoneOffsetTransition2.getInstant();
                boolean isTransitionDst = zoneRules.isDaylightSavings(instant);
                boolean isNextTransitionDst = zoneRules.isDaylightSavings(instant2);
                if (isTransitionDst || isNextTransitionDst) {
                    LocalDateTime localDate = zoneOffsetTransition.getDateTimeAfter();
                    int yearDayNum = localDate.getDayOfMonth();
                    int monthNum = localDate.getMonthValue();
                    int yearNum = localDate.getYear();
                    long duration = zoneOffsetTransition.getDuration().toMinutes();
                    int hourNum = localDate.getHour();
                    int minuteNum = localDate.getMinute();
                    // For a negative shift the lenient Calendar rolls the minutes forward.
                    // Example: a change from 03:00 to 02:00 gives 02:00 with duration -60, so
                    // minuteNum becomes 60 and the alarm fires at 03:00:58 local time.
                    if (duration < 0) {
                        minuteNum -= (int) duration;
                    }
                    // LocalDateTime counts months from 1 and Calendar counts from 0.
                    monthNum--;
                    Calendar c = Calendar.getInstance();
                    c.set(5, yearDayNum);
                    c.set(2, monthNum);
                    c.set(1, yearNum);
                    c.set(11, hourNum);
                    c.set(12, minuteNum);
                    c.set(13, 58);
                    Intent resetAlarmIntent = new Intent(this, ResetDSTReceiver.class);
                    resetAlarmIntent.putExtra("DST", 1);
                    resetAlarmIntent.setAction("DST");
                    // The fixed request code means each new call replaces the previously scheduled
                    // DST alarm.
                    PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), -15057, resetAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pIntent);
                }

            }

        }
    }


    /**
     * Widgets are refreshed only if rescheduling returns normally, and a widget failure is
     * ignored.
     */
    private void refreshAlarms() {
        rescheduleAllTasks();

        try {
            WidgetUpdater.requestWidgetUpdate(getApplicationContext());
        } catch (Exception ignored) {

        }
    }

    /**
     * On API 21+ this registers an alarm clock whose show intent opens MainActivity with the task
     * ID made positive for editing. Older versions use setExact or plain set with RTC_WAKEUP. If
     * alarmManager is null, it is looked up from the system.
     */
    private void setAlarm(AlarmManager alarmManager, long timeInMillis, PendingIntent pendingIntent, int TaskID) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        }
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            if (TaskID < 0) {
                TaskID = -TaskID;
            }
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("TaskEditID", TaskID);
            intent.putExtra("StopWatchOpen", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK );
            PendingIntent openAppPendingIntent = PendingIntent.getActivity(this, TaskID, intent, PendingIntent.FLAG_UPDATE_CURRENT );
            android.app.AlarmManager.AlarmClockInfo alarmClockInfo = new android.app.AlarmManager.AlarmClockInfo(timeInMillis, openAppPendingIntent);
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
        } else if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }
    }

    /**
     * The "millenium_silent" channel must exist before onCreate posts its foreground notification
     * on API 26+. Creating it again with the same ID only updates the existing channel.
     */
    private void createSilentChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mNotificationManager;
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String notifName = "Notification";
            try {
                notifName = getString(R.string.TaskNotif);
            } catch (Exception ignored) {
            }
            String description = "Background " + notifName;
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("millenium_silent", description, importance);
            mNotificationManager.createNotificationChannel(mChannel);

        }

    }

    /**
     * Returns 0 for a zero divisor instead of throwing, and narrows the quotient to int.
     */
    private int safeQuotient(long a, long b) {
        if (b == 0L) return 0;
        return (int) (a / b);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        // The lock is taken before any other setup and released in onDestroy.
        AlarmScheduler.acquireWakeLock(this);
        super.onCreate();
        LocaleContextWrapper.updateLocaleConfig(this);
        createSilentChannel(this);
        Intent openAppIntent = new Intent(this, MainActivity.class);
        openAppIntent.putExtra("StopWatchOpen", 0);
        PendingIntent light_PendingIntent = PendingIntent.getActivity(this, 0,
                openAppIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "millenium_silent");
        RemoteViews notificationView = new RemoteViews(getPackageName(),
                R.layout.reset_layout);

        builder.setSmallIcon(R.drawable.icon_not_new);
        builder.setContentIntent(light_PendingIntent);
        builder.setCustomContentView(notificationView);
        builder.setCustomBigContentView(notificationView);
        builder.setPriority(Notification.PRIORITY_MIN);
        try {
            // If going foreground fails, the error is only printed and the service carries on.
            startForeground(4216, builder.build());

        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ignored) {

            }
        }

    }

    /**
     * Passing true also removes the foreground notification. Each step swallows its own exception
     * so that stopSelf is still reached.
     */
    private void releaseAndStopService() {
        try {
            stopForeground(true);
        } catch (Exception ignored) {
        }
        try {
            stopSelf();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        AlarmScheduler.releaseWakeLock();
        super.onDestroy();

    }

    /**
     * finally stops the service even when refreshing throws.
     */
    private void refreshAndStop() {
        try {
            refreshAlarms();

        } finally {
            releaseAndStopService();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system delivers when it restarts a sticky service, so the
        // service stops without doing any work.
        if (intent == null) {
            releaseAndStopService();
            return START_NOT_STICKY;
        }

        AsyncRunner.post(this::refreshAndStop);
        // START_STICKY asks the system to restart the service if it is killed. That restart
        // arrives with the null intent handled above.
        return START_STICKY;
    }
}
