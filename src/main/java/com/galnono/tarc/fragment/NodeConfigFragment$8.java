package com.galnono.tarc.fragment;

import android.util.Log;
import android.widget.Toast;

import com.galnono.tarc.R;
import com.galnono.tarc.activity.MainActivity;

import unnamed.ConfigChangeCallback;

/**
 * Handles the result of an update. With an overlay pending, it hides the overlay, clears the flag,
 * shows the outcome and pops back to the previous screen; otherwise it only shows the outcome.
 * Code 200 counts as success and every other code as failure.
 */
class NodeConfigFragment$8 implements ConfigChangeCallback {
    final NodeConfigFragment fragment;

    NodeConfigFragment$8(NodeConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void  onResponse(int resultCode, String resultText) {
        try {
            if (fragment.mainActionDone) {
                // Each step has its own try, so a failure from a detached fragment in one step
                // does not skip the steps after it.
                try {
                    fragment.mainActionDone = false;
                    ((MainActivity) fragment.getActivity()).hideOverlay();
                } catch (NullPointerException ex) {
                    Log.e("TARC-NodeConfigFrag", "Error", ex);
                }
                try {
                    if (resultCode == 200) {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.node_updated), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error_updating_node), Toast.LENGTH_LONG).show();
                    }
                } catch(IllegalStateException ex) {
                    //unexpected
                    Log.e("TARC-NodeConfigFrag", "Error", ex);
                }
                try {
                    fragment.getFragmentManager().popBackStack();
                } catch(IllegalStateException | NullPointerException ex) {
                    //unexpected
                    Log.e("TARC-NodeConfigFrag", "Error", ex);
                }
            } else {
                try {
                    if (resultCode == 200) {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.node_updated), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error_updating_node), Toast.LENGTH_LONG).show();
                    }
                } catch(IllegalStateException ex) {
                    //unexpected
                    Log.e("TARC-NodeConfigFrag", "Error", ex);
                }
            }
        } catch(RuntimeException ex) {
            fragment.handleError(ex);
        }
    }
}
