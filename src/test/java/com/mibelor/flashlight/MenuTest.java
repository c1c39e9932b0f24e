/*
 * Robolectric tests of the ALA and ALA2 menus. Each entry must finish the menu and start the
 * screen whose short class name the test expects. Share must start a chooser and rate must start a
 * store link. A denied camera permission must keep the menu open and start nothing. setUp grants
 * the camera permission first, so mode entries open at once unless a test revokes it.
 */
package com.mibelor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Robolectric's application for the current test; setUp grants its camera permission and a
     * test may deny it again.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Builds a fresh menu through create, start and resume, clicks one entry and requires the menu
     * to finish. It returns the started screen's name with the package stripped, so a class in the
     * app's own package comes back as '.SLA'. If nothing was started, this throws instead of
     * failing an assertion.
     */
    private static String opened(Class<? extends Activity> menu, int entry) {
        Activity activity = Robolectric.buildActivity(menu).setup().get();
        MATest.click(activity, entry);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void lightsMenuOpensEachScreen() {
        // Each call builds its own ALA, so no entry sees state left by the one before.
        assertEquals(".MA", opened(ALA.class, R.id.ll_led_light));
        assertEquals(".SLA", opened(ALA.class, R.id.ll_screen_light));
        assertEquals(".BA", opened(ALA.class, R.id.ll_strobe));
        assertEquals(".MCA", opened(ALA.class, R.id.ll_morse));
    }

    @Test
    public void withoutPermissionAModeAsksAndPermanentDenialOpensAppSettings() {
        // Revokes the grant made in setUp; the toast must appear once the permission request is
        // cancelled.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ALA ala = Robolectric.buildActivity(ALA.class).setup().get();
        MATest.cancelPermission(ala);
        assertEquals("Please allow camera permission for uses this feature!", ShadowToast.getTextOfLatestToast());
        MATest.click(ala, R.id.ll_strobe);
        assertFalse(ala.isFinishing());
        MATest.answerPermission(ala, PackageManager.PERMISSION_DENIED);
        // A denied answer must start no screen, not even the strobe screen clicked before it.
        assertNull(shadowOf(ala).getNextStartedActivity());
        MATest.deniedDialogOpensAppSettings(ala);
    }

    @Test
    public void shareSendsTextChooserAndRateOpensStorePage() {
        ALA ala = Robolectric.buildActivity(ALA.class).setup().get();
        MATest.click(ala, R.id.ll_share);
        // getNextStartedActivity takes the intent off the queue, so the call after the rate click
        // sees only the rate intent.
        Intent chooser = shadowOf(ala).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        MATest.click(ala, R.id.ll_rate);
        Intent rate = shadowOf(ala).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith("id=" + app.getPackageName()));
    }

    @Test
    public void reducedMenuOpensEachScreen() {
        assertEquals(".SLA", opened(ALA2.class, R.id.ll_screen_light));
        assertEquals(".BA", opened(ALA2.class, R.id.ll_strobe));
        assertEquals(".MCA", opened(ALA2.class, R.id.ll_morse));
    }

    @Test
    @Config(qualifiers = "sw300dp")
    public void screensUnder320dpShowTheSmallestLayout() {
        MATest.phone();
        Class<?>[] screens = {MA.class, ALA.class, ALA2.class, SLA.class, BA.class, MOCA.class, MCLA.class, MCSA.class};
        for (Class<?> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            // A child under android.R.id.content shows that a layout was found for this width; the
            // screen's simple name labels a failure.
            assertTrue(screen.getSimpleName(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
        }
        // CameraFlasher's singleton outlives this test, so its stopRequested flag is raised before
        // the test ends.
        CameraFlasher.getInstance().stopRequested = true;
    }
}
