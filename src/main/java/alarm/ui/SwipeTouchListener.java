/*
 * Turns fling gestures on a view into one of four swipe callbacks. onTouch feeds each MotionEvent
 * to a GestureDetector, whose listener picks the fling's dominant axis and direction. Subclasses
 * override only the directions they need; the others do nothing.
 */
package alarm.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Listens for swipe directions.
 */
public abstract class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector detector;

    /**
     * The constructor is package-private, so only code in alarm.ui can create subclasses.
     */
    SwipeTouchListener(Context ctx) {
        detector = new GestureDetector(ctx, new SwipeDetector());
    }

    /**
     * Called on swipe right
     */
    public void onSwipeRight() {
    }

    /**
     * Called on swipe left
     */
    public void onSwipeLeft() {
    }

    /**
     * Called on swipe up
     */
    public void onSwipeUp() {
    }

    /**
     * Called on swipe down
     */
    public void onSwipeDown() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result becomes the consumed flag returned to the view.
        return detector.onTouchEvent(event);
    }

    private final class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event makes onTouch report it consumed. The view then
            // keeps receiving the rest of the gesture, so onFling can fire.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The starting event can be null, and then no swipe is reported.
            if (e1 == null || e2 == null) {
                return false;
            }

            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The axis with the larger displacement decides, and ties go vertical. A swipe
                // needs both more than 100 px of travel and more than 100 px/s of speed on that
                // axis. Example: dx -150, dy 40, vx -800 gives a left swipe.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if ((Math.abs(diffX) > 100) && (Math.abs(velocityX) > 100.)) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        return true;
                    }
                } else {
                    if ((Math.abs(diffY) > 100) && (Math.abs(velocityY) > 100.)) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                        return true;
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Reached when the thresholds are not met or an exception was caught.
            return false;
        }
    }
}
