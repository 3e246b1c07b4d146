package com.sysaren.linkme.app.testing;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The device's clock (registered for every run in robolectric.properties): the paused clock, except
 * that SystemClock.sleep blocks the calling thread as on a device instead of moving the clock: the
 * speed testers' worker threads wait up to 2 s for a Wi-Fi network in 200 ms sleeps, which would
 * otherwise spin and push the main looper's clock far ahead.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class BlockingSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Resetter
    public static synchronized void reset() {
        ShadowPausedSystemClock.reset();
    }
}
