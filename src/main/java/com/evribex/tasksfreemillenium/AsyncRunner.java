/*
 * Runs posted tasks one at a time, in posting order, on a single background thread that starts
 * when the class first loads.
 */
package com.evribex.tasksfreemillenium;

import android.os.Handler;
import android.os.HandlerThread;

final class AsyncRunner {
    private static final HandlerThread workerThread = new HandlerThread("AsyncHandler");
    private final static Handler workerHandler;

    static {
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public static void post(Runnable r) {
        workerHandler.post(r);
    }
}
