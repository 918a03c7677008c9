/*
 * Puts an AnimationAdapter around the given adapter. The list view is given this decorator, and
 * getAnimationAdapter returns the inner animator.
 */
package unnamed;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;

/**
 * Wraps an adapter in an AnimationAdapter and is itself the adapter the list view is given.
 */
public class AnimationAdapterBuilder extends BaseAdapterDecorator {

	public AnimationAdapterBuilder(BaseAdapter adapter) {
		super(new AnimationAdapter(adapter));
	}

	public void setListView(AbsListView listView) {
		// Call this before getAnimationAdapter().setInitialDelay, which needs the list view.
		setAbsListView(listView);
	}

	public AnimationAdapter getAnimationAdapter() {
		// The cast always holds, because the constructor is the only place that sets the decorated
		// adapter.
		return (AnimationAdapter) getDecoratedBaseAdapter();
	}
}
