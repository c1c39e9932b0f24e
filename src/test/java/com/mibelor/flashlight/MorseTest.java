/*
 * Robolectric tests of the Morse screens. MCA routes by the saved mc_mode preference. MOCA turns
 * typed text into Morse and either flashes it on the camera or hands it to MCSBA for the screen.
 * MCLA and MCSA stay lit while a touch is held. Preferences are written with commit before an
 * activity is built, so the activity reads them when it is created. Camera output is checked
 * through DeviceCamera.modes, and flashing that runs off the main thread is awaited by sleeping
 * and idling the main looper in turns.
 */
package com.mibelor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MorseTest {
    private Application app;

    @Before
    public void setUp() {
        app = MATest.phone();
    }

    /**
     * Saves mc_mode, builds MCA and returns the short name of the screen it starts; for example,
     * '2' gives '.MCSA'.
     */
    private String routeOf(String mode) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mc_mode", mode).commit();
        Activity mca = Robolectric.buildActivity(MCA.class).setup().get();
        return shadowOf(mca).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void routerOpensTheScreenOfTheMode() {
        assertEquals(".MOCA", routeOf("0"));
        assertEquals(".MCLA", routeOf("1"));
        assertEquals(".MCSA", routeOf("2"));
        // Without a camera flash, the torch mode '1' falls back to .MOCA.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        assertEquals(".MOCA", routeOf("1"));
    }

    @Test
    public void typedTextShowsAsMorse() {
        MOCA moca = Robolectric.buildActivity(MOCA.class).setup().get();
        ((EditText) moca.findViewById(R.id.txt_m)).setText("Hi a");
        // Case is ignored, each letter is followed by one space, and a space in the text adds two
        // more. H gives '.... ', i gives '.. ', the space gives '  ' and a gives '.- ', joined as
        // expected here.
        assertEquals(".... ..   .- ", ((TextView) moca.findViewById(R.id.tv_cmc)).getText().toString());
    }

    @Test
    public void blinkFlashesTheTextOnTheCameraWithSound() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sound_mc", true).commit();
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created while MOCA plays, for the checks at the end.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every sound source reports a 50 ms duration and no preparation delay, so the 100 ms idle
        // below lets each sound finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        MOCA moca = Robolectric.buildActivity(MOCA.class).setup().get();
        ((EditText) moca.findViewById(R.id.txt_m)).setText("S");
        Button blink = moca.findViewById(R.id.btnBlinkMC);
        blink.performClick();
        // The label changes at the click, before any flashing has run.
        assertEquals("LED ON", blink.getText().toString());
        // Polls for up to 150 × 20 ms, three seconds of real time. The main looper is idled
        // between sleeps so updates posted by the flashing can run, and the loop stops early once
        // the label reads LED OFF.
        for (int i = 0; i < 150 && !"LED OFF".contentEquals(blink.getText()); i++) {
            Thread.sleep(20);
            MATest.idle();
        }
        assertEquals("LED OFF", blink.getText().toString());
        // S is three dots, so the torch is lit and switched off three times, with no other mode
        // set in between.
        assertEquals("[torch, off, torch, off, torch, off]", DeviceCamera.modes.toString());
        // Each dot's sound is released once it has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // One player per dot.
        assertEquals(3, players.size());
        for (MediaPlayer player : players) {
            // END is the state of a released player.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void repeatFlashesAgainOffTheMainThreadAndStopsOnReturn() throws InterruptedException {
        // The controller is kept so the activity can later be paused and resumed.
        ActivityController<MOCA> controller = Robolectric.buildActivity(MOCA.class).setup();
        MOCA moca = controller.get();
        ((EditText) moca.findViewById(R.id.txt_m)).setText("E");
        ((CheckBox) moca.findViewById(R.id.cbR)).setChecked(true);
        moca.findViewById(R.id.btnBlinkMC).performClick();
        // E is a single dot, so one pass records torch then off. Counting from an empty list, a
        // torch at index 2 or later belongs to the second pass.
        long slowest = MATest.slowestIdleUntil(() -> DeviceCamera.modes.lastIndexOf("torch") >= 2, 3000);
        // The second pass has lit the torch; the word gap before it was not waited on the main thread.
        assertTrue(DeviceCamera.modes.lastIndexOf("torch") >= 2);
        assertTrue(slowest < 500_000_000L);
        // Off and on again at once: the stopped pass must not clear the text of the new one,
        // which goes on pass after pass.
        Button blink = moca.findViewById(R.id.btnBlinkMC);
        blink.performClick();
        blink.performClick();
        // The count before the restart; two more torches, one per pass of E, show that the
        // restarted flashing keeps going.
        int lit = MATest.countTorch();
        MATest.slowestIdleUntil(() -> MATest.countTorch() >= lit + 2, 4000);
        assertTrue(MATest.countTorch() >= lit + 2);
        assertEquals("LED ON", blink.getText().toString());
        // Off alone leaves the torch off.
        blink.performClick();
        MATest.slowestIdleUntil(() -> "off".equals(DeviceCamera.flash()), 2000);
        assertEquals("off", DeviceCamera.flash());
        assertEquals("LED OFF", blink.getText().toString());
        // On return the flashing has stopped.
        blink.performClick();
        MATest.leaveAndComeBack(controller);
        MATest.idle();
        int seen = DeviceCamera.modes.size();
        // Allows 1.5 s of real time (75 × 20 ms) for any leftover pass to light the torch; only
        // entries recorded after the return are inspected.
        for (int i = 0; i < 75; i++) {
            Thread.sleep(20);
            MATest.idle();
        }
        assertFalse(DeviceCamera.modes.subList(seen, DeviceCamera.modes.size()).contains("torch"));
    }

    @Test
    public void screenMorseFlashesTheSavedTextInTheChosenColour() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scolor_mc", "ic_blue").commit();
        MOCA moca = Robolectric.buildActivity(MOCA.class).setup().get();
        ((EditText) moca.findViewById(R.id.txt_m)).setText("A");
        ((CheckBox) moca.findViewById(R.id.cbR)).setChecked(true);
        moca.findViewById(R.id.btnScreenMC).performClick();
        Intent screen = shadowOf(moca).getNextStartedActivity();
        // MOCA hands screen flashing to MCSBA; the same intent is given to the built MCSBA, so it
        // receives whatever MOCA put in it.
        assertEquals(MCSBA.class.getName(), screen.getComponent().getClassName());
        MCSBA mcsba = Robolectric.buildActivity(MCSBA.class, screen).setup().get();
        // Runs the first posted step, so the dot's colour is set before the first check.
        MATest.idle();
        // A is .- at 110 ms a unit: dot, gap, dash, then letter and word gaps before it repeats.
        int[] colours = {Color.BLUE, Color.BLACK, Color.BLUE, Color.BLACK, Color.BLUE};
        // A unit is 110 ms. The dot and the gap after it take one unit each, and 330 is the
        // three-unit dash. 1210 is 11 units: the one-unit gap after the dash, the three-unit
        // letter gap and the seven-unit word gap before the next pass.
        long[] times = {110, 110, 330, 1210};
        for (int i = 0; i < colours.length; i++) {
            assertEquals(colours[i], BATest.background(mcsba));
            if (i < times.length) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(times[i]));
            }
        }
    }

    /**
     * Builds an event at (10, 10) with zero down and event times and hands it straight to the
     * activity's onTouchEvent, bypassing the view hierarchy.
     */
    private static void touch(Activity activity, int action) {
        activity.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    @Test
    public void holdLightsTheTorchUntilLifted() {
        // With show_refs off, the rl_ref panel must be hidden.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_refs", false).commit();
        ActivityController<MCLA> controller = Robolectric.buildActivity(MCLA.class).setup();
        MCLA mcla = controller.get();
        assertEquals(View.GONE, mcla.findViewById(R.id.rl_ref).getVisibility());
        touch(mcla, MotionEvent.ACTION_DOWN);
        assertEquals("torch", DeviceCamera.flash());
        touch(mcla, MotionEvent.ACTION_UP);
        assertEquals("off", DeviceCamera.flash());
        // Back again, a hold lights it.
        MATest.leaveAndComeBack(controller);
        touch(mcla, MotionEvent.ACTION_DOWN);
        assertEquals("torch", DeviceCamera.flash());
        // Without a flash the camera was never opened, and a touch does nothing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        // There is no assertion: this touch only has to run without throwing on a device without a
        // flash.
        touch(Robolectric.buildActivity(MCLA.class).setup().get(), MotionEvent.ACTION_DOWN);
    }

    @Test
    public void holdLightsTheScreenInTheChosenColour() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scolor_mc", "ic_green").commit();
        MCSA mcsa = Robolectric.buildActivity(MCSA.class).setup().get();
        View screen = mcsa.findViewById(R.id.mcScreen);
        touch(mcsa, MotionEvent.ACTION_DOWN);
        // ic_green selects R.color.sb_green. The references panel is hidden while the touch is
        // held, and lifting restores black and shows the panel again.
        assertEquals(app.getColor(R.color.sb_green), ((ColorDrawable) screen.getBackground()).getColor());
        assertEquals(View.GONE, mcsa.findViewById(R.id.rl_ref).getVisibility());
        touch(mcsa, MotionEvent.ACTION_UP);
        assertEquals(Color.BLACK, ((ColorDrawable) screen.getBackground()).getColor());
        assertEquals(View.VISIBLE, mcsa.findViewById(R.id.rl_ref).getVisibility());
    }

    @Test
    public void settingsPickerSavesColourAndLeavingRoutesByTheNewMode() {
        MCLA mcla = Robolectric.buildActivity(MCLA.class).setup().get();
        // The settings button finishes MCLA and opens PMCA for a result.
        mcla.findViewById(R.id.ibSettingMC).performClick();
        assertTrue(mcla.isFinishing());
        Intent settings = shadowOf(mcla).getNextStartedActivityForResult().intent;
        PMCA pmca = Robolectric.buildActivity(PMCA.class, settings).setup().get();
        MATest.pickColour(pmca, "scolor_mc", 9);
        ((ListPreference) pmca.findPreference("mc_mode")).setValue("2");
        // Pressing back in PMCA starts the MCA router, which reads the mode just set; '2' sends it
        // to MCSA.
        pmca.onBackPressed();
        Intent router = shadowOf(pmca).getNextStartedActivity();
        MCA mca = Robolectric.buildActivity(MCA.class, router).setup().get();
        assertEquals(MCSA.class.getName(), shadowOf(mca).getNextStartedActivity().getComponent().getClassName());
    }
}
