/*
 * Plays a list of lit and dark times on a full-screen view by posting one runnable to a
 * main-thread handler; subclasses supply the times and the colour preference key, which onCreate
 * reads once.
 */
package com.mibelor.flashlight;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Screen strobe, opened from BA's screen button: the whole screen alternates between the colour
 * chosen in PSBA and black, with the on and off times of the bar positions that BA saves. It
 * stops when the screen closes.
 */
public class SBA extends Activity {
    private final Handler handler = new Handler();
    private View screen;
    private int colour;
    /**
     * Lit and dark times in ms, alternating and starting lit.
     */
    private long[] pattern;
    /**
     * Whether the pattern plays again once it ends.
     */
    boolean repeat = true;
    private int step;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            // End of the pattern: wrap to the start when repeating; an empty pattern, as from
            // MCSBA with no text, stops at once.
            if (step == pattern.length) {
                if (!repeat || step == 0) {
                    return;
                }
                step = 0;
            }
            // Even steps are lit and odd ones dark, so the pattern needs an even length to restart
            // lit.
            screen.setBackgroundColor(step % 2 == 0 ? colour : Color.BLACK);
            handler.postDelayed(this, pattern[step++]);
        }
    };

    /**
     * The preference that holds the chosen colour's icon name.
     */
    String colourKey() {
        return "scolor_sb";
    }

    /**
     * BA's on and off times, from the bar positions in its "prefs" file (a bar at 50 when none is
     * saved).
     */
    long[] pattern() {
        SharedPreferences bars = getSharedPreferences("prefs", MODE_PRIVATE);
        // Bar 50 gives 20 + 5 * 51 = 275 ms; bar 100 gives 25 and bar 0 gives 525.
        return new long[]{20 + 5 * (101 - bars.getInt("Key_PROGRESS_1", 50)),
                20 + 5 * (101 - bars.getInt("Key_PROGRESS_2", 50))};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new View(this);
        screen.setBackgroundColor(Color.BLACK);
        setContentView(screen);
        // The pickers store an icon name such as ic_red; its colour is sb_red.
        String icon = PreferenceManager.getDefaultSharedPreferences(this).getString(colourKey(), "ic_white");
        colour = getResources().getColor(getResources().getIdentifier(icon.replace("ic_", "sb_"), "color", getPackageName()));
        pattern = pattern();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts from the first lit step each time the screen returns.
        step = 0;
        handler.post(next);
    }

    @Override
    protected void onPause() {
        // Removing the callback stops the loop while paused; onResume posts it again.
        handler.removeCallbacks(next);
        screen.setBackgroundColor(Color.BLACK);
        super.onPause();
    }
}
