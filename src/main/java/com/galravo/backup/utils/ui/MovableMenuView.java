/*
 * Makes a RelativeLayout that the user can drag by hand, kept inside the display's pixel bounds
 * read at construction. Each touch goes first to a GestureDetector, which flags single taps. That
 * flag is turned into performClick after the move handling. Move events change the position only
 * from 100 ms after the press. Every drag saves its target in static fields that all instances
 * share, and moveToLastPos places a view there, or at a default spot if nothing has been saved.
 */
package com.galravo.backup.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.galravo.backup.AppData.BackupLog;

import java.util.logging.Level;

public class MovableMenuView extends RelativeLayout implements View.OnTouchListener {

    /**
     * Display size in pixels, used as the drag bounds.
     */
    int width;
    int height;

    public MovableMenuView(Context context) {
        super(context);
        init();
    }

    public MovableMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MovableMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MovableMenuView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init(){
        setOnTouchListener(this);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        try {
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
        } catch (Exception e) {
            BackupLog.log(Level.WARNING, "failed to move to last pos.");
        }
    }

    /**
     * Offset from the finger's raw position to the view's position, set on press, so the view
     * keeps the same grab point while moving.
     */
    float dX;
    float dY;

    boolean isOnClick = false;
    /**
     * A value of -1 means no position has been recorded yet.
     */
    private static float LAST_X = -1;
    private static float LAST_Y = -1;
    long enterTime = 0;
    /**
     * Milliseconds after a press before move events start moving the view.
     */
    long DELAY = 100;

    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Only records the tap. The flag is acted on after the switch in onTouch.
            isOnClick = true;
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    });

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // When the detector reports the event as handled, any pending tap flag is cleared and the
        // event is consumed without moving the view.
        if (gestureDetector.onTouchEvent(event)) {
            resetClick();
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN :
                dX = v.getX() - event.getRawX();
                dY = v.getY() - event.getRawY();
                enterTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_MOVE :
                float newX = event.getRawX() + dX;
                float newY = event.getRawY() + dY;

                // Clamps to the display. With a width of 1080 and a view 200 wide, a newX of 950
                // becomes 880.
                if (newX < 0) newX = 0;
                if (newY < 0) newY = 0;
                if (newX + getWidth() > width) newX = width - getWidth();
                if (newY + getHeight() > height) newY = height - getHeight();

                // A move 60 ms after the press is ignored, and one at 150 ms moves the view.
                if (System.currentTimeMillis() - enterTime >= DELAY) {
                    // The assignments save the position for moveToLastPos, and duration 0 makes
                    // the view jump at once.
                    v.animate()
                            .x(LAST_X = newX)
                            .y(LAST_Y = newY)
                            .setDuration(0)
                            .start();
                }
                break;
            default :
                break;
        }

        // check for click
        if (isClick()) {
            // The flag is cleared before clicking, so one tap gives only one click.
            resetClick();
            v.performClick();
        }

        // The event is always consumed, so this view keeps getting the rest of the gesture.
        return true;
    }

    private boolean isClick() {
        return isOnClick;
    }

    private void resetClick() {
        isOnClick = false;
    }
    public void moveToLastPos() {

        // The first time, the view goes 50dp from the left edge and 100dp above the spot where its
        // bottom would meet the display's bottom edge.
        if (LAST_X == -1 || LAST_Y == -1) {
            LAST_X = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, getResources().getDisplayMetrics());
            LAST_Y = height - getHeight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, getResources().getDisplayMetrics());
        }

        animate()
                .x(LAST_X)
                .y(LAST_Y)
                .setDuration(0)
                .start();
    }
}
