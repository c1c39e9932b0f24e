/* Stand-in for the mobile ads SDK, which is an ad service and not served here: it loads and shows no ad. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
