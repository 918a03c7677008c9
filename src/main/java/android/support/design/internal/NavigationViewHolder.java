/*
 * Base of the navigation row holders. Each subclass inflates its own row layout and passes the
 * view up to be kept here.
 */
package android.support.design.internal;

import android.view.View;

/**
 * Navigation menu view holder base: keeps the row's item view.
 */
abstract class NavigationViewHolder {

    /**
     * The item view.
     */
    public final View itemView;

    NavigationViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
