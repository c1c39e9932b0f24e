/*
 * Runs the main flashlight screen: it opens the back camera through android.hardware.Camera,
 * switches its flash between torch and off, and mirrors that state on a power button, an optional
 * notification and optional sound or vibration. The power, SOS, timer and all-lights click
 * handlers first stop whichever other mode is running (SOS flashing or the countdown), then act,
 * sharing the torchOn, torchModeOn, sosRunning, timerActive and timerStep flags. SOS runs in a
 * MorseCodeTask that sleeps on a worker thread and switches the flash through progress updates on
 * the main thread, starting a fresh task for each pass while sosRunning stays true. The countdown
 * timer is a chain of one-minute posts on uiHandler that ends by turning the torch off. A battery
 * broadcast receiver keeps the level and temperature views current, preferences are reloaded on
 * each resume, and the lifecycle callbacks release the camera unless background running is
 * enabled.
 */
package com.mibelor.flashlight;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.IOException;

public class MA extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
     * that carries another code.
     */
    private static final int RUNTIME_PERMISSION_REQUEST = 0x01;
    private RelativeLayout rootLayout;
    private Button sosButton;

    // Layout elements for quick access
    private TextView batteryText;
    private TextView timerText;
    private LinearLayout levelLayout;
    private LinearLayout discLayout;
    private LinearLayout tempLayout;
    private LinearLayout sosLayout;
    private LinearLayout timerLayout;
    private ImageView batteryIcon;
    private ImageView allLightsButton;
    private ImageView timerIcon;
    private ImageView settingsButton;
    private TextView tempText;
    private ImageView tempIcon;

    // Data variables
    private static boolean soundEnabled;
    /**
     * soundEnabled and the flags below it are static, so their values are shared by every instance
     * of this activity in the process and outlive it; loadSettings overwrites all twelve from the
     * default SharedPreferences each time it runs.
     */
    private static boolean vibrationEnabled;
    private static boolean showBatteryLevel;
    private static boolean showBatteryTemp;
    private static boolean showTimerOption;
    private static boolean showDiscOption;
    private static boolean showSosOption;
    private static boolean keepRunningInBackground;
    private static boolean keepScreenOn;
    private static boolean notificationEnabled;
    private static boolean notificationRingEnabled;
    private static boolean exitAppOnTimerEnd;
    /**
     * Set in onCreate from fixed hex strings: the idle and alert colours are for the timer label,
     * the active and inactive colours for the text of the power and SOS buttons.
     */
    private int idleTextColor;
    private int alertTextColor;
    private int activeButtonColor;
    private int inactiveButtonColor;
    private Button powerButton;
    /**
     * Null until openCamera succeeds and again after releaseCamera. turnOnTorch, turnOnTorchLegacy
     * and turnOffTorch check for null; the SOS helpers rely on their catch blocks instead.
     */
    private Camera camera;
    /**
     * currentParams is read again from the camera on each turnOnTorch, turnOnTorchLegacy and
     * turnOffTorch call, and its being non-null is half of their readiness check. torchParams and
     * offParams are copies taken once at open time with the flash mode already set; the SOS
     * helpers apply them without reading the camera again.
     */
    private Camera.Parameters currentParams;
    private Camera.Parameters torchParams;
    private Camera.Parameters offParams;
    private MediaPlayer clickSound;
    private Vibrator vibrator;
    private AudioManager audioManager;
    private SurfaceTexture previewTexture;
    private Handler delayHandler = new Handler();
    /**
     * Morse timing in milliseconds, built on a 150 ms unit: dot 150, dash 450, gap between symbols
     * 150, between letters 450, between words 1050. One SOS pass is S = 3 × (150 + 150) + 450 =
     * 1350, O = 3 × (450 + 150) + 450 = 2250, S again 1350, then the 1050 ms word gap in
     * doInBackground: 6000 ms in all.
     */
    private long dotDurationMs = 300 / 2;
    /**
     * The on-time flashSequence uses for a dot; it equals dotDurationMs.
     */
    private long dotTickMs = 1 * dotDurationMs;
    private long dashDurationMs = 3 * dotDurationMs;
    private long symbolGapMs = dotDurationMs;
    private long letterGapMs = 3 * dotDurationMs;
    private long wordGapMs = 7 * dotDurationMs;
    /**
     * Null until the first SOS start. Every cancel call on it is guarded by sosRunning, which is
     * only set true after a task has been created and executed.
     */
    private MorseCodeTask morseTask;
    private String sosMessage;
    /**
     * Created on the main thread in onCreate, so the countdown posts run there and may touch
     * views; removeCallbacksAndMessages(null) drops every pending minute post at once.
     */
    private Handler uiHandler;
    /**
     * timerStep advances with each tap on the timer row: steps 1 to 8 pick 1, 5, 10, 20, 30, 40,
     * 50 or 60 minutes and step 9 cancels and goes back to 0. timerActive is set on every tap and
     * tells the other handlers that a countdown may need stopping.
     */
    private boolean timerActive = false;
    private int timerStep = 0;
    /**
     * Last battery temperature in whole degrees, written by batteryReceiver; the temperature click
     * handler rebuilds its two labels from these values.
     */
    private int tempCelsius = 0;
    private int tempFahrenheit = 0;
    /**
     * Set only by turnOnTorch, turnOnTorchLegacy and turnOffTorch. It drives the power button
     * colour, the on/off choice of the power button and which click sound plays, and is separate
     * from torchModeOn, which the SOS path uses.
     */
    private boolean torchOn = false;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;
    private AdView bannerAd;
    private FrameLayout adContainer;
    private Dialog permissionDialog;
    /**
     * Filled from FEATURE_CAMERA_FLASH in onCreate; the all-lights button stops everything and
     * releases the camera only when it is true.
     */
    private boolean hasFlash = false;

    private Runnable emptyTask = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * Shows the interstitial ad if it is loaded, then opens the lights screen
     */
    private void openNextScreen() {

        try {
            // With an ad ready, navigation waits for onAdClosed, which also starts loading the
            // next interstitial with the same request. In both branches this activity finishes
            // right after starting ALA, so it is not left on the back stack.
            if (interstitialAd.isLoaded()) {

                interstitialAd.show();
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        interstitialAd.loadAd(adRequest);

                        Intent intent = new Intent(MA.this, ALA.class);
                        startActivity(intent);
                        finish();
                    }
                });
            } else {

                Intent intent = new Intent(MA.this, ALA.class);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {

            // An exception here is only printed and the screen stays on this activity.
            e.printStackTrace();
        }

    }

    private Handler timerHandler = new Handler();

    /**
     * Runs once, 2000 ms after startTimer, on timerHandler. It switches the torch on and replaces
     * the label with the step's minutes minus one, the value scheduleCountdown's first minute post
     * counts down from. For step 2 the label goes from 5 to 4; for step 1 it goes straight to 0 in
     * the alert colour with the alert icon.
     */
    private Runnable timerTick = new Runnable() {
        @Override
        public void run() {

            // Turn On Torch
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // On Lollipop and later the preview-texture path is used, below it
                // turnOnTorchLegacy; both do nothing if the torch is already on.
                turnOnTorch();
            } else {

                turnOnTorchLegacy();
            }

            // Show timer animation
            // 1st step
            if (timerStep == 1) {

                timerText.setText("0");
                timerText.setTextColor(alertTextColor);
                timerIcon.setBackgroundResource(R.drawable.img_t2);
            }
            if (timerStep == 2) {

                timerText.setText("4");
            }
            if (timerStep == 3) {

                timerText.setText("9");
            } else if (timerStep == 4) {

                timerText.setText("19");
            } else if (timerStep == 5) {

                timerText.setText("29");
            } else if (timerStep == 6) {

                timerText.setText("39");
            } else if (timerStep == 7) {

                timerText.setText("49");
            } else if (timerStep == 8) {

                timerText.setText("59");
            }
        }
    };

    /**
     * torchModeOn records whether torchParams or offParams was last applied by the SOS helpers,
     * which skip the camera call when the state already matches. sosRunning is true from an SOS
     * start until it is stopped; onPostExecute reads it to decide whether to start another pass.
     */
    private boolean torchModeOn = false;
    private boolean sosRunning = false;

    /**
     * Opens the app settings page to grant the camera permission
     */
    private void openAppSettings() {

        try {
            Intent intent = new Intent();
            // ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI opens this app's system info
            // page, where the camera permission can be granted after a permanent denial; the flags
            // start it in its own task and keep it out of history and the recents list.
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            finish();
            startActivity(intent);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Converts the display width from pixels to density-independent pixels for the adaptive
     * banner, truncating: 1080 px at density 2.75 gives 392.7, cast to 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * A missing ConnectivityManager and no active network both count as offline. onCreate calls
     * this once, so ads are only requested if the device was online when the screen was created.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check the active network
        if (cm != null) {

            NetworkInfo activeNetwork = cm
                    .getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Load Banner Ad
     */
    private void loadBannerAd() {

        // The width-matched size is computed and set on the view just before the request; onCreate
        // has already given bannerAd its unit id and attached it to the container.
        AdSize adSize = getAdSize();
        bannerAd.setAdSize(adSize);
        bannerAd.loadAd(adRequest);
    }

    /**
     * The clip is chosen from torchOn before the toggle happens, so switching the torch off plays
     * light_off and switching it on plays light_on. Each call makes a new MediaPlayer that
     * releases itself from its completion listener; if MediaPlayer.create returns null, the call
     * on it throws, the catch prints it and nothing plays.
     */
    private void playToggleSound() {

        try {
            if (torchOn) {

                clickSound = MediaPlayer.create(MA.this, R.raw.light_off);
            } else {

                clickSound = MediaPlayer.create(MA.this, R.raw.light_on);
            }

            clickSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    mp.release();
                }
            });
            clickSound.start();
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Asks only when the permission is not yet granted; the answer arrives in
     * onRequestPermissionsResult. Every caller is inside a Marshmallow-or-later branch.
     */
    private void requestCameraPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    RUNTIME_PERMISSION_REQUEST);
        }
    }

    /**
     * Reloads the settings, opens the camera again if onPause released it, and resumes the banner
     * ad
     */
    @Override
    protected void onResume() {

        // openCamera does nothing while the camera is still held, as on the first resume after
        // setupTorch or when onPause kept it for background running.
        openCamera();

        try {
            // Wrapped so that an exception in loadSettings cannot skip the banner resume or
            // super.onResume.
            loadSettings();
        } catch (Exception e) {

            e.printStackTrace();
        }

        if (bannerAd != null) {
            bannerAd.resume();
        }
        super.onResume();
    }

    /**
     * Each option falls back to false when its key is missing. Each visibility flag shows one
     * optional row or sets it GONE so it takes no space, and screen_on sets keepScreenOn on the
     * root layout, which holds the screen awake while that view is shown.
     */
    private void loadSettings() {
        // Load Settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        soundEnabled = prefs.getBoolean("sound", false);
        vibrationEnabled = prefs.getBoolean("vibration", false);
        showBatteryLevel = prefs.getBoolean("bt_level", false);
        if (showBatteryLevel) {

            levelLayout.setVisibility(View.VISIBLE);
        } else {

            levelLayout.setVisibility(View.GONE);
        }
        showBatteryTemp = prefs.getBoolean("bt_temp", false);

        if (showBatteryTemp) {

            tempLayout.setVisibility(View.VISIBLE);
        } else {

            tempLayout.setVisibility(View.GONE);
        }
        showTimerOption = prefs.getBoolean("timer_on", false);
        if (showTimerOption) {

            timerLayout.setVisibility(View.VISIBLE);
        } else {

            timerLayout.setVisibility(View.GONE);
        }
        showDiscOption = prefs.getBoolean("disc", false);
        if (showDiscOption) {

            discLayout.setVisibility(View.VISIBLE);
        } else {

            discLayout.setVisibility(View.GONE);
        }
        showSosOption = prefs.getBoolean("sos", false);
        if (showSosOption) {

            sosLayout.setVisibility(View.VISIBLE);
        } else {

            sosLayout.setVisibility(View.GONE);
        }
        // bg_on decides, in onPause and in the settings button handler, whether the torch and SOS
        // are stopped when the user leaves this screen.
        keepRunningInBackground = prefs.getBoolean("bg_on", false);

        keepScreenOn = prefs.getBoolean("screen_on", false);
        if (keepScreenOn) {

            rootLayout.setKeepScreenOn(true);
        } else {

            rootLayout.setKeepScreenOn(false);
        }
        // exit_app decides whether the last countdown post also releases the camera and finishes
        // the activity.
        exitAppOnTimerEnd = prefs.getBoolean("exit_app", false);

        // Notifications
        notificationEnabled = prefs.getBoolean("noti", false);
        // noti_ring only adds the default sound to the torch notification, and only when noti is
        // on as well.
        notificationRingEnabled = prefs.getBoolean("noti_ring", false);

    }

    /**
     * Stops the torch notification from being posted twice and keeps a cancel from running when
     * this instance posted nothing.
     */
    private boolean notificationShown = false;

    private void showTorchNotification() {

        try {
            // Below Jelly Bean nothing is posted and notificationShown stays false, so
            // hideTorchNotification does nothing there too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                if (!notificationShown) {

                    // Tapping the notification opens this activity again with the Intent that
                    // launched it; the request code is the low 32 bits of the current time.
                    PendingIntent contentIntent = PendingIntent.getActivity(this,
                            (int) System.currentTimeMillis(), getIntent(), 0);

                    Notification noti = new Notification.Builder(this)
                            .setContentTitle("Flashlight On")
                            .setContentText("Touch to Turn Off Flashlight.")
                            .setSmallIcon(R.drawable.img_noti)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .build();
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // FLAG_AUTO_CANCEL is also set on the flags directly, so a tap removes the
                    // notification, the same effect setAutoCancel has.
                    noti.flags |= Notification.FLAG_AUTO_CANCEL;

                    if (notificationEnabled && notificationRingEnabled) {

                        noti.defaults |= Notification.DEFAULT_SOUND;
                    }
                    // Id 0 matches the cancel(0) in hideTorchNotification, so only one torch
                    // notification exists at a time.
                    notificationManager.notify(0, noti);

                    notificationShown = true;
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Removes only a notification this instance posted, as tracked by notificationShown, and only
     * on Jelly Bean and later.
     */
    private void hideTorchNotification() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                if (notificationShown) {

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(0);
                    notificationShown = false;
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Drops every pending countdown post on uiHandler and the pending timerTick, then restores the
     * idle colour and icon. The label, timerStep and timerActive are left as they are, so callers
     * set those themselves afterwards.
     */
    private void resetTimerUi() {

        try {
            uiHandler.removeCallbacksAndMessages(null);
            timerHandler.removeCallbacks(timerTick);
            timerText.setTextColor(idleTextColor);
            timerIcon.setBackgroundResource(R.drawable.img_t1);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Applies the preset torchParams without touching the preview; the SOS task uses it below
     * Lollipop. With a null camera the call throws inside the try, the exception is printed and
     * torchModeOn stays false.
     */
    private void enableTorchMode() {

        try {
            if (!torchModeOn) {

                camera.setParameters(torchParams);
                torchModeOn = true;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Applies offParams only when torchModeOn says the SOS path turned the flash on. It does not
     * change torchOn, stop the preview or recolour the power button.
     */
    private void disableTorchMode() {

        try {
            if (torchModeOn) {

                camera.setParameters(offParams);
                torchModeOn = false;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Same as enableTorchMode, but also hands previewTexture to the camera; the SOS task uses it
     * on Lollipop and later. An IOException from setPreviewTexture is dropped and torchModeOn is
     * still set.
     */
    private void enableTorchWithPreview() {

        try {
            if (!torchModeOn) {

                camera.setParameters(torchParams);

                try {
                    camera.setPreviewTexture(previewTexture);
                } catch (IOException ioe) {

                    // Ignore
                }
                torchModeOn = true;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the settings screen started by the settings button, so changes made
        // there take effect as soon as it returns; onResume reads the settings again as well.
        if (requestCode == 1) {

            loadSettings();
        }
    }

    private boolean hasCameraPermission() {

        return ContextCompat.checkSelfPermission(
                MA.this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {

        try {

            // The whole setup shares one try block, so an exception at any step skips everything
            // after it. setDefaultValues with readAgain false writes the XML defaults only when
            // they have never been applied, so the false fallbacks in loadSettings only matter for
            // keys that XML lacks.
            super.onCreate(savedInstanceState);

            // Pre Load Settings at start
            PreferenceManager.setDefaultValues(MA.this,
                    R.xml.p_ll, false);

            // resize according to screen
            Configuration configuration = getResources().getConfiguration();
            // Picks a layout by smallest screen width in dp: under 360, 360–479, 480–599, 600–719,
            // and 720 and up.
            if(configuration.smallestScreenWidthDp < 360) {

                setContentView(R.layout.amn_a);
            } else if(configuration.smallestScreenWidthDp >= 360 && configuration
                    .smallestScreenWidthDp < 480) {

                setContentView(R.layout.amn_b);
            } else if(configuration.smallestScreenWidthDp >= 480 && configuration
                    .smallestScreenWidthDp < 600) {

                setContentView(R.layout.amn_c);
            } else if(configuration.smallestScreenWidthDp >= 600 && configuration
                    .smallestScreenWidthDp < 720) {

                setContentView(R.layout.amn_d);
            } else if(configuration.smallestScreenWidthDp >= 720) {

                setContentView(R.layout.amn_e);
            }

            // The completion callback is empty, and the ad loading below does not wait for
            // initialization to finish.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            // One AdRequest is built here and reused for the banner, the first interstitial and
            // each reload after an interstitial closes.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_id));
            adRequest = new AdRequest.Builder().build();

            // Instantiate the banner ad view.
            adContainer = findViewById(R.id.ad_view_container);
            bannerAd = new AdView(this);
            bannerAd.setAdUnitId(getString(R.string.banner_ad_id));
            // Add the banner as a child of the container defined in the layout.
            adContainer.removeAllViews();
            // The container is emptied just above, so the new AdView is its only child.
            adContainer.addView(bannerAd);

            // Ads are requested only if a network is connected at this moment; otherwise nothing
            // is loaded until the activity is created again, and openNextScreen then navigates
            // without showing an ad.
            if (isNetworkConnected()) {

                loadBannerAd();
                interstitialAd.loadAd(adRequest);
            }

            levelLayout = findViewById(R.id.llLevel);
            tempLayout = findViewById(R.id.llTemp);
            timerLayout = findViewById(R.id.llTimer);
            discLayout = findViewById(R.id.llDiscl);
            sosLayout = findViewById(R.id.llSos);

            rootLayout = findViewById(R.id.rl_main);

            uiHandler = new Handler();

            // Set Layout Elements
            batteryIcon = findViewById(R.id.btnImgBt);
            batteryText = findViewById(R.id.tv_per);

            tempIcon = findViewById(R.id.ivTemp);
            tempText = findViewById(R.id.tv_temp);

            timerText = findViewById(R.id.tvTimer);
            timerIcon = findViewById(R.id.ivTimer);

            // Start fetching Battery Level
            this.registerReceiver(this.batteryReceiver, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver registered just above
            // gets the current battery state at once and then every change; it is unregistered in
            // onBackPressed and onDestroy.
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Check Flash availability
            powerButton = findViewById(R.id.btnPower);
            sosButton = findViewById(R.id.btnSos);
            idleTextColor = Color.parseColor("#888888");
            alertTextColor = Color.parseColor("#ff0000");
            inactiveButtonColor = Color.parseColor("#b6b6b1");
            activeButtonColor = Color.parseColor("#4AA02C");
            hasFlash = getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            // The dialog cannot be dismissed with back or by touching outside, so the user must
            // pick one of three buttons: ALA2, an external store page, or exit. builder.show does
            // not block, so onCreate carries on to load settings and call setupTorch even on a
            // device with no flash.
            if (!hasFlash) {

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setCancelable(false);

                builder.setTitle(
                        "Sorry your device doesn't support flash. Do you want to use your front screen as torch.?");
                builder.setMessage("Press Exit to finish");

                builder
                        .setPositiveButton("Use Screen", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent(MA.this,
                                        ALA2.class);
                                startActivity(intent);
                                finish();
                            }
                        });

                builder
                        .setNegativeButton("More Apps", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri
                                        .parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
                                startActivity(intent);
                                finish();

                                // Both this button and Exit finish the activity and also send its
                                // task to the back.
                                moveTaskToBack(true);
                            }
                        });

                builder.setNeutralButton("Exit", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        finish();

                        moveTaskToBack(true);
                    }
                });
                builder.show();
            }


            // loadSettings needs the views, which are found now, and the torch below follows the
            // notification and background settings.
            try {

                loadSettings();
            } catch (Exception e) {

                e.printStackTrace();
            }

            setupTorch();

            // On Click Listeners
            // Power Button Click Listener
            try {
                // On Marshmallow and later, a missing camera permission only starts the request
                // and the tap toggles nothing; if the user grants it, onRequestPermissionsResult
                // turns the torch on.
                powerButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!hasCameraPermission()) {

                                // Request permission. It's possible this can be
                                // auto answered if device policy
                                // sets the permission in a given state or the
                                // user denied the permission
                                // previously and checked "Never ask again".
                                requestCameraPermission();
                            } else {

                                // Stop any SOS if running
                                if (sosRunning) {

                                    // SOS keeps its own flash state, so the task is cancelled and
                                    // its flash mode cleared before the ordinary toggle below.
                                    morseTask.cancel(true);
                                    sosRunning = false;
                                    updateSosButtonColor();
                                    disableTorchMode();
                                }

                                // Stop any running timer
                                if (timerActive) {

                                    // The countdown is stopped completely: pending minute posts
                                    // and the 2-second timerTick are removed, and label, colour,
                                    // icon and step return to idle, so the next timer tap starts
                                    // again at 1 minute.
                                    uiHandler.removeCallbacksAndMessages(null);
                                    timerHandler.removeCallbacks(timerTick);
                                    timerText.setText("--");
                                    timerText.setTextColor(idleTextColor);
                                    timerIcon.setBackgroundResource(R.drawable.img_t1);
                                    timerStep = 0;
                                    timerActive = false;
                                }
                                // Feedback follows the ringer mode: only in normal mode do the 100
                                // ms vibration and the toggle sound happen, each when its option
                                // is on; silent and vibrate modes give none.
                                switch (audioManager.getRingerMode()) {

                                    case AudioManager.RINGER_MODE_SILENT: {

                                        if (vibrationEnabled) {

                                        }
                                        if (soundEnabled) {

                                        }
                                        break;
                                    }
                                    case AudioManager.RINGER_MODE_VIBRATE: {


                                        if (vibrationEnabled) {

                                        }
                                        break;
                                    }
                                    case AudioManager.RINGER_MODE_NORMAL: {

                                        if (vibrationEnabled) {

                                            vibrator.vibrate(100);
                                        }
                                        if (soundEnabled) {

                                            playToggleSound();
                                        }
                                        break;
                                    }
                                }

                                // Marshmallow and later are past Lollipop, so this branch always
                                // uses the preview-texture path.
                                if (!torchOn) {
                                    turnOnTorch();
                                } else {

                                    turnOffTorch();
                                }
                            }
                            // Keeps the pre-Marshmallow path below from running as well.
                            return;
                        }

                        // Pre M devices
                        // Stop any SOS if running
                        if (sosRunning) {

                            morseTask.cancel(true);
                            sosRunning = false;
                            updateSosButtonColor();
                            disableTorchMode();
                        }

                        // Stop any running timer
                        if (timerActive) {

                            uiHandler.removeCallbacksAndMessages(null);
                            timerHandler.removeCallbacks(timerTick);
                            timerText.setText("--");
                            timerText.setTextColor(idleTextColor);
                            timerIcon.setBackgroundResource(R.drawable.img_t1);
                            timerStep = 0;
                            timerActive = false;
                        }

                        switch (audioManager.getRingerMode()) {

                            case AudioManager.RINGER_MODE_SILENT: {

                                if (vibrationEnabled) {

                                }
                                if (soundEnabled) {

                                }
                                break;
                            }
                            case AudioManager.RINGER_MODE_VIBRATE: {


                                if (vibrationEnabled) {

                                }
                                break;
                            }
                            case AudioManager.RINGER_MODE_NORMAL: {

                                if (vibrationEnabled) {

                                    vibrator.vibrate(100);
                                }
                                if (soundEnabled) {

                                    playToggleSound();
                                }
                                break;
                            }
                        }

                        if (!torchOn) {
                            // Below Marshmallow the API level still chooses between turnOnTorch
                            // and turnOnTorchLegacy, which starts the preview without giving it a
                            // texture.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                turnOnTorch();
                            } else {

                                turnOnTorchLegacy();
                            }
                        } else {

                            turnOffTorch();
                        }
                    }
                });
            } catch (Exception e) {

                e.printStackTrace();
            }

            // SOS Button Click Listener
            try {
                sosButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!hasCameraPermission()) {

                                // Request permission. It's possible this can be
                                // auto answered if device policy
                                // sets the permission in a given state or the
                                // user denied the permission
                                // previously and checked "Never ask again".
                                requestCameraPermission();
                            } else {

                                // The message is always "SOS"; MorseCodeTask only has patterns for
                                // S and O and treats a space as a word gap.
                                sosMessage = "SOS";
                                if (timerActive) {

                                    // A running countdown is cancelled before SOS starts or stops.
                                    resetTimerUi();
                                    timerText.setText("--");
                                    timerStep = 0;
                                    timerActive = false;
                                    turnOffTorch();
                                }

                                // The steady torch is switched off whether SOS is starting or
                                // stopping, so SOS flashes from a dark state and a stop leaves the
                                // light off; if the torch is already off this does nothing.
                                turnOffTorch();

                                switch (audioManager.getRingerMode()) {

                                    case AudioManager.RINGER_MODE_SILENT: {

                                        if (vibrationEnabled) {

                                        }
                                        if (soundEnabled) {

                                        }
                                        break;
                                    }
                                    case AudioManager.RINGER_MODE_VIBRATE: {


                                        if (vibrationEnabled) {

                                        }
                                        break;
                                    }
                                    case AudioManager.RINGER_MODE_NORMAL: {

                                        if (vibrationEnabled) {

                                            vibrator.vibrate(100);
                                        }
                                        if (soundEnabled) {

                                            // torchOn is already false after turnOffTorch, so
                                            // playToggleSound here always picks the light_on clip.
                                            playToggleSound();
                                        }
                                        break;
                                    }
                                }

                                // Each tap toggles: with no SOS running a new task starts;
                                // otherwise it is cancelled, and both onCancelled and
                                // disableTorchMode switch the flash off.
                                if (!sosRunning) {

                                    // Start clicking SOS
                                    morseTask = new MorseCodeTask();
                                    morseTask
                                            .execute(new String[]{sosMessage});
                                    sosRunning = true;
                                    updateSosButtonColor();
                                } else {

                                    morseTask.cancel(true);
                                    sosRunning = false;
                                    updateSosButtonColor();
                                    disableTorchMode();
                                }
                            }
                            return;
                        }

                        // Pre M devices
                        sosMessage = "SOS";
                        // Same steps as the Marshmallow branch above, without the permission
                        // check.
                        if (timerActive) {

                            resetTimerUi();
                            timerText.setText("--");
                            timerStep = 0;
                            timerActive = false;
                            turnOffTorch();
                        }

                        turnOffTorch();

                        switch (audioManager.getRingerMode()) {

                            case AudioManager.RINGER_MODE_SILENT: {

                                if (vibrationEnabled) {

                                }
                                if (soundEnabled) {

                                }
                                break;
                            }
                            case AudioManager.RINGER_MODE_VIBRATE: {


                                if (vibrationEnabled) {

                                }
                                break;
                            }
                            case AudioManager.RINGER_MODE_NORMAL: {

                                if (vibrationEnabled) {

                                    vibrator.vibrate(100);
                                }
                                if (soundEnabled) {

                                    playToggleSound();
                                }
                                break;
                            }
                        }

                        if (!sosRunning) {

                            // Start clicking SOS
                            morseTask = new MorseCodeTask();
                            morseTask
                                    .execute(new String[]{sosMessage});
                            sosRunning = true;
                            updateSosButtonColor();
                        } else {

                            morseTask.cancel(true);
                            sosRunning = false;
                            updateSosButtonColor();
                            disableTorchMode();
                        }

                    }
                });
            } catch (Exception e) {

                e.printStackTrace();
            }

            // Temperature Layout Click Listener
            try {
                tempLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String celsiusTemp = "" + tempCelsius + "\u2103";
                        String fahrenheitTemp = "" + tempFahrenheit + "\u2109";
                        if (celsiusTemp
                                .equals(tempText.getText().toString())) {

                            tempText.setText(fahrenheitTemp);
                        } else if (fahrenheitTemp.equals(tempText.getText()
                                .toString())) {

                            tempText.setText(celsiusTemp);
                        }
                    }
                });
            } catch (Exception e) {

                e.printStackTrace();
            }

            // TIMER CLICK LISTENER
            try {
                timerLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Stop any SOS if running
                        if (sosRunning) {

                            morseTask.cancel(true);
                            sosRunning = false;
                            updateSosButtonColor();
                            disableTorchMode();
                        }

                        // Every tap marks the timer active and advances the step, so the label
                        // cycles 1, 5, 10, 20, 30, 40, 50, 60, -- and back to 1.
                        MA.this.timerActive = true;
                        MA.this.timerStep += 1;

                        if (MA.this.timerStep == 1) {

                            timerText.setText("1");
                            // startTimer gets the minutes minus one because scheduleCountdown adds
                            // a final post: the 5-minute step runs scheduleCountdown(4), which
                            // fires five times a minute apart and turns the torch off on the
                            // fifth.
                            startTimer(1 - 1);
                        } else if (timerStep == 2) {

                            // Steps 2 to 8 first cancel the previous step's countdown and
                            // timerTick, so only one chain of minute posts is pending.
                            resetTimerUi();
                            timerText.setText("5");
                            startTimer(5 - 1);
                        } else if (timerStep == 3) {

                            resetTimerUi();
                            timerText.setText("10");
                            startTimer(10 - 1);
                        } else if (timerStep == 4) {

                            resetTimerUi();
                            timerText.setText("20");
                            startTimer(20 - 1);
                        } else if (timerStep == 5) {

                            resetTimerUi();
                            timerText.setText("30");
                            startTimer(30 - 1);
                        } else if (timerStep == 6) {

                            resetTimerUi();
                            timerText.setText("40");
                            startTimer(40 - 1);
                        } else if (timerStep == 7) {

                            resetTimerUi();
                            timerText.setText("50");
                            startTimer(50 - 1);
                        } else if (timerStep == 8) {

                            resetTimerUi();
                            timerText.setText("60");
                            startTimer(60 - 1);
                        } else if (timerStep == 9) {

                            resetTimerUi();
                            // Step 9 cancels: the torch goes off and the step returns to 0, so the
                            // next tap starts the 1-minute step.
                            turnOffTorch();
                            timerText.setText("--");
                            timerStep = 0;
                        }
                    }
                });
            } catch (Exception e) {

                e.printStackTrace();
            }

            // Settings Button Click Listener
            settingsButton = findViewById(R.id.ibSetting);
            settingsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // With background running off, SOS, the countdown and the torch are all
                    // stopped before settings opens; with it on they keep running behind the
                    // settings screen.
                    if (!keepRunningInBackground) {

                        // Stop any SOS if running
                        if (sosRunning) {

                            morseTask.cancel(true);
                            sosRunning = false;
                            updateSosButtonColor();
                            disableTorchMode();
                        }
                        if (timerActive) {

                            turnOffTorch();
                            resetTimerUi();
                            timerText.setText("--");
                            timerStep = 0;
                            timerActive = false;
                        }
                        turnOffTorch();
                    }
                    Intent intent = new Intent(getBaseContext(), PLLA.class);
                    // Request code 1 makes onActivityResult reload the settings when the settings
                    // screen returns.
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.s_left_in, R.anim.s_right_out);
                }
            });

            // All Lights Screen Button Click Listener
            allLightsButton = findViewById(R.id.ibAllLights);
            allLightsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // On a device with a flash, delayHandler work, the torch, SOS and the
                    // countdown are all stopped and the camera released before navigating; without
                    // a flash the handler only navigates.
                    if (hasFlash) {

                        delayHandler.removeCallbacksAndMessages(null);
                        delayHandler.removeCallbacksAndMessages(0);

                        turnOffTorch();

                        // Stop any SOS if running
                        if (sosRunning) {

                            morseTask.cancel(true);
                            sosRunning = false;
                            updateSosButtonColor();
                            disableTorchMode();
                        }
                        if (timerActive) {

                            uiHandler.removeCallbacksAndMessages(null);
                            timerHandler.removeCallbacks(timerTick);
                            timerText.setText("--");
                            timerText.setTextColor(idleTextColor);
                            timerIcon.setBackgroundResource(R.drawable.img_t1);
                            timerStep = 0;
                            timerActive = false;
                            turnOffTorch();
                        }

                        releaseCamera();
                    }
                    openNextScreen();

                }
            });

        } catch (Exception e) {
            // Any exception during setup is only printed; the activity still shows with whatever
            // was set up before it.
            e.printStackTrace();

        }

    }

    /**
     * Turns the torch on at launch. On Marshmallow and later without the permission it only asks,
     * and the grant callback then opens the camera and lights it; below Marshmallow the permission
     * comes with installation, so the camera opens straight away.
     */
    private void setupTorch() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (!hasCameraPermission()) {

                    // Request permission. It's possible this can be auto
                    // answered if device policy
                    // sets the permission in a given state or the user denied
                    // the permission
                    // previously and checked "Never ask again".
                    requestCameraPermission();
                } else {

                    openCamera();

                    // Enable Flash
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        turnOnTorch();
                    } else {

                        turnOnTorchLegacy();
                    }
                }
                return;
            }
            openCamera();

            // Enable Flash
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                turnOnTorch();
            } else {

                turnOnTorchLegacy();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Torch helper methods
     */
    /*** Color for SOS Button ***/
    private void updateSosButtonColor() {

        try {
            if (sosRunning) {

                sosButton.setBackgroundResource(R.drawable.btn_power_on);
                sosButton.setTextColor(activeButtonColor);
            } else {

                sosButton.setBackgroundResource(R.drawable.btn_power_off);
                sosButton.setTextColor(inactiveButtonColor);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /*** Color for Power Button ***/
    private void updatePowerButtonColor() {

        // Mirrors torchOn on the power button; each of the three torch methods calls it after
        // changing the flag.
        try {
            if (torchOn) {

                powerButton.setBackgroundResource(R.drawable.btn_power_on);
                powerButton.setTextColor(activeButtonColor);
            } else {

                powerButton.setBackgroundResource(R.drawable.btn_power_off);
                powerButton.setTextColor(inactiveButtonColor);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * The count is in minutes. Each post waits 60000 ms, shows minutes - 1 and reschedules with
     * minutes - 1, until a post with minutes == 0 turns the torch off. For example,
     * scheduleCountdown(4) fires at 1, 2, 3, 4 and 5 minutes and shows 3, 2, 1, 0 (in alert
     * colour) and finally "--".
     */
    public void scheduleCountdown(final int minutes) {

        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // The label first shows minutes - 1, then the two checks below override it: 0
                // becomes the alert state, and -1, which only occurs when minutes is 0, becomes
                // the idle "--".
                timerText.setText(""
                        + (minutes - 1));

                if ((minutes - 1) == 0) {

                    // Timer reached alert state
                    timerText.setText("0");
                    timerText.setTextColor(alertTextColor);
                    timerIcon.setBackgroundResource(R.drawable.img_t2);

                }
                // Reached only on the final post (minutes == 0). Resetting timerStep makes the
                // next tap start again at the 1-minute step.
                if ((minutes - 1) < 0) {

                    timerText.setText("--");
                    timerText.setTextColor(idleTextColor);
                    timerIcon.setBackgroundResource(R.drawable.img_t1);
                    timerStep = 0;
                }
                // minutes == 0 ends the chain, and any other value posts the next minute. With
                // exit_app on, the camera is also released and the activity finishes after the
                // torch goes off.
                if (minutes == 0) {

                    if (exitAppOnTimerEnd) {

                        turnOffTorch();
                        resetTimerUi();
                        releaseCamera();
                        finish();
                    } else {

                        turnOffTorch();
                        resetTimerUi();
                    }
                } else {
                    MA.this.scheduleCountdown(minutes - 1);
                }
            }
        }, 1 * 60 * 1000);
    }

    /**
     * Starts the minute chain and, separately, timerTick 2000 ms later, which lights the torch, so
     * the torch comes on about two seconds after a timer tap rather than at once.
     */
    private void startTimer(int minutes) {

        scheduleCountdown(minutes);
        timerHandler.postDelayed(timerTick, 2000);
    }

    /**
     * Below-Lollipop on path: like turnOnTorch, but it starts the preview without setting a
     * texture. It returns without a word if openCamera has not succeeded, leaving torchOn false.
     */
    private void turnOnTorchLegacy() {

        try {
            if (!torchOn) {

                if (camera == null || currentParams == null) {

                    return;
                }

                if (notificationEnabled) {

                    showTorchNotification();
                }

                currentParams = camera.getParameters();
                currentParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(currentParams);
                camera.startPreview();
                torchOn = true;

                updatePowerButtonColor();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }


    /**
     * Acts only while torchOn is set: it removes the notification when notifications are enabled,
     * sets flash mode off and stops the preview. torchModeOn is not touched, so SOS-side flash
     * state is cleared separately with disableTorchMode.
     */
    private void turnOffTorch() {

        try {
            if (torchOn) {

                if (camera == null || currentParams == null) {

                    return;
                }

                if (notificationEnabled) {

                    hideTorchNotification();
                }

                currentParams = camera.getParameters();
                currentParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(currentParams);
                camera.stopPreview();
                torchOn = false;
                updatePowerButtonColor();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Lollipop-and-later on path: reads the current parameters, sets torch mode, gives the camera
     * previewTexture and starts the preview. It returns without a word if openCamera has not
     * succeeded, leaving torchOn false.
     */
    private void turnOnTorch() {

        try {
            if (!torchOn) {

                if (camera == null || currentParams == null) {

                    return;
                }

                if (notificationEnabled) {

                    showTorchNotification();
                }

                currentParams = camera.getParameters();
                currentParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(currentParams);

                try {
                    // An IOException from setPreviewTexture is ignored and startPreview is still
                    // attempted; any other exception jumps to the catch with torchOn still false.
                    camera.setPreviewTexture(previewTexture);
                } catch (IOException ioe) {
                    // Ignore
                }
                camera.startPreview();
                torchOn = true;
                updatePowerButtonColor();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius; integer division drops the
                // fraction, and Fahrenheit is computed from the already truncated value. For 345
                // this gives 34 °C and 34 × 9 / 5 + 32 = 61 + 32 = 93 °F. A missing extra reads as
                // 0, shown as 0 °C and 32 °F.
                tempCelsius = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                tempCelsius = tempCelsius / 10;
                tempFahrenheit = (tempCelsius * 9 / 5) + 32;
                tempText.setText(tempCelsius + "\u2103");
                // Above 40 °C, that is from 41 up, the hot icon and text colour are used.
                if (tempCelsius > 40) {

                    tempIcon.setBackgroundResource(R.drawable.img_bt_temp_h);
                    tempText.setTextColor(getResources().getColor(
                            R.color.color_temp_h_txt));
                } else {

                    tempIcon.setBackgroundResource(R.drawable.img_bt_temp);
                    tempText.setTextColor(getResources().getColor(
                            R.color.color_temp_txt));
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

            try {
                // Are we plugged in to AC or USB?
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // A missing EXTRA_PLUGGED reads as -1 and counts as not charging.
                boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC
                        || plugged == BatteryManager.BATTERY_PLUGGED_USB;

                // Wireless charging
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

                    // Wireless charging only counts above Jelly Bean, since the comparison is
                    // strict.
                    isCharging = isCharging
                            || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
                }

                // Get the remaining percentage
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Stays -1 when the level is missing or the scale is not positive, which also
                // keeps the division from dividing by zero. Level 57 of scale 100 gives 57; level
                // 150 of scale 200 gives 75.
                int percentage = -1;
                // Guard against missing extras
                if (level >= 0 && scale > 0) {

                    percentage = (level * 100) / scale;
                }

                // The text is written even for -1. The icon bands are 100, 80–99, 60–79, 40–59,
                // 20–39 and 1–19; 0 and -1 match none and keep the previous icon. The 1–19 band
                // shows its toast on every broadcast in that range, charging or not.
                batteryText.setText("" + percentage + "%");

                // Show full charged alerts and battery left icon
                if (percentage == 100) {

                    // Full: show icon
                    batteryIcon.setImageResource(R.drawable.ch6);
                } else if ((percentage < 100) && percentage >= 80) {

                    // Above 80 show icon
                    batteryIcon.setImageResource(R.drawable.ch5);
                } else if ((percentage < 80) && percentage >= 60) {

                    // Above 60 show icon
                    batteryIcon.setImageResource(R.drawable.ch4);
                } else if ((percentage < 60) && percentage >= 40) {

                    // Above 40 show icon
                    batteryIcon.setImageResource(R.drawable.ch3);
                } else if ((percentage < 40) && percentage >= 20) {

                    // Above 20 show icon
                    batteryIcon.setImageResource(R.drawable.ch2);
                } else if ((percentage < 20) && percentage >= 1) {

                    // Below 20 show icon and warn
                    batteryIcon.setImageResource(R.drawable.ch1);
                    Toast.makeText(context, "Battery level is very low!",
                            Toast.LENGTH_SHORT).show();
                }

                // While charging, the charging icons replace the one just chosen, using the same
                // bands; at exactly 100 the full-charge toast appears on every broadcast while
                // plugged in.
                if (isCharging) {

                    // Show full charged alerts and battery left icon
                    if (percentage == 100) {

                        // Full Charged: Show icon
                        batteryIcon.setImageResource(R.drawable.ch06);
                        Toast.makeText(context, "Battery full charged!",
                                Toast.LENGTH_SHORT).show();
                    } else if ((percentage < 100) && percentage >= 80) {

                        // Charging above 80 show icon
                        batteryIcon.setImageResource(R.drawable.ch05);
                    } else if ((percentage < 80) && percentage >= 60) {

                        // Charging above 60 show icon
                        batteryIcon.setImageResource(R.drawable.ch04);
                    } else if ((percentage < 60) && percentage >= 40) {

                        // Charging above 40 show icon
                        batteryIcon.setImageResource(R.drawable.ch03);
                    } else if ((percentage < 40) && percentage >= 20) {

                        // Charging above 20 show icon
                        batteryIcon.setImageResource(R.drawable.ch02);
                    } else if ((percentage < 20) && percentage >= 1) {

                        // Charging below 20 show icon
                        batteryIcon.setImageResource(R.drawable.ch01);
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

        }
    };

    /**
     * Show Dialog if user ticks Never Ask Again option
     */
    private void showPermissionDeniedDialog() {

        // Builds an untitled dialog with a transparent window background and the dlg_naa layout,
        // which closes with back or an outside touch. Its cancel image dismisses it and its
        // settings button opens this app's system info page through openAppSettings.
        permissionDialog = new Dialog(
                this);
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        permissionDialog.setContentView(R.layout.dlg_naa);
        permissionDialog.setTitle("");
        permissionDialog.setCanceledOnTouchOutside(true);
        permissionDialog.setCancelable(true);
        permissionDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        permissionDialog.show();

        ImageView cancelButton = permissionDialog
                .findViewById(R.id.ivC);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    permissionDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Button settingsButton = permissionDialog
                .findViewById(R.id.btnS);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {

                    openAppSettings();
                    permissionDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Only the camera request is handled. An empty grantResults, which is what an interrupted
        // request delivers, counts as a denial.
        if (requestCode == RUNTIME_PERMISSION_REQUEST) {

            // Received permission result for camera permission.
            // Check if the only required permission has been granted
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Camera permission has been granted and we can open the camera
                openCamera();
                // openCamera does nothing if the camera is already open. turnOnTorch is used
                // whatever the API level because the request, and so this callback, only happens
                // on Marshmallow and later.
                turnOnTorch();
            } else {

                // Permission request was denied.
                // If the system will no longer show the rationale, show a
                // prompt to open app settings
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.length > 0
                        && !shouldShowRequestPermissionRationale(permissions[0])) {

                    // Permission denied with "Never ask again"
                    showPermissionDeniedDialog();
                } else {

                    // A plain denial only shows a toast; the next tap on power or SOS asks again.
                    Toast.makeText(MA.this,
                            "Please accept camera permission for flashlight!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Switches the flash off through both state paths before releasing, then sets camera to null
     * so openCamera will open it again. currentParams keeps its old object, but the null check on
     * camera in the torch methods stops them from using it.
     */
    private void releaseCamera() {

        if (camera != null) {

            turnOffTorch();
            disableTorchMode();
            camera.release();
        }
        camera = null;
    }

    /**
     * With background running on, the torch and SOS keep going after the activity leaves the
     * screen. With it off, the camera is released for other apps, and onResume opens it again. The
     * timer is not stopped here in either case.
     */
    @Override
    protected void onPause() {

        // Turn Off If App Paused
        if (!keepRunningInBackground) {

            // The torch and SOS are stopped before releaseCamera; clearing sosRunning here also
            // recolours the SOS button.
            turnOffTorch();
            // Stop any SOS if running
            if (sosRunning) {

                morseTask.cancel(true);
                sosRunning = false;
                updateSosButtonColor();
                disableTorchMode();
            }
            releaseCamera();
        }
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // Unregister
        try {
            // The same cleanup runs in onDestroy, so the receiver is unregistered twice when back
            // is pressed; the second unregisterReceiver throws IllegalArgumentException, which the
            // catch there absorbs.
            this.unregisterReceiver(this.batteryReceiver);
        } catch (Exception e) {

            e.printStackTrace();
        }

        // Stop running post delays and messages
        delayHandler.removeCallbacks(emptyTask);
        delayHandler.removeCallbacksAndMessages(0);
        // Stop any SOS if running
        if (sosRunning) {
            morseTask.cancel(true);
            sosRunning = false;
            updateSosButtonColor();
        }
        if (timerActive) {
            uiHandler.removeCallbacksAndMessages(null);
            timerHandler.removeCallbacks(timerTick);
            timerText.setText("--");
            timerText.setTextColor(idleTextColor);
            timerIcon.setBackgroundResource(R.drawable.img_t1);
            timerStep = 0;
            timerActive = false;
        }

        // The camera is released before super.onBackPressed, which by default finishes the
        // activity.
        releaseCamera();
        if (bannerAd != null) {
            bannerAd.pause();
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Unregister
        try {
            // onDestroy also follows the other ways this activity finishes (timer exit,
            // navigation), so it repeats every stop; each step is guarded by a flag or a null
            // check, or caught, when its work was already done.
            this.unregisterReceiver(this.batteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stop running post delays and messages
        delayHandler.removeCallbacks(emptyTask);
        delayHandler.removeCallbacksAndMessages(0);

        // Stop any SOS if running
        if (sosRunning) {
            morseTask.cancel(true);
            sosRunning = false;
            updateSosButtonColor();
        }

        if (timerActive) {
            uiHandler.removeCallbacksAndMessages(null);
            timerHandler.removeCallbacks(timerTick);
            timerText.setText("--");
            timerText.setTextColor(idleTextColor);
            timerIcon.setBackgroundResource(R.drawable.img_t1);
            timerStep = 0;
            timerActive = false;
        }

        // Cleanup Flash Internals
        releaseCamera();
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    // Open Camera
    private void openCamera() {
        // Opens the default back camera only when none is held and takes three Parameters
        // snapshots: torchParams and offParams preset for the SOS helpers, and currentParams,
        // whose non-null value lets the torch methods go ahead. A RuntimeException (permission
        // missing, camera in use, no camera) is logged, and the fields after the failing step stay
        // as they were.
        if (camera == null) {
            try {
                camera = Camera.open();
                torchParams = camera.getParameters();
                offParams = camera.getParameters();
                torchParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                offParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                currentParams = camera.getParameters();

                // A new SurfaceTexture is made on each open; turnOnTorch and
                // enableTorchWithPreview pass it to setPreviewTexture.
                previewTexture = new SurfaceTexture(0);
            } catch (RuntimeException e) {
                e.printStackTrace();
                Log.e("Failed to Open. Error: ", e.getMessage());
            }
        }
    }

    /**
     * Each instance makes one pass over the message, since an AsyncTask can execute only once;
     * onPostExecute chains a new instance for the next pass.
     */
    private class MorseCodeTask extends AsyncTask<String, Boolean, Void> {
        /***
         * The system calls this to perform work in a worker thread and delivers
         * it the parameters given to AsyncTask.execute()
         */
        @Override
        protected Void doInBackground(String... messages) {

            Log.v("Flashlight", "Starting Morse Code flasher...");

            // Only the first message is used, and characters are matched exactly as given, so a
            // lower-case letter flashes nothing.
            String msg = messages[0];

            for (char chr : msg.toCharArray()) {

                if (chr == ' ') {

                    pauseFor(wordGapMs);
                } else {

                    flashCharacter(chr);
                }
                // Cancellation is checked after each character. cancel(true) also interrupts a
                // sleep in pauseFor, so this check is reached soon after a stop.
                if (isCancelled()) {
                    break; // Bail out early, if the task was cancelled.
                }
            }
            // The word gap before the next pass is waited here, off the main thread.
            if (!isCancelled()) {
                pauseFor(wordGapMs);
            }
            return null;
        }

        /***
         * Toggle the flash - this also publishes the thread's current state.
         */
        @Override
        protected void onProgressUpdate(Boolean... turnFlashOn) {


            // Runs on the main thread for each publishProgress call, so the camera is only called
            // from the thread that opened it.
            if (turnFlashOn[0]) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    enableTorchWithPreview();
                } else {

                    enableTorchMode();
                }
            } else {

                disableTorchMode();
            }
        }

        /**
         * Wait for some milliseconds. Blocks!
         */
        void pauseFor(long millis) {

            // An interrupt from cancel(true) ends the sleep early; the exception is printed and
            // the caller's isCancelled check decides whether to stop.
            try {

                Thread.sleep(millis);
            } catch (InterruptedException ie) {

                ie.printStackTrace();
            }
        }

        /**
         * Turns the flash on and off in the form of the Morse code for the given
         * letter.
         */
        void flashCharacter(char letter) {

            Log.v("Flashlight", "Flashing code for " + letter);

            // Only 'S' (three dots) and 'O' (three dashes) have patterns; any other character
            // flashes nothing but still costs the 450 ms letter gap below.
            switch (letter) {

                case 'S':
                    flashSequence("...");
                    break;

                case 'O':
                    flashSequence("---");
                    break;

                default:
                    break;
            }

            pauseFor(letterGapMs);
        }

        /**
         * Sequences the flash using the Morse code symbol sequence
         */
        void flashSequence(String symbols) {

            Log.v("Flashlight", "Flashing code " + symbols);

            // For each symbol: flash on, hold 150 ms for '.' or 450 ms for anything else, flash
            // off, then a 150 ms gap. The on and off requests reach the main thread through
            // onProgressUpdate while this worker sleeps.
            for (char c : symbols.toCharArray()) {

                Log.v("Flashlight", "Flashing " + c);
                publishProgress(true);
                pauseFor((c == '.') ? dotTickMs : dashDurationMs);
                publishProgress(false);

                // Inter-symbol delay.
                pauseFor(symbolGapMs);
                if (isCancelled()) {
                    break; // Bail out early, if the task was cancelled.
                }
            }
        }

        /**
         * Restarts the sequence while SOS mode is still on
         */
        @Override
        protected void onPostExecute(Void result) {

            // This runs only for a task that was not cancelled, so cancel(true) is what ends the
            // repetition. Otherwise the next pass starts at once, after the 1050 ms word gap that
            // doInBackground waited. morseTask is replaced so that later cancel calls reach the
            // task that is running.
            super.onPostExecute(result);
            if (sosRunning) {
                morseTask = new MorseCodeTask();
                morseTask.execute(new String[]{sosMessage});
            }
        }

        /**
         * Runs when the task is cancelled; turns the flash off.
         */
        @Override
        protected void onCancelled() {

            // Runs on the main thread in place of onPostExecute once a cancelled doInBackground
            // returns, so a flash left on between an on and an off request is switched off, and no
            // new pass is chained.
            super.onCancelled();
            disableTorchMode();
        }
    }
}
