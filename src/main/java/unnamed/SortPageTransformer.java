/*
 * Ties each title's alpha and scale to its distance from the centre.
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades and shrinks the sort titles as they slide away from the centre.
 */
public class SortPageTransformer implements ViewPager.PageTransformer {

	@Override
	public void transformPage(View page, float position) {
		// Clamps the distance to 0..1. Position 0.5 gives alpha 0.5 and scale 0.875, and anything
		// a page or more away gives alpha 0 and scale 0.75.
		float distance = Math.min(1f, Math.abs(position));
		page.setAlpha(1f - distance);
		float scale = 1f - 0.25f * distance;
		page.setScaleX(scale);
		page.setScaleY(scale);
	}
}
