/*
 * Runs a full-screen screen light: the power button paints the screen in a chosen colour at one of
 * three brightness levels and hides the system bars. After two seconds without touch, the
 * on-screen controls hide too. Lighting and darkening always go through turnOn and turnOff, which
 * read and update shared static flags (lightOn, brightnessMode, screenColor and the preference
 * flags). A sleep timer made of two Handlers counts down in whole minutes and ends by calling
 * turnOff, optionally finishing the activity. A battery broadcast receiver registered in onCreate
 * refreshes the level, charge and temperature widgets; onBackPressed and onDestroy unregister it
 * and drop pending timer callbacks.
 */
package com.mibelor.flashlight;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SLA extends Activity {

    /**
     * Set once in onCreate from the device's camera-flash feature; the navigation button uses it
     * to choose between ALA and ALA2.
     */
    private boolean hasFlashFeature;
    private LinearLayout batteryLevelLayout, batteryTempLayout, timerLayout, brightnessLayout;
    private RelativeLayout screenLayout, sliderLayout;
    private LinearLayout hideLayout;

    private Button powerButton;
    private ImageView navigationButton, settingsButton, tempIcon, batteryIcon, brightnessIcon1, brightnessIcon2, timerIcon;
    private TextView batteryPercentText, tempText, timerText;

    private int offColor, onColor, idleColor, alertColor;

    /**
     * Becomes true when the timer area is tapped, so a later power-button press knows it must
     * cancel the running countdown and reset the display.
     */
    private boolean timerSet;
    private Handler timerHandler;

    private Vibrator vibrator;
    private AudioManager audioManager;

    /**
     * Static, so these flags and the light state outlive a single instance of this activity for as
     * long as the process lives; a recreated activity starts with the previous lightOn value.
     */
    private static boolean vibrationOn, batteryLevelShown, batteryTempShown, timerShown, brightnessShown, exitAppOnTimeout, lightOn;
    /**
     * 0 means full brightness (1.0), 1 means 0.33 and 2 means 0.66; the brightness click handler
     * briefly reaches 3 before wrapping back to 0.
     */
    private static int brightnessMode;
    /**
     * A preference key matched in applyScreenColor; "ic_white" is used until preferences are read.
     */
    private static String screenColor = "ic_white";

    /**
     * 0 means no timer; taps move it through 1 to 8 (1, 5, 10, 20, 30, 40, 50, 60 minutes), and
     * the ninth tap cancels and returns it to 0.
     */
    private int timerStep = 0;

    /**
     * Last battery reading in whole degrees; the temperature click handler compares the shown text
     * against both values to decide which unit to switch to.
     */
    private int tempCelsius = 0, tempFahrenheit = 0;

    /**
     * The icon helpers encode the brightness level by how many of the two extra icons are visible:
     * none for 0.33, the first for 0.66, both for full.
     */
    private void dimBrightnessIcons() {
        brightnessIcon1.setVisibility(View.GONE);
        brightnessIcon2.setVisibility(View.GONE);
    }

    private void showFirstBrightnessIcon() {
        brightnessIcon1.setVisibility(View.VISIBLE);
        brightnessIcon2.setVisibility(View.GONE);
    }

    private void fullBrightnessIcons() {
        brightnessIcon1.setVisibility(View.VISIBLE);
        brightnessIcon2.setVisibility(View.VISIBLE);
    }

    /**
     * Called only from hideTask, and only while the light is on.
     */
    private void hideControls() {
        sliderLayout.setVisibility(View.GONE);
        hideLayout.setVisibility(View.GONE);
    }

    private void showControls() {
        sliderLayout.setVisibility(View.VISIBLE);
        hideLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only countdownTick, so removeCallbacks on it never touches the minute countdown held by
     * timerHandler.
     */
    private Handler countdownHandler = new Handler();

    /**
     * Fires 3 seconds after a timer is chosen: it switches the light on and shows the first
     * remaining-minute value, one less than the chosen duration, because the minute chain counts
     * down from there.
     */
    private Runnable countdownTick = new Runnable() {
        public void run() {
            // Does nothing if the light is already on, because turnOn checks lightOn first.
            turnOn();

            // Example: step 2 chose 5 minutes, startTimer received 4, so this shows "4"; step 1
            // shows "0" in the alert colour with the second timer icon, since its single minute is
            // already the last one.
            if (timerStep == 1) {
                timerText.setText("0");
                timerText.setTextColor(alertColor);
                timerIcon.setBackgroundResource(R.drawable.img_t2);
            } else if (timerStep == 2) {
                timerText.setText("4");
            } else if (timerStep == 3) {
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
     * Maps the stored colour key to a background colour; an unknown key matches no branch and
     * leaves the current background in place.
     */
    private void applyScreenColor() {
        if (screenColor.equals("ic_white")) {
            screenLayout.setBackgroundResource(R.color.sb_white);
        } else if (screenColor.equals("ic_green")) {
            screenLayout.setBackgroundResource(R.color.sb_green);
        } else if (screenColor.equals("ic_yellow")) {
            screenLayout.setBackgroundResource(R.color.sb_yellow);
        } else if (screenColor.equals("ic_red")) {
            screenLayout.setBackgroundResource(R.color.sb_red);
        } else if (screenColor.equals("ic_cyan")) {
            screenLayout.setBackgroundResource(R.color.sb_cyan);
        } else if (screenColor.equals("ic_lime")) {
            screenLayout.setBackgroundResource(R.color.sb_lime);
        } else if (screenColor.equals("ic_cornsilk")) {
            screenLayout.setBackgroundResource(R.color.sb_cornsilk);
        } else if (screenColor.equals("ic_purple")) {
            screenLayout.setBackgroundResource(R.color.sb_purple);
        } else if (screenColor.equals("ic_indigo")) {
            screenLayout.setBackgroundResource(R.color.sb_indigo);
        } else if (screenColor.equals("ic_blue")) {
            screenLayout.setBackgroundResource(R.color.sb_blue);
        } else if (screenColor.equals("ic_magenta")) {
            screenLayout.setBackgroundResource(R.color.sb_magenta);
        }
    }

    /**
     * Mirrors lightOn onto the button's drawable, label and text colour; turnOn and turnOff call
     * it only after flipping the flag, so it shows the new state.
     */
    private void updatePowerButton() {
        try {
            if (lightOn) {
                powerButton.setBackgroundResource(R.drawable.btn_scr_power_on);
                powerButton.setText("ON");
                powerButton.setTextColor(onColor);
            } else {
                powerButton.setBackgroundResource(R.drawable.btn_power_off);
                powerButton.setText("OFF");
                powerButton.setTextColor(offColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starting the other screen and then calling finish() replaces this activity instead of
     * stacking on top of it.
     */
    private void openFlashActivity() {
        try {
            Intent flashMenuScreenIntent = new Intent(SLA.this, ALA.class);
            startActivity(flashMenuScreenIntent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openAltActivity() {
        try {
            Intent intent = new Intent(SLA.this, ALA2.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lightOn guard makes repeated calls harmless, which matters because both the power button
     * and countdownTick call it.
     */
    private void turnOn() {
        try {
            if (!lightOn) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Immersive sticky flags hide the status and navigation bars and lay the
                        // content out beneath them, so the colour fills the whole screen.
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        final View decorView = getWindow().getDecorView();
                        // When the system clears the fullscreen flag, for example after the user
                        // swipes the bars in, this listener puts the same flags back.
                        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The widget backgrounds switch to the lit variant before the screen colour is
                // applied, so both change in the same call.
                highlightBackgrounds();
                applyScreenColor();

                // Applies the saved level when the light comes on, so a level picked while the
                // light was off takes effect here; mode 0 is full brightness.
                if (brightnessMode == 1) {
                    dimBrightnessIcons();
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.screenBrightness = 0.33F;
                    getWindow().setAttributes(layoutParams);
                } else if (brightnessMode == 2) {
                    showFirstBrightnessIcon();
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.screenBrightness = 0.66F;
                    getWindow().setAttributes(layoutParams);
                } else if (brightnessMode == 0) {
                    fullBrightnessIcons();
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.screenBrightness = 1.0F;
                    getWindow().setAttributes(layoutParams);
                }

                // Starts the two-second auto-hide of the controls; it only hides if lightOn is
                // still true when it runs.
                scheduleLayoutHide();

                // Set before updatePowerButton so the button reads the new state.
                lightOn = true;
                updatePowerButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the screen to its unlit look; the guard means calling it while already off does
     * nothing, as the cleanup paths may do.
     */
    private void turnOff() {
        try {
            if (lightOn) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        final View decorView = getWindow().getDecorView();
                        // Installing this listener replaces the one from turnOn; otherwise that
                        // listener would keep re-hiding the bars after the light goes off.
                        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                resetBackgrounds();

                // The unlit background is a drawable rather than one of the colour resources that
                // applyScreenColor uses.
                screenLayout.setBackgroundResource(R.drawable.asl_bg);
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                // Removing the window override gives the screen back the system brightness.
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                getWindow().setAttributes(layoutParams);

                // Cancels any pending auto-hide and shows the controls, so the screen is never
                // left dark with its controls hidden.
                showControlsNow();

                lightOn = false;
                updatePowerButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the settings and sets each widget group's visibility from them; every read has a
     * default, so an empty preference store still gives a complete configuration.
     */
    private void loadPreferences() {
        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(SLA.this);

            vibrationOn = prefs.getBoolean("vibration_sl", false);
            // Only the key is stored here; the colour itself is applied later by applyScreenColor.
            screenColor = prefs.getString("scolor_sl", "ic_white");

            batteryLevelShown = prefs.getBoolean("bt_level_sl", true);
            if (batteryLevelShown) {
                batteryLevelLayout.setVisibility(View.VISIBLE);
            } else {
                batteryLevelLayout.setVisibility(View.GONE);
            }

            batteryTempShown = prefs.getBoolean("bt_temp_sl", true);
            if (batteryTempShown) {
                batteryTempLayout.setVisibility(View.VISIBLE);
            } else {
                batteryTempLayout.setVisibility(View.GONE);
            }

            timerShown = prefs.getBoolean("timer_on_sl", true);
            if (timerShown) {
                timerLayout.setVisibility(View.VISIBLE);
            } else {
                timerLayout.setVisibility(View.GONE);
            }

            brightnessShown = prefs.getBoolean("bright", true);
            if (brightnessShown) {
                brightnessLayout.setVisibility(View.VISIBLE);
            } else {
                brightnessLayout.setVisibility(View.GONE);
            }

            // Read here but used only when the countdown reaches zero, where it decides between
            // turning off and also finishing the activity.
            exitAppOnTimeout = prefs.getBoolean("exit_app_on_t", false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one the settings button passes to startActivityForResult, so
        // returning from settings reloads the preferences.
        if (requestCode == 1) {
            loadPreferences();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Wrapped in try because unregisterReceiver throws if the receiver is already
            // unregistered, and onDestroy runs the same cleanup after this.
            unregisterReceiver(this.batteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        showControlsNow();

        // Clears both timer handlers so no queued countdown can call turnOn or turnOff after the
        // activity is leaving.
        timerHandler.removeCallbacksAndMessages(null);
        countdownHandler.removeCallbacks(countdownTick);

        // Turning off restores the system bars and system brightness before the activity closes.
        turnOff();

        timerSet = false;

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);

            // Fills in defaults from the settings XML without overwriting values the user already
            // saved.
            PreferenceManager.setDefaultValues(this, R.xml.p_sl, false);

            Configuration screenConfiguration = getResources().getConfiguration();
            // Picks a layout by the smallest screen width in dp; for example 411 falls in the 360
            // to 479 range and gets asl_b.
            if (screenConfiguration.smallestScreenWidthDp < 360) {
                setContentView(R.layout.asl_a);
            } else if (screenConfiguration.smallestScreenWidthDp >= 360 && screenConfiguration.smallestScreenWidthDp < 480) {
                setContentView(R.layout.asl_b);
            } else if (screenConfiguration.smallestScreenWidthDp >= 480 && screenConfiguration.smallestScreenWidthDp < 600) {
                setContentView(R.layout.asl_c);
            } else if (screenConfiguration.smallestScreenWidthDp >= 600 && screenConfiguration.smallestScreenWidthDp < 720) {
                setContentView(R.layout.asl_d);
            } else if (screenConfiguration.smallestScreenWidthDp >= 720) {
                setContentView(R.layout.asl_e);
            }

            try {
                loadPreferences();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Checked once here; the result fixes which activity the navigation button opens.
            hasFlashFeature = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

            batteryLevelLayout = findViewById(R.id.llBtLevelS);
            batteryTempLayout = findViewById(R.id.llBtTempS);
            timerLayout = findViewById(R.id.llTimerS);
            brightnessLayout = findViewById(R.id.llBright);
            screenLayout = findViewById(R.id.rlSL);
            hideLayout = findViewById(R.id.ll_hide);
            sliderLayout = findViewById(R.id.rlSLS);

            // timerHandler holds only the minute-by-minute countdown runnables, so
            // removeCallbacksAndMessages(null) on it clears the whole chain.
            timerHandler = new Handler();

            batteryIcon = findViewById(R.id.ibImgBtS);
            batteryPercentText = findViewById(R.id.tvPerS);
            tempIcon = findViewById(R.id.ivTempS);
            tempText = findViewById(R.id.tvTempS);
            timerText = findViewById(R.id.tvTimerS);
            brightnessIcon1 = findViewById(R.id.ivB2);
            brightnessIcon2 = findViewById(R.id.ivB3);
            timerIcon = findViewById(R.id.ivTS);

            // The four text colours: grey for off, green for on, mid-grey for an idle timer and
            // red for the last minute.
            offColor = Color.parseColor("#b6b6b1");
            onColor = Color.parseColor("#008000");
            idleColor = Color.parseColor("#888888");
            alertColor = Color.parseColor("#ff0000");

            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
            // battery state as soon as it is registered, not only on the next change.
            registerReceiver(this.batteryReceiver, batteryFilter);

            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            powerButton = findViewById(R.id.btnPowerS);
            try {
                powerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A manual press overrides the timer: the countdown is cancelled and the
                        // display reset, whichever way the light is then switched.
                        if (timerSet) {
                            cancelTimer();
                            timerText.setText("--");
                            timerStep = 0;
                            timerSet = false;
                        }

                        try {
                            int ringerMode = audioManager.getRingerMode();

                            // Only vibrate on click when the ringer is in normal mode
                            switch (ringerMode) {
                                case AudioManager.RINGER_MODE_SILENT:
                                case AudioManager.RINGER_MODE_VIBRATE:
                                    break;
                                case AudioManager.RINGER_MODE_NORMAL:
                                    if (vibrationOn) {
                                        vibrator.vibrate(100L);
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Toggles the light; turnOn and turnOff both update lightOn and the button
                        // themselves.
                        if (!lightOn) {
                            turnOn();
                        } else {
                            turnOff();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                batteryTempLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Switches units by matching the shown text: if it equals the Celsius
                        // string it shows Fahrenheit, and the reverse; any other text, such as the
                        // layout's initial text, matches neither and is left alone.
                        if ((tempCelsius + "\u2103").equals(tempText.getText().toString())) {
                            tempText.setText(tempFahrenheit + "\u2109");
                        } else if ((tempFahrenheit + "\u2109").equals(tempText.getText().toString())) {
                            tempText.setText(tempCelsius + "\u2103");
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                timerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap moves one step along the durations and restarts the countdown
                        // from scratch; cancelTimer first removes the previous step's callbacks.
                        timerSet = true;

                        timerStep += 1;

                        // startTimer gets the duration minus one; for example step 3 passes 9, and
                        // the chain ends after 10 minute ticks, so the light stays on about ten
                        // minutes plus the 3-second start delay.
                        if (timerStep == 1) {
                            timerText.setText("1");
                            startTimer(1 - 1);
                        } else if (timerStep == 2) {
                            cancelTimer();
                            timerText.setText("5");
                            startTimer(5 - 1);
                        } else if (timerStep == 3) {
                            cancelTimer();
                            timerText.setText("10");
                            startTimer(10 - 1);
                        } else if (timerStep == 4) {
                            cancelTimer();
                            timerText.setText("20");
                            startTimer(20 - 1);
                        } else if (timerStep == 5) {
                            cancelTimer();
                            timerText.setText("30");
                            startTimer(30 - 1);
                        } else if (timerStep == 6) {
                            cancelTimer();
                            timerText.setText("40");
                            startTimer(40 - 1);
                        } else if (timerStep == 7) {
                            cancelTimer();
                            timerText.setText("50");
                            startTimer(50 - 1);
                        } else if (timerStep == 8) {
                            cancelTimer();
                            timerText.setText("60");
                            startTimer(60 - 1);
                        } else if (timerStep == 9) {
                            // The ninth tap turns the timer and the light off and starts the cycle
                            // again at step 0.
                            cancelTimer();

                            turnOff();

                            timerText.setText("--");
                            timerStep = 0;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                brightnessLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cycles full, then 0.33, then 0.66, then full again; mode 3 only exists
                        // briefly and is stored as 0, the value turnOn treats as full.
                        brightnessMode += 1;

                        // With the light on the window brightness changes at once; with it off
                        // only the icons change and turnOn applies the level later.
                        if (lightOn) {
                            if (brightnessMode == 1) {
                                dimBrightnessIcons();
                                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                                layoutParams.screenBrightness = 0.33F;
                                getWindow().setAttributes(layoutParams);
                            } else if (brightnessMode == 2) {
                                showFirstBrightnessIcon();
                                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                                layoutParams.screenBrightness = 0.66F;
                                getWindow().setAttributes(layoutParams);
                            } else if (brightnessMode == 3) {
                                fullBrightnessIcons();
                                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                                layoutParams.screenBrightness = 1.0F;
                                getWindow().setAttributes(layoutParams);
                                brightnessMode = 0;
                            }
                        } else {
                            if (brightnessMode == 1) {
                                dimBrightnessIcons();
                            } else if (brightnessMode == 2) {
                                showFirstBrightnessIcon();
                            } else if (brightnessMode == 3) {
                                fullBrightnessIcons();
                                brightnessMode = 0;
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            navigationButton = findViewById(R.id.ibSL);
            navigationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both branches cancel the timer and show the controls before leaving; only
                    // the target activity differs.
                    if (!hasFlashFeature) {
                        cancelTimer();
                        showControlsNow();
                        openAltActivity();
                    } else {
                        cancelTimer();
                        showControlsNow();
                        openFlashActivity();
                    }
                }
            });

            settingsButton = findViewById(R.id.ibSSL);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settingsIntent = new Intent(getBaseContext(), PSLA.class);
                    // Request code 1 is matched in onActivityResult to reload preferences when
                    // settings closes.
                    startActivityForResult(settingsIntent, 1);
                    overridePendingTransition(R.anim.s_left_in, R.anim.s_right_out);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {

        try {
            // The same cleanup as onBackPressed; after a back press the receiver is already gone
            // and the exception from unregistering it again is caught here.
            unregisterReceiver(this.batteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        showControlsNow();

        timerHandler.removeCallbacksAndMessages(null);
        countdownHandler.removeCallbacks(countdownTick);

        turnOff();

        timerSet = false;

        super.onDestroy();
    }


    @Override
    protected void onPause() {

        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Reloads after settings or any other return to the foreground, so changed widget
            // visibility and colour key are picked up.
            loadPreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reapplies the colour only when lit; when off the unlit background must stay.
        if (lightOn) {
            applyScreenColor();
        }
    }


    /**
     * Touching the screen shows the controls, and lifting the finger starts the two-second hide
     * again.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                showControlsNow();
                break;
            case MotionEvent.ACTION_UP:
                scheduleLayoutHide();
                break;
        }
        // Returning true keeps the remaining events of the gesture, so the ACTION_UP arrives after
        // the ACTION_DOWN.
        return true;
    }

    /**
     * Starts both chains at once: the one-minute countdown and, 3 seconds later, countdownTick to
     * light the screen and show the first value.
     */
    private void startTimer(int minutes) {
        scheduleCountdown(minutes);
        countdownHandler.postDelayed(countdownTick, 3000);
    }

    /**
     * Each run waits 60 seconds, shows minutes minus one, then reschedules itself with one less;
     * with minutes = 0 the run shows "--" and ends the timer, so a start value of k gives k + 1
     * minute ticks.
     */
    public void scheduleCountdown(final int minutes) {
        timerHandler.postDelayed(new Runnable() {
            public void run() {
                // A negative value means the last minute has passed: the display returns to idle
                // and timerStep is reset so the next tap starts at 1 minute.
                if ((minutes - 1) < 0) {
                    timerText.setText("--");
                    timerText.setTextColor(idleColor);
                    timerIcon.setBackgroundResource(R.drawable.img_t1);
                    timerStep = 0;
                } else {
                    timerText.setText("" + (minutes - 1));
                    // Zero remaining means one minute is left, so the text turns red and the icon
                    // changes.
                    if ((minutes - 1) == 0) {
                        timerText.setTextColor(alertColor);
                        timerIcon.setBackgroundResource(R.drawable.img_t2);
                    }
                }
                // The zero case stops the chain by not rescheduling; cancelTimer also removes
                // countdownTick and restores the idle colour and icon.
                if (minutes == 0) {
                    if (exitAppOnTimeout) {

                        cancelTimer();

                        turnOff();

                        // Closes the screen only when the exit-on-timeout preference is set.
                        finish();
                    } else {

                        cancelTimer();

                        turnOff();
                    }
                } else {
                    scheduleCountdown(minutes - 1);
                }
            }
        }, 60000);
    }

    /**
     * Each call queues another hide two seconds later; showControlsNow removes all queued ones.
     */
    private void scheduleLayoutHide() {
        hideHandler.postDelayed(hideTask, 2000L);
    }

    private Handler hideHandler = new Handler();
    /**
     * Checks lightOn at run time, so a hide queued before the light went off does nothing.
     */
    private Runnable hideTask = new Runnable() {
        public void run() {
            if (lightOn) {
                hideControls();
            }
        }
    };

    /**
     * The unlit backgrounds for the four widget groups; highlightBackgrounds sets the lit ones.
     */
    private void resetBackgrounds() {
        batteryLevelLayout.setBackgroundResource(R.drawable.r_ll);
        batteryTempLayout.setBackgroundResource(R.drawable.r_ll);
        timerLayout.setBackgroundResource(R.drawable.r_ll);
        brightnessLayout.setBackgroundResource(R.drawable.r_ll);
    }

    private void highlightBackgrounds() {
        batteryLevelLayout.setBackgroundResource(R.drawable.r_ll_sb);
        batteryTempLayout.setBackgroundResource(R.drawable.r_ll_sb);
        timerLayout.setBackgroundResource(R.drawable.r_ll_sb);
        brightnessLayout.setBackgroundResource(R.drawable.r_ll_sb);
    }

    private void showControlsNow() {
        // Cancel the pending auto-hide and show the controls again
        hideHandler.removeCallbacks(hideTask);
        showControls();
    }

    /**
     * Stops both timer chains and restores the idle look, but leaves timerStep and the text alone;
     * callers reset those when needed.
     */
    private void cancelTimer() {
        timerHandler.removeCallbacksAndMessages(null);
        countdownHandler.removeCallbacks(countdownTick);
        timerText.setTextColor(idleColor);
        timerIcon.setBackgroundResource(R.drawable.img_t1);
    }

    /**
     * Updates the temperature and level widgets on every battery broadcast; each half has its own
     * try block, so a failure in one still lets the other run.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            try {
                // The extra is in tenths of a degree Celsius; for example 315 becomes 31 °C by
                // integer division, and (31 × 9) / 5 + 32 = 87 °F.
                tempCelsius = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                tempCelsius = tempCelsius / 10;
                tempFahrenheit = ((tempCelsius * 9) / 5) + 32;
                // Every update shows Celsius, so a Fahrenheit view chosen by tapping lasts only
                // until the next broadcast.
                tempText.setText(tempCelsius + "\u2103");
                // Above 40 °C the icon and text switch to the high-temperature resources.
                if (tempCelsius > 40) {
                    tempIcon.setBackgroundResource(R.drawable.img_bt_temp_h);
                    tempText.setTextColor(getResources().getColor(R.color.color_temp_h_txt));
                } else {
                    tempIcon.setBackgroundResource(R.drawable.img_bt_temp);
                    tempText.setTextColor(getResources().getColor(R.color.color_temp_txt));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                boolean isCharging = false;

                // Counts AC, USB and, where the platform defines it, wireless power as charging;
                // -1 when the extra is missing matches none of them.
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                isCharging = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                isCharging = isCharging || chargePlug == BatteryManager.BATTERY_PLUGGED_USB;

                // The wireless check runs only on API levels above Jelly Bean.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    isCharging = isCharging || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
                }

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Stays -1 when level or scale is missing, and the text then shows "-1%"; for
                // example level 45 with scale 100 gives 45.
                int levelInPerc = -1;
                if (level >= 0 && scale > 0) {
                    levelInPerc = (level * 100) / scale;
                }

                batteryPercentText.setText(levelInPerc + "%");

                // Six icons split the range at 100, 80, 60, 40, 20 and 1 percent; 0 and -1 fall in
                // no range and leave the previous icon.
                if (levelInPerc == 100) {
                    batteryIcon.setImageResource(R.drawable.ch6);
                } else if (levelInPerc < 100 && levelInPerc >= 80) {
                    batteryIcon.setImageResource(R.drawable.ch5);
                } else if (levelInPerc < 80 && levelInPerc >= 60) {
                    batteryIcon.setImageResource(R.drawable.ch4);
                } else if (levelInPerc < 60 && levelInPerc >= 40) {
                    batteryIcon.setImageResource(R.drawable.ch3);
                } else if (levelInPerc < 40 && levelInPerc >= 20) {
                    batteryIcon.setImageResource(R.drawable.ch2);
                } else if (levelInPerc < 20 && levelInPerc >= 1) {
                    batteryIcon.setImageResource(R.drawable.ch1);
                    // Shown on every battery broadcast while the level is between 1 and 19
                    // percent.
                    Toast.makeText(context, "Battery level is very low!", Toast.LENGTH_SHORT).show();
                }

                // When charging, the charging icon for the same range replaces the one just set.
                if (isCharging) {
                    if (levelInPerc == 100) {
                        batteryIcon.setImageResource(R.drawable.ch06);
                        // Shown on each broadcast received while charging at 100 percent.
                        Toast.makeText(context, "Battery full charged!", Toast.LENGTH_LONG).show();
                    } else if (levelInPerc < 100 && levelInPerc >= 80) {
                        batteryIcon.setImageResource(R.drawable.ch05);
                    } else if (levelInPerc < 80 && levelInPerc >= 60) {
                        batteryIcon.setImageResource(R.drawable.ch04);
                    } else if (levelInPerc < 60 && levelInPerc >= 40) {
                        batteryIcon.setImageResource(R.drawable.ch03);
                    } else if (levelInPerc < 40 && levelInPerc >= 20) {
                        batteryIcon.setImageResource(R.drawable.ch02);
                    } else if (levelInPerc < 20 && levelInPerc >= 1) {
                        batteryIcon.setImageResource(R.drawable.ch01);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
