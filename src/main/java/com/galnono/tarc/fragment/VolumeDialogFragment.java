/*
 * Shows a frameless dialog of tappable gain choices plus a mute button, each identified by a
 * string tag that holds a number. The level passed to newInstance is marked as selected once the
 * activity exists. A tap parses the tapped view's tag, marks that view and reports the number to
 * the GainListener set through setCallback. The dialog then dismisses itself.
 */
package com.galnono.tarc.fragment;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.tarc.R;

@SuppressWarnings("unused")
public class VolumeDialogFragment extends DialogFragment {
    public static final String TAG = VolumeDialogFragment.class.getSimpleName();

    /**
     * The one view currently marked selected, kept so it can be unmarked when another view is
     * chosen.
     */
    private View selectedView;
    private int volume;
    GainListener callback;

    public static VolumeDialogFragment newInstance(int volume) {
        VolumeDialogFragment fragment = new VolumeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("volume", volume);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The views are wired only when getView is non-null, that is after onCreateView has run.
     */
    private void setupViews() {
        View view = getView();
        Drawable volumeIcon = getActivity().getResources().getDrawable(R.drawable.ic_volume);
        assert volumeIcon != null;
        volumeIcon.setBounds(0, 0, volumeIcon.getIntrinsicWidth()/2, volumeIcon.getIntrinsicHeight()/2);
        if (view != null) {
            view.findViewById(R.id.tv1).setOnClickListener(clickListener);
            view.findViewById(R.id.tv2).setOnClickListener(clickListener);
            view.findViewById(R.id.tv3).setOnClickListener(clickListener);
            view.findViewById(R.id.tv4).setOnClickListener(clickListener);
            view.findViewById(R.id.tv5).setOnClickListener(clickListener);
            view.findViewById(R.id.tv6).setOnClickListener(clickListener);
            view.findViewById(R.id.btnMute).setOnClickListener(clickListener);

            selectVolume(volume);
        }
    }

    /**
     * Values outside 0..11 fall back to 0. For example, 12 selects the view tagged "0". If no view
     * carries the tag, the current selection is left as it is.
     */
    final void selectVolume(int i) {
        if (i < 0 || i > 11)
            i = 0;

        View view = getView();
        if (view != null) {
            View tv = view.findViewWithTag(String.valueOf(i));
            if (tv != null) {
                if (selectedView != null) {
                    selectedView.setSelected(false);
                }
                selectedView = tv;
                selectedView.setSelected(true);
            }
        }
    }

    public void setCallback(GainListener callback) {
        this.callback = callback;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each clickable view must have a numeric string tag, because the tag is both the gain
            // reported and the key for selectVolume. For example, tag "4" reports a gain of 4.
            String tag = (String) view.getTag();
            int gain = Integer.valueOf(tag);
            selectVolume(Integer.valueOf(tag));
            // The callback has to be set through setCallback before the user taps.
            callback.onGainChanged(gain);
            dismiss();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        volume = getArguments().getInt("volume");
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.borderless_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_volume, container, false);
    }
}
