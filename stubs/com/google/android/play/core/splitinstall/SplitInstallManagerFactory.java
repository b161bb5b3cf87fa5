// Stand-in for Play Core's SplitInstallManagerFactory (not served): gives the stand-in manager.
package com.google.android.play.core.splitinstall;

import android.content.Context;

public class SplitInstallManagerFactory {

    public static SplitInstallManager create(Context context) {
        // The context goes unused, unlike in Play Core.
        return new SplitInstallManager();
    }
}
