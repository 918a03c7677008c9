package android.support.design.internal;

import android.view.View;

/**
 * Navigation menu view holder base: keeps the row's item view.
 */
abstract class l {

    /**
     * The item view.
     */
    public final View a;

    l(View itemView) {
        a = itemView;
    }
}
