/*
 * Caches a subtype row's description and match text views so recycled rows skip the lookup.
 */
package unnamed;

import android.widget.TextView;

class CotSubtypeHolder {

	final CotSubtypeAdapter adapter;

	TextView descView;
	TextView matchView;

	CotSubtypeHolder(CotSubtypeAdapter adapterIn) {
		adapter = adapterIn;
	}

}
