/*
 * Stand-in for AdMob's ad listener (an ad service, not served). The stand-in never loads an ad,
 * so these are never called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
