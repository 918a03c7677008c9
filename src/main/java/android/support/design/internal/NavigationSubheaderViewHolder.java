package android.support.design.internal;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import unnamed.LayoutIds;

/**
 * Navigation Item Subheader View Holder
 */
class NavigationSubheaderViewHolder extends NavigationViewHolder {

    /**
     * Constructor
     *
     * @param inflater Layout inflater
     * @param parent Parent view group
     */
    public NavigationSubheaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Inflated unattached, since the parent is only used for its layout parameters.
        super(inflater.inflate(LayoutIds.design_navigation_item_subheader, parent, false));
    }
}
