/*
 * Narrows the subtype adapter to entries whose key has the constraint's first character at index
 * 4. performFiltering builds a new map from the adapter's full map. publishResults installs that
 * map as the shown map, builds a fresh key array and then notifies the view. Because each run
 * starts from allItems, any earlier text filtering is dropped.
 */
package unnamed;

import android.widget.Filter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class PrefixFilter extends Filter {

	final CotSubtypeAdapter adapter;

	PrefixFilter(CotSubtypeAdapter adapterIn) {
		adapter = adapterIn;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		// Only the first character counts, e.g. constraint "fX" filters on 'f'.
		char prefix = constraint.charAt(0);
		// check the character at index 4, if all CoT types are in the right
		// format
		ConcurrentHashMap<String, String> list = adapter.allItems;
		int upperBound = list.size();
		// Sized to the full map, the largest the result can be.
		ConcurrentHashMap<String, String> filteredList = new ConcurrentHashMap<String, String>(
				upperBound);
		for (Map.Entry<String, String> entry : list.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// For example, key "a-f-G" has 'G' at index 4.
			char typeChar = key.charAt(4);
			if (typeChar == prefix) {
				filteredList.put(key, value);
			}
		}
		FilterResults results = new FilterResults();
		results.values = filteredList;
		results.count = filteredList.size();
		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint,
			Filter.FilterResults results) {
		adapter.shownItems = (ConcurrentHashMap<String, String>) results.values;
		adapter.shownKeys = adapter.shownItems.keySet().toArray(
				new String[adapter.shownItems.size()]);
		adapter.notifyDataSetChanged();
	}
}
