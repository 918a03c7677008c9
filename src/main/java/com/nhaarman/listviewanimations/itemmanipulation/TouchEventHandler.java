/*
 * DynamicListView offers each touch event here first; returning true consumes it.
 */
package com.nhaarman.listviewanimations.itemmanipulation;

import android.view.MotionEvent;

public interface TouchEventHandler {
    /**
     * Receives a single motion event and returns a boolean result.
     */
    boolean onTouchEvent(MotionEvent motionEvent);
}
