// Stand-in for the Amazon ads SDK (not served): loads no ad and tells the listener so.
package com.amazon.device.ads;

public final class AdRegistration {
    public static void setAppKey(String appKey) {
    }
}
