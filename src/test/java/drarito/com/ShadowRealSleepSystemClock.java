package drarito.com;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep really sleeps on background threads, as it does on Android, so an AsyncTask
 * talking to the adapter takes its real pauses; the main thread keeps Robolectric's clock.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowRealSleepSystemClock extends ShadowPausedSystemClock {
    /**
     * Runs on any looper's thread; only the main looper is routed back to Robolectric's paused
     * clock.
     */
    @Implementation
    protected static void sleep(long millis) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Advances the fake clock without blocking, so main-thread code and queued tasks keep
            // their virtual timing.
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sleep ends early, and the flag is set again so a cancelled background task can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }
}
