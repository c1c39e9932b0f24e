/*
 * Holds one shared strobe: other threads write its timing fields and stop flag, which strobe reads
 * between sleeps, so changes apply at the next phase.
 */
package com.mibelor.flashlight;

import android.hardware.Camera;

/**
 * The camera-flash strobe that BA runs on its own thread. A run opens the camera and alternates
 * the flash between torch for onTime ms and off for offTime ms until stopRequested is set, then
 * leaves the flash off and releases the camera. Runs take turns: a new run clears stopRequested as
 * it starts, then waits until the one before it has ended, so a stop set after a start ends both.
 */
public class CameraFlasher implements Runnable {
    private static final CameraFlasher instance = new CameraFlasher();

    public volatile boolean stopRequested;
    /**
     * Those of a bar at 50, where BA's bars start: 20 + 5 * (101 - 50).
     */
    public volatile int onTime = 275;
    public volatile int offTime = 275;

    public static CameraFlasher getInstance() {
        return instance;
    }

    @Override
    public void run() {
        // Cleared outside strobe's lock, so an earlier run still holding it keeps strobing; the
        // next stop then ends both.
        stopRequested = false;
        strobe();
    }

    private synchronized void strobe() {
        Camera camera;
        try {
            // Throws while another client holds the camera; this run then ends.
            camera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters torch = camera.getParameters();
        torch.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        Camera.Parameters off = camera.getParameters();
        off.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        try {
            while (!stopRequested) {
                camera.setParameters(torch);
                Thread.sleep(onTime);
                camera.setParameters(off);
                // Checked once the flash is off, so a stop during the lit phase ends the run
                // without sleeping offTime.
                if (stopRequested) {
                    break;
                }
                Thread.sleep(offTime);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Runs on stop or interrupt, leaving the flash off and freeing the camera for the next
            // run's open.
            camera.setParameters(off);
            camera.release();
        }
    }
}
