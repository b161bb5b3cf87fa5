package com.evribex.tasksfreemillenium;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on AsyncRunner's worker thread, then onPostExecute with its result on the
 * main thread.
 */
abstract class BackgroundTask<Params, Result> {

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(Params... params) {
        // Bound to the main looper, so execute may be called from any thread and onPostExecute
        // still runs on the main one.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncRunner.post(() -> {
            Result result = doInBackground(params);
            mainHandler.post(() -> onPostExecute(result));
        });
    }
}
