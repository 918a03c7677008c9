/*
 * Holds the views of one node card for NetworkNodeAdapter. It has no logic of its own, and each
 * view field stays null until the adapter assigns it.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Caches the views of one node card, kept as the row's tag for reuse.
 */
class NodeViewHolder {

	final NetworkNodeAdapter adapter;

	TextView title;
	TextView subtitle;
	ImageView ipDevice;
	ImageView triggerOut;
	ImageView powerOut;
	ImageView snapshot;
	ImageView audioStream;
	ImageView videoStream;
	ImageView audioVideoStream;
	ImageView voiceStream;
	ImageView key;
	LinearLayout staleIndicator;
	ImageView connectivity;

	NodeViewHolder(NetworkNodeAdapter adapterIn) {
		adapter = adapterIn;
	}
}
