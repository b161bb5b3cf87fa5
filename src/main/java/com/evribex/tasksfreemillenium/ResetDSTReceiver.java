/*
 * Handles the "DST" alarm set by ResetAlarmsService.scheduleDstReset. It stores the current time
 * as "LastResetTime" and starts ResetAlarmsService in the foreground to re-arm every alarm. It
 * takes the AlarmScheduler wake lock on arrival and releases it here unless the service start
 * succeeded. If the start throws, it posts an error notification.
 */
package com.evribex.tasksfreemillenium;

import android.app.Notification;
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

public class ResetDSTReceiver extends BroadcastReceiver {

    /**
     * Exceptions from releasing the lock are swallowed so that cleanup never propagates out of
     * onReceive.
     */
    private void releaseResources() {
        try {
            AlarmScheduler.releaseWakeLock();
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the "millenium_warning" channel on API 26+ before posting. The fixed ID 1504 makes a
     * later error replace an earlier one rather than stack. Tapping the notification opens
     * MainActivity.
     */
    private void showErrorNotification(Context context, String title, String body) {
        if (Build.VERSION.SDK_INT >= 26) {

            CharSequence name = "Error Notication";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel migrationChannel = new NotificationChannel("millenium_warning", name, importance);
            migrationChannel.canShowBadge();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(migrationChannel);

        }

        PendingIntent pfIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "millenium_warning");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.drawable.icon_not_new);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setContentIntent(pfIntent);
        notificationBuilder.setWhen(System.currentTimeMillis());
        Notification hNot = notificationBuilder.build();
        NotificationManagerCompat hnotManager = NotificationManagerCompat.from(context);
        hnotManager.notify(1504, hNot);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            if (intent == null) {

                releaseResources();

            } else {
                // The flag turns false only after the service start succeeds. It stays true for
                // any action other than "DST", so the lock is released below in those cases.
                boolean releaseAfterRestart = true;
                AlarmScheduler.acquireWakeLock(context);
                String action = intent
                        .getAction();
                if (action != null) {
                    switch (action) {
                        case "DST":
                            Calendar C = Calendar.getInstance();
                            long myTime = C.getTimeInMillis();
                            PreferenceStore.putLong2(context, "LastResetTime", myTime);
                            Intent myIntent = new Intent(context, ResetAlarmsService.class);
                            try {

                                // If this throws, the flag stays true, so the lock is released
                                // after the warning is shown.
                                ContextCompat.startForegroundService(context, myIntent);
                                releaseAfterRestart = false;
                            } catch (Exception e) {
                                try {
                                    showErrorNotification(context, "Error(IllegalStateException)!",
                                            "Permission to reset Alarms was denied! DST may delay your alarms!");
                                } catch (Exception ignored) {
                                }
                                e.printStackTrace();
                            }
                            break;

                    }
                }
                if (releaseAfterRestart) {

                    releaseResources();

                }
            }

        } catch (Exception e) {
            // Any other exception also releases the lock.
            releaseResources();
        }
    }
}
