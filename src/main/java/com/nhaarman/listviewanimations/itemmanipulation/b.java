package com.nhaarman.listviewanimations.itemmanipulation;

import android.view.MotionEvent;

public interface b {
    /**
     * Receives a single motion event and returns a boolean result.
     */
    boolean a(MotionEvent motionEvent);
}
