/*
 * Caches a network report row's source name view and usage progress bar so recycled rows reuse
 * them without another lookup.
 */
package unnamed;

import android.widget.ProgressBar;
import android.widget.TextView;

class NetworkReportHolder {

	final NetworkReportAdapter adapter;

	TextView sourceNodeView;
	ProgressBar usageBar;

	NetworkReportHolder(NetworkReportAdapter adapterIn) {
		adapter = adapterIn;
	}

}
