/*
 * Swaps Robolectric's paused SystemClock so that SystemClock.sleep depends on the calling thread:
 * the main looper's thread moves the shared fake clock forward, while any other thread blocks for
 * real time.
 */
package com.quaveren.moonphasecalendar;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock, except that SystemClock.sleep on a background thread waits for real, as it
 * does on a device, instead of moving the shared clock: the app's background loops sleep between
 * steps, and a moved clock would make them spin. On the main thread it still moves the clock.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        // Compares against the main looper, so background threads that have their own loopers
        // still sleep for real.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ShadowPausedSystemClock.advanceBy(Duration.ofMillis(millis));
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the sleeping loop can see it, and the sleep ends
            // early without an error.
            Thread.currentThread().interrupt();
        }
    }
}
