/*
 * Extends ListView with two hooks. Scroll events go through a single ScrollForwarder, which fans
 * them out to many listeners and tells the touch handler when a touch scroll begins. Touch events
 * are offered to touchEventHandler before the list's own handling. touchEventHandler is
 * package-visible, so ScrollForwarder reads it directly.
 */
package com.nhaarman.listviewanimations.itemmanipulation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView whose scroll events go to every listener registered with setOnScrollListener (through
 * {@link ScrollForwarder}), and whose touch events go first to the current touch handler
 * {@link #touchEventHandler}, which is also told when a touch scroll starts.
 */
public class DynamicListView extends ListView {

    /**
     * The scroll forwarder installed as the list's only scroll listener.
     */
    private final ScrollForwarder scrollForwarder;

    /**
     * The touch handler currently handling touch events, or null.
     */
    TouchEventHandler touchEventHandler;

    public DynamicListView(final Context context) {
        this(context, null);
    }

    public DynamicListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        scrollForwarder = new ScrollForwarder(this);
        // Installed through super so the forwarder becomes the real listener and is not added to
        // its own set.
        super.setOnScrollListener(scrollForwarder);
    }

    @Override
    public void setOnScrollListener(final OnScrollListener onScrollListener) {
        // The list's constructor may call this before the forwarder exists.
        if (scrollForwarder == null) {
            super.setOnScrollListener(onScrollListener);
        } else {
            // Listeners accumulate in the forwarder; none are replaced and nothing here removes
            // them.
            scrollForwarder.addOnScrollListener(onScrollListener);
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // A handler that returns true consumes the event, and the list never sees it.
        if (touchEventHandler != null && touchEventHandler.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
