/*
 * Toggles the camera torch through the legacy Camera API each time the widget broadcast arrives.
 * First it redraws every FWP widget with the image and label of the state being switched to. It
 * then opens the camera if none is held and either lights the torch or turns it off. Turning off
 * also releases the camera and nulls the static reference, so the next tap opens it again.
 */
package com.mibelor.flashlight;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;

public class FWR extends BroadcastReceiver {
    /**
     * Static because each broadcast can reach a new receiver instance. The camera that lit the
     * torch is static too, so the next tap's instance can turn it off and release it.
     */
    private static boolean torchOn;
    private static Camera camera;
    /**
     * Static like camera; both torch methods require it non-null and reread it from the camera
     * before each change.
     */
    private static Camera.Parameters parameters;
    private Camera.Parameters torchParameters;
    private Camera.Parameters offParameters;
    /**
     * Instance field set only in openCamera, so only the receiver instance that opened the camera
     * holds it.
     */
    private SurfaceTexture surfaceTexture;
    private RemoteViews remoteViews;
    private int onColor;
    private int offColor;
    /**
     * Opens a camera only when none is held; if Camera.open throws, camera stays null and the
     * torch methods then skip their work.
     */
    private void openCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                torchParameters = camera.getParameters();
                offParameters = camera.getParameters();
                torchParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                offParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                parameters = camera.getParameters();
                surfaceTexture = new SurfaceTexture(0);
            } catch (RuntimeException e) {
                Log.e("Failed to Open. Error: ", e.getMessage());
            }
        }
    }
    /**
     * Always nulls the static camera, so the next openCamera call opens a new one.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
        }
        camera = null;
    }
    private void turnOnTorch() {
        try {
            if (!torchOn) {
                if ((camera != null) && (parameters != null)) {
                    parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    camera.startPreview();
                    torchOn = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * After switching the flash off and stopping the preview, releases the camera and clears the
     * reference.
     */
    private void turnOffTorch() {
        try {
            if (torchOn) {
                if ((camera != null) && (parameters != null)) {
                    parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.stopPreview();
                    torchOn = false;
                    releaseCamera();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void turnOnTorchWithTexture() {
        try {
            if (!torchOn) {
                if ((camera != null) && (parameters != null)) {
                    parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    try {
                        // A failure to attach the texture is only printed; the preview is still
                        // started.
                        camera.setPreviewTexture(surfaceTexture);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    camera.startPreview();
                    torchOn = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public void onReceive(Context context, Intent intent) {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.wg_layout);
        onColor = Color.parseColor("#00ff00");
        offColor = Color.parseColor("#ff0000");
        try {
            // Chosen from torchOn before the toggle: when the torch is on, the widget shows Light
            // Off, the state this tap moves to.
            if (torchOn) {
                remoteViews.setImageViewResource(R.id.iv_wg, R.drawable.img_power_off);
                remoteViews.setTextViewText(R.id.tv_wg, "Light Off");
                remoteViews.setTextColor(R.id.tv_wg, offColor);
            } else {
                remoteViews.setImageViewResource(R.id.iv_wg, R.drawable.img_power_on);
                remoteViews.setTextViewText(R.id.tv_wg, "Light On");
                remoteViews.setTextColor(R.id.tv_wg, onColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, FWP.class);
        // Updates every widget of FWP, not only the one tapped.
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
        // When the torch is already on, the static camera is still held, so this call does
        // nothing.
        openCamera();
        if (!torchOn) {
            // From Lollipop on, a SurfaceTexture is attached as the preview target before
            // starting; earlier releases start the preview without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                turnOnTorchWithTexture();
            } else {
                turnOnTorch();
            }
        } else {
            turnOffTorch();
        }
    }
}
