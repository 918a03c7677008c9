package android.support.design.internal;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import unnamed.LayoutIds;

/**
 * Navigation Item Separator View Holder
 */
class NavigationSeparatorViewHolder extends NavigationViewHolder {

    /**
     * Constructor
     *
     * @param inflater Layout inflater
     * @param parent Parent view group
     */
    public NavigationSeparatorViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Inflated unattached, since the parent is only used for its layout parameters.
        super(inflater.inflate(LayoutIds.design_navigation_item_separator, parent, false));
    }
}
