/* Stand-in for the mobile ads SDK, which is an ad service and not served here: it loads and shows no ad. */
package com.google.android.gms.ads.w;

/** Listener told when initialization completes. */
public interface c_2 {
    void a(b_2 initializationStatus);
}
