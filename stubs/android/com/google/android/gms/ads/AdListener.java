/*
 * Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads), which can't be had here.
 * Only the callbacks the app's code and the ad stand-ins use.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
