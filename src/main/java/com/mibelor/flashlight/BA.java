/*
 * Runs a strobe screen: a shared CameraFlasher task starts on a background thread in onCreate, two
 * seek bars write its onTime and offTime fields, and the blink button either sets stopRequested or
 * starts the task again on a new thread. Settings are read from the default shared preferences
 * into static flags. These flags control keep-screen-on, vibration on button taps and a status
 * notification shown while strobing. Seek bar positions go to a private file named prefs, which is
 * cleared, with both bars reset to 50, on back, on destroy and from the all-lights image. An
 * adaptive banner ad is sized to the screen width and follows the activity's pause, resume and
 * destroy.
 */
package com.mibelor.flashlight;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BA
        extends Activity {
    /**
     * Static, so these four flags are shared by every instance of this activity; loadPreferences
     * rewrites all four from the default shared preferences.
     */
    private static boolean screenOnEnabled;
    private static boolean vibrationEnabled;
    private static boolean notificationEnabled;
    private static boolean notificationSoundEnabled;
    /**
     * Obtained from CameraFlasher.getInstance(); the seek bar listeners write its onTime and
     * offTime, and every stop path sets its stopRequested field.
     */
    CameraFlasher strobeTask;
    /**
     * Thread most recently started to run strobeTask; the blink button replaces it with a new
     * Thread on each restart, because a Java Thread cannot be started twice.
     */
    Thread strobeThread;
    /**
     * Private file named prefs holding seek bar positions under Key_PROGRESS_1 and Key_PROGRESS_2,
     * separate from the default preferences read by loadPreferences; prefsEditor is replaced by a
     * fresh editor on each seek bar release.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Set true in onCreate because the strobe thread starts there; every stop path sets it false
     * together with stopRequested, and the blink button toggles it.
     */
    private boolean strobing;
    private boolean hasFlash;
    private ImageView allLightsImageView;
    private ImageView settingsImageView;
    private SeekBar delaySeekBar;
    private SeekBar intervalSeekBar;
    private int delayProgress;
    private int intervalProgress;
    private Button screenButton;
    private Button blinkButton;
    private int onColor;
    private int offColor;
    private Vibrator vibrator;
    /**
     * Prevents posting notification id 0 twice or cancelling it when nothing was posted; it is set
     * only after notify and cleared only after cancel.
     */
    private boolean notificationShown = false;
    private AudioManager audioManager;
    private RelativeLayout mainLayout;
    private FrameLayout adContainer;
    private AdView adView;
    private AdRequest adRequest;

    /**
     * Called only when isNetworkConnected is true during onCreate, after adView is already in its
     * container; the banner size has to be set before loadAd.
     */
    private void loadAd() {
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    private void loadPreferences() {
        // Defaults when a key is missing: vibration and keep-screen-on off, notification and
        // notification sound on.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // vibration
        vibrationEnabled = pref.getBoolean("vibration_sb", false);
        // Screen on Enabled
        screenOnEnabled = pref.getBoolean("screen_on_sb", false);
        // Keeps the screen from locking when this activity is on top.
        if (screenOnEnabled) {
            mainLayout.setKeepScreenOn(true);
        } else {
            mainLayout.setKeepScreenOn(false);
        }
        // Notification
        notificationEnabled = pref.getBoolean("noti_sb", true);
        // Notification Sound
        notificationSoundEnabled = pref.getBoolean("noti_ring_sb", true);
    }

    /**
     * Starts ALA and finishes this activity so it leaves the back stack; a failure to start is
     * only printed.
     */
    private void openHomeActivity() {
        try {
            Intent intent = new Intent(this, ALA.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached only when the device reports no camera flash; starts ALA2 and finishes this
     * activity.
     */
    private void openNoFlashActivity() {
        try {
            Intent intent = new Intent(this, ALA2.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts notification id 0 at most once until hideNotification runs; the blink button is its
     * only caller, and only when notificationEnabled is set. Below Jelly Bean nothing is posted
     * and notificationShown stays false, since Notification.Builder.build() needs API 16.
     */
    private void showNotification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (!notificationShown) {
                    // Tapping the notification relaunches this activity with the Intent that
                    // started it; the request code is the low 32 bits of the current time, so it
                    // varies between calls.
                    PendingIntent pIntent =
                            PendingIntent.getActivity(this, (int) System.currentTimeMillis(), getIntent(), 0);

                    // build notification
                    Notification n =
                            new Notification.Builder(this).setContentTitle("Strobe Led Light On")
                                    .setContentText("Touch to Turn Off Strobe Led Light.")
                                    .setSmallIcon(R.drawable.img_noti)
                                    .setContentIntent(pIntent)
                                    .setAutoCancel(true)
                                    .build();
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    // Sound is added only when both the notification setting and its sound setting
                    // are on.
                    if (notificationEnabled && notificationSoundEnabled) {
                        n.defaults |= Notification.DEFAULT_SOUND;
                    }
                    // Uses the same id 0 that hideNotification cancels.
                    notificationManager.notify(0, n);
                    notificationShown = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when notificationShown is false, so the stop paths can call it whether or not a
     * notification was posted.
     */
    private void hideNotification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (notificationShown) {
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(0);
                    notificationShown = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the display width from pixels to density-independent pixels for an anchored
     * adaptive banner; 1080 px at density 3.0 gives 360.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The cast drops the fraction: 1080 / 2.625 = 411.4 becomes 411.
        int adWidth = (int) (widthPixels / density);

        // Determine the ad size to request from the ad width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Returns false when there is no connectivity service or no active connected network; in that
     * case onCreate never requests an ad for this instance.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 2 is the settings screen started from the settings image, so returning from
        // it reloads the flags.
        switch (requestCode) {
            case 2:
                loadPreferences();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the strobe task to stop and removes its notification before the screen is left.
        if (strobing) {
            strobeTask.stopRequested = true;
            strobing = false;
            hideNotification();
        }
        // Empties the private prefs file, dropping both saved positions. Resetting the bars to 50
        // then sets onTime and offTime to 20 + 5 * (101 - 50) = 275 through the listeners, if the
        // bars were elsewhere.
        prefsEditor.clear();
        prefsEditor.commit();
        delaySeekBar.setProgress(50);
        intervalSeekBar.setProgress(50);

        // Pauses the banner along with the departing screen.
        if (adView != null) {
            adView.pause();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Writes the defaults declared in p_sb into the default preferences only if they were
            // not set before, so loadPreferences finds values on first run.
            PreferenceManager.setDefaultValues(this, R.xml.p_sb, false);
            Configuration configuration = this.getResources().getConfiguration();
            // Picks a layout by smallest screen width in dp: below 360 abl_a, 360–479 abl_b,
            // 480–599 abl_c, 600–719 abl_d, 720 and up abl_e. A 411 dp phone gets abl_b, and every
            // width falls into exactly one branch.
            if (configuration.smallestScreenWidthDp < 360) {
                setContentView(R.layout.abl_a);
            } else if (configuration.smallestScreenWidthDp >= 360 && configuration.smallestScreenWidthDp < 480) {
                setContentView(R.layout.abl_b);
            } else if (configuration.smallestScreenWidthDp >= 480 && configuration.smallestScreenWidthDp < 600) {
                setContentView(R.layout.abl_c);
            } else if (configuration.smallestScreenWidthDp >= 600 && configuration.smallestScreenWidthDp < 720) {
                setContentView(R.layout.abl_d);
            } else if (configuration.smallestScreenWidthDp >= 720) {
                setContentView(R.layout.abl_e);
            }
            // The AdView is built in code and placed in the layout's container after the container
            // is emptied, so it holds only this ad view.
            adRequest = new AdRequest.Builder().build();
            adContainer = findViewById(R.id.ad_view_container);
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.banner_ad_id));
            adContainer.removeAllViews();
            adContainer.addView(adView);
            //Display Ads
            if (isNetworkConnected()) {
                loadAd();
            }

            try {
                // Loads the preferences inside a try catch block.
                loadPreferences();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //Check whether the device has a Camera flash
            hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

            //Initialize the blink button
            blinkButton = findViewById(R.id.btnBlink);
            // Without a flash the blink button is removed, and the all-lights image opens ALA2
            // instead of ALA.
            if (!hasFlash) {
                blinkButton.setVisibility(View.GONE);
            }
            // The strobe starts as soon as the screen opens, so strobing is set true here without
            // any button press.
            strobeTask = CameraFlasher.getInstance();
            strobeThread = new Thread(strobeTask);
            strobeThread.start();
            strobing = true;
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mainLayout = findViewById(R.id.rl_activity_bl);
            // Blink button text colors for the running and stopped states.
            onColor = Color.parseColor("#00ff00");
            offColor = Color.parseColor("#888888");

            allLightsImageView = findViewById(R.id.ibSB);
            allLightsImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressWarnings("deprecation")
                public void onClick(View view) {

                    if (!hasFlash) {
                        openNoFlashActivity();
                    } else {

                        // Applies the same cleanup as back and destroy: stop a running strobe,
                        // reset both bars to 50 and wipe the saved positions, then leave for ALA.
                        if (strobing) {
                            strobeTask.stopRequested = true;
                            blinkButton.setText("OFF");
                            strobing = false;
                            hideNotification();
                        }
                        delaySeekBar.setProgress(50);
                        intervalSeekBar.setProgress(50);
                        prefsEditor.clear();
                        prefsEditor.commit();

                        openHomeActivity();
                    }
                }
            });
            settingsImageView = findViewById(R.id.ibSettingSB);
            settingsImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressWarnings("deprecation")
                public void onClick(View view) {

                    Intent intent = new Intent(BA.this, PSBA.class);
                    // Request code 2 is what onActivityResult matches to reload preferences when
                    // the settings screen returns.
                    startActivityForResult(intent, 2);
                    overridePendingTransition(R.anim.s_left_in, R.anim.s_right_out);
                }
            });
            screenButton = findViewById(R.id.btnScreen);
            screenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Vibrates for 100 ms only when vibration is enabled and the ringer is in
                    // normal mode; the silent and vibrate branches do nothing.
                    int mode = audioManager.getRingerMode();
                    switch (mode) {
                        case AudioManager.RINGER_MODE_SILENT:
                            if (vibrationEnabled) {
                                // nothing
                            }
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            if (vibrationEnabled) {
                                // nothing
                            }
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            if (vibrationEnabled) {
                                vibrator.vibrate(100);
                            }
                            break;
                    }
                    // Stops any running strobe and removes its notification before SBA is opened.
                    if (strobing) {
                        strobeTask.stopRequested = true;
                        blinkButton.setText("OFF");
                        blinkButton.setTextColor(offColor);
                        strobing = false;
                        hideNotification();
                    }
                    Intent intent = new Intent(BA.this, SBA.class);
                    startActivity(intent);
                }
            });
            blinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int mode = audioManager.getRingerMode();
                    switch (mode) {
                        case AudioManager.RINGER_MODE_SILENT:
                            if (vibrationEnabled) {
                                // nothing
                            }
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            if (vibrationEnabled) {
                                // nothing
                            }
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            if (vibrationEnabled) {
                                vibrator.vibrate(100);
                            }
                            break;
                    }
                    // A restart starts a new Thread on the same strobeTask; the stop branch only
                    // sets stopRequested and does not wait for the thread.
                    if (!strobing) {
                        strobeThread = new Thread(strobeTask);
                        strobeThread.start();
                        blinkButton.setText("ON");
                        blinkButton.setTextColor(onColor);
                        strobing = true;
                        // The notification follows the strobe state only while notifications are
                        // enabled; when they are disabled, hiding is skipped as well.
                        if (notificationEnabled) {
                            showNotification();
                        }
                    } else {
                        strobeTask.stopRequested = true;
                        blinkButton.setText("OFF");
                        blinkButton.setTextColor(offColor);
                        strobing = false;
                        if (notificationEnabled) {
                            hideNotification();
                        }
                    }
                }
            });
            delaySeekBar = findViewById(R.id.seekBar);
            delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Maps progress to onTime as 20 + 5 * (101 - progress), so higher progress
                    // gives a smaller value: 0 gives 525, 50 gives 275, 100 gives 25. This also
                    // runs when code calls setProgress.
                    strobeTask.onTime = 20 + 5 * (101 - progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saves only when the finger is lifted, not on every step; the fresh editor
                    // commits just this key.
                    delayProgress = delaySeekBar.getProgress();
                    prefsEditor = prefs.edit();
                    prefsEditor.putInt("Key_PROGRESS_1", delayProgress);
                    prefsEditor.commit();
                }
            });
            intervalSeekBar = findViewById(R.id.seekBar2);
            intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Same mapping as the delay bar, applied to offTime.
                    strobeTask.offTime = 20 + 5 * (101 - progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saved under Key_PROGRESS_2, mirroring the delay bar.
                    intervalProgress = intervalSeekBar.getProgress();
                    prefsEditor = prefs.edit();
                    prefsEditor.putInt("Key_PROGRESS_2", intervalProgress);
                    prefsEditor.commit();
                }
            });
            // The listeners above use prefs only in response to touches, which come after
            // onCreate returns, so assigning it here is early enough.
            prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            // This commit writes nothing, but it leaves prefsEditor set for the clear calls in
            // back, destroy and the all-lights image.
            prefsEditor = prefs.edit();
            prefsEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Same cleanup as onBackPressed, so the strobe is told to stop and the saved positions are
        // wiped even when the activity ends without a back press.
        if (strobing) {
            strobeTask.stopRequested = true;
            strobing = false;
            hideNotification();
        }
        prefsEditor.clear();
        prefsEditor.commit();
        delaySeekBar.setProgress(50);
        intervalSeekBar.setProgress(50);

        if (adView != null) {
            // Releases the banner together with the activity.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pauses the banner while the activity is not in the foreground; onResume resumes it.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Loads the preferences inside a try catch block. It is done here again to apply any changes made by the user to preferences. 
            loadPreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resumes the banner paused in onPause.
        if (adView != null) {
            adView.resume();
        }
    }
}
