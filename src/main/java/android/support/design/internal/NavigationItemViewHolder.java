/*
 * Holds one clickable navigation menu row. The constructor inflates the item layout, passes it to
 * the base holder, which keeps it as itemView, and then attaches the click handler to it.
 */
package android.support.design.internal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unnamed.LayoutIds;

/**
 * Navigation Item View Holder
 */
class NavigationItemViewHolder extends NavigationViewHolder {

    /**
     * Constructor
     * @param inflater Layout inflater
     * @param parent Parent view group
     * @param listener Click event handler
     */
    public NavigationItemViewHolder(LayoutInflater inflater, ViewGroup parent, View.OnClickListener listener) {
        // Inflated without attaching to the parent; the parent only supplies layout parameters
        // here.
        super(inflater.inflate(LayoutIds.design_navigation_item, parent, false));
        // When the row is tapped, the listener is given this row's view.
        itemView.setOnClickListener(listener);
    }
}
