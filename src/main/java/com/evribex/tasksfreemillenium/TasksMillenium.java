/*
 * Installs a process-wide uncaught-exception handler when the application is created. The handler
 * logs the throwable's cause, text and stack trace to Firebase Crashlytics, then passes the
 * exception to the handler that was installed before it, if any.
 */
package com.evribex.tasksfreemillenium;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;

public class TasksMillenium extends MultiDexApplication {

    /**
     * Any failure while building or sending the log line is swallowed, so the exception is still
     * passed on to the earlier handler.
     */
    private void logUncaughtException(Thread thread, Throwable e) {
        String info;
        try {
            e.printStackTrace();
            // The log line joins a fixed prefix, the cause, the throwable's text and the full
            // stack trace, separated by " || ".
            info = "Acmesoft " + e.getCause() + " || " + e.toString() + " || " + Arrays.toString(e.getStackTrace());
            FirebaseCrashlytics.getInstance().log(info);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the default handler, then passes the exception on to the earlier one.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            logUncaughtException(thread, e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

}
