/*
 * Wraps a NetworkNodeAdapter in AnimationAdapter and makes the inherited setAbsListView call
 * public as setListView.
 */
package unnamed;

import android.widget.AbsListView;

/**
 * Animates the node cards of a NetworkNodeAdapter into the list.
 */
public class NodeAnimationAdapter extends AnimationAdapter {

	public NodeAnimationAdapter(NetworkNodeAdapter adapter) {
		super(adapter);
	}

	public void setListView(AbsListView listView) {
		setAbsListView(listView);
	}
}
