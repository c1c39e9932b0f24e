/* Stand-in for the mobile ads SDK, which is an ad service and not served here: it loads and shows no ad. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** The SDK's entry point; initializing it here does nothing. */
public class MobileAds {
    /**
     * The SDK calls the listener when initialization completes; this stub never does.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
