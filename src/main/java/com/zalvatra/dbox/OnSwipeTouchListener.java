package com.zalvatra.dbox;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns horizontal flings into onSwipeRight and onSwipeLeft calls; override the one needed.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Distance is in pixels and velocity in pixels per second. Both tests are strict, so a fling
     * of exactly 100 is not a swipe.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Claims every touch, otherwise the detector never sees the fling that follows.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Only a fling that is mostly horizontal, and past both thresholds, counts as a swipe.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The detector can report a fling without its down event. Reading e1 then would throw.
            if (e1 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // A fling that moves as far vertically as horizontally is refused. So a diagonal fling
            // never switches screens.
            if (Math.abs(diffX) <= Math.abs(diffY) || Math.abs(diffX) <= SWIPE_DISTANCE_THRESHOLD
                    || Math.abs(velocityX) <= SWIPE_VELOCITY_THRESHOLD) {
                return false;
            }
            // A positive diffX means the finger moved right, e.g. 50 to 250 gives +200.
            if (diffX > 0) {
                onSwipeRight();
            } else {
                onSwipeLeft();
            }
            return true;
        }
    }
}
