/* Stand-in for the mobile ads SDK, which is an ad service and not served here: it loads and shows no ad. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.w.c_2;

/** The SDK's entry point; a initializes it, which here does nothing. */
public class l {
    public static void a(Context context, c_2 listener) {
    }
}
