/*
 * Reacts to package-replaced broadcasts. When the replaced package is this app, it starts
 * ResetAlarmsService in the foreground and leaves the wake lock held. Other actions, other
 * packages, a missing action and any exception all release the lock.
 */
package com.evribex.tasksfreemillenium;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import java.util.Objects;

public class UpdateAppReceiver extends BroadcastReceiver {

    /**
     * Exceptions from the release are ignored so the catch path in onReceive cannot throw.
     */
    private void stopAlarms(){

        try {
            AlarmScheduler.releaseWakeLock();
        }
        catch (Exception ex){}
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent != null) {
            try {
                boolean releaseWakeLock = true;
                AlarmScheduler.acquireWakeLock(context);
                String packageNamesIntent = intent.getAction();
                if (packageNamesIntent != null) {
                    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(packageNamesIntent)
                            || Intent.ACTION_PACKAGE_REPLACED.equals(packageNamesIntent)) {
                        boolean update = true;
                        // ACTION_PACKAGE_REPLACED is sent for any app; its data's scheme-specific
                        // part is the package name, so "package:com.other" yields "com.other".
                        if (Intent.ACTION_PACKAGE_REPLACED.equals(packageNamesIntent)) {
                            Uri data = intent.getData();
                            Objects.requireNonNull(data);
                            if (!data.getSchemeSpecificPart().equals(context.getPackageName()))
                                update = false;
                        }
                        if (update) {
                            Intent intent1 = new Intent(context, ResetAlarmsService.class);
                            ContextCompat.startForegroundService(context, intent1);
                            // The lock is left held for ResetAlarmsService.
                            releaseWakeLock = false;
                        }
                    }
                }
                if (releaseWakeLock)
                    stopAlarms();
            } catch (Exception ex) {
                // This path also covers the NullPointerException raised when a replaced-package
                // broadcast carries no data.
                stopAlarms();
            }
        }
    }
}
