/*
 * Attaches itself to a view as its touch listener and feeds each touch event into a
 * GestureDetector. The detector's listener turns fast vertical flings into top bar changes on a
 * map fragment: a downward fling collapses the bar and an upward fling expands it. Horizontal
 * flings are consumed without any action.
 */
package fr.quamevik.app.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import fr.quamevik.app.fragments.DOMapBoxFragment;

public class DOOnSwipeTouchListener implements  View.OnTouchListener{
    private final GestureDetector gestureDetector;
    Context context ;
    onSwipeListener onSwipe ;

    /**
     * Calls setOnTouchListener on v, so it replaces any touch listener the view already had.
     */
    public DOOnSwipeTouchListener(Context context, View v, DOMapBoxFragment mapBoxFragment ) {
        gestureDetector = new GestureDetector(context , new GestureListener(mapBoxFragment));
        v.setOnTouchListener(this);
        this.context = context ;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public DOMapBoxFragment mapBoxFragment;
        /**
         * A fling must exceed both limits along its dominant axis: a distance in pixels and a
         * speed in pixels per second.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;
        public GestureListener(DOMapBoxFragment mapBoxFragment) {
            this.mapBoxFragment = mapBoxFragment;
        }

          /**
           * Returning true claims the gesture from its first event; otherwise onTouch would return
           * false and the view would not receive the later events a fling needs.
           */
          @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                // Example: down at y=200 and up at y=350, with x moving 20, gives diffY=150 and
                // diffX=20, so the vertical branch runs. With velocityY=800 both thresholds pass,
                // and because diffY is positive (the finger moved down), collapseTopBar runs.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Horizontal swipes are consumed but trigger no action
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        result = true;
                    }

                }
                else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        if(mapBoxFragment!=null){
                            mapBoxFragment.collapseTopBar();
                        }
                    } else {
                        if(mapBoxFragment!=null){
                            mapBoxFragment.expendTopBar();
                        }

                    }

                    result = true;

                }
            } catch (Exception exception) {
                // The exception is only printed, and the method returns result as it stood when
                // the throw happened.
                exception.printStackTrace();
            }
            return result;
        }
    }



    void onSwipeRight() {
        onSwipe.swipeRight();
    }

    void onSwipeLeft() {
        onSwipe.swipeLeft();
    }

    void onSwipeTop() {
        onSwipe.swipeTop();
    }

    void onSwipeBottom() {
        onSwipe.swipeBottom();
    }
    interface onSwipeListener {
        void swipeRight();
        void swipeLeft();
        void swipeTop();
        void swipeBottom();

    }

}
