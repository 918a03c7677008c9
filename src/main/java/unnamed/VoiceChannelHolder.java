/*
 * Plain holder for a voice channel row's three views and the adapter that made it. The view fields
 * stay null until assigned.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

/**
 * Caches the views of one voice channel row, kept as the row's tag.
 */
class VoiceChannelHolder {

	final VoiceChannelAdapter adapter;

	TextView channelNumberView;
	TextView whoView;
	View voxView;

	VoiceChannelHolder(VoiceChannelAdapter adapterIn) {
		adapter = adapterIn;
	}
}
