/*
 * Gives this package constants for three navigation-row layout resources, so its code can name
 * them without using R directly.
 */
package unnamed;

import com.galnono.tarc.R;

/**
 * Layouts of the navigation menu rows.
 */
public class LayoutIds {
	public static final int design_navigation_item = R.layout.design_navigation_item;
	public static final int design_navigation_item_separator = R.layout.design_navigation_item_separator;
	public static final int design_navigation_item_subheader = R.layout.design_navigation_item_subheader;
}
