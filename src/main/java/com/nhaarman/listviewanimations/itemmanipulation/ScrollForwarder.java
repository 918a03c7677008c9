/*
 * Fans one list's scroll callbacks out to a set of listeners. DynamicListView builds it with
 * itself and installs it as its only scroll listener, and addOnScrollListener collects the rest.
 * On a change to touch-scroll state, it also notifies the list's current touch handler when that
 * handler supports it.
 */
package com.nhaarman.listviewanimations.itemmanipulation;

import android.widget.AbsListView;

import java.util.Collection;
import java.util.HashSet;

import unnamed.TouchScrollHandler;

/**
 * Forwards scroll events to all registered listeners.
 */
class ScrollForwarder implements AbsListView.OnScrollListener {

    /**
     * The {@link DynamicListView} reference.
     */
    final DynamicListView listView;

    /**
     * A {@link Collection} of listeners registered at this class.
     */
    private final Collection<AbsListView.OnScrollListener> listeners;

    /**
     * Constructs a new object of this class.
     *
     * @param listView
     *         The {@link DynamicListView} reference.
     */
    ScrollForwarder(final DynamicListView listView) {
        // Kept so that the list's current touchEventHandler can be read at the moment each state
        // change arrives.
        this.listView = listView;
        // A set, so a listener registered twice is kept and called once, and call order is not
        // registration order.
        listeners = new HashSet<AbsListView.OnScrollListener>();
    }

    /**
     * Register a new {@link AbsListView.OnScrollListener}.
     *
     * @param listener
     *         The listener to register.
     */
    public void addOnScrollListener(final AbsListView.OnScrollListener listener) {
        // Registering an already present listener has no effect.
        listeners.add(listener);
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // Every registered listener receives the same arguments the list passed in.
        for (final AbsListView.OnScrollListener listener : listeners) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // All registered listeners hear the state change before the touch scroll hook below runs.
        for (final AbsListView.OnScrollListener listener : listeners) {
            listener.onScrollStateChanged(view, scrollState);
        }

        /* Notify the handler when the user starts a touch scroll */
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            // Only a handler implementing TouchScrollHandler is notified; any other value is
            // ignored.
            if (listView.touchEventHandler instanceof TouchScrollHandler) {
                ((TouchScrollHandler) listView.touchEventHandler).onTouchScroll();
            }
        }
    }
}
