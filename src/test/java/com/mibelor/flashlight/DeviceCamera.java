package com.mibelor.flashlight;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's one camera, as on a phone: getParameters hands out a copy and setParameters sets
 * the camera's state (Robolectric's own camera hands out the one object it keeps). Every flash
 * mode set is recorded in order; tests clear the record before they start.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    static final List<String> modes = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected Camera.Parameters getParameters() {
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
