// Stand-in for Google Mobile Ads (play-services-ads, not served): loads no ad and tells the listener so.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
