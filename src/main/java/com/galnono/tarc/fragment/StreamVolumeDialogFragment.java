/*
 * Shows a frameless dialog with one seek bar for a stream volume. The starting level and the upper
 * limit come in through the argument bundle that newInstance fills. Once the activity exists, both
 * values are read from that bundle and put onto the bar. Bar changes go to a VolumeSeekListener
 * that is built around this fragment, and a VolumeListener can be attached with setListener.
 */
package com.galnono.tarc.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.galnono.tarc.R;

@SuppressWarnings("unused")
public class StreamVolumeDialogFragment extends DialogFragment {
    /**
     * Upper bound for the seek bar, taken from the "max_volume" argument.
     */
    private int maxVolume;

    public static final String TAG = StreamVolumeDialogFragment.class.getSimpleName();

    private VolumeSeekListener seekBarListener = new VolumeSeekListener(this);
    /**
     * Starting level from the "volume" argument; it becomes the bar's first progress.
     */
    int volume;
    VolumeListener listener;

    /**
     * Values travel through the argument bundle rather than through fields, so the framework can
     * restore them if it re-creates the fragment.
     */
    public static StreamVolumeDialogFragment newInstance(int volume, int maxVol) {
        StreamVolumeDialogFragment fragment = new StreamVolumeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("volume", volume);
        bundle.putInt("max_volume", maxVol);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Does nothing until onCreateView has returned a view, because getView is null before that.
     */
    private void setupSeekBar() {
        View view = getView();
        if (view != null) {
            View vseekBar = view.findViewById(R.id.streamVolumeSeekBar);
            if (vseekBar != null) {
                SeekBar seekBar = (SeekBar) vseekBar;
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                // The maximum is set before the progress because SeekBar clamps progress to its
                // current max. For example, with max 15 and volume 10, the bar ends up at 10 of
                // 15.
                seekBar.setMax(maxVolume);
                updateProgress(volume);
            }
        }
    }

    private void updateProgress(int progress) {
        View view = getView();
        if (view != null) {
            SeekBar seekBar = (SeekBar) view.findViewById(R.id.streamVolumeSeekBar);
            seekBar.setProgress(progress);
        }
    }

    public void setListener(VolumeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        volume = getArguments().getInt("volume");
        maxVolume = getArguments().getInt("max_volume");
        setupSeekBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only reads the arguments when a bundle is present; a fragment made without newInstance
        // keeps both values at zero.
        if (getArguments() != null) {
            volume = getArguments().getInt("volume");
            maxVolume = getArguments().getInt("max_volume");
        }
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.borderless_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_stream_volume, container, false);
    }
}
