// Stand-in for the Amazon ads SDK (not served): loads no ad and tells the listener so.
package com.amazon.device.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private DefaultAdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setListener(DefaultAdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        if (listener != null) {
            listener.onAdFailedToLoad(this, new AdError());
        }
        return false;
    }

    public boolean showAd() {
        return false;
    }
}
