/*
 * Runs short property animations on views and ties caller callbacks to their phases. Most public
 * methods cancel the view's current animation and start an out phase: shrink and rotate, fade,
 * shrink and fade, or a slide to the side. A listener then runs an end callback, animates the view
 * back and runs a next callback. animateViews chains scaleOut over an array of icons, one icon
 * after another. Most starts go through AppUtils.runOnView and are run directly if that throws,
 * and exceptions are caught and logged or printed rather than passed to callers.
 */
package ads;

import android.animation.Animator;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

abstract public class ViewAnimator {

    /**
     * Log tag used by the listeners and methods here for their error reports.
     */
    public static String TAG = "AcmeAppsCodeAP";

    /**
     * Hook type for every callback these animations run when a phase ends.
     */
    public interface Callback {
        void run();
    }

    // Scales out each icon in turn, starting at index i, then runs done after the last one.
    private static void animateViewsFrom(final ImageView[] icons, final int i, final Callback done) {
        ViewAnimator.scaleOut(icons[i], () -> {
            try {
                // Recursing from inside the callback starts icon i+1 only after icon i has shrunk
                // and been restored; with three icons, done runs after index 2 is restored.
                if (i + 1 < icons.length) {
                    ViewAnimator.animateViewsFrom(icons, i + 1, done);
                } else {
                    done.run();
                }
            } catch (Exception e) {
                // On a failure the rest of the chain is dropped and done still runs, so the caller
                // is not left waiting.
                e.printStackTrace();
                if (done != null) done.run();
            }
        });
    }

    /**
     * Starts the chain at index 0; an empty or null array makes the first access throw, which
     * lands in the catch and runs done at once.
     */
    public static void animateViews(final ImageView[] icons, final Callback done) {

        try {
            animateViewsFrom(icons, 0, done);
        } catch (Exception e) {
            if (done != null) done.run();
        }
    }

    /**
     * Second phase of fadeSlideAway: when the slide out ends, it runs the end callback and then
     * slides the view back by the same distance while restoring full alpha. A OneShotListener runs
     * the next callback after that.
     */
    static class ShakeAnimatorListener implements Animator.AnimatorListener {
        /**
         * Held weakly so a pending animation does not keep the view alive; if the view is gone by
         * the end, no return slide starts and the next callback does not run.
         */
        WeakReference viewRef;
        int distance;
        Callback endCallback;
        Callback nextCallback;

        ShakeAnimatorListener(WeakReference viewRef, int distance, Callback endCallback, Callback nextCallback) {
            this.viewRef = viewRef;
            this.distance = distance;
            this.endCallback = endCallback;
            this.nextCallback = nextCallback;
        }

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            try {
                if (endCallback != null) endCallback.run();
            } catch (Exception e) {
                AppUtils.logError(e, TAG, "164");
            }
            try {
                final View view = (View) viewRef.get();
                if (view != null) {
                    view.animate().cancel();
                    view.animate().alpha(1)
                            .translationXBy(-distance)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(1200).setListener(new OneShotListener(nextCallback));
                }
            } catch (Exception e) {
                AppUtils.logError(e, TAG, "118");
            }

        }

