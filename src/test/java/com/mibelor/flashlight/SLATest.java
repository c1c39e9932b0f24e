/*
 * Robolectric tests of SLA. The power button lights the window in the saved colour at full
 * brightness, keeps the screen on and hides the controls after a delay. A battery broadcast fills
 * in the level, icon and temperature. The timer lights the screen and later turns it off, or
 * finishes SLA when exit_app_on_t is set. Changes made in PSLA take effect when SLA gets its
 * result. setUp resets SLA's static state, so each test starts with the light off at brightness
 * mode 0.
 */
package com.mibelor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SLATest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // SLA keeps the light and brightness level in statics, which outlive one test's activity.
        ReflectionHelpers.setStaticField(SLA.class, "lightOn", false);
        ReflectionHelpers.setStaticField(SLA.class, "brightnessMode", 0);
    }

    /**
     * Reads the colour of the rlSL background; the cast throws if the background is not a plain
     * colour.
     */
    private static int colourOf(SLA sla) {
        return ((ColorDrawable) sla.findViewById(R.id.rlSL).getBackground()).getColor();
    }

    /**
     * The window's own brightness override, where -1 means no override and the system setting
     * applies.
     */
    private static float brightness(SLA sla) {
        return sla.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void powerLightsScreenInColourAndBrightnessAndHidesControls() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scolor_sl", "ic_red").commit();
        SLA sla = Robolectric.buildActivity(SLA.class).setup().get();
        Button power = sla.findViewById(R.id.btnPowerS);
        MATest.click(sla, R.id.btnPowerS);
        assertEquals("ON", power.getText().toString());
        // FLAG_KEEP_SCREEN_ON is read from the view root's mWindowAttributes, the parameters the
        // window is laid out with.
        WindowManager.LayoutParams window = ReflectionHelpers.getField(
                sla.getWindow().getDecorView().getViewRootImpl(), "mWindowAttributes");
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(app.getColor(R.color.sb_red), colourOf(sla));
        assertEquals(1.0f, brightness(sla), 0);
        // From full brightness, each llBright click moves to the next level: 1.0, then 0.33, then
        // 0.66. The small tolerance allows for float rounding.
        MATest.click(sla, R.id.llBright);
        assertEquals(0.33f, brightness(sla), 0.001);
        MATest.click(sla, R.id.llBright);
        assertEquals(0.66f, brightness(sla), 0.001);
        // Two seconds of looper time let the delayed hiding of the controls run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, sla.findViewById(R.id.rlSLS).getVisibility());
        assertEquals(View.GONE, sla.findViewById(R.id.ll_hide).getVisibility());
        MATest.click(sla, R.id.btnPowerS);
        assertEquals("OFF", power.getText().toString());
        // Turning the light off resets the override to -1.
        assertEquals(-1f, brightness(sla), 0);
        assertEquals(View.VISIBLE, sla.findViewById(R.id.ll_hide).getVisibility());
    }

    @Test
    public void batteryBroadcastShowsLevelIconAndTemperature() {
        SLA sla = Robolectric.buildActivity(SLA.class).setup().get();
        sla.sendBroadcast(MATest.battery(70, 100, BatteryManager.BATTERY_PLUGGED_AC, 310));
        // Delivers the broadcast to SLA's receiver.
        MATest.idle();
        assertEquals("70%", ((TextView) sla.findViewById(R.id.tvPerS)).getText().toString());
        assertEquals(R.drawable.ch04, MATest.imageOf(sla.findViewById(R.id.ibImgBtS)));
        TextView temp = sla.findViewById(R.id.tvTempS);
        // The value 310 shows as 31℃, so it is read in tenths of a degree. In Fahrenheit, 31 × 9 /
        // 5 + 32 = 87.8 shows as 87℉, truncated rather than rounded.
        assertEquals("31\u2103", temp.getText().toString());
        MATest.click(sla, R.id.llBtTempS);
        assertEquals("87\u2109", temp.getText().toString());
    }

    @Test
    public void timerSwitchesLightOffAtItsEndAndExitsWhenSet() {
        SLA sla = Robolectric.buildActivity(SLA.class).setup().get();
        // Starting the timer lights the screen by itself, without a press of the power button.
        MATest.click(sla, R.id.llTimerS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("ON", ((Button) sla.findViewById(R.id.btnPowerS)).getText().toString());
        assertEquals("0", ((TextView) sla.findViewById(R.id.tvTimerS)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("OFF", ((Button) sla.findViewById(R.id.btnPowerS)).getText().toString());
        assertEquals("--", ((TextView) sla.findViewById(R.id.tvTimerS)).getText().toString());

        // Committed before the second SLA is built, so that SLA reads the setting when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("exit_app_on_t", true).commit();
        SLA exiting = Robolectric.buildActivity(SLA.class).setup().get();
        MATest.click(exiting, R.id.llTimerS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(exiting.isFinishing());
    }

    @Test
    public void settingsPickerSavesColourAndSwitchesHideParts() {
        SLA sla = Robolectric.buildActivity(SLA.class).setup().get();
        MATest.click(sla, R.id.ibSSL);
        Intent settings = shadowOf(sla).getNextStartedActivityForResult().intent;
        PSLA psla = Robolectric.buildActivity(PSLA.class, settings).setup().get();
        MATest.pickColour(psla, "scolor_sl", 4);
        ((SwitchPreference) psla.findPreference("timer_on_sl")).setChecked(false);
        // Even a cancelled result with no data must make SLA re-read its settings: llTimerS
        // disappears and the colour picked above shows as sb_cyan.
        shadowOf(sla).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, sla.findViewById(R.id.llTimerS).getVisibility());
        MATest.click(sla, R.id.btnPowerS);
        assertEquals(app.getColor(R.color.sb_cyan), colourOf(sla));
    }
}
