/*
 * Builds the lit and dark times that SBA plays, from the saved Morse text, speed and repeat flag.
 */
package com.mibelor.flashlight;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Morse on the screen, opened from MOCA's screen button: the text MOCA saved flashes as Morse in
 * the colour chosen in PMCA, black between, with MOCA's timing (dot 1, dash 3, gap 1, letter 3 and
 * word 7 units), again and again while its repeat box was ticked.
 */
public class MCSBA extends SBA {
    @Override
    String colourKey() {
        return "scolor_mc";
    }

    @Override
    long[] pattern() {
        SharedPreferences prefs = getSharedPreferences("prefsMC", MODE_PRIVATE);
        // Set here as a side effect; SBA calls pattern() in onCreate, before playback starts.
        repeat = prefs.getBoolean("isCbR", false);
        // Unit in ms: speed 100, the default, gives 110; speed 0 gives 1110.
        long unit = 10 * (101 - prefs.getLong("Sk_Progress", 100)) + 100;
        List<Long> times = new ArrayList<Long>();
        // The dark time owed before the next flash.
        long dark = 0;
        for (char ch : prefs.getString("mc_string", "").toCharArray()) {
            if (ch == ' ') {
                dark += 7 * unit;
                continue;
            }
            for (char symbol : MOCA.toMorse(String.valueOf(ch)).toCharArray()) {
                if (symbol == '.' || symbol == '-') {
                    // No dark time before the first flash, so the pattern starts lit.
                    if (!times.isEmpty()) {
                        times.add(dark);
                    }
                    times.add(symbol == '.' ? unit : 3 * unit);
                    dark = unit;
                }
            }
            dark += 3 * unit;
        }
        // A word gap before the text starts again, as MOCA waits before a repeat.
        if (!times.isEmpty()) {
            // The closing dark time keeps the length even, so lit and dark stay aligned when SBA
            // wraps; for "E E" at unit 110 the times are 110, 1210, 110, 1210.
            times.add(dark + 7 * unit);
        }
        long[] pattern = new long[times.size()];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = times.get(i);
        }
        return pattern;
    }
}