        @Override
        public void onAnimationCancel(Animator animator) {
            try {
                // Clearing the fields means that if an end event follows the cancel, neither
                // callback runs and no return slide starts.
                viewRef = null;
                distance = 0;
                endCallback = null;
                nextCallback = null;
            } catch (Exception e) {
                AppUtils.logError(e, TAG, "162");
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }

    /**
     * Runs its callback when the animation ends, unless a cancel came first and dropped the
     * callback.
     */
    static class OneShotListener implements Animator.AnimatorListener {

        Callback callback;

        OneShotListener(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            try {
                if (callback != null) callback.run();
            } catch (Exception e) {
                AppUtils.logError(e, TAG, "112");
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            try {
                if (callback != null) callback = null;
            } catch (Exception e) {
                AppUtils.logError(e, TAG, "194");
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }

    /**
     * Slides the view by distance, right for a positive value and left for a negative one, while
     * fading it to 0.3 alpha over 1200 ms, then slides it back. With distance 40, translationX
     * moves +40 and then -40, ending where it began. A null view, a view that is not visible and a
     * zero distance all return at once without running either callback.
     */
    public static void fadeSlideAway(View view, final int distance, final Callback endCallback, final Callback nextCallback) {
        if (view == null || view.getVisibility() != View.VISIBLE || distance == 0) return;
        try {
            view.animate().cancel();
            view.animate().alpha(0.3f)
                    .translationXBy(distance)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(1200).setListener(new ShakeAnimatorListener(new WeakReference<>(view), distance, endCallback, nextCallback));
        } catch (Exception e) {
            try {
                AppUtils.logError(e, TAG, "131");
            } catch (Exception e1) {
                AppUtils.logError(e1, TAG, "137");
            }
        }
    }

    /**
     * Same as scaleOutWithCallbacks without an end callback, so only nextCallback runs, after the
     * view is restored.
     */
    public static void scaleOut(View view, final Callback nextCallback) {
        scaleOutWithCallbacks(view, null, nextCallback);
    }

    public static void scaleOutWithCallbacks(final View view,
                                             final Callback endCallback,
                                             final Callback nextCallback) {
        // A view that is not visible is left alone, and neither callback runs.
        if (view.getVisibility() != View.VISIBLE) return;
        Runnable task = () -> {
            try {
                view.animate().cancel();
                // Shrinks the view to 30 percent and turns it 90 degrees in 200 ms;
                // ScaleRestoreListener then undoes both.
                view.animate().scaleX(0.3f)
                        .scaleY(0.3f)
                        .rotation(90)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .setListener(new ScaleRestoreListener(endCallback, view, nextCallback));
            } catch (Exception e) {
                AppUtils.logError(e, TAG, "97");
            }
        };
        // path has no body, so all the work is in task.
        Runnable path = () -> {
        };
        try {
            AppUtils.runOnView(view, path, task);
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "103");
            // If scheduling through runOnView throws, the animation is started directly on the
            // calling thread.
            task.run();
        }
    }

    /**
     * Fades the view to alpha 0 in 200 ms, then FadeInListener fades it back to 1 and runs
     * nextCallback. Unlike the scale methods, there is no visibility check here.
     */
    public static void fadeOut(View view, final Callback nextCallback) {

        Runnable task = () -> {
            try {
                view.animate().cancel();
                view.animate().alpha(0)
                        .setInterpolator(new AccelerateInterpolator())
                        .setDuration(200)
                        .setListener(new FadeInListener(view, nextCallback));
            } catch (Exception e) {
                AppUtils.logError(e, TAG, "221");
            }
        };

        Runnable path = () -> {
        };
        try {
            AppUtils.runOnView(view, path, task);
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "227");
            task.run();
        }
    }

    public static void revealIn(View view) {
        try {
            // The reveal circle grows from the view's centre out to its corners; a 200 by 100 view
            // gives centre (100, 50) and a radius of about 111.8.
            int cx = view.getWidth() / 2;
            int cy = view.getHeight() / 2;
            float finalRadius = (float) Math.hypot(cx, cy);
            Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, finalRadius);
            // The animator is built before scheduling, but visibility is checked when task runs,
            // so a view that is already visible is neither shown again nor revealed.
            Runnable task = () -> {
                try {
                    if (view.getVisibility() == View.VISIBLE) return;
                    view.setVisibility(View.VISIBLE);
                    anim.setDuration(200);
                    anim.start();
                } catch (Exception e) {
                    Log.e(TAG, "AP"+ 71 + " " + e.getMessage());
                }
            };
            Runnable path = () -> {
            };
            AppUtils.runOnView(view, path, task);
        } catch (Exception e) {
            Log.e(TAG, "AP"+ 88 + " " + e.getMessage());
            // If building or scheduling the reveal throws, the view is still made visible, only
            // without the circular reveal.
            if (view.getVisibility() == View.VISIBLE) return;
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades the view to 0.3 alpha and shrinks it to 30 percent in 200 ms. FadeRestoreListener then
     * runs endCallback, brings alpha and scale back to 1 and runs nextCallback. Views that are not
     * visible are skipped without callbacks.
     */
    public static void fadeScaleOut(View view, Callback endCallback, Callback nextCallback) {
        if (view.getVisibility() != View.VISIBLE) return;
        Runnable task = () -> {
            try {
                view.animate().cancel();
                view.animate().alpha(0.3f)
                        .scaleX(0.3f)
                        .scaleY(0.3f)
                        .setInterpolator(new AccelerateInterpolator())
                        .setDuration(200)
                        .setListener(new FadeRestoreListener(endCallback, view, nextCallback));
            } catch (Exception e) {
                AppUtils.logError(e, TAG, "166");
            }
        };
        Runnable path = () -> {
        };
        try {
            AppUtils.runOnView(view, path, task);
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "172");
            task.run();
        }
    }
}
