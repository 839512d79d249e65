/*
 * Plays two chained animation sequences on ten image views once the fragment's view exists. Each
 * side's first view goes through runWhenReady, and its completion callback starts a chain in which
 * each view's animation callback animates the next view. If the first view takes the fallback
 * path, retryAfterDelay waits and retries that same view while the fragment stays added.
 */
package alarm.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.quaveren.moonphasecalendar.R;

import ads.ViewAnimator;
import ads.AppUtils;

public class AlarmInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm_info, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View fg, Bundle savedInstanceState) {
        super.onViewCreated(fg, savedInstanceState);
        // getContext returns null when the fragment is detached, and the retry path needs a
        // context, so nothing is started then.
        var context = getContext();
        if (context == null) {
            return;
        }

        var l1 = (ImageView) fg.findViewById(R.id.l1);
        var l2 = (ImageView) fg.findViewById(R.id.l2);
        var l3 = (ImageView) fg.findViewById(R.id.l3);
        var l4 = (ImageView) fg.findViewById(R.id.l4);
        var l5 = (ImageView) fg.findViewById(R.id.l5);

        // The left sequence runs l5 first, then l4, l3, l2 and l1, each starting from the previous
        // view's callback.
        runWhenReady(context, l5, () ->
                showQuad(l4, l3, l2, l1)
        );

        var r1 = (ImageView) fg.findViewById(R.id.r1);
        var r2 = (ImageView) fg.findViewById(R.id.r2);
        var r3 = (ImageView) fg.findViewById(R.id.r3);
        var r4 = (ImageView) fg.findViewById(R.id.r4);
        var r5 = (ImageView) fg.findViewById(R.id.r5);

        // The right sequence runs in the other direction: r1 first, then r2 through r5.
        runWhenReady(context, r1, () ->
                hideQuad(r2, r3, r4, r5)
        );
    }

    /**
     * Delegates back to runWhenReady, so a view that keeps taking the fallback is retried every
     * 900 ms for as long as isAdded holds.
     */
    private void runChecked(Context context, View view, Runnable action) {
        runWhenReady(context, view, action);
    }

    // Sleeps 900 ms, then tries the animation on the view again, while the page is still shown.
    private void retryAfterDelay(Context context, View view, Runnable action) {
        AppUtils.runOnContext(context, () -> SystemClock.sleep(900),
                () -> { if (isAdded()) runChecked(context, view, action); });
    }

    private void showLast(ImageView view) {
        runOnVisible(view, () -> {
        });
    }

    private void showPair(ImageView view1, ImageView view2) {
        runOnVisible(view1, () -> showLast(view2));
    }

    private void showTriple(ImageView view1, ImageView view2, ImageView view3) {
        runOnVisible(view1, () -> showPair(view2, view3));
    }

    /**
     * Each step animates one view and passes the remaining views to the next smaller method,
     * ending at an empty callback.
     */
    private void showQuad(ImageView view1, ImageView view2, ImageView view3, ImageView view4) {
        runOnVisible(view1, () -> showTriple(view2, view3, view4));
    }

    private void hideLast(ImageView view) {
        runOnVisible(view, () -> {
        });
    }

    private void hidePair(ImageView view1, ImageView view2) {
        runOnVisible(view1, () -> hideLast(view2));
    }

    private void hideTriple(ImageView view1, ImageView view2, ImageView view3) {
        runOnVisible(view1, () -> hidePair(view2, view3));
    }

    private void hideQuad(ImageView view1, ImageView view2, ImageView view3, ImageView view4) {
        runOnVisible(view1, () -> hideTriple(view2, view3, view4));
    }

    /**
     * Its fallback callback is empty, so only the first view of each sequence is ever retried.
     */
    private void runOnVisible(View view, Runnable runnable) {
        ViewAnimator.fadeScaleOut(view, runnable::run, () -> {
        });
    }

    // Runs the animation; on the fallback path waits and retries with the same view.
    private void runWhenReady(Context context, View view, Runnable runnable) {
        ViewAnimator.fadeScaleOut(view, runnable::run, () -> retryAfterDelay(context, view, runnable));
    }
}
