/*
 * Reacts to boot, clock-set and time-zone broadcasts by starting ResetAlarmsService in the
 * foreground, holding an AlarmScheduler wake lock from the start. A clock-set broadcast arriving
 * within five seconds of the stored LastResetTime and in the same minute is ignored. The wake lock
 * is released here whenever no service was started, including after any exception; after a
 * successful start it is left held.
 */
package com.evribex.tasksfreemillenium;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

public class ResetAlarmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AlarmScheduler.acquireWakeLock(context);
            boolean shouldReset = true;

            String action = intent.getAction();
            // Any action containing BOOT qualifies, not only BOOT_COMPLETED. Other actions go
            // straight to releasing the wake lock.
            if (action != null && ((action.equals("android.intent.action.BOOT_COMPLETED") || action.contains("BOOT")
                    || action.equals("android.intent.action.TIME_SET") || action.equals("android.intent.action.TIMEZONE_CHANGED")))) {
                Calendar calendar = Calendar.getInstance();
                // timeDiff starts at 10000, outside the ±5000 window, so boot and time-zone
                // broadcasts always start the reset.
                long timeMillis = calendar.getTimeInMillis(), timeDiff = 10000;
                // A time change within five seconds of the last reset and in the same minute is ignored
                if (action.equals("android.intent.action.TIME_SET")) {
                    long lastResetTime = PreferenceStore.getLong2(context,"LastResetTime", 0);
                    long diff = timeMillis - lastResetTime;
                    // A TIME_SET 3 s after the last reset and in the same minute sets timeDiff to
                    // 3000 and is skipped. The same delay across a minute boundary keeps 10000 and
                    // resets, and 8 s later gives 8000 and also resets.
                    if (diff <= 5000 && diff >= -5000) {
                        int minutes = calendar.get(Calendar.MINUTE);
                        calendar.setTimeInMillis(lastResetTime);
                        if (minutes == calendar.get(Calendar.MINUTE)) {
                            timeDiff = diff;
                        }
                    }
                    else {
                        timeDiff = diff;
                    }
                }
                if (timeDiff > 5000 || timeDiff < -5000) {
                    shouldReset = false;
                    // The time is stored before the service starts, so the next TIME_SET is
                    // measured from this reset.
                    PreferenceStore.putLong2(context,"LastResetTime", timeMillis);
                    Intent resetIntent = new Intent(context, ResetAlarmsService.class);
                    try {
                        ContextCompat.startForegroundService(context, resetIntent);
                    } catch (Exception e) {
                        // If the foreground service cannot start, the wake lock is released below
                        // and the user is told to turn alarms on manually.
                        shouldReset = true;
                        try {
                            showWarningNotification(context, "Error(IllegalStateException)!", "Permission to reset Alarms was denied! You need to activate them manually");
                        } catch (Exception ignored) {
                        }
                        e.printStackTrace();
                    }
                }
            }
            if (shouldReset)
                triggerAlarmReset();
        } catch (Exception ex) {
            triggerAlarmReset();
        }
    }

    /**
     * Despite its name, this only releases the AlarmScheduler wake lock, ignoring any exception.
     */
    private void triggerAlarmReset() {
        try {
            AlarmScheduler.releaseWakeLock();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Posts the same auto-cancelling error notification as the services, with id 1504 on
     * millenium_warning, which opens MainActivity when tapped.
     */
    private void showWarningNotification(Context context, String title, String message) {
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
                .setSmallIcon(2131230972)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis());
        NotificationManagerCompat.from(context).notify(1504, builder.build());
    }
}
