/*
 * Lists wideband loads, one row per entry, with the load's name as the title and its count of
 * voice channels as the subtitle. Each entry wraps its load, and getLoad unwraps it for both
 * getItem and getView. Rows reuse recycled views through a holder that keeps both text views.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnono.tarc.R;

import java.util.ArrayList;

public class WidebandAdapter extends BaseAdapter {
	private ArrayList<WideBandLoadEntry> items;
	private Context context;
	private LayoutInflater inflater;
	
	public WidebandAdapter(Context context,
			ArrayList<WideBandLoadEntry> items) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// The caller's list reference is kept as it is, so later changes to that list show up only
		// after the caller notifies the adapter.
		this.items = items;
	}

	public WideBandLoad getLoad(int position) {
		return this.items.get(position).getWideBand();
	}
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getLoad(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WidebandViewHolder holder;
		// Only a new row is inflated and given a holder; a recycled row gets its holder back from
		// the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_wideband_title,
					null);
			holder = new WidebandViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.subtitle = (TextView) convertView
					.findViewById(R.id.tvSubtitle);
			convertView.setTag(holder);
		} else {
			holder = (WidebandViewHolder) convertView.getTag();
		}
		WideBandLoad wideBandLoad = getLoad(position);
		holder.title.setText(wideBandLoad.getName());
		// For a load with 3 voice channels, the subtitle reads "No. Of Channels: 3".
		holder.subtitle.setText(String.format("%s %d", "No. Of Channels:" ,wideBandLoad.getVoiceChannels().size())) ;
		return convertView;
	}

	private class WidebandViewHolder {
		public TextView title;
		public TextView subtitle;
	}
	
}
