/*
 * Lists report sources in descending order of duration. Each row shows a progress bar giving that
 * source's share of the report's data channel count, plus the source node's name. setReport
 * replaces the usage map, sorted key array, node map and total together, then notifies the view.
 * Rows look up usage and node by the key at their position. Before the first setReport the usage
 * map is empty, so getCount is zero and no row reads the still-null key array.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnono.tarc.R;
import com.galnono.tarc.model.Node;
import com.galnono.tarc.model.ReportCollection;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkReportAdapter extends BaseAdapter {

	/**
	 * Sorts nodes case-insensitively, e.g. names "bravo" and "Alpha" put "Alpha" first.
	 */
	Comparator<Node> nameOrder = new Comparator<Node>() {
		public int compare(Node n1, Node n2) {
			String key1 = n1.getUnitId();
			String key2 = n2.getUnitId();
			// compare by name when both nodes have a status, else by unit id
			if (n1.getStatus() != null && n2.getStatus() != null) {
				key1 = n1.getStatus().getName();
				key2 = n2.getStatus().getName();
			}
			return String.CASE_INSENSITIVE_ORDER.compare(key1, key2);
		}
	};

	/**
	 * Denominator for each row's percentage, taken from the report's data channel count.
	 */
	private int total;
	/**
	 * Keys in descending duration order, so position i is the i-th largest source.
	 */
	private String[] sortedKeys;
	private LayoutInflater inflater;
	private LinkedHashMap<String, Double> usage;
	private ConcurrentHashMap<String, Node> nodes;

	public NetworkReportAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		nodes = new ConcurrentHashMap<String, Node>();
		usage = new LinkedHashMap<String, Double>();
	}

	public Double getUsage(int index) {
		return usage.get(sortedKeys[index]);
	}

	/**
	 * Copies the entries into a list, sorts it, then reinserts them into a LinkedHashMap whose
	 * insertion order keeps that sort, e.g. {a=2.0, b=5.0} becomes {b=5.0, a=2.0}.
	 */
	public LinkedHashMap<String, Double> sortByValue(
			ConcurrentHashMap<String, Double> map) {
		List<Map.Entry<String, Double>> list = new LinkedList<Map.Entry<String, Double>>(
				map.entrySet());

		// sort on value, largest first
		Collections.sort(list, new Comparator<Map.Entry<String, Double>>() {
			public int compare(Map.Entry<String, Double> o1,
					Map.Entry<String, Double> o2) {
				// Comparing o2 against o1 reverses natural order so the largest value comes first.
				return (o2.getValue()).compareTo(o1.getValue());
			}
		});

		LinkedHashMap<String, Double> r = new LinkedHashMap<String, Double>();
		for (Map.Entry<String, Double> entry : list) {
			r.put(entry.getKey(), entry.getValue());
		}
		return r;
	}

	public void setReport(ConcurrentHashMap<String, Node> nodes,
			ReportCollection report) {
		this.usage = sortByValue(report.getDurationBySource());
		// Built after sorting so the array's positions match the map's descending order.
		this.sortedKeys = usage.keySet().toArray(new String[usage.size()]);
		this.nodes = nodes;
		this.total = report.getDataChannels();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return usage.size();
	}

	@Override
	public Object getItem(int index) {
		return getUsage(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		NetworkReportHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_network_report,
					null);
			holder = new NetworkReportHolder(this);
			holder.usageBar = (ProgressBar) convertView
					.findViewById(R.id.pbNodeUsage);
			holder.sourceNodeView = (TextView) convertView
					.findViewById(R.id.tvSourceNode);
			convertView.setTag(holder);
		} else {
			holder = (NetworkReportHolder) convertView.getTag();
		}

		Double totalForSource = getUsage(index);
		if (totalForSource != null) {
			// Gives the source's share in whole percent, e.g. 30.0 over a total of 120 gives
			// round(25.0) = 25.
			int percentUsed = (int) Math.round((totalForSource * 100.0 / total));
			holder.usageBar.setProgress(percentUsed);
		} else {
			holder.usageBar.setProgress(0);
		}

		String sourceId = sortedKeys[index];
		Node node = nodes.get(sourceId);
		if (node != null) {
			// Falls back to "--" when the node has no status or the status has no name, matching
			// the missing-node case below.
			String name = node.getStatus() != null ? node.getStatus().getName() : null;
			if (name == null)
				name = "--";
			holder.sourceNodeView.setText(name);
		} else {
			holder.sourceNodeView.setText("--");
		}
		return convertView;
	}

}
