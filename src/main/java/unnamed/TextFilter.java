/*
 * Narrows the subtype adapter to entries whose lowercased description contains the constraint
 * text. An empty constraint restores the full map. Any other constraint filters from the currently
 * shown map, so it stacks on an earlier prefix filter. publishResults swaps in the result map,
 * rebuilds the shown key array and then notifies the view.
 */
package unnamed;

import android.widget.Filter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class TextFilter extends Filter {

	final CotSubtypeAdapter adapter;

	TextFilter(CotSubtypeAdapter adapterIn) {
		adapter = adapterIn;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();

		String s = constraint.toString();

		if (s.isEmpty()) {
			// Hands back the full map object itself, so after publishing, shownItems is allItems
			// again.
			results.values = adapter.allItems;
			results.count = adapter.allItems.size();

		} else {
			// narrow the currently shown items by their lowercased description
			ConcurrentHashMap<String, String> list = adapter.shownItems;
			int upperBound = list.size();
			// Sized to the shown map, the largest the result can be.
			ConcurrentHashMap<String, String> filteredList = new ConcurrentHashMap<String, String>(
					upperBound);
			for (Map.Entry<String, String> entry : list.entrySet()) {
				String key = entry.getKey();
				// Lowercases the description only for the match, e.g. constraint "red" matches
				// "Red Force". The stored value keeps its original casing.
				String value = entry.getValue().toLowerCase();
				if (value.contains(s)) {
					filteredList.put(key, entry.getValue());
				}
			}

			results.values = filteredList;
			results.count = filteredList.size();

		}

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
