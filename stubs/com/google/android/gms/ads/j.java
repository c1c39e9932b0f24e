/* Stand-in for the mobile ads SDK, which is an ad service and not served here: it loads and shows no ad. */
package com.google.android.gms.ads;

import android.content.Context;

/** Interstitial ad: f sets the unit id, c loads, b tells whether one is loaded (never), i shows, d sets the listener. */
public class j {
    public j(Context context) {
    }

    public void f(String adUnitId) {
    }

    public void c(AdRequest adRequest) {
    }

    public boolean b() {
        return false;
    }

    public void i() {
    }

    public void d(b_2 listener) {
    }
}
