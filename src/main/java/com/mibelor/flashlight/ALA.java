/*
 * Shows a menu screen whose layout is picked by the device's smallest width, hosts an adaptive
 * banner ad, and routes taps to other screens or to the share and rate actions. On API 23 and up,
 * camera permission is requested as soon as the menu is created. The screen, strobe and morse
 * entries ask for the permission again instead of opening while it is missing, but the LED entry
 * opens without any check. onRequestPermissionsResult answers the request with a toast. When the
 * system will no longer show the prompt, it instead shows a dialog that leads to the app's
 * settings page. The banner follows the activity lifecycle: it is paused on pause and on back,
 * resumed on resume, and destroyed on destroy.
 */
package com.mibelor.flashlight;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ALA extends Activity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
     * carrying a different code.
     */
    private static final int CAM_KEY = 1;
    private LinearLayout ledLightButton;
    private LinearLayout screenLightButton;
    private LinearLayout strobeButton;
    private LinearLayout morseButton;
    private LinearLayout shareButton;
    private LinearLayout rateButton;

    // Ads
    private AdView bannerAdView;
    private AdRequest adRequest;
    private FrameLayout adContainer;

    /**
     * A new dialog is built on each showPermissionDialog call, and the click listeners dismiss
     * whichever dialog this field holds when they fire.
     */
    private Dialog permissionDialog;

    /**
     * Only API 23 and up grant permissions at run time, so older versions skip the request;
     * exceptions are printed and swallowed so onCreate carries on.
     */
    private void requestPermissionIfNeeded() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasCameraPermission()) {
                requestCameraPermission();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts MA with no permission check, unlike the other feature entries, then finishes so back
     * does not return to this menu.
     */
    private void openLedLight() {
        try {
            Intent intent = new Intent(this, MA.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 23 and up without the permission, this only asks and returns before finish, so the
     * menu stays open and the user must tap again once it is granted.
     */
    private void openScreenLight() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasCameraPermission()) {
                    requestCameraPermission();
                    return;
                }
                Intent intent = new Intent(this, SLA.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SLA.class);
                startActivity(intent);
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same permission gate as openScreenLight, but leads to BA.
     */
    private void openStrobe() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasCameraPermission()) {
                    requestCameraPermission();
                    return;
                }
                Intent intent = new Intent(this, BA.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, BA.class);
                startActivity(intent);
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same permission gate as openScreenLight, but leads to MCA.
     */
    private void openMorse() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasCameraPermission()) {
                    requestCameraPermission();
                    return;
                }
                Intent intent = new Intent(this, MCA.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MCA.class);
                startActivity(intent);
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The store link is built from this app's own package name at run time; if no app can handle
     * the VIEW intent, the resulting exception is caught and printed.
     */
    private void rateApp() {
        try {
            final String appPackageName = getPackageName();
            Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            startActivity(rateIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wrapped in a chooser, so the user picks the target app each time; the shared text is the
     * greeting followed by a store link.
     */
    private void shareApp() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Flashlight Super LED Torchlight App");
            String shareMessage = "\nFriends.. download and use it's..\n\n";
            shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=com.example.flashlight";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(shareIntent, "Please, share this to friends..."));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checked fresh on each call rather than cached, so a grant made later in system settings is
     * seen on the next tap.
     */
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Converts the screen width from pixels to dp because the adaptive size call takes dp. For
     * example, 1080 px at density 2.75 is 392.7, which truncates to 392 dp.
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
     * Returns false when the service is unavailable or there is no active network; otherwise the
     * active network must also report itself connected.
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
     * The size has to be set on the AdView before loadAd, and bannerAdView and adRequest must
     * already be built by onCreate.
     */
    private void loadBannerAd() {
        AdSize adSize = createAdSize();
        bannerAdView.setAdSize(adSize);
        bannerAdView.loadAd(adRequest);
    }

    /**
     * Repeats the permission check so callers need not; the answer arrives later in
     * onRequestPermissionsResult tagged with CAM_KEY.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    CAM_KEY);

        }
    }

    /**
     * Opens the system details page for this package, where the camera permission can be switched
     * on by hand. The flags start that page in a new task that is kept out of history and out of
     * recents, and this activity is finished before the page starts.
     */
    private void openAppSettings() {
        try {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setData(Uri.parse("package:" + getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            finish();
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached only after a denial for which the system will no longer prompt; it offers a close
     * icon and a button to the app settings, and it can also be cancelled by back or an outside
     * touch.
     */
    private void showPermissionDialog() {
        permissionDialog = new Dialog(ALA.this);
        // The feature has to be requested before setContentView. The transparent background
        // leaves only the layout's own background showing.
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        permissionDialog.setContentView(R.layout.dlg_naa);
        permissionDialog.setTitle("");
        permissionDialog.setCanceledOnTouchOutside(true);
        permissionDialog.setCancelable(true);
        permissionDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        permissionDialog.show();

        // These lookups work only because setContentView ran above; on a dialog without content
        // they would return null.
        ImageView closeButton = permissionDialog.findViewById(R.id.ivC);
        Button settingsButton = permissionDialog.findViewById(R.id.btnS);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    permissionDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    openAppSettings();
                    permissionDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Pauses the banner before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (bannerAdView != null){
            bannerAdView.pause();
        }
        super.onBackPressed();
    }

    /**
     * Layout, ad and listener setup share one try block, so a failure at any step, such as a view
     * id missing from the chosen layout, leaves the later steps undone and is only printed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Configuration config = getResources().getConfiguration();

            // Determine which layout to show based on smallest width
            if (config.smallestScreenWidthDp < 360) {
                setContentView(R.layout.aal_a); // Layout for smallest widths under 360dp
            } else if (config.smallestScreenWidthDp >= 360 && config.smallestScreenWidthDp < 480) {
                setContentView(R.layout.aal_b); // Layout for 360dp smallest width
            } else if (config.smallestScreenWidthDp >= 480 && config.smallestScreenWidthDp < 600) {
                setContentView(R.layout.aal_c); // Layout for 480dp smallest width
            } else if (config.smallestScreenWidthDp >= 600 && config.smallestScreenWidthDp < 720) {
                setContentView(R.layout.aal_d); // Layout for 600dp smallest width
            } else if (config.smallestScreenWidthDp >= 720) {
                setContentView(R.layout.aal_e); // Layout for 720dp smallest width
            }

            // Ads
            adRequest = new AdRequest.Builder().build();
            adContainer = findViewById(R.id.ad_view_container);
            bannerAdView = new AdView(ALA.this);
            bannerAdView.setAdUnitId(getString(R.string.banner_ad_id));
            adContainer.removeAllViews();
            adContainer.addView(bannerAdView);
            if (isNetworkConnected()) {
                loadBannerAd();
            }

            ledLightButton = findViewById(R.id.ll_led_light);
            screenLightButton = findViewById(R.id.ll_screen_light);
            strobeButton = findViewById(R.id.ll_strobe);
            morseButton = findViewById(R.id.ll_morse);
            shareButton = findViewById(R.id.ll_share);
            rateButton = findViewById(R.id.ll_rate);
            // Asked before the listeners are attached, so the prompt appears on launch whichever
            // entry the user taps.
            requestPermissionIfNeeded();
            ledLightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLedLight();
                }
            });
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
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareApp();
                }
            });
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateApp();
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
     * An empty grantResults counts as a denial. After a denial, a false rationale flag means the
     * prompt is blocked, so the settings dialog is shown. Below API 23 the flag stays false, so
     * only the toast appears.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAM_KEY) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission granted. Now you can use this features!", Toast.LENGTH_SHORT).show();
            } else {
                boolean permissionPermanentlyDenied = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissionPermanentlyDenied = permissions.length > 0
                            && !shouldShowRequestPermissionRationale(permissions[0]);
                }
                if (permissionPermanentlyDenied) {
                    showPermissionDialog();
                } else {
                    Toast.makeText(this, "Please allow camera permission for uses this feature!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The banner is resumed only after the activity itself has resumed, which mirrors onPause,
     * where the banner is paused first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
    }
}
