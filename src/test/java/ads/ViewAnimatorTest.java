/*
 * Robolectric test of FadeInListener. It starts the fade-in from the end of a fade-out, lets it
 * run part way, cancels it, and expects the completion callback exactly once.
 */
package ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The fade that pages use between their states. */
@RunWith(RobolectricTestRunner.class)
public class ViewAnimatorTest {

    @Test
    public void aFadeCutShortByAnotherStillCallsBackOnce() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View view = new View(activity);
        // frames come as on a device, one each 16 ms
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view);
        AtomicInteger calls = new AtomicInteger();
        // the fade out has ended, and the fade back in is under way
        view.setAlpha(0f);
        // Calling onAnimationEnd by hand is what starts the fade-in that is cut short below.
        new FadeInListener(view, calls::incrementAndGet).onAnimationEnd(null);
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        // No callback yet after 50 ms: the fade is still running when it is cancelled.
        assertEquals(0, calls.get());
        // Cancelling the view's animator is how another fade interrupts this one, as the test name
        // describes.
        view.animate().cancel();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Exactly one: the cancel must produce the callback, and the full second of idling shows
        // that no second call follows.
        assertEquals(1, calls.get());
    }
}
