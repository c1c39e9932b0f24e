/*
 * Shows the p_sb preference screen, whose colour picker saves its choice under scolor_sb.
 */
package com.mibelor.flashlight;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Strobe settings, opened from BA's settings button.
 * Back returns to that screen, which reloads its settings.
 */
public class PSBA extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.p_sb);
    }
}
