/* Stand-in for the mobile ads SDK, which is an ad service and not served here: it loads and shows no ad. */
package com.google.android.gms.ads;

import android.content.Context;

/** An interstitial ad, which here never reports itself loaded. */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        // The SDK returns true once loadAd has loaded an ad.
        return false;
    }

    public void show() {
    }

    public void setAdListener(AdListener listener) {
    }
}
