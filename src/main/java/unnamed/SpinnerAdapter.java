/*
 * Array-backed spinner adapter that draws the closed spinner from its own row layout in a given
 * text colour and hides a blank first entry in the drop-down. getView inflates or reuses a row
 * holding one text view. getDropDownView defers to the ArrayAdapter for every entry except a
 * leading empty string, which it turns into a zero-height view that is gone.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnono.tarc.R;

public class SpinnerAdapter extends ArrayAdapter {

	/**
	 * The same array given to the superclass. getItem and getView read row text from it by index.
	 */
	String[] items = null;

	private LayoutInflater inflater;
	private int textColor;

	public SpinnerAdapter(Context context, int layout,
			String[] items, int textColor) {
		super(context, layout, items);
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.textColor = textColor;
	}

	public String getItemText(int index) {
		return this.items[index];
	}

	@Override
	public View getDropDownView(int index, View convertView, ViewGroup parent) {
		// Turns off the drop-down parent's vertical scrollbar each time an entry is built.
		parent.setVerticalScrollBarEnabled(false);
		View spinnerView = null;
		
		// check for blank/empty placeholder value
		if (index == 0 && items[index].equals("")) {
			// Zero height and GONE keep the placeholder from taking space, e.g. items {"", "A"}
			// list only "A".
			TextView tmp = new TextView(this.getContext());
			tmp.setHeight(0);
			tmp.setVisibility(View.GONE);
			spinnerView = tmp;
		} else {		
			// Passing null rather than convertView stops a recycled placeholder TextView from
			// being handed to the superclass for reuse.
			spinnerView = super.getDropDownView(index, null, parent);
		}
		
		return spinnerView;
	}

	@Override
	public Object getItem(int index) {
		return getItemText(index);
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		SpinnerHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spinner_item, null);
			holder = new SpinnerHolder(this);
			holder.textView = (TextView) convertView
					.findViewById(R.id.tvSpinnerItem);
			convertView.setTag(holder);
		} else {
			holder = (SpinnerHolder) convertView.getTag();
		}

		// get text from index
		String value = getItemText(index);
		holder.textView.setText(value);
		// Applied on every bind, so recycled rows also get the configured colour.
		holder.textView.setTextColor(textColor);

		return convertView;
	}

}
