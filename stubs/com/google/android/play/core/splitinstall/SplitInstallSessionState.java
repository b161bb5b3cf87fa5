// Stand-in for Play Core's SplitInstallSessionState (not served): the install status only.
package com.google.android.play.core.splitinstall;

public class SplitInstallSessionState {

    static final int INSTALLED = 5;

    private final int status;

    SplitInstallSessionState(int status) {
        this.status = status;
    }

    public int status() {
        return status;
    }
}
