/*
 * Replaces Robolectric's setSelection for AbsSpinner and Spinner with a pass-through to the real
 * platform method, so the selection listener is called with a device's timing.
 */
package com.quaveren.moonphasecalendar;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;
import android.widget.Spinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A spinner's setSelection as on a device: the platform code runs, and the listener hears of a
 * new selection when the spinner is next laid out, not at once, and not when it is unchanged.
 * Robolectric's own version calls the listener at once on every call, which sends the settings
 * page, whose listener sets the selection again, round in a loop.
 */
@Implements(AbsSpinner.class)
public class DeviceAbsSpinner extends ShadowAbsSpinner {
    /**
     * The spinner being shadowed, injected by Robolectric for each instance.
     */
    @RealObject
    private AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        // The Direct call runs the platform's own setSelection and skips this shadow, so it does
        // not call itself.
        reflector(SpinnerReflector.class, spinner).setSelection(position);
    }

    /**
     * Its method signature must match AbsSpinner's exactly for the Direct call to find it.
     */
    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }

    /** The same for Spinner, whose own shadow would bring Robolectric's version back. */
    @Implements(Spinner.class)
    public static class DeviceSpinner extends DeviceAbsSpinner {
    }
}
