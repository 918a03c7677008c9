package com.nhaarman.listviewanimations.itemmanipulation;

import android.widget.AbsListView;

import java.util.Collection;
import java.util.HashSet;

import unnamed.TouchScrollHandler;

/**
 * Forwards scroll events to all registered listeners.
 */
class a implements AbsListView.OnScrollListener {

    /**
     * The {@link DynamicListView} reference.
     */
    final DynamicListView a;

    /**
     * A {@link Collection} of listeners registered at this class.
     */
    private final Collection<AbsListView.OnScrollListener> b;

    /**
     * Constructs a new object of this class.
     *
     * @param listView
     *         The {@link DynamicListView} reference.
     */
    a(final DynamicListView listView) {
        a = listView;
        // A set, so a listener registered twice is kept and called once, and call order is not
        // registration order.
        b = new HashSet<AbsListView.OnScrollListener>();
    }

    /**
     * Register a new {@link AbsListView.OnScrollListener}.
     *
     * @param listener
     *         The listener to register.
     */
    public void a(final AbsListView.OnScrollListener listener) {
        // Registering an already present listener has no effect.
        b.add(listener);
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        for (final AbsListView.OnScrollListener listener : b) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // All registered listeners hear the state change before the touch scroll hook below runs.
        for (final AbsListView.OnScrollListener listener : b) {
            listener.onScrollStateChanged(view, scrollState);
        }

        /* Notify the handler when the user starts a touch scroll */
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            // Only a handler implementing TouchScrollHandler is notified; any other value is
            // ignored.
            if (a.c instanceof TouchScrollHandler) {
                ((TouchScrollHandler) a.c).onTouchScroll();
            }
        }
    }
}
