/*
 * Decorates a base adapter with the bottom swing-in row animation and adds a setter for the
 * animator's initial delay.
 */
package unnamed;

import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

/**
 * Rows swing in from the bottom as they first appear.
 */
public class AnimationAdapter extends SwingBottomInAnimationAdapter {

	public AnimationAdapter(BaseAdapter adapter) {
		// The wrapped adapter supplies the rows, and this class adds only the animation.
		super(adapter);
	}

	/**
	 * Needs the list view set first, since the animator is made with it.
	 */
	public void setInitialDelay(int millis) {
		getViewAnimator().setInitialDelayMillis(millis);
	}
}
