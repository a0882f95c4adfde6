/*
 * Provides the overlay button, which the user drags by moving its whole window. Each move shifts
 * the shared LayoutParams and calls updateViewLayout, and prevX/prevY track the window position.
 * On release it saves the position and turns a release that travelled farther than the touch slop
 * into a cancel, so no click fires. setLocationParams and setWindowManager must be called before
 * touches arrive.
 */
package com.dortarix.keyboardtoggle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageButton;

public class DragableImageView extends ImageButton {
    private static final String TAG = "DragableImageView";

    /**
     * xDelta/yDelta hold the finger's offset inside the view at touch down. prevX/prevY hold the
     * current window position.
     */
    private float xDelta = 0f, yDelta = 0f, prevX = 0f, prevY = 0f;
    private float downX = 0f, downY = 0f;
    private WindowManager.LayoutParams locationParams;
    private WindowManager windowManager;
    private boolean canDrag = true;

    public DragableImageView(Context context) {
        super(context);

        setImageDrawable(context.getResources().getDrawable(R.drawable.button_keyboard));
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                //CLICK DETECTION
                xDelta = event.getX();
                yDelta = event.getY();
                // Remembers where the window started, so ACTION_UP can measure how far the drag
                // moved it.
                downX = prevX;
                downY = prevY;
                break;
            // Example: the window starts at (10,10) and ends at (40,50), so hypot(30,40) is 50. If
            // 50 exceeds the scaled touch slop, the event becomes ACTION_CANCEL.
            case MotionEvent.ACTION_UP:
                //Save the location after a dragging event
                saveLocation();

                //The button moved with the finger, so a release after a drag is no click
                if (Math.hypot(prevX - downX, prevY - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
                    event.setAction(MotionEvent.ACTION_CANCEL);
                break;
            case MotionEvent.ACTION_MOVE:
                //DRAG DETECTION
                if(canDrag) {
                    // Event coordinates are relative to the view, which follows the finger.
                    // Subtracting the down offset gives the movement since the last layout update:
                    // with xDelta 30 and getX 45, the window shifts right by 15.
                    final float x = event.getX() - xDelta; // change in x so we keep the relative position of the view
                    final float y = event.getY() - yDelta;

                    float newX = prevX + x; //get the new position
                    float newY = prevY + y;

                    locationParams.x = (int) newX;
                    locationParams.y = (int) newY;

                    windowManager.updateViewLayout(this, locationParams);

                    prevX = newX;
                    prevY = newY;
                }
                break;
        }

        // super still receives every event, so pressed state and click delivery work. A release
        // after a drag reaches it as ACTION_CANCEL.
        return super.onTouchEvent(event);
    }

    /**
     * Saves the current icon button position
     */
    private void saveLocation() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putInt("pos_x", locationParams.x);
        editor.putInt("pos_y", locationParams.y);
        // ButtonService reads pos_x/pos_y on its next onCreate, so the button reappears where it
        // was left.
        editor.apply();
    }

    public void setLocationParams(WindowManager.LayoutParams locationParams) {
        this.locationParams = locationParams;
        this.prevX = locationParams.x;
        this.prevY = locationParams.y;
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public void setCanDrag(boolean canDrag) {
        this.canDrag = canDrag;
    }
}
