/*
 * Supplies a ViewPager with one page per title string. Each page is inflated from a layout, and
 * its text is shown in upper case at size 12. The inflated view itself serves as the page key, so
 * isViewFromObject compares identity and destroyItem removes that view. No state is saved or
 * restored.
 */
package unnamed;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnono.tarc.R;

import java.util.Locale;

public class TitlePagerAdapter extends PagerAdapter {

	Context context;
	String[] titles;
	LayoutInflater inflater;

	public TitlePagerAdapter(Context context, String[] items) {
		this.context = context;
		this.titles = items;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View itemView = inflater.inflate(R.layout.item_pager_adapter, null);
		TextView tvText = (TextView) itemView.findViewById(R.id.tvItem);
		tvText.setTextSize(12);
		tvText.setText(titles[position].toUpperCase(Locale.getDefault()));
		// The page is added at index 0 of the container, ahead of any pages already present.
		container.addView(itemView, 0);
		return itemView;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public void startUpdate(ViewGroup container) {
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object obj) {
		container.removeView((View) obj);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// Identity holds because instantiateItem returns the inflated view as the key.
		return view == obj;
	}

	@Override
	public Parcelable saveState() {
		// Returning null means the pager saves nothing for this adapter.
		return null;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
	}
}
