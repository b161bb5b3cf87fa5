// Stand-in for Play Core's SplitCompat (not served): without the Play Store no split is
// downloaded, so there is nothing to install into the context.
package com.google.android.play.core.splitcompat;

import android.content.Context;

public class SplitCompat {

    public static boolean install(Context context) {
        return true;
    }
}
