/*
 * Shows the p_ll preference screen; the framework saves each change to the default shared
 * preferences as it is made.
 */
package com.mibelor.flashlight;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * LED light settings, opened from MA's settings button.
 * Back returns to that screen, which reloads its settings.
 */
public class PLLA extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.p_ll);
    }
}
