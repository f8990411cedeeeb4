// Stand-in for the Google Mobile Ads SDK's AdListener (ad service, not served here).
package com.google.android.gms.ads;

/**
 * Only two callbacks here; the SDK class also has onAdFailedToLoad and others.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
