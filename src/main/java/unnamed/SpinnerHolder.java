/*
 * Holds the spinner row's text view so recycled spinner views skip the lookup.
 */
package unnamed;

import android.widget.TextView;

class SpinnerHolder {
	
	final SpinnerAdapter adapter;

	TextView textView;

	SpinnerHolder(SpinnerAdapter adapterIn) {
		adapter = adapterIn;
	}
}
