/*
 * Shows the p_sl preference screen; each change is saved to the default shared preferences by the
 * framework.
 */
package com.mibelor.flashlight;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Screen light settings, opened from SLA's settings button.
 * Back returns to that screen, which reloads its settings.
 */
public class PSLA extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.p_sl);
    }
}
