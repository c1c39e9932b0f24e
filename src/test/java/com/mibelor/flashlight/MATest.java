/*
 * Robolectric tests for MA, its widget and its settings screens, run on the phone() setup: a
 * camera flash, the camera permission and an empty DeviceCamera record. Main-looper work runs only
 * when a test idles the looper or advances its clock, while the SOS and strobe threads run in real
 * time, so those tests sleep and poll. The static helpers are shared with BATest.
 */
package com.mibelor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MATest {
    private Application app;

    /** A phone with a camera flash and the camera permission held; no flash mode set yet. */
    static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        // With the flash feature present MA skips the no-flash dialog, which
        // noFlashDialogUseScreenOpensAla2 brings up by clearing it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Granted up front, so MA lights the torch at start with no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Both are static and would carry over from an earlier test.
        DeviceCamera.modes.clear();
        DeviceCamera.held = null;
        return app;
    }

    @Before
    public void setUp() {
        app = phone();
    }

    private MA start() {
        return Robolectric.buildActivity(MA.class).setup().get();
    }

    static void idle() {
        // Runs every main-looper task already due, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper every 20 ms until done or the timeout passes, and returns the longest
     * idle in ns: how long the main thread was kept busy at once.
     */
    static long slowestIdleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        long slowest = 0;
        // Background threads run in real time, so the loop sleeps to let them progress and then
        // idles the main looper to run what they posted.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            long start = System.nanoTime();
            idle();
            // A long single idle means a posted task blocked the main thread, such as one sleeping
            // through a gap.
            slowest = Math.max(slowest, System.nanoTime() - start);
        }
        return slowest;
    }

    /** Leaves the screen, where another app can then open the camera, and comes back. */
    static void leaveAndComeBack(ActivityController<?> controller) {
        controller.pause();
        // Opening throws while anything holds the camera, so this also checks that nothing still
        // holds it once the screen is paused.
        Camera.open().release();
        controller.resume();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles so any work the click posted has run before the test checks.
        idle();
    }

    static int imageOf(ImageView view) {
        // The resource id the drawable was inflated from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Taps the row at index in the colour picker under key, then checks what it saved and shows. */
    static void pickColour(PreferenceActivity screen, String key, int index) {
        // onClick is called by reflection because Preference declares it protected; it opens the
        // picker's dialog.
        ReflectionHelpers.callInstanceMethod(screen.findPreference(key), "onClick");
        ListView rows = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Builds the row view at index and clicks it, as a tap on that row would.
        rows.getAdapter().getView(index, null, rows).performClick();
        idle();
        // The iconFile and iconName arrays are indexed like the picker's rows.
        String icon = screen.getResources().getStringArray(R.array.iconFile)[index];
        assertEquals(icon, PreferenceManager.getDefaultSharedPreferences(screen).getString(key, null));
        // The chosen icon's name is kept as the view's tag, so the check needs no drawable
        // comparison.
        ImageView shown = screen.getListView().findViewById(R.id.iconSelected);
        assertEquals(icon, shown.getTag());
        // Two levels up from the icon is the preference row that holds the summary.
        View row = (View) shown.getParent().getParent();
        assertEquals(screen.getResources().getStringArray(R.array.iconName)[index],
                ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
    }

    /** The README's start command: launches the app as the launcher does and prints what MA shows. */
    @Test
    public void launcherStartsMaWithTorchLit() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MA ma = Robolectric.buildActivity(MA.class, launch).setup().get();
        // Printed for reading the run's output; only the assertion below is checked.
        System.out.println("MA started; torch " + DeviceCamera.flash());
        printButtons(ma.getWindow().getDecorView());
        assertEquals("torch", DeviceCamera.flash());
    }

    private static void printButtons(View view) {
        // isShown is false when this view or any ancestor is hidden, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("button: " + ((Button) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void powerTogglesTorchAndButtonColourWithNotificationAndVibration() {
        // Both switches are on before MA starts, so they apply from the first tap.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("noti", true)
                .putBoolean("vibration", true).commit();
        ActivityController<MA> controller = Robolectric.buildActivity(MA.class).setup();
        MA ma = controller.get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Button power = ma.findViewById(R.id.btnPower);
        // Text colour while the torch lit at start is on; the next check is the off colour.
        assertEquals(Color.parseColor("#4AA02C"), power.getCurrentTextColor());
        click(ma, R.id.btnPower);
        assertEquals("off", DeviceCamera.flash());
        assertEquals(Color.parseColor("#b6b6b1"), power.getCurrentTextColor());
        // The shadow vibrator records the length of the last vibration, 100 ms here.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        click(ma, R.id.btnPower);
        assertEquals("torch", DeviceCamera.flash());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        click(ma, R.id.btnPower);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // Pause and resume between taps, with the camera opened and released elsewhere meanwhile;
        // the next tap must still light the torch.
        leaveAndComeBack(controller);
        click(ma, R.id.btnPower);
        assertEquals("torch", DeviceCamera.flash());
    }

    /** Answers the system's permission prompt that the activity opened. */
    static void answerPermission(Activity activity, int result) {
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        // The prompt is the system's permission activity, asking for the camera permission only.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Result extras carry the asked names and one result per name, in the same order.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** Answers the prompt as the system does when it is cut short, as by a rotation: no data. */
    static void cancelPermission(Activity activity) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    }

    @Test
    public void withoutPermissionAsksAndPermanentDenialOpensAppSettings() {
        // Denied before start, so MA asks on start and sets no flash mode.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MA ma = start();
        assertNull(DeviceCamera.flash());
        cancelPermission(ma);
        // A cancelled prompt with no data still gives the reminder toast.
        assertEquals("Please accept camera permission for flashlight!", ShadowToast.getTextOfLatestToast());
        click(ma, R.id.btnPower);
        // Tapping power asks again; a denial here brings up the dialog checked next.
        answerPermission(ma, PackageManager.PERMISSION_DENIED);
        deniedDialogOpensAppSettings(ma);
    }

    /** The dialog after a permanent denial: its button opens this app's settings page. */
    static void deniedDialogOpensAppSettings(Activity activity) {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnS).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is picked by the package: URI naming this app.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void grantingPermissionLightsTorch() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MA ma = start();
        // Granted before the answer arrives, so a check of the permission after the result passes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(ma, PackageManager.PERMISSION_GRANTED);
        assertEquals("torch", DeviceCamera.flash());
    }

    @Test
    public void sosFlashesUntilTappedAgain() throws InterruptedException {
        MA ma = start();
        click(ma, R.id.btnSos);
        // Polls up to 8 s of real time, idling the main looper every 20 ms.
        long slowest = slowestIdleUntil(() -> countTorch() >= 10, 8000);
        // S, O and S are nine flashes, then the next pass starts after the 1050 ms word gap,
        // which the main thread does not wait through.
        assertTrue(countTorch() >= 10);
        assertTrue(slowest < 500_000_000L);
        click(ma, R.id.btnSos);
        // The flash is off as soon as the tap's work has run.
        assertEquals("off", DeviceCamera.flash());
        int seen = DeviceCamera.modes.size();
        Thread.sleep(600);
        idle();
        assertEquals("off", DeviceCamera.flash());
        // Over 600 ms at most one more mode is recorded, so the flashing has stopped.
        assertTrue(DeviceCamera.modes.size() <= seen + 1);
    }

    static int countTorch() {
        int n = 0;
        synchronized (DeviceCamera.modes) {
            // Read under the list's lock, since the SOS thread may still append.
            for (String mode : DeviceCamera.modes) {
                if ("torch".equals(mode)) {
                    n++;
                }
            }
        }
        // The torch lit at start is not a flash.
        return n - 1;
    }

    @Test
    public void timerTurnsTorchOffAtItsEndAndExitsWhenSet() {
        MA ma = start();
        TextView label = ma.findViewById(R.id.tvTimer);
        click(ma, R.id.llTimer);
        click(ma, R.id.llTimer);
        assertEquals("5", label.getText().toString());
        // idleFor moves the looper's clock, so minutes of timer pass without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals("torch", DeviceCamera.flash());
        // After four minutes the torch is still lit with the label at 0; the next minute ends the
        // timer.
        assertEquals("0", label.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("off", DeviceCamera.flash());
        assertEquals("--", label.getText().toString());

        // exit_app is set before the second MA starts, so the timer's end also finishes it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("exit_app", true).commit();
        MA exiting = start();
        click(exiting, R.id.llTimer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(exiting.isFinishing());
    }

    @Test
    public void ninthTimerTapCancels() {
        MA ma = start();
        // Nine taps; the ninth cancels, leaving the label at -- and the torch off.
        for (int i = 0; i < 9; i++) {
            click(ma, R.id.llTimer);
        }
        assertEquals("--", ((TextView) ma.findViewById(R.id.tvTimer)).getText().toString());
        assertEquals("off", DeviceCamera.flash());
        // An hour of looper time passes with the flash still off, so no pending timer task
        // relights it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals("off", DeviceCamera.flash());
    }

    @Test
    public void batteryBroadcastShowsLevelIconsToastsAndTemperature() {
        MA ma = start();
        // Level 45 of scale 50 is 90%; temperature is in tenths of a degree, so 357 shows as 35
        // degrees C, and 35 * 9 / 5 + 32 gives 95 degrees F.
        ma.sendBroadcast(battery(45, 50, BatteryManager.BATTERY_PLUGGED_USB, 357));
        idle();
        assertEquals("90%", ((TextView) ma.findViewById(R.id.tv_per)).getText().toString());
        assertEquals(R.drawable.ch05, imageOf(ma.findViewById(R.id.btnImgBt)));
        TextView temp = ma.findViewById(R.id.tv_temp);
        assertEquals("35\u2103", temp.getText().toString());
        click(ma, R.id.llTemp);
        assertEquals("95\u2109", temp.getText().toString());
        click(ma, R.id.llTemp);
        assertEquals("35\u2103", temp.getText().toString());

        // 10 of 100 is 10%, low enough for the warning toast; 420 is 42 degrees, which takes the
        // high-temperature colour.
        ma.sendBroadcast(battery(10, 100, 0, 420));
        idle();
        assertEquals(R.drawable.ch1, imageOf(ma.findViewById(R.id.btnImgBt)));
        assertEquals("Battery level is very low!", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getColor(R.color.color_temp_h_txt), temp.getCurrentTextColor());

        // Full level while plugged into AC gives the full-charge icon and toast.
        ma.sendBroadcast(battery(100, 100, BatteryManager.BATTERY_PLUGGED_AC, 300));
        idle();
        assertEquals(R.drawable.ch06, imageOf(ma.findViewById(R.id.btnImgBt)));
        assertEquals("Battery full charged!", ShadowToast.getTextOfLatestToast());
    }

    static Intent battery(int level, int scale, int plugged, int temperature) {
        // The extras an ACTION_BATTERY_CHANGED broadcast carries, under BatteryManager's keys.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
    }

    @Test
    public void settingsScreenSwitchesShowParts() {
        MA ma = start();
        // The SOS row is hidden until its setting is switched on.
        assertEquals(View.GONE, ma.findViewById(R.id.llSos).getVisibility());
        click(ma, R.id.ibSetting);
        // Started for a result, so the result sent below reaches MA as settings returning.
        Intent settings = shadowOf(ma).getNextStartedActivityForResult().intent;
        assertEquals(PLLA.class.getName(), settings.getComponent().getClassName());
        PLLA plla = Robolectric.buildActivity(PLLA.class, settings).setup().get();
        ((SwitchPreference) plla.findPreference("sos")).setChecked(true);
        ((SwitchPreference) plla.findPreference("disc")).setChecked(true);
        // Back from settings gives a cancelled result with no data; MA then shows the SOS row.
        shadowOf(ma).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, ma.findViewById(R.id.llSos).getVisibility());
        // Idles so the layout pass runs before sizes are read.
        idle();
        // The disclaimer is laid out with its text's height at the bottom, above the empty ad.
        View disclaimer = ma.findViewById(R.id.llDiscl);
        View ad = ma.findViewById(R.id.ad_view_container);
        assertTrue(disclaimer.getHeight() > disclaimer.getPaddingTop() + disclaimer.getPaddingBottom());
        assertEquals(0, ad.getHeight());
        assertEquals(((View) ad.getParent()).getHeight(), disclaimer.getBottom());
    }

    @Test
    public void noFlashDialogUseScreenOpensAla2() {
        // No flash feature: MA shows its no-flash dialog at start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        MA ma = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is taken, as a user choosing the screen light would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ALA2.class.getName(), shadowOf(ma).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ma.isFinishing());
    }

    @Test
    public void allLightsReleasesCameraAndOpensAla() {
        MA ma = start();
        click(ma, R.id.ibAllLights);
        // The torch is left off and MA's camera field cleared before ALA starts.
        assertEquals("off", DeviceCamera.flash());
        assertNull(ReflectionHelpers.getField(ma, "camera"));
        assertEquals(ALA.class.getName(), shadowOf(ma).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetTapTogglesTorchAndLabel() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Adds a widget of FWP with wg_layout and returns a real view of it, which can be clicked.
        int id = shadowOf(manager).createWidget(FWP.class, R.layout.wg_layout);
        View widget = shadowOf(manager).getViewFor(id);
        widget.findViewById(R.id.iv_wg).performClick();
        // Idles so the broadcast from the tap is delivered.
        idle();
        assertEquals("torch", DeviceCamera.flash());
        assertEquals("Light On", ((TextView) widget.findViewById(R.id.tv_wg)).getText().toString());
        // A phone hands each broadcast to a new receiver (Robolectric keeps one), so a new one
        // takes the second tap.
        new FWR().onReceive(app, new Intent(app, FWR.class).setAction("COM_FLASHLIGHT"));
        assertEquals("off", DeviceCamera.flash());
        assertEquals("Light Off", ((TextView) widget.findViewById(R.id.tv_wg)).getText().toString());
    }
}
