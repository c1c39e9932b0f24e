/*
 * Shows a three-entry menu (screen light, strobe and morse) with a layout picked by smallest
 * screen width and an adaptive banner ad. Unlike ALA, it makes no camera-permission check: each
 * entry starts its screen and then finishes this one. The banner is created in onCreate and loaded
 * only when a network is connected. After that, the banner is paused, resumed and destroyed along
 * with the activity.
 */
package com.mibelor.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ALA2 extends Activity {

    private LinearLayout screenLightButton;
    private LinearLayout strobeButton;
    private LinearLayout morseButton;
    // Ads
    private AdView bannerAdView;
    private AdRequest adRequest;
    private FrameLayout adContainer;

    /**
     * Starts SLA, then finishes so back does not return to this menu; any exception is printed and
     * swallowed.
     */
    private void openScreenLight() {
        try {
            Intent intent = new Intent(this, SLA.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as openScreenLight, leading to BA.
     */
    private void openStrobe() {
        try {
            Intent intent = new Intent(this, BA.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as openScreenLight, leading to MCA.
     */
    private void openMorse() {
        try {
            Intent intent = new Intent(this, MCA.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adaptive size call takes dp, so pixels are divided by density. For example, 720 px at
     * density 2.0 gives 360 dp; fractions are truncated.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Returns false when the service is missing or no active network exists; otherwise the active
     * network must also report itself connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            connected = activeNetwork != null && activeNetwork.isConnected();
        }
        return connected;
    }

    /**
     * Needs bannerAdView and adRequest from onCreate, and the size must be set before loadAd.
     */
    private void loadBannerAd() {
        AdSize adSize = createAdSize();
        bannerAdView.setAdSize(adSize);
        bannerAdView.loadAd(adRequest);
    }

    /**
     * Pauses the banner before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout, ad and listener setup share one try block, so any failure skips the steps after
        // it and is only printed.
        try {
            super.onCreate(savedInstanceState);
            Configuration config = getResources().getConfiguration();

            // Determine which layout to show based on smallest width
            if (config.smallestScreenWidthDp < 360) {
                setContentView(R.layout.aal2_a); // Layout for smallest widths under 360dp
            } else if (config.smallestScreenWidthDp >= 360 && config.smallestScreenWidthDp < 480) {
                setContentView(R.layout.aal2_b); // Layout for 360dp smallest width
            } else if (config.smallestScreenWidthDp >= 480 && config.smallestScreenWidthDp < 600) {
                setContentView(R.layout.aal2_c); // Layout for 480dp smallest width
            } else if (config.smallestScreenWidthDp >= 600 && config.smallestScreenWidthDp < 720) {
                setContentView(R.layout.aal2_d); // Layout for 600dp smallest width
            } else if (config.smallestScreenWidthDp >= 720) {
                setContentView(R.layout.aal2_e); // Layout for 720dp smallest width
            }
            // Ads
            adRequest = new AdRequest.Builder().build();
            adContainer = findViewById(R.id.ad_view_container);
            bannerAdView = new AdView(ALA2.this);
            bannerAdView.setAdUnitId(getString(R.string.banner_ad_id));
            adContainer.removeAllViews();
            adContainer.addView(bannerAdView);
            if (isNetworkConnected()) {
                loadBannerAd();
            }

            screenLightButton = findViewById(R.id.ll_screen_light);
            strobeButton = findViewById(R.id.ll_strobe);
            morseButton = findViewById(R.id.ll_morse);
            screenLightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreenLight();
                }
            });
            strobeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStrobe();
                }
            });
            morseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMorse();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check covers an onCreate that failed before the banner was created.
     */
    @Override
    public void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    /**
     * Resumes the banner after the activity, which mirrors onPause, where the banner is paused
     * before super.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
    }
}
