/*
 * Robolectric tests for the camera strobe and the screen strobe started from BA. The camera strobe
 * runs on a real background thread, so tests poll DeviceCamera's record of flash modes in real
 * time, while the screen strobe runs on the main looper, whose clock the tests advance by hand.
 */
package com.mibelor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BATest {
    private Application app;

    @Before
    public void setUp() {
        app = MATest.phone();
    }

    @After
    public void stopStrobe() {
        // Stops any run and then takes the flasher's lock, which blocks until strobe returns, so
        // the next test starts with no run and the default times.
        CameraFlasher flasher = CameraFlasher.getInstance();
        flasher.stopRequested = true;
        synchronized (flasher) {
            flasher.onTime = 275;
            flasher.offTime = 275;
        }
    }

    /** Waits up to 2 s for the flash to be set to the mode. */
    static boolean flashes(String mode) throws InterruptedException {
        // Only modes recorded after this call count, so an earlier torch or off cannot satisfy the
        // wait.
        int from = DeviceCamera.modes.size();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            // A subList of a synchronized list must be read under the list's own lock.
            synchronized (DeviceCamera.modes) {
                if (DeviceCamera.modes.subList(from, DeviceCamera.modes.size()).contains(mode)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void strobesAtOnceAndBlinkStopsAndRestarts() throws InterruptedException {
        BA ba = Robolectric.buildActivity(BA.class).setup().get();
        // Torch, off, torch shows the strobe runs as soon as BA is set up, with no tap.
        assertTrue(flashes("torch"));
        assertTrue(flashes("off"));
        assertTrue(flashes("torch"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Button blink = ba.findViewById(R.id.btnBlink);
        blink.performClick();
        assertEquals("OFF", blink.getText().toString());
        assertTrue(flashes("off"));
        // Waits the full 2 s with no torch, so the strobe has really stopped.
        assertTrue(!flashes("torch"));

        blink.performClick();
        assertEquals("ON", blink.getText().toString());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(flashes("torch"));
        blink.performClick();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void quickOffOnOffLeavesTheFlashOff() throws InterruptedException {
        BA ba = Robolectric.buildActivity(BA.class).setup().get();
        ((SeekBar) ba.findViewById(R.id.seekBar)).setProgress(0);
        assertTrue(flashes("off"));
        assertTrue(flashes("torch"));
        // Three taps, 50 ms apart, while the flash stays lit for 525 ms.
        Button blink = ba.findViewById(R.id.btnBlink);
        // Off, on, off within one lit phase: the final stop must end both the running strobe and
        // the one waiting on its lock.
        for (int tap = 0; tap < 3; tap++) {
            blink.performClick();
            Thread.sleep(50);
        }
        assertEquals("OFF", blink.getText().toString());
        assertTrue(flashes("off"));
        assertTrue(!flashes("torch"));
    }

    @Test
    public void barsSetTheFlashTimes() throws InterruptedException {
        BA ba = Robolectric.buildActivity(BA.class).setup().get();
        ((SeekBar) ba.findViewById(R.id.seekBar)).setProgress(100);
        ((SeekBar) ba.findViewById(R.id.seekBar2)).setProgress(0);
        // Bar 100 gives 20 + 5 * 1 = 25 ms lit; bar 0 gives 525 ms dark.
        assertEquals(25, CameraFlasher.getInstance().onTime);
        assertEquals(525, CameraFlasher.getInstance().offTime);
        // Result ignored: this only lines the clock up with a lit phase.
        flashes("torch");
        long lit = System.nanoTime();
        assertTrue(flashes("off"));
        long dark = System.nanoTime();
        assertTrue(flashes("torch"));
        assertTrue((dark - lit) / 1000000 < 300);
        assertTrue((System.nanoTime() - dark) / 1000000 >= 500);
    }

    @Test
    public void leavingStopsTheStrobeAndClearsTheBars() {
        BA ba = Robolectric.buildActivity(BA.class).setup().get();
        // Saved just before leaving, so the empty file below shows that leaving cleared it.
        app.getSharedPreferences("prefs", 0).edit().putInt("Key_PROGRESS_1", 10).commit();
        ba.onBackPressed();
        assertTrue(CameraFlasher.getInstance().stopRequested);
        assertTrue(app.getSharedPreferences("prefs", 0).getAll().isEmpty());
        assertEquals(275, CameraFlasher.getInstance().onTime);
    }

    @Test
    public void screenStrobeAlternatesChosenColourAndBlack() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scolor_sb", "ic_red").commit();
        BA ba = Robolectric.buildActivity(BA.class).setup().get();
        // Saved after BA's setup and before SBA is built, since SBA reads the bars in onCreate.
        app.getSharedPreferences("prefs", 0).edit().putInt("Key_PROGRESS_1", 100).putInt("Key_PROGRESS_2", 0).commit();
        ba.findViewById(R.id.btnScreen).performClick();
        Intent screen = shadowOf(ba).getNextStartedActivity();
        SBA sba = Robolectric.buildActivity(SBA.class, screen).setup().get();
        // Runs SBA's first post: lit for 25 ms.
        MATest.idle();
        assertEquals(Color.RED, background(sba));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        assertEquals(Color.BLACK, background(sba));
        // 25 + 500 = 525 ms in, still inside the 525 ms dark phase that ends at 550.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Color.BLACK, background(sba));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        assertEquals(Color.RED, background(sba));
    }

    static int background(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 is the view SBA passed to setContentView.
        return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void pickerSavesColourAndShowsItsIconAndName() {
        PSBA psba = Robolectric.buildActivity(PSBA.class).setup().get();
        // Row 3 of the picker; pickColour checks the saved name, icon and summary.
        MATest.pickColour(psba, "scolor_sb", 3);
    }
}
