/*
 * Feeds an expandable list with two fixed groups of discovered identifications, one for WiFi and
 * one for the network. Callers clear the lists or append strings through clear, addWifi and
 * addNetwork, and each call refreshes the list. Group and child lookups pick a list by comparing
 * the group's label. Header and item rows reuse recycled views through small holder objects, and
 * drawing a header also expands its group.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galnono.tarc.R;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryListAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	private List<String> groups;
	private List<String> discoveredWifi;
	private List<String> discoveredNetwork;
	
	
	public DiscoveryListAdapter(Context c) {
		this.context = c;
			
		// The order of these labels sets the group positions: "WiFi Discovered" is position 0 and
		// "Network Discovered" is position 1.
		groups = new ArrayList<String>();
		groups.add("WiFi Discovered");
		groups.add("Network Discovered");
		discoveredWifi = new ArrayList<String>();
		discoveredNetwork = new ArrayList<String>();
	}
	
	public void clear() {
		discoveredWifi.clear();
		discoveredNetwork.clear();
		
		// Notifying after every change makes the list view ask again for counts and rows, so
		// removed entries are not drawn from stale sizes.
		this.notifyDataSetChanged();
	}
	
	public void addWifi(String identification) {
		discoveredWifi.add(identification);
		this.notifyDataSetChanged();
	}
	
	public void addNetwork(String identification) {
		discoveredNetwork.add(identification);
		this.notifyDataSetChanged();
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object child;
		// The list is chosen by matching the label text, so changing the label in the constructor
		// without changing it here would send WiFi lookups to the network list.
		if (groups.get(groupPosition).equals("WiFi Discovered")) {
			child = discoveredWifi.get(childPosition);
		} else {
			child = discoveredNetwork.get(childPosition);
		}
		return child;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions and hasStableIds returns false, so an id does not follow an
		// entry once the lists change.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final String childText = (String) getChild(groupPosition, childPosition);
		
		ChildViewHolder holder;
		View v = convertView;
		
		// A null convertView means nothing can be recycled; a new row is inflated and its holder
		// is stored as the tag, so later binds skip findViewById.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.list_item_found_item, null);
			holder = new ChildViewHolder();
			
			holder.label = (TextView) v.findViewById(R.id.lblListItem);
			v.setTag(holder);
		} else {
			holder = (ChildViewHolder) v.getTag();
		}
		
		holder.label.setText(childText);
		
		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if(groups.get(groupPosition).equals("WiFi Discovered") ) {
			return discoveredWifi.size();
		} else {
			return discoveredNetwork.size();
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final String groupName = (String) getGroup(groupPosition);
		
		GroupViewHolder holder = null;
		View v = convertView;
		
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.elv_header, null);
			holder = new GroupViewHolder();
		
			holder.label = (TextView) v.findViewById(R.id.lblListHeader);
			v.setTag(holder);
		} else {
			holder = (GroupViewHolder) v.getTag();
		}
		// The bold typeface is set on every bind, so a recycled header always shows bold text.
		holder.label.setTypeface(null, Typeface.BOLD);
		holder.label.setText(groupName);
		ExpandableListView mExpandableListView = (ExpandableListView) parent;
		// Expanding on every header draw keeps both groups open, which means the user cannot leave
		// a group collapsed.
		mExpandableListView.expandGroup(groupPosition);
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	private class ChildViewHolder {
		TextView label;
	}
	
	private class GroupViewHolder {
		TextView label;
	}
}
