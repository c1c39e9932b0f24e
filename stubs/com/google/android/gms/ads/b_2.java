/* Stand-in for the mobile ads SDK, which is an ad service and not served here: it loads and shows no ad. */
package com.google.android.gms.ads;

/** Ad listener; f is called when an ad is closed. */
public abstract class b_2 {
    public void f() {
    }
}
