/*
 * Tests read the flash only through this record: the strobe thread appends to it while test
 * threads poll it, so the list is synchronized and any iteration locks it.
 */
package com.mibelor.flashlight;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's one camera, as on a phone: one client holds it from open to release, and open
 * fails while it is held; getParameters hands out a copy and setParameters sets the camera's
 * state (Robolectric's own camera hands out the one object it keeps). Every flash mode set is
 * recorded in order; tests clear the record and free the camera before they start.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    static final List<String> modes = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Static, so it outlives one test; phone() clears it.
     */
    static Camera held;
    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open() {
        if (held != null) {
            // Matches a phone's refusal while another client holds the camera, which
            // CameraFlasher's strobe catches and leaveAndComeBack relies on.
            throw new RuntimeException("Fail to connect to camera service");
        }
        held = ShadowCamera.open();
        return held;
    }

    @Implementation
    protected void release() {
        // Only the holder's release frees it, so releasing some other camera leaves it held.
        if (held == camera) {
            held = null;
        }
        super.release();
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        // Built by reflection with no camera, then filled from the flattened settings, so edits
        // reach the camera only through setParameters.
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ReflectionHelpers.ClassParameter.from(Camera.class, null));
        copy.unflatten(super.getParameters().flatten());
        return copy;
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        super.getParameters().unflatten(parameters.flatten());
        modes.add(parameters.getFlashMode());
    }

    /** The flash mode last set, or null. */
    static String flash() {
        synchronized (modes) {
            return modes.isEmpty() ? null : modes.get(modes.size() - 1);
        }
    }
}
