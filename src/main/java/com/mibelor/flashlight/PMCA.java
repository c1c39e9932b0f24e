/*
 * Shows the p_mc preference screen. Back starts MCA first and then lets the default handling
 * finish this screen, so MCA opens as this one closes.
 */
package com.mibelor.flashlight;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Morse settings (p_mc). The Morse screens finish themselves when they open it, so leaving it
 * opens MCA, which routes by the mode just chosen.
 */
public class PMCA extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.p_mc);
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MCA.class));
        super.onBackPressed();
    }
}
