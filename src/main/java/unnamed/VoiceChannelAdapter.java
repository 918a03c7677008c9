/*
 * Shows voice channels as rows, each with a one-based number, an on/off activity circle and the
 * name of the node using the channel. reset fills the map with blank channels keyed 0 to count-1,
 * and putChannel replaces a channel by its id; both notify the list. Each row fetches the channel
 * whose id equals its position, so row lookups rely on the ids staying in that 0 to count-1 range.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.model.ChannelInfo;
import com.galnono.tarc.model.Node;

import java.util.concurrent.ConcurrentHashMap;

public class VoiceChannelAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Keyed by channel id, and a row's list position is used directly as that key.
	 */
	private ConcurrentHashMap<Integer, ChannelInfo> channels;

	public VoiceChannelAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		channels = new ConcurrentHashMap<Integer, ChannelInfo>();
	}

	public ChannelInfo getChannel(int index) {
		return channels.get(index);
	}

	public void putChannel(ChannelInfo channel) {
		// Replaces any entry with the same id, so the count only grows for an id not yet present.
		channels.put(channel.getChannelId(), channel);
		this.notifyDataSetChanged();
	}

	/**
	 * Clears first so ids from an earlier, larger count are dropped, e.g. reset(3) leaves ids 0, 1
	 * and 2.
	 */
	public void reset(int channelCount) {
		channels.clear();
		// initialize the channels
		for (int x = 0; x < channelCount; x++) {
			channels.put(x, new ChannelInfo(x));
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int index) {
		return getChannel(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		VoiceChannelHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_voice_channel,
					null);

			holder = new VoiceChannelHolder(this);
			holder.channelNumberView = (TextView) convertView
					.findViewById(R.id.tvChannelNumber);
			holder.whoView = (TextView) convertView.findViewById(R.id.tvWho);
			holder.voxView = convertView.findViewById(R.id.voxView);
			convertView.setTag(holder);
		} else {
			holder = (VoiceChannelHolder) convertView.getTag();
		}
		
		ChannelInfo channel = getChannel(index);
		// Shows ids one-based, e.g. id 0 as "1".
		holder.channelNumberView.setText(String.valueOf(channel.getChannelId() + 1));
		// A non-null source id marks the channel as in use. The speaker's name comes from the
		// application's static node lookup.
		if (channel.getSourceId() != null) {
			holder.voxView.setBackgroundResource(R.drawable.circle_on_vox);
			Node n = GalnoNoApplication.getNode(channel.getSourceId());
			if (n != null) {
				holder.whoView.setText(n.getStatus().getName());
			}
		} else {
			holder.voxView.setBackgroundResource(R.drawable.circle_off_vox);
			holder.whoView.setText("Available");
		}

		return convertView;
	}

}
