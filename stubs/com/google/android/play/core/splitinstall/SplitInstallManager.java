// Stand-in for Play Core's SplitInstallManager (not served). Without the Play Store no language
// split is ever downloaded: none is reported installed, and every language is in the base APK,
// so startInstall tells the registered listeners at once (on the main thread) that it is
// installed (status 5).
package com.google.android.play.core.splitinstall;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SplitInstallManager {

    private final List<SplitInstallStateUpdatedListener> listeners = new ArrayList<>();

    public Set<String> getInstalledLanguages() {
        return Collections.emptySet();
    }

    public void registerListener(SplitInstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(SplitInstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public Task<Integer> startInstall(SplitInstallRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SplitInstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
                listener.onStateUpdate(new SplitInstallSessionState(SplitInstallSessionState.INSTALLED));
            }
        });
        // The session id is always 1; the library gives each request its own.
        return Tasks.forResult(1);
    }
}
