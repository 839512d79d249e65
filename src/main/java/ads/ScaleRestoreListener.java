/*
 * Undoes a shrink and rotate animation on a view. When that animation ends, the end callback runs
 * first. The view then animates back to scale 1 and rotation 0 over 200 ms with deceleration, and
 * the next callback runs when that restore ends. ViewAnimator.scaleOutWithCallbacks attaches it,
 * so the 90 degree turn and 0.3 scale that method applies are reversed here.
 */
package ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

class ScaleRestoreListener implements Animator.AnimatorListener {

    final ViewAnimator.Callback endCallback;
    final View view;
    final ViewAnimator.Callback nextCallback;

    ScaleRestoreListener(ViewAnimator.Callback endCallback, View view, ViewAnimator.Callback nextCallback) {
        this.endCallback = endCallback;
        this.view = view;
        this.nextCallback = nextCallback;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // An exception from the end callback is only printed, so the restore below still runs and
        // the view is not left shrunken or turned.
        try {
            if (endCallback != null) {
                endCallback.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Stops the view's current property animation before the restore targets are set.
            view.animate().cancel();
            view.animate().scaleX(1)
                    .scaleY(1)
                    .rotation(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    try {
                        if (nextCallback != null)
                            nextCallback.run();
                    } catch (Exception e) {
                        AppUtils.logError(e, ViewAnimator.TAG, "80");
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.logError(e, ViewAnimator.TAG, "87");
        }
    }

    /**
     * Left empty; the restore and both callbacks happen only in onAnimationEnd.
     */
    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
