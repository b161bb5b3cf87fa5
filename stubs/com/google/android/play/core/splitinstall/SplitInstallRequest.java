// Stand-in for Play Core's SplitInstallRequest (not served): the stand-in manager installs
// nothing, so the requested languages are not kept.
package com.google.android.play.core.splitinstall;

import java.util.Locale;

public class SplitInstallRequest {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder addLanguage(Locale locale) {
            return this;
        }

        public SplitInstallRequest build() {
            return new SplitInstallRequest();
        }
    }
}
