/*
 * Restores a view after a fade and shrink animation. When that animation ends, the end callback
 * runs first. The view then animates back to full alpha and scale 1 over 200 ms with deceleration,
 * and the next callback runs when that restore ends. ViewAnimator.fadeScaleOut attaches it, which
 * gives a caller one hook at the shrunken state and one after the view is whole again.
 */
package ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

class FadeRestoreListener implements Animator.AnimatorListener {

    final ViewAnimator.Callback endCallback;
    final View view;
    final ViewAnimator.Callback nextCallback;

    FadeRestoreListener(ViewAnimator.Callback endCallback, View view, ViewAnimator.Callback nextCallback) {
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
        // the view is not left faded.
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
            view.animate().alpha(1)
                    .scaleX(1)
                    .scaleY(1)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    try {
                        if (nextCallback != null)
                            nextCallback.run();
                    } catch (Exception e) {
                        AppUtils.logError(e, ViewAnimator.TAG, "147");
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.logError(e, ViewAnimator.TAG, "151");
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
