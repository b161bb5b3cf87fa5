package com.evribex.tasksfreemillenium;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the CPU awake while a receiver hands an alarm on to a service or an activity.
 */
final class AlarmScheduler {

    private static PowerManager.WakeLock wakeLock;

    static synchronized void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TasksMillenium:AlarmWakeLock");
            // Not counted: repeated acquires only renew the timeout, and a single release frees
            // the lock however many acquires came before.
            wakeLock.setReferenceCounted(false);
        }
        // The timeout frees the CPU even when no one releases the lock after a hand-off.
        wakeLock.acquire(10 * 60 * 1000L);
    }

    static synchronized void releaseWakeLock() {
        // Skipped when the lock was never created or is already released or timed out, so a second
        // call does nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
