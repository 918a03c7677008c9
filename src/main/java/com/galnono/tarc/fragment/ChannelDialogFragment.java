/*
 * Dialog that lets the user pick a channel from a grid of buttons, three per row and up to four
 * rows. newInstance stores the current channel and the channel count as arguments.
 * onActivityCreated reads them once the view is inflated, builds the buttons and highlights the
 * current channel. Tapping a button highlights it, reports its zero-based index to the selection
 * listener as text, and dismisses the dialog.
 */
package com.galnono.tarc.fragment;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.tarc.R;

public class ChannelDialogFragment extends DialogFragment {

	/**
	 * Values travel in the arguments Bundle, which Android restores when it recreates the
	 * fragment.
	 */
	public static ChannelDialogFragment newInstance(int channel, int channelMax)
	{
		ChannelDialogFragment cdf = new ChannelDialogFragment();
		Bundle args = new Bundle();
		args.putInt("channel", channel);
		args.putInt("channelMax", channelMax);
		cdf.setArguments(args);
		return cdf;
	}

	/**
	 * The click handler calls this without a null check, so it must be set before any button can
	 * be tapped.
	 */
	ChannelSelectionListener selectionListener;
	private LayoutInflater inflater;
	private LinearLayout.LayoutParams rowParams, lastRowParams;
	private int selectedChannel;
	private View selectedView;

	View.OnClickListener onChannelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the zero-based index while the label shows index + 1; for example, the
			// button labelled "3" reports "2".
			int channel = (Integer)v.getTag();
			highlightChannel(channel);
			selectionListener.onValueChanged(String.valueOf(channel));
			dismiss();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.borderless_dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for addChannelButton, which runs later from onActivityCreated and inflates each
		// button into a row.
		this.inflater = inflater;
		return inflater.inflate(R.layout.dialog_fragment_channel, container, false);
	}
	
	private void populateChannels(int count)
	{
		View myView = getView();
		if (myView == null)
		{
			return;
		}
		
		Drawable headset = getActivity().getResources().getDrawable(R.drawable.ic_headset);
		assert headset != null;
		headset.setBounds(0, 0, headset.getIntrinsicWidth()/2, headset.getIntrinsicHeight()/2 );
		
		// Converts dp to pixels; at a density of 2.0, the 75 dp cell height becomes 150 px.
		int cellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
		int sideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
		int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		// The lowest used row gets a 10 dp bottom margin; every other row gets 1 dp above and
		// below.
		lastRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight);
		lastRowParams.setMargins(sideMargin, topMargin, sideMargin, bottomMargin);
		rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight);
		rowParams.setMargins(sideMargin, topMargin, sideMargin, topMargin);
		
		for (int i = 0; i < count; i++)
		{
			addChannelButton(myView, i, true);
		}
		
		// Invisible filler cells pad the last row to three cells: count 2 adds index 2, count 4
		// adds 4 and 5, count 8 adds 8, and count 10 adds 10 and 11. Other counts get no padding.
		if (count == 2)
		{
			addChannelButton(myView, 2, false);
		} else if (count == 4)
		{
			addChannelButton(myView, 4, false);
			addChannelButton(myView, 5, false);
		} else if (count == 8)
		{
			addChannelButton(myView, 8, false);
		} else if (count == 10)
		{
			addChannelButton(myView, 10, false);
			addChannelButton(myView, 11, false);
		}
		
		// Runs after the buttons exist, because highlightChannel finds the button by its tag.
		highlightChannel(selectedChannel);
	}
	
	private void addChannelButton(View dialogView, int channel, boolean visible)
	{
		LinearLayout row = null;
		
		// The row is channel / 3. Using a later row resets the previous row to normal margins,
		// then marks the new row as last and makes it visible, so the bottom margin ends up on the
		// lowest used row.
		if (channel < 3)
		{
			row = dialogView.findViewById(R.id.llChannelRow0);
			row.setLayoutParams(lastRowParams);
		} else if (channel < 6)
		{
			dialogView.findViewById(R.id.llChannelRow0).setLayoutParams(rowParams);
			row = dialogView.findViewById(R.id.llChannelRow1);
			row.setLayoutParams(lastRowParams);
			row.setVisibility(View.VISIBLE);
		} else if (channel < 9)
		{
			dialogView.findViewById(R.id.llChannelRow1).setLayoutParams(rowParams);
			row = dialogView.findViewById(R.id.llChannelRow2);
			row.setLayoutParams(lastRowParams);
			row.setVisibility(View.VISIBLE);
		} else if (channel < 12)
		{
			dialogView.findViewById(R.id.llChannelRow2).setLayoutParams(rowParams);
			row = dialogView.findViewById(R.id.llChannelRow3);
			row.setLayoutParams(lastRowParams);
			row.setVisibility(View.VISIBLE);
		}
		
		
		// Channels of 12 or more match no row and are dropped.
		if (row != null)
		{
			final View v = inflater.inflate(R.layout.partial_number_button, row, false);
			
			if (visible)
			{
				TextView chNumber = v.findViewById(R.id.tvChannelNumber);
				chNumber.setText(Integer.toString(channel + 1));
				v.setTag(channel);
				v.setOnClickListener(onChannelClickListener);
			}
			else
			{
				// Filler cells get no tag or listener, so they can't be tapped or highlighted, yet
				// INVISIBLE keeps their space in the row.
				v.setVisibility(View.INVISIBLE);
			}
			
			row.addView(v);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Read before populateChannels, whose final step highlights this channel.
		this.selectedChannel = getArguments().getInt("channel");
		this.populateChannels(getArguments().getInt("channelMax"));
	}

	
	final void highlightChannel(int channel)
	{
		// Out-of-range values fall back to 0; for example, 15 highlights channel 0.
		if (channel < 0 || channel > 11)
		{
			channel = 0;
		}
		
		View dialogView = getView();
		
		if (dialogView == null)
		{
			return;
		}
		
		// If the tag is absent (for example, channel 5 when only 4 channels exist), the lookup
		// returns null and the current highlight stays unchanged.
		View channelView = dialogView.findViewWithTag(channel);
		
		if (channelView != null)
		{
			if (selectedView != null)
			{
				selectedView.setSelected(false);
			}
			
			selectedView = channelView;
			selectedView.setSelected(true);
		}
	}

	public void setSelectionListener(ChannelSelectionListener listener)
	{
		selectionListener = listener;
	}

}
