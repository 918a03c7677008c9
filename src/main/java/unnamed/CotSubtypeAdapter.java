/*
 * Backs a list view with string-to-string entries, showing part of each shown key as match text
 * and its value as the description. The constructor starts with the full map as the shown map.
 * PrefixFilter and TextFilter later swap in filtered maps and rebuild the shown key array, and
 * every row lookup goes through that array by position. The shown map and the shown key array must
 * therefore change together, as both filters' publishResults do.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.galnono.tarc.R;

import java.util.concurrent.ConcurrentHashMap;

public class CotSubtypeAdapter extends BaseAdapter {

	/**
	 * The full unfiltered map. PrefixFilter always filters from it, and TextFilter hands it back
	 * for an empty constraint.
	 */
	ConcurrentHashMap<String, String> allItems;
	ConcurrentHashMap<String, String> shownItems;
	private String[] keys;
	/**
	 * Row order for the list: row i shows the entry for shownKeys[i].
	 */
	String[] shownKeys;
	private LayoutInflater inflater;
	private PrefixFilter prefixFilter;
	private TextFilter textFilter;

	public CotSubtypeAdapter(Context context,
			ConcurrentHashMap<String, String> list) {
		super();

		inflater = LayoutInflater.from(context);
		allItems = list;
		// Refers to the same map object as allItems until a filter publishes results.
		shownItems = list;
		// Key order follows the map's iteration order, so rows are not sorted.
		keys = list.keySet().toArray(new String[list.size()]);
		shownKeys = keys.clone();

		prefixFilter = new PrefixFilter(this);
		textFilter = new TextFilter(this);
	}

	public Filter getPrefixFilter() {
		return prefixFilter;
	}

	/**
	 * Resolves the position through shownKeys first, so index must be below shownKeys.length.
	 */
	public String getValue(int index) {
		return shownItems.get(shownKeys[index]);
	}

	public Filter getTextFilter() {
		return textFilter;
	}

	@Override
	public int getCount() {
		return shownItems.size();
	}

	@Override
	public Object getItem(int index) {
		return getValue(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		CotSubtypeHolder holder;
		// Inflates the row and caches its two text views in a holder only for a new row. A
		// recycled row reuses the holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_cot_subtype, null);
			holder = new CotSubtypeHolder(this);
			holder.descView = (TextView) convertView.findViewById(R.id.tvDesc);
			holder.matchView = (TextView) convertView.findViewById(R.id.tvMatch);
			convertView.setTag(holder);
		} else {
			holder = (CotSubtypeHolder) convertView.getTag();
		}

		String key = shownKeys[index];
		// Shows the key after its first four characters, e.g. "abcdXYZ" shows "XYZ". A key of
		// four characters or fewer shows an empty string.
		if (key.length() > 3) {
			String s = key.substring(4, key.length());
			holder.matchView.setText(s);
		} else {
			holder.matchView.setText("");
		}
		String desc = getValue(index);
		holder.descView.setText(desc);
		return convertView;
	}

}
