/*
 * Fades a view back in once an earlier animation on it ends. The end handler cancels whatever the
 * view's animator is still running, animates alpha to 1 over 200 ms with deceleration, and runs
 * the callback when that fade in finishes or is cancelled. ViewAnimator.fadeOut attaches it to a
 * fade to 0, so together the two blink the view out and back in.
 */
package ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

class FadeInListener extends AnimatorListenerAdapter {
    final View view;
    /**
     * May be null; the fade in still runs, but nothing is called back.
     */
    final ViewAnimator.Callback callback;

    FadeInListener(View view, ViewAnimator.Callback callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        try {
            // Stops any property animation still running on the view before the fade in is set up.
            view.animate().cancel();
            view.animate().alpha(1)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(200).setListener(new AnimatorListenerAdapter() {
                // A cancelled animation also ends, so the callback runs at the first of the two.
                boolean ran;

                private void callBackOnce() {
                    if (!ran) {
                        ran = true;
                        if (callback != null) callback.run();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    try {
                        callBackOnce();
                    } catch (Exception e) {
                        // A failing callback is logged here rather than thrown back into the
                        // animation framework.
                        AppUtils.logError(e, ViewAnimator.TAG, "205");
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    try {
                        callBackOnce();
                    } catch (Exception e) {
                        AppUtils.logError(e, ViewAnimator.TAG, "212");
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.logError(e, ViewAnimator.TAG, "216");
        }
    }

}
