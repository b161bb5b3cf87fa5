// Stand-in for the Amazon ads SDK (not served): loads no ad and tells the listener so.
package com.amazon.device.ads;

public class AdSize {
    public static final AdSize SIZE_320x50 = new AdSize();
}
