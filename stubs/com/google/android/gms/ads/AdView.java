/* Stand-in for the mobile ads SDK, which is an ad service and not served here: it loads and shows no ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** An empty container, which takes no room without an ad: loadAd fills nothing. */
public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * The SDK's AdView would request an ad here and display it in this view.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
