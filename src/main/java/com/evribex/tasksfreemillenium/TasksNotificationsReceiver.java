/*
 * Handles a task reminder broadcast. It reads the task fields from the intent extras and hands
 * tasks with a positive RepeatSeconds to RepeatingTasksNotifService. When the weekday rule allows
 * it, it posts a high-importance notification that opens TaskAlarm, may read the task aloud, and
 * brings MainActivity forward. Tasks with Repeat 0 get TaskStrike set in the "Taches" table. When
 * auto-delete is on and no repeat interval is set, the row is deleted instead. The speech field is
 * the only state shared between initTextToSpeech and the asynchronous TextToSpeech init callback.
 */
package com.evribex.tasksfreemillenium;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class TasksNotificationsReceiver extends BroadcastReceiver {

    /**
     * Written by initTextToSpeech and read later from the init listener through speakNotification,
     * so it must be assigned before the engine finishes initializing.
     */
    private TextToSpeech speech;

    /**
     * The finally block runs whether or not the delete throws. So colorText is still set to 1, and
     * a resumed MainActivity is still brought to page 3 with TaskEditID 0. The caller passes the
     * positive id.
     */
    private void deleteTaskAndOpen(Context context, int taskEndCase){

        // try-with-resources closes the helper after the delete, even when the delete fails.
        try (AlarmDatabaseHelper tasksHelper = new AlarmDatabaseHelper(context)) {
            SQLiteDatabase db = tasksHelper.getWritableDatabase();
            db.delete("Taches", "Tid=?", new String[]{String.valueOf(taskEndCase)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                // Any exception from this assignment is ignored so the activity switch below still
                // runs.
                AppSettings.alarmState.colorText = 1;
            }
            catch (Exception ex){}
            try {
                if(AppSettings.isResumed) {
                    MainActivity.appState.pendingPage = 3;
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("StopWatchOpen", 3);
                    intent.putExtra("TaskEditID", 0);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // NEW_TASK is required because a receiver's context is not an activity
                    // context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
            catch (Exception ex){}

        }
    }

    /**
     * Gates reading extras through BaseBundle, which exists from API 21.
     */
    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Matches the row whose Tid is the negation of id. For example, an alarm carrying TaskID -7
     * sets TaskStrike 1 on row Tid 7.
     */
    private void markTaskStruck(int id, Context context) {
        AlarmDatabaseHelper tasksHelper = new AlarmDatabaseHelper(context);
        ContentValues taskValues = new ContentValues();
        taskValues.put("TaskStrike", 1);
        SQLiteDatabase db = tasksHelper.getWritableDatabase();
        db.update("Taches",
                taskValues,
                "Tid=?",
                new String[]{String.valueOf(-id)});
        tasksHelper.close();
        try {
            AppSettings.alarmState.colorText = 1;
        } catch (Exception ex) {}
    }

    /**
     * Starts MainActivity only when AppSettings.isCreated is set. SINGLE_TOP reuses an instance
     * already on top instead of stacking another one.
     */
    private void openMainActivity(Context context){

        try {
            if (AppSettings.isCreated) {

                Intent newIntent = new Intent(context, MainActivity.class);
                int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
                newIntent.setFlags(flags);
                context.startActivity(newIntent);

            }
        }
        catch (Exception ex){}

    }

    /**
     * Registers "millenium_loud" with IMPORTANCE_HIGH on API 26+ and does nothing on older
     * versions. Creating a channel whose id already exists does not add a second one, so calling
     * this on every alarm is harmless.
     */
    private void createNotificationChannel(Context context){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notifManager =(NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            String name =context.getString(R.string.TaskNotif);
            String NOTIFICATION_CHANNEL_ID = "millenium_loud";
            int imp = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel;
            mChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, name, imp);

            mChannel.canShowBadge();

            notifManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Returns the same extras typed as BaseBundle; the annotation marks it as API 21 only.
     */
    @TargetApi(21)
    private BaseBundle getExtrasBundle(Intent intent) {
        return intent.getExtras();
    }

    /**
     * Builds the spoken prefix from the TimeFormat preference, which defaults to 24-hour. At 14:05
     * it yields the SpeachCurrentTime string followed by "14:05", or by "2:05 PM" in 12-hour mode.
     * The AM/PM text follows the default locale.
     */
    private String getSpokenTime(Context context){
        String pattern;boolean is24Format = PreferenceStore.getBoolean2(context, "TimeFormat", true);
        if(is24Format)
            pattern = "HH:mm";
        else
            pattern = "h:mm a";
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        String currentTime = dateFormat.format(new Date());
        String timeSpeech = context.getString(R.string.SpeachCurrentTime) + " " + currentTime;
        return timeSpeech;
    }

    /**
     * Reads from extrasPie on API 21+ and from extras otherwise. A missing key yields 0, so an
     * absent Repeat counts as Repeat 0.
     */
    @SuppressLint("NewApi")
    private int getIntExtra(Bundle extras, BaseBundle extrasPie, boolean isPieImplemented, String key) {
        if (isPieImplemented) {
            return extrasPie.getInt(key);
        } else {
            return extras.getInt(key);
        }
    }

    @SuppressLint("NewApi")
    private long getLongExtra(Bundle extras, BaseBundle extrasPie, boolean isPieImplemented, String key) {
        if (isPieImplemented) {
            return extrasPie.getLong(key, 0);
        } else {
            return extras.getLong(key, 0);
        }
    }

    /**
     * Any exception, including a null bundle, becomes null. This lets onReceive's null-title check
     * also cover intents without extras.
     */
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
     * Runs from the TextToSpeech init listener and speaks only when init reports SUCCESS. It joins
     * the time, title and body with ".  " so the engine pauses between them.
     */
    private void speakNotification(Context context, String taskTitle, String taskBody,
                                    int status){
        if(status == TextToSpeech.SUCCESS) {
            String timeSpeech = getSpokenTime(context);
            String toSpeach = timeSpeech + ".  " + taskTitle + ".  " + taskBody;
            speakText(speech, toSpeach);
        }
    }

    /**
     * Only speechKey 2 or 3 starts the engine; onReceive passes VibrateCheckCase here. A
     * construction failure is ignored, so the notification already posted is unaffected.
     */
    private void initTextToSpeech(Context context, String taskTitle,
                                                     String taskBody, int speechKey) {
        if(speechKey == 2 || speechKey == 3) {
            try {
                speech = new TextToSpeech(context.getApplicationContext(), status -> {
                    speakNotification(context, taskTitle, taskBody, status);
                });
            } catch (Exception ex) {
            }
        }
    }

    private void showNotification(Context context,
                                  String title,
                                  String taskTitle,
                                  String taskBody,
                                  PendingIntent pIntent,
                                  NotificationManager notificationManager,
                                  int soundNotifKey,
                                  int vibrationNotifKey,
                                  int notificationId
                                  ) {

        // Posts to channel "millenium_loud"; on API 26+ it must exist first, which onReceive
        // ensures by calling createNotificationChannel.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "millenium_loud");
        // The notification is removed when the user taps it.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setTicker(title + taskTitle + ". " + taskBody);
        notificationBuilder.setContentTitle(taskTitle);
        notificationBuilder.setContentText(taskBody);
        notificationBuilder.setContentIntent(pIntent);
        notificationBuilder.setSmallIcon(R.mipmap.timeoutreminder);
        // 4 is NotificationCompat.DEFAULT_LIGHTS, so only the default lights are requested. Sound
        // and vibration come only from the conditional calls below.
        notificationBuilder.setDefaults(4);
        notificationBuilder.setWhen(System.currentTimeMillis());

        // Sound is set only for key 1, while vibration is set for key 1 or 2. The pattern waits
        // 100 ms, vibrates 250 ms, pauses 100 ms, then vibrates 500 ms.
        if(soundNotifKey == 1) {
            notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        if(vibrationNotifKey == 1 || vibrationNotifKey == 2) {
            long[] vibratePattern = new long[]{100, 250, 100, 500};
            notificationBuilder.setVibrate(vibratePattern);
        }

        // Using taskID as the notification id makes a later alert for the same task replace the
        // earlier one.
        notificationManager.notify(notificationId, notificationBuilder.build());

    }

    /**
     * Uses the four-argument speak overload from API 21 and the older three-argument one below it.
     * QUEUE_FLUSH drops any speech still queued.
     */
    private void speakText(TextToSpeech ttobj, String toSpeach) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ttobj.speak(toSpeach, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            ttobj.speak(toSpeach, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {
            // Taken before any work so the repeating service receives the moment the broadcast
            // arrived, as CurrentTaskTime.
            long currentTime = System.currentTimeMillis();
            boolean isPieImplemented=isLollipopOrLater();
            Bundle extras = intent.getExtras();
            BaseBundle extrasPie = null;
            if (isPieImplemented) {
                extrasPie = getExtrasBundle(intent);
            }
        try {
            String taskTitle = getStringExtra(extras, extrasPie, isPieImplemented, "TaskTitle");
            // A missing title means the extras are absent or unreadable, so nothing is posted,
            // scheduled or deleted.
            if (taskTitle == null) {
                return;
            }
            LocaleContextWrapper.updateLocaleConfig(context);

            int day = 0;
            int taskRepeat = getIntExtra(extras, extrasPie, isPieImplemented, "Repeat");
            // DAY_OF_WEEK is only needed for repeat 4 or 5 (Sunday is 1, Saturday is 7); otherwise
            // day stays 0 and is not used.
            if (taskRepeat == 4
                    || taskRepeat == 5) {
                Calendar calendar = Calendar.getInstance();
                day = calendar.get(Calendar.DAY_OF_WEEK);
            }
            int taskID = getIntExtra(extras, extrasPie, isPieImplemented, "TaskID");
            String taskBody = getStringExtra(extras, extrasPie, isPieImplemented, "TaskBody");
            int soundNotifKey = getIntExtra(extras, extrasPie, isPieImplemented, "SoundCheckCase");
            int vibrationNotifKey = getIntExtra(extras, extrasPie, isPieImplemented, "VibrateCheckCase");
            int priority = getIntExtra(extras, extrasPie, isPieImplemented, "TaskPriority");
            long repeatTime = getLongExtra(extras, extrasPie, isPieImplemented, "RepeatSeconds");
            // Any positive interval forwards every original extra plus CurrentTaskTime to the
            // foreground service, whether or not today's notification is posted.
            if (repeatTime > 0) {
                Intent intent2 = new Intent(context, RepeatingTasksNotifService.class);
                intent2.putExtra("CurrentTaskTime", currentTime);
                intent2.putExtras(Objects.requireNonNull(extras));
                ContextCompat.startForegroundService(context, intent2);
            }
            // Repeat 4 fires from Monday to Friday, repeat 5 on Saturday and Sunday
            if (getIntExtra(extras, extrasPie, isPieImplemented, "FirstTime") == 1
                    || (taskRepeat != 4
                    && taskRepeat != 5)
                    || (taskRepeat == 4 && day != 1 && day != 7)
                    || (taskRepeat == 5 && (day == 1 || day == 7))) {
                // A VibrateCheckCase of 2 or 3 reaches TaskAlarm as 3, and any other value as 0.
                // SoundCheckCase is sent as 0. FirstTime 1 skips the weekday check, so Repeat 4 on
                // Saturday (day 7) still posts.
                int vibrationNotifKey2 = 0;
                if (vibrationNotifKey == 2 || vibrationNotifKey == 3)
                    vibrationNotifKey2 = 3;
                Intent intent1 = new Intent(context, TaskAlarm.class);
                intent1.putExtra("TaskID", taskID);
                intent1.putExtra("TaskTitle", taskTitle);
                intent1.putExtra("TaskBody", taskBody);
                intent1.putExtra("Repeat", taskRepeat);
                intent1.putExtra("TaskPriority", priority);
                intent1.putExtra("TaskKind", 1);//From Notification
                intent1.putExtra("RingState", 0);
                intent1.putExtra("SoundCheckCase", 0);
                intent1.putExtra("VibrateCheckCase", vibrationNotifKey2);
                intent1.putExtra("TaskRingType", 0);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                String title = "";
                try {
                    title = context.getString(R.string.NewTaskTitle) + " : ";
                }
                catch (Exception ignored){}
                // The request code taskID gives one PendingIntent per task, and
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
                PendingIntent pIntent = PendingIntent.getActivity(context, taskID, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // From API 26 a notification on a channel that does not exist is dropped without
                // an exception, so the channel is made first.
                createNotificationChannel(context);
                try {
                    showNotification(context, title, taskTitle, taskBody, pIntent, notificationManager,
                            soundNotifKey, vibrationNotifKey, taskID);
                }
                catch (Exception ex){
                    // If posting throws, the channel is created again and the post retried once; a
                    // second failure is ignored.
                    createNotificationChannel(context);
                    try {
                        showNotification(context, title, taskTitle, taskBody, pIntent, notificationManager,
                                soundNotifKey, vibrationNotifKey, taskID);
                    }
                    catch (Exception ignored){}
                }
                // markTaskStruck negates the id itself, so taskID is passed unchanged.
                if (taskRepeat == 0) {
                    markTaskStruck(taskID, context);
                }
                initTextToSpeech(context, taskTitle, taskBody, vibrationNotifKey);
                // Returns without starting anything unless AppSettings.isCreated is set.
                openMainActivity(context);
            }
            // Auto-delete applies only when there is no repeat interval. It runs even when the
            // weekday rule suppressed the notification.
            if (repeatTime == 0 && PreferenceStore.getBoolean2(context, "AutoDeleteTaskState", false)) {
                // The id is made positive before deleting, so -12 deletes row Tid 12, the same row
                // markTaskStruck updates for -12.
                if(taskID < 0)
                    taskID = -taskID;
                deleteTaskAndOpen(context, taskID);
            }
        }
            catch (NullPointerException ex){}
        }
    }
}
